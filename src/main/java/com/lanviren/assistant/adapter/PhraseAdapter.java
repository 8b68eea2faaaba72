/*
 * Fills list or grid cells with HSK records. Each cell is colored by HSK level, the color is
 * tinted when the record is learned, and the title font is sized by the phrase length. Inflated
 * cells keep their child views in a ViewContainer tag, so a recycled convertView skips the
 * findViewById lookups. The simplified or traditional form is chosen from "pref_version", which is
 * read once in the constructor.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.List;

public class PhraseAdapter extends ArrayAdapter<HSKRecord> {


    /**
     * Layout id inflated for each new cell; it must contain the flipFront and animFlipTileFace
     * views looked up below.
     */
    private int resource = -1;
    private boolean isSimplified = true;
    private SharedPreferences prefs;

    public PhraseAdapter(Context context, int resource, List<HSKRecord> objects) {
        super(context, resource, objects);
        this.resource = resource;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isSimplified = prefs.getBoolean("pref_version", true);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        TextView title;
        TextView subtitle;
        View face;
        HSKRecord record = getItem(position);

        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, null);
            title = (TextView)v.findViewById(R.id.flipFrontTopText);
            subtitle = (TextView)v.findViewById(R.id.flipFrontBottomText);
            face = v.findViewById(R.id.animFlipTileFace);

            // Store in container
            ViewContainer viewContainer = new ViewContainer();
            viewContainer.title = title;
            viewContainer.subtitle = subtitle;
            viewContainer.face = face;
            // The untagged slot holds the holder, while the position goes into the keyed slot
            // below, so the two do not overwrite each other.
            v.setTag(viewContainer);

        }
        else {

            ViewContainer viewContainer = (ViewContainer)convertView.getTag();
            title = viewContainer.title;
            subtitle = viewContainer.subtitle;
            face = viewContainer.face;
            v = convertView;
        }

        // Set the position corresponding to the HSKRecord object
        v.setTag(R.id.id_position_tag, Integer.valueOf(position));

        int tileColor;

        if (record.getHskLevel() != Constants.NOT_HSK) {
            // Same palette mapping as the match tiles: level 1 gives index 1, level 2 gives 5,
            // with wrap-around.
            tileColor = Constants.WindowsColors[(1 + (record.getHskLevel() - 1) * 4) % Constants.WindowsColors.length];
        }
        else {
            tileColor = 0xFFBDB8B8;
        }

        // If this record has been learned
        if (record.isLearned()) {
            face.setBackgroundColor(Helpers.getTintedColor(tileColor, 0.7f));
        }
        else {
            // else display orginial color
            face.setBackgroundColor(tileColor);
        }

        String phraseText = isSimplified ? record.getSimplified() : record.getTraditional();
        title.setText(phraseText);

        // One character gets the big font, two to four the mid font, and five or more the small
        // font; an empty string falls to mid.
        if (phraseText.length() == 1) {
            Helpers.setFontSizeFromResource(getContext(), title, R.dimen.phrase_font_size_big);
        }
        else {
            Helpers.setFontSizeFromResource(getContext(), title,
                    phraseText.length() <= 4 ? R.dimen.phrase_font_size_mid : R.dimen.phrase_font_size_small);
        }

        // Shows a 1-based number, so position 0 is labelled "1".
        subtitle.setText(String.valueOf(position + 1));

        return v;
    }

    class ViewContainer {
        TextView title = null;
        TextView subtitle = null;
        View face = null;
    }


}
