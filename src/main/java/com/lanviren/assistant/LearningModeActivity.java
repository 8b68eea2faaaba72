/*
 * Shows a grid of flashcard learning modes and returns the one the user picks to the screen that
 * started it. onCreate reads the optional hskLevel and tonesEnabled extras and builds one tile per
 * mode, each tagged with a LearningModeEnum name. The tile's tag goes back as the learningMode
 * extra through setResult. The ad banner is paused, resumed and destroyed along with the activity.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.lanviren.assistant.adapter.GridOptionAdapter;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;

public class LearningModeActivity extends Activity implements OnOptionSelectedListener {
    private GridView modeGrid;
    private AdView adBanner;
    /**
     * Stays NOT_HSK unless the caller passes an hskLevel extra, and onOptionSelected forwards a
     * level only when it differs from NOT_HSK.
     */
    private int hskLevel = Constants.NOT_HSK;
    private boolean tonesEnabled = false;

    @Override
    protected void onPause() {
        super.onPause();
        if(adBanner!=null)
            adBanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adBanner!=null)
            adBanner.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adBanner!=null)
            adBanner.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Helpers.removeTopBar(this,!Helpers.isAdsFree(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learning_mode_activity);
        this.adBanner = Helpers.setupAds(this);

        Intent i = getIntent();
        if (i != null && i.hasExtra("hskLevel")) {
            hskLevel = i.getExtras().getInt("hskLevel");
        }
        if (i != null && i.hasExtra("tonesEnabled")) {
            tonesEnabled = i.getExtras().getBoolean("tonesEnabled");
        }

        modeGrid = (GridView) findViewById(R.id.learningModeGrid);
        List<GridOption> options = new ArrayList<GridOption>();

        // Every tile points at FlashcardsActivity, but only the tag is read when a tile is picked,
        // so the tag is what tells the modes apart.
        GridOption o = new GridOption(FlashcardsActivity.class, "Chinese\nto\nEnglish", "");
        o.setTag(Helpers.LearningModeEnum.ChineseToEnglish.name());
        options.add(o);

        o = new GridOption(FlashcardsActivity.class, "English\nto\nChinese", "");
        o.setTag(Helpers.LearningModeEnum.EnglishToChinese.name());
        options.add(o);

        o = new GridOption(FlashcardsActivity.class, "PinYin", "");
        o.setTag(Helpers.LearningModeEnum.PinYin.name());
        options.add(o);

        // The Tones tile appears only when the caller passed tonesEnabled as true, so the grid has
        // three tiles or four.
        if (tonesEnabled) {
            o = new GridOption(FlashcardsActivity.class, "Tones", "");
            o.setTag(Helpers.LearningModeEnum.Tones.name());
            options.add(o);
        }

        GridOptionAdapter option_adapter = new GridOptionAdapter(this, R.layout.tile_item, options, this);

        modeGrid.setAdapter(option_adapter);

        AppBrain.init(this);
    }

    @Override
    public void onOptionSelected(int position, GridOption option) {
        // The result Intent has no target component, because it only carries data back to the
        // caller's onActivityResult before finish closes this screen.
        Intent i = new Intent();
        i.putExtra("learningMode", option.getTag().toString());
        if (hskLevel != Constants.NOT_HSK)
            i.putExtra("hskLevel", hskLevel);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onDeleteProgress(int position, GridOption option) {

    }
}
