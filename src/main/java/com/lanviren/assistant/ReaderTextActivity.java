package com.lanviren.assistant;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanviren.assistant.adapter.MatchAdapter;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader over text that the user puts in a text box: a tap on a character shows the longest
 * dictionary word that starts there, and the shorter matches in a strip of tiles.
 */
public class ReaderTextActivity extends ReaderAbstractActivity {
	private EditText textInput;
	private MatchAdapter matchAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
		super.onCreate(savedInstanceState);
		setupView(R.layout.reader_text_activity);

		matchAdapter = new MatchAdapter(this) {
			@Override
			protected void onViewClicked(DictEntry tappedEntry) {
				currRecord = tappedEntry;
				showRecord(tappedEntry);
			}
		};
		matchList = findViewById(R.id.matchList);
		matchList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		matchList.setAdapter(matchAdapter);

		textInput = (EditText) findViewById(R.id.textInput);
		textInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookUpAt(textInput.getSelectionStart());
			}
		});
	}

	/** Shows the words that start at the given character of the text. */
	private void lookUpAt(int letter) {
		String content = textInput.getText().toString();
		List<DictEntry> resultList = new ArrayList<DictEntry>();
		if (letter < 0 || letter >= content.length() || lookUpWords(content, letter, content.length(), resultList) < 0) {
			closeDrawer();
			return;
		}
		showRecord(currRecord);
		matchAdapter.updateList(resultList);
		matchAdapter.notifyDataSetChanged();
		scrollMatch.setVisibility(resultList.size() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (drawerMeaning.isOpened())
			closeDrawer();
		else
			super.onBackPressed();
	}
}
