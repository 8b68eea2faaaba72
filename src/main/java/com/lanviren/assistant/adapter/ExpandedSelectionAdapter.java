/*
 * Lists HSK words, each row showing up to two translations, the word in the preferred script, and
 * a toggle that mirrors whether MyDatabase holds the record. getView stores the record on the
 * toggle. A click listener shared by all rows reads the record back and inserts or removes it
 * according to the toggle's new checked state.
 */
package com.lanviren.assistant.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanviren.assistant.R;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Helpers;

import java.util.List;

/**
 * Shows HSK words with a toggle to add them to or remove them from the database.
 * Uses the preferences for simplified or traditional characters.
 * 
 */
public class ExpandedSelectionAdapter extends ArrayAdapter<HSKRecord>{
	private int resource;
	private MyDatabase mydb=null;
	private boolean isSimplified = true;
	
	public ExpandedSelectionAdapter(Context context, int textViewResourceId,
			List<HSKRecord> objects) {
		super(context, textViewResourceId, objects);
		resource = textViewResourceId;
		// This store supplies the toggle's checked state in getView and receives the toggle's
		// writes.
		mydb = MyDatabase.getDatabase(context);
		isSimplified = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_version",true);
	}

	private View.OnClickListener toggleClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Views whose tag is not an HSKRecord are ignored.
			if (v.getTag() instanceof HSKRecord){
				HSKRecord hr = (HSKRecord)v.getTag();
				if (((ToggleButton)v).isChecked())
					mydb.insertOrUpdateRecord(hr);
				else
					mydb.remove(hr);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HSKRecord data = getItem(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resource, null);
		}
    
		TextView tv1 = (TextView) v.findViewById(R.id.selectionTranslation);
		TextView tv2 = (TextView) v.findViewById(R.id.selectionChinese);
		
		String[] translations=data.getTranslations();
		// Assumes at least one translation; only the first two are shown, joined by a comma and a
		// line break.
		String str = translations[0];
		if (translations.length>1)
			str+=",\n"+translations[1];
		tv1.setText(str);
		
		String chineseStr;
		if(isSimplified)
			chineseStr = data.getSimplified();
		else
			chineseStr = data.getTraditional();
		// Words longer than three characters break after the second character, so a four-character
		// word shows as two lines of two.
		if (chineseStr.length()>3)
			tv2.setText(chineseStr.substring(0, 2)+"\n"+chineseStr.substring(2));
		else
			tv2.setText(chineseStr);
		
		// One or two characters get the big font and three or more the small one, so a
		// three-character word stays on one line in the small size.
		if (chineseStr.length()<3)
			Helpers.setFontSizeFromResource(getContext(), tv2, R.dimen.expand_list_font_size_big);
		else
			Helpers.setFontSizeFromResource(getContext(), tv2, R.dimen.expand_list_font_size_small);
		
		
		
		
		ToggleButton tButton = (ToggleButton)v.findViewById(R.id.selectionToggle);
		// The record is tagged again on every bind, so a recycled toggle acts on the row it now
		// shows.
		tButton.setTag(data);
		tButton.setOnClickListener(toggleClickListener);
		// setChecked does not fire the OnClickListener, so restoring the state writes nothing to
		// the database; only a user tap does.
		tButton.setChecked(mydb.contains(data));
		return v;
	}
	
}
