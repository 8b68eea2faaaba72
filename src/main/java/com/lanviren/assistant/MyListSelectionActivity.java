/*
 * Shows the tools menu: two reader tiles, HSK word lists, the user's own word list, and learned /
 * not-yet-learned lists. Tiles marked for level selection first open HSKSelectionActivity, and its
 * result starts PhraseListActivity with the chosen level and the tile's list tag. Other tiles
 * start their target class directly with that tag. The My Words subtitle shows the MyDatabase size
 * and is refreshed on each resume.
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
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;

public class MyListSelectionActivity extends Activity implements OnOptionSelectedListener {
    private GridView menuGrid = null;
    /**
     * An instance field, unlike the static one on the home screen, so a selection result is lost
     * if this activity is recreated while HSKSelectionActivity is open.
     */
    private GridOption lastOption = null;
    private MyDatabase mydb;
    private AdView adBanner;

    @Override
    protected void onPause() {
        super.onPause();
        if (adBanner != null)
            adBanner.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adBanner != null)
            adBanner.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_selection_activity);
        this.adBanner = Helpers.setupAds(this);

        menuGrid = (GridView) findViewById(R.id.menuGrid);

        mydb = MyDatabase.getDatabase(this);

        List<GridOption> options = new ArrayList<GridOption>();
        // The two reader tiles use the button style and the reader action tag, and they open
        // directly without a level choice.
        GridOption o = new GridOption(ReaderWebActivity.class, "Web Reader", "BETA", GridOption.OptionStyleEnum.ButtonStyle, Constants.ACTION_READER_TAG);
        options.add(o);

        o = new GridOption(ReaderTextActivity.class, "Text Reader", "BETA", GridOption.OptionStyleEnum.ButtonStyle, Constants.ACTION_READER_TAG);
        options.add(o);

        o = new GridOption(PhraseListActivity.class, "HSK\nLists", "");
        o.setLevelSelection(true);
        o.setTag(Constants.HSK_LIST);
        options.add(o);

        // My Words skips level selection, and its subtitle is the current count of saved words.
        o = new GridOption(PhraseListActivity.class, "My Words", String.valueOf(mydb.size()));
        o.setTag(Constants.MY_LIST);
        options.add(o);

        o = new GridOption(PhraseListActivity.class, "Learned", "");
        o.setLevelSelection(true);
        o.setTag(Constants.LEARNED_LIST);
        options.add(o);

        o = new GridOption(PhraseListActivity.class, "Not yet\nLearned", "");
        o.setLevelSelection(true);
        o.setTag(Constants.NOT_LEARNED_LIST);
        options.add(o);

        GridOptionAdapter option_adapter = new GridOptionAdapter(this, R.layout.tile_item, options, this);

        menuGrid.setAdapter(option_adapter);

        AppBrain.init(this);
    }

    @Override
    protected void onResume() {
        // Index 3 is the My Words tile, the fourth one added in onCreate, so inserting or
        // reordering tiles above it would change this lookup. Because onCreate sets the adapter
        // first, it is always present here.
        GridOptionAdapter adapter = (GridOptionAdapter) menuGrid.getAdapter();
        GridOption option = adapter.getItem(3);
        option.setSubtitle(String.valueOf(mydb.size()));

        adapter.notifyDataSetChanged();

        super.onResume();
        if (adBanner != null)
            adBanner.resume();
    }

    @Override
    public void onOptionSelected(int position, GridOption option) {
        if (option.isLevelSelection()) {
            lastOption = option;
            Intent i = new Intent(MyListSelectionActivity.this, HSKSelectionActivity.class);
            // Unlike the home screen, no extras are sent here, so the selection screen is opened
            // with its default behaviour.
            startActivityForResult(i, Constants.REQUEST_CODE_LEVEL_SELECTION);
        } else {
            Intent i = new Intent(MyListSelectionActivity.this, option.getTargetClass());
            if (option.getTag() != null)
                i.putExtra("listTag", option.getTag().toString());
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_CODE_LEVEL_SELECTION && resultCode == RESULT_OK && lastOption != null) {
            Intent i = new Intent(MyListSelectionActivity.this, lastOption.getTargetClass());
            if (data != null && data.hasExtra("hskLevel"))
                i.putExtra("hskLevel", data.getExtras().getInt("hskLevel"));
            // The tile's list tag tells PhraseListActivity which list to show, and hskLevel is
            // added only when the selection returned one.
            if (lastOption.getTag() != null)
                i.putExtra("listTag", lastOption.getTag().toString());
            startActivity(i);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDeleteProgress(int position, GridOption option) {

    }
}
