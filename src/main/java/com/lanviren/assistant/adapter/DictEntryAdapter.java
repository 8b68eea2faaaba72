/*
 * Draws each DictEntry as a tile: the word in simplified or traditional script on top, sized by
 * its length, and its HSK level below, on a background colored by that level. Entries that are not
 * valid get blank texts instead. The script choice is read once from the pref_version preference
 * when the adapter is built, so a later change applies only to a new adapter.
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
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.List;

/**
 * Shows dictionary entries as tiles.
 * Uses the preferences for simplified or traditional characters.
 * 
 */
public class DictEntryAdapter extends ArrayAdapter<DictEntry>{
	private int resource = -1;
	private boolean isSimplified = true;
	private SharedPreferences prefs;
	
	public DictEntryAdapter(Context context, int textViewResourceId,
			List<DictEntry> objects) {
		super(context, textViewResourceId, objects);
		// Kept so getView can inflate a row when no recycled view is given.
		resource = textViewResourceId;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		isSimplified = prefs.getBoolean("pref_version", true);
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DictEntry de = getItem(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}
        TextView topView;
        TextView bottomView;
        v.setTag(R.id.id_position_tag, position);

        topView = (TextView) v.findViewById(R.id.flipFrontTopText);
        bottomView = (TextView) v.findViewById(R.id.flipFrontBottomText);
		
        if (de.isValid()){
			// HSK level n maps to palette index ((n-1)*4+1), wrapped by the palette length: level
			// 1 gives 1, level 2 gives 5, level 3 gives 9.
			if (de.getHskLevel() != Constants.NOT_HSK) 
				v.findViewById(R.id.animFlipTileFace).setBackgroundColor(Constants.WindowsColors[(((de.getHskLevel()-1)*4)+1)%Constants.WindowsColors.length]);
			else
				v.findViewById(R.id.animFlipTileFace).setBackgroundColor(0xFFBDB8B8);
			String word;
			if (isSimplified)
				word = de.getSimplified();
			else
				word = de.getTraditional();
			topView.setText(word);
			// One character uses the big size, two to four the mid size, and five or more the
			// small size.
			if (word.length()==1)
				Helpers.setFontSizeFromResource(getContext(), topView, R.dimen.phrase_font_size_big);
			else if (word.length()<=4)
				Helpers.setFontSizeFromResource(getContext(), topView, R.dimen.phrase_font_size_mid);
			else
				Helpers.setFontSizeFromResource(getContext(), topView, R.dimen.phrase_font_size_small);
			
			if (de.getHskLevel() != Constants.NOT_HSK)
				bottomView.setText("HSK "+String.valueOf(de.getHskLevel()));
			else
				bottomView.setText("");
			

		}else{
			v.findViewById(R.id.animFlipTileFace).setBackgroundColor(0xFFFFFF);
			topView.setText("");
			bottomView.setText("");
		}
		return v;
	}
	
}
