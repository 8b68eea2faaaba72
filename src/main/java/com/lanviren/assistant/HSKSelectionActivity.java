/*
 * Shows the six HSK levels as grid tiles, each subtitled with the level's progress percentage, and
 * returns the chosen level to the caller in the "hskLevel" extra. With the "learningModeSelection"
 * extra it opens LearningModeActivity instead and relays that screen's successful result back
 * unchanged. With "allowDelete", tiles that show progress get a trash action that clears the level
 * after confirmation.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.lanviren.assistant.adapter.GridOptionAdapter;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.List;

public class HSKSelectionActivity extends Activity implements OnOptionSelectedListener {
	
	/** The hsk database. */
	private HSKDatabase	hskdb;
	
	/** The levels grid. */
	private GridView levelGrid;
	
	/** The ad banner. */
	private AdView adBanner;
	
	/** If true the learning mode activity will be displayed.  */
	private boolean learningModeSelection = false;
	
	/** true to show the pinyin option in learning mode selection. */
	private boolean tonesEnabled = false;
	
	/** On pause. */
	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null)
			adBanner.pause();
	}

	/** On resume. */
	@Override
	protected void onResume() {
		super.onResume();
		if (adBanner != null)
			adBanner.resume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adBanner != null)
			adBanner.destroy();
	}

	/** On create. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hsk_selection_activity);
		
		adBanner = Helpers.setupAds(this);
				
		hskdb = HSKDatabase.getDatabase(this, R.raw.hsk_data);
		
		boolean allowDelete = false;
		Intent intent = getIntent();
		if (intent != null) {
			allowDelete = intent.getBooleanExtra("allowDelete", false);
			learningModeSelection = intent.getBooleanExtra("learningModeSelection", false);
			tonesEnabled = intent.getBooleanExtra("tonesEnabled", false);
		}
		
		levelGrid = (GridView)findViewById(R.id.hskLevelGrid);		
		List<GridOption> options = new ArrayList<GridOption>();
		
		options.add(new GridOption(null, "HSK 1", getSubtitle(1)));
		options.add(new GridOption(null, "HSK 2", getSubtitle(2)));
		options.add(new GridOption(null, "HSK 3", getSubtitle(3)));
		options.add(new GridOption(null, "HSK 4", getSubtitle(4)));
		options.add(new GridOption(null, "HSK 5", getSubtitle(5)));
		options.add(new GridOption(null, "HSK 6", getSubtitle(6)));
		
		
		for(GridOption option : options) {
			// The test compares against getSubtitle's text, so a level whose progress truncates to
			// 0% gets no trash action even if it has some progress.
			if (!option.getSubtitle().equals("0%") && allowDelete) {
				option.setTrashShown(true);
			}
		}
		
		GridOptionAdapter adapter = new GridOptionAdapter(this, R.layout.tile_item, options, this);
		adapter.setColorOffset(1);
		levelGrid.setAdapter(adapter);		
		
		AppBrain.init(this);		
	}
	
	/** Gets the HSK level progress in percents. */
	private String getSubtitle(int hskLevel) {
		// Progress is measured against the maximum possible, which is every record in the level at
		// the learned count: with progress 150, 150 records and a level of 5, 15000 / 750 gives
		// 20%. The division is between ints, so it truncates before Math.round sees it, and an
		// empty level reports 0%.
		int levelLearned = hskdb.getLevelRecordsProgress(hskLevel);
		int levelSize = hskdb.getLevelRecordsSize(hskLevel);		
		
		int percents = 0;
		if (levelSize > 0) {
			percents = (Math.round((levelLearned * 100) / (levelSize * Constants.CORRECT_CNT_LEVEL)));
		}
		return String.valueOf(percents) + "%";
	}
	
	/** On a level is selected. */
	@Override
	public void onOptionSelected(int position, GridOption option) {		
		//return the option selected
		Intent intent = new Intent();
		// Tile index 0..5 maps to level 1..6, which relies on the options being added in level
		// order.
		intent.putExtra("hskLevel", (position + 1));
		//finish immediately
		if (!learningModeSelection) {
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			//display the learning mode selection
			intent.setClass(HSKSelectionActivity.this, LearningModeActivity.class);
			intent.putExtra("tonesEnabled", tonesEnabled);			
			startActivityForResult(intent, Constants.REQUEST_LEARNING_MODE_CODE);
		}
	}
	
	/** On activity result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful learning-mode choice is passed back to the caller, and then this
		// screen closes; a cancel leaves it open for another choice.
		if (Constants.REQUEST_LEARNING_MODE_CODE == requestCode && resultCode ==  Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			data.hasExtra("hskLevel");
			data.hasExtra("learningMode");
			finish();
		}
	}

	/** Asks the user for progress delete confirmation. */
	@Override
	public void onDeleteProgress(final int position, GridOption option) {
		if (hskdb != null) {
			new AlertDialog.Builder(this)
			.setTitle("Delete progress")
			.setMessage("Are you sure that you want to delete all progres for HSK Level " + String.valueOf(position + 1) + "?")
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {						
						// After deleting, the subtitle is recomputed from the database rather than
						// set to 0%, the trash icon is hidden, and the grid is redrawn.
						hskdb.deleteProgress(position + 1);
						GridOptionAdapter adapter = ((GridOptionAdapter)levelGrid.getAdapter());
						adapter.getItem(position).setSubtitle(getSubtitle(position + 1));
						adapter.getItem(position).setTrashShown(false);
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}			
				}					
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();		
				}					
			}).show();
		}
		
	}

}
