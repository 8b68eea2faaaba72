/*
 * Shows a grid of word records for one HSK level or for the user's own list, chosen by the intent
 * extras "hskLevel" and "listTag". Tapping a tile opens its meaning in a sliding drawer, where the
 * word can be spoken or toggled as a favourite. Dragging a tile onto the trash button removes it
 * from the personal list. A menu grid either asks LearningModeActivity for a mode and forwards it
 * to flashcards or the test in onActivityResult, or writes the records to a CSV file and shares
 * it. Speech runs as a chain: speakCurrent, initTTS, a voice-data check activity, then
 * onActivityResult creates the engine and checkTTS speaks the pending word.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.lanviren.assistant.adapter.GridOptionAdapter;
import com.lanviren.assistant.adapter.PhraseAdapter;
import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKDatabase.LearnedEnum;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.intrfaces.OnOptionSelectedListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;
import com.lanviren.assistant.util.SizableSlidingDrawer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class PhraseListActivity extends Activity implements OnOptionSelectedListener{

	/**
	 * Request code for the voice-data check that initTTS starts; onActivityResult matches it to
	 * create the speech engine.
	 */
	private static final int TTS_DATA_CHECK_CODE = 2129;        //play voice
	private GridView phrasesGrid;
	private GridView menuGrid;
	private HSKDatabase hskdb = null;
	private MyDatabase mydb = null;
	private TextView no_results;
	/**
	 * -1 means the intent carried no level; onActivityResult forwards the level only when it
	 * differs from -1.
	 */
	private int hskLevel = -1;
	private String listTag = null;
	/**
	 * Backs the phrase grid and is also what the CSV export iterates; onCreate replaces it
	 * according to listTag.
	 */
	List<HSKRecord> records = new ArrayList<HSKRecord>();
	private ImageButton deleteButton = null;
	private SizableSlidingDrawer drawerMeaning;
	private TextView wordMeaning;
	private TextView pinyinMeaning;
	private TextView meaningMeaning;
	/**
	 * Forwarded by name as the "learned" extra; it stays Any for the HSK list and for MyList.
	 */
	private LearnedEnum learnedSelection = LearnedEnum.Any;
	private SharedPreferences prefs;
	/**
	 * Read from "pref_version" (default true) and picks the simplified or traditional form shown
	 * in the drawer; speech always uses the simplified form.
	 */
	private boolean isSimplified = true;
	private ToggleButton dictFav;
	private ImageButton dictTalk;
	private TextToSpeech mTts;
	/**
	 * The word last tapped in the grid; null until the first tap, and read by the favourite toggle
	 * and by speech.
	 */
	private HSKRecord currRecord = null;
	/**
	 * Set by onOptionSelected before the learning-mode request, so onActivityResult knows which
	 * screen to open with the chosen mode.
	 */
	private Class targetClass = null;
	private AdView adBanner;
	
	/**
	 * The banner follows the activity lifecycle; the null check lets the screen run when setupAds
	 * gives no banner.
	 */
	@Override 
	protected void onPause() { 
		super.onPause();
		if (adBanner!=null) adBanner.pause();
	}

	@Override 
	protected void onResume() {    
		super.onResume();
		if (adBanner!=null) adBanner.resume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView; the second argument is true unless the
		// app is ads-free.
		Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
		
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.phrases_list_activity);
        
        this.adBanner = Helpers.setupAds(this);
        
		Intent intent = getIntent();
		// Each extra is read only when present, so a missing level keeps -1 and a missing tag
		// keeps null.
		if (intent!=null && intent.hasExtra("hskLevel")) {
			this.hskLevel = intent.getExtras().getInt("hskLevel");
		}
		if (intent!=null && intent.hasExtra("listTag")) {
			this.listTag = intent.getExtras().getString("listTag");
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isSimplified = prefs.getBoolean("pref_version", true);
        
		hskdb = HSKDatabase.getDatabase(this, R.raw.hsk_data);
		mydb = MyDatabase.getDatabase(this);
		
		phrasesGrid = (GridView) findViewById(R.id.phrasesGrid);
		no_results = (TextView) findViewById(R.id.no_results);
		deleteButton  = (ImageButton) findViewById(R.id.deleteButton);
		drawerMeaning = (SizableSlidingDrawer) findViewById(R.id.drawerMeaning);
		wordMeaning = (TextView) findViewById(R.id.wordMeaning);
		pinyinMeaning = (TextView) findViewById(R.id.pinyinMeaning);
		meaningMeaning = (TextView) findViewById(R.id.meaningMeaning);

		// listTag picks the data source. HSKList and the learned or not-learned lists read level
		// hskLevel from hskdb, and MyList reads the user's own list from mydb. Any other tag
		// leaves the list empty.
		if (Constants.HSK_LIST.equals(listTag)) {
			records = hskdb.getLevelRecords(hskLevel);
			learnedSelection = LearnedEnum.Any;
		} else if (Constants.MY_LIST.equals(listTag)) {
			records = mydb.getAllRecords();
		} else if (Constants.LEARNED_LIST.equals(listTag)) {
			learnedSelection = LearnedEnum.Learned;
			records = hskdb.getLevelRecords(hskLevel, learnedSelection);
		} else if (Constants.NOT_LEARNED_LIST.equals(listTag)) {
			learnedSelection = LearnedEnum.NotLearned;
			records = hskdb.getLevelRecords(hskLevel, learnedSelection);
		}
		
		// The adapter is set only for a non-null list.
		if (records != null) {
			PhraseAdapter adapter = new PhraseAdapter(PhraseListActivity.this, R.layout.small_tile_item, records);
			phrasesGrid.setAdapter(adapter);
		}

		// The "no results" label appears only for an empty list, and the trash button exists only
		// in MyList, the one list whose entries can be removed.
		no_results.setVisibility(records.size() > 0 ? View.INVISIBLE : View.VISIBLE);
		deleteButton.setVisibility(Constants.MY_LIST.equals(listTag) ? View.VISIBLE : View.GONE);
		deleteButton.setImageDrawable(Helpers.getDeleteDrawable(this));

		menuGrid = (GridView) findViewById(R.id.menuGrid);

		// The export entry has a null target class, which is how onOptionSelected tells it apart
		// from the two learning screens.
		List<GridOption> options = new ArrayList<GridOption>();
		options.add(new GridOption(FlashcardsActivity.class, "Flash\ncards", ""));
		options.add(new GridOption(HSKTestActivity.class, "Choice\nTest", ""));
		options.add(new GridOption(null, "Export\nList", ""));

		// Passing this as the listener routes menu taps to onOptionSelected.
		GridOptionAdapter adapter = new GridOptionAdapter(this, R.layout.menu_tile_item, options, this);
		menuGrid.setAdapter(adapter);

        // Fills the drawer from the tapped record; translations are joined with a comma and line
        // break, so ["to love", "to like"] becomes "to love,\nto like" with no trailing separator.
        AdapterView.OnItemClickListener phrasesGridClickListener = new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		PhraseAdapter gridAdapter = (PhraseAdapter) phrasesGrid.getAdapter();
        		currRecord = gridAdapter.getItem(position);
        		// The favourite toggle starts in the state mydb reports for this record, so the
        		// next tap adds or removes it correctly.
        		dictFav.setChecked(mydb.contains(currRecord));
        		wordMeaning.setText(Helpers.formatChinese(isSimplified?currRecord.getSimplified():currRecord.getTraditional(), currRecord.getPinYin(), true));
        		pinyinMeaning.setText(Helpers.formatPinYin(currRecord.getPinYin(), true));
        		String[] trans = currRecord.getTranslations();
        		String transStr = "";
        		for (int i = 0; i < trans.length; i++) {
        			transStr += trans[i];
        			if (i < trans.length-1) transStr += ",\n";
        		}
        		meaningMeaning.setText(transStr);

        		if (!drawerMeaning.isOpened()) drawerMeaning.open();
        		
        	}
        };
        

        // Starts a drag whose clip label and text both hold the tile position as a string, e.g.
        // position 3 gives "3"; the drop handler parses that text back to find the record.
        AdapterView.OnItemLongClickListener phrasesGridLongClickListener = new AdapterView.OnItemLongClickListener(){ 
            @Override 
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
            	PhraseAdapter gridAdapter = (PhraseAdapter) phrasesGrid.getAdapter();
            	ClipData.Item item = new ClipData.Item(String.valueOf(position));
            	// Create a new ClipData using the position as a label, the plain text MIME type, and
            	// the already-created item. This will create a new ClipDescription object within the
            	// ClipData, and set its MIME type entry to "text/plain"
            	String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
            	ClipData clip = new ClipData(String.valueOf(position), clipDescription, item);

            	// Instantiates the drag shadow builder.
            	View.DragShadowBuilder shadowBuilder = new PhraseListActivity.ShadowBuilder(view);

            	// Starts the drag
                view.startDrag(clip,                  // data to be dragged
                            shadowBuilder,  // drag shadow
                            gridAdapter.getItem(position),                 // local data about the drag and drop operation
                            0               // no needed flags
                        );
                // Returning true consumes the long press so the ordinary item click does not also
                // open the drawer.
                return true; 
            } 
        };
        
        // One listener instance serves both the grid and the trash button; it tells them apart by
        // comparing the view it receives.
        DragEventListener dragListener = new DragEventListener();
        
		phrasesGrid.setOnItemClickListener(phrasesGridClickListener);
		phrasesGrid.setOnItemLongClickListener(phrasesGridLongClickListener);
		
		phrasesGrid.setOnDragListener(dragListener);
		deleteButton.setOnDragListener(dragListener);
		// Tapping the trash button only explains the drag gesture; removal happens solely on drop.
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PhraseListActivity.this)
			    .setTitle("Delete word")
			    .setMessage("If you want to delete word from your Word List, then drag its icon on the trash symbol and drop it.")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            dialog.dismiss();
			        }
			     })
			 .setIcon(android.R.drawable.ic_dialog_info)
			 .show();
				
			}
		});
        
        dictTalk = (ImageButton) findViewById(R.id.dictTalk);
        
        // Speech is asked for with silent set to false, so a missing engine or voice data leads to
        // install prompts.
        dictTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is spoken until a word is shown.
				if (currRecord != null) speakCurrent(false);
			}
        });

        dictFav = (ToggleButton) findViewById(R.id.dictFav);
        
        // By the time onClick runs the toggle has already flipped, so a checked state means the
        // user just added the word.
        dictFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dictFav.isChecked()) {
					mydb.insertOrUpdateRecord(currRecord);
				} else {
					mydb.remove(currRecord);
				}
				
			}
        });

        // Hidden in MyList, where every shown word already comes from mydb and removal goes
        // through the trash button.
        dictFav.setVisibility(Constants.MY_LIST.equals(listTag) ? View.INVISIBLE : View.VISIBLE);
        
		AppBrain.init(this);
		
	}

	/**
	 * Posts to the UI thread so it may be called from any thread; it disables the talk button for
	 * the rest of this activity's life.
	 */
	private void handleTTSError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dictTalk.setEnabled(false);
				Toast.makeText(PhraseListActivity.this,
						"Cannot play the pronunciation. The pronunciation file could not be downloaded at the moment, or your device does not support playback of mp3 files. This option will be disabled for now.",
						Toast.LENGTH_LONG).show();
			}
		});
	}

    // Defines a custom drag shadow
    protected static class ShadowBuilder extends View.DragShadowBuilder {
    	 
    	// The view drawn as the drag shadow
        private static View view;
 
        // Defines the constructor for ShadowBuilder
        public ShadowBuilder(View v) {
 
            // Stores the View parameter passed to ShadowBuilder.
            super(v);
            // getView() from the superclass supplies the size in onProvideShadowMetrics, while
            // onDrawShadow draws this stored view.
            view = v;
 
        }
 
        // Defines a callback that sends the drag shadow dimensions and touch point back to the
        // system.
        @Override
        public void onProvideShadowMetrics (Point size, Point touch) {
            // The shadow is the size of the tile and is held at its centre; a 120 by 80 tile gives
            // a touch point of (60, 40).
            int width, height;
            
            width = getView().getWidth();
            height = getView().getHeight();
 
            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
            size.set(width, height);
 
            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(width / 2, height / 2);
        }
 
        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
        // from the dimensions passed in onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas canvas) {
            view.draw(canvas);
        }
    }	

	/**
	 * An inner class, so it can reach deleteButton, phrasesGrid, mydb and no_results of the
	 * activity.
	 */
	protected class DragEventListener implements View.OnDragListener {

	     @Override
	     public boolean onDrag(View v, DragEvent event) {
	         
	         // Defines a variable to store the action type for the incoming event
	         final int action = event.getAction();
	         
	         // Handles each of the expected events
	         switch(action) {
	 
	            // Both views accept any plain-text drag, which is what the long-click builds;
	            // returning true is required for them to receive later events, including the drop.
	            case DragEvent.ACTION_DRAG_STARTED:
	               // Determines if this View can accept the dragged data
	               if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
	            	   Log.d((String)v.getTag(),"ACTION_DRAG_STARTED accepted");
	                   return true;
	               }
	               
	               // Returns false. During the current drag and drop operation, this View will
	               // not receive events again until ACTION_DRAG_ENDED is sent.
	               Log.d((String)v.getTag(),"ACTION_DRAG_STARTED rejected");
	               return false;
	 
	            // Highlights the trash button while a drag hovers over it; ACTION_DRAG_EXITED and
	            // a drop clear the highlight.
	            case DragEvent.ACTION_DRAG_ENTERED:
	            	  if (v == deleteButton) deleteButton.setSelected(true);
		           return false;
	 
	            case DragEvent.ACTION_DRAG_LOCATION:
	               // Ignore the event
	               return false;
	 
	            case DragEvent.ACTION_DRAG_EXITED:
	            	  if (v == deleteButton) deleteButton.setSelected(false);
	                break;
	 
	            // A drop on the grid changes nothing but still returns true. A drop on the trash
	            // parses the position, e.g. "2", and removes item 2 from both the adapter and
	            // mydb.
	            case DragEvent.ACTION_DROP:
	               if (v == deleteButton) {
	            	   
	            	// Gets the text data from the item.
	        		ClipData.Item item = event.getClipData().getItemAt(0);
	        		// The text holds the position of the dragged item.
	        		int index = Integer.parseInt(item.getText().toString());
	        		PhraseAdapter gridAdapter = (PhraseAdapter) phrasesGrid.getAdapter();
	        		HSKRecord record = gridAdapter.getItem(index);
	        		// remove record from the adapter as soon as it is dropped
	        		gridAdapter.remove(record);
	        		gridAdapter.notifyDataSetChanged();
	        		// Once the last word is removed the trash button is disabled and the "no
	        		// results" label appears.
	        		deleteButton.setEnabled(gridAdapter.getCount()>0);
	        		mydb.remove(record);
	        		no_results.setVisibility(gridAdapter.getCount()>0?View.INVISIBLE:View.VISIBLE);
	            	deleteButton.setSelected(false);
	            	
	               }
	               return true;
	 
	            // Ended and any other action fall through to the final return false.
	            case DragEvent.ACTION_DRAG_ENDED:
	               break;
	           
	            default:
	                break;
	         }
	
	         // All other actions are not handled.
	         return false;
	     }
	};    	   	  
    
	/**
	 * Handles two independent requests: the learning-mode choice and the voice-data check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onOptionSelected sets targetClass before it asks for the learning mode. The chosen
		// learning mode is passed on to the flashcards or test screen, and this list closes.
		if (requestCode == Constants.REQUEST_LEARNING_MODE_CODE && resultCode==RESULT_OK 
				&& data.hasExtra("learningMode") && targetClass != null) {
			
			// Forwards the chosen mode together with the level, the learned filter and, for
			// MyList, source "mydb"; finish() then removes this list from the back stack.
			Intent intent = new Intent(this, targetClass);
			intent.putExtra("learningMode", data.getExtras().getString("learningMode"));

			if (hskLevel != -1) intent.putExtra("hskLevel", hskLevel);
			
			if (learnedSelection != null) intent.putExtra("learned", learnedSelection.name());
			
			if (Constants.MY_LIST.equals(listTag)) intent.putExtra("source", "mydb");
			
			startActivity(intent);
			finish();
			
		}
		
		// When the voice data is present, the engine is created; otherwise an install is offered
		// unless the request was silent.
		if (requestCode == TTS_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				OnInitListener listener = new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {

							// After a successful init, checkTTS runs 250 ms later on the UI
							// thread.
							Runnable timerTask = new Runnable() {
								
								@Override
								public void run() {
									checkTTS();
								}
							};
							// checkTTS runs later on the main looper rather than inside onInit,
							// which gives the new engine time to settle before its language is
							// set.
							new Handler(Looper.getMainLooper()).postDelayed(timerTask, 250);
						}

					}
				};
				// mTts is assigned here before onInit fires, so checkTTS can use it when the
				// delayed task runs.
				mTts = new TextToSpeech(this, listener, Constants.GOOGLE_TTS_PACKAGE_NAME);
				Log.i("HSK","" + mTts);
			} else {
				if (!mSilentInit) Helpers.installMarketGoogleTTS(this);
			}
		}
	}

	/**
	 * A target class leads to the learning-mode screen, with tonesEnabled true only for
	 * HSKTestActivity; a null target exports the list.
	 */
	@Override
	public void onOptionSelected(int index, GridOption option) {

		if (option.getTargetClass() != null) {
			targetClass = option.getTargetClass();
			
			Intent intent = new Intent();
			intent.setClass(this, LearningModeActivity.class);
			intent.putExtra("tonesEnabled", option.getTargetClass() == HSKTestActivity.class);
			startActivityForResult(intent, Constants.REQUEST_LEARNING_MODE_CODE);
			
		} else {

			// Writes one row per record through printCSV into share.csv in the external cache, in
			// Excel CSV format and UTF-8. On an IOException the user sees a toast and nothing is
			// shared.
			File share = new File(getExternalCacheDir() + "/share.csv");
			CSVPrinter printer = null;
			try {
				printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(share), "UTF-8"), CSVFormat.EXCEL);
				for (HSKRecord record : records) {
					record.printCSV(printer);
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Export failed", Toast.LENGTH_LONG).show();
				return;
			} finally {
				// Closing the printer flushes the rows to disk; if the FileOutputStream
				// constructor threw, printer is still null and the close is skipped.
				try {
					if (printer != null) printer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The share intent grants the receiver read access to the content URI, since it cannot
			// open the cache file directly.
			Intent sharedIntent = new Intent(Intent.ACTION_SEND);
			sharedIntent.setType("text/csv");
			// The receiving app reads the file through this app's FileProvider.
			sharedIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", share));
			sharedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sharedIntent, "Export words list"));
				
		}
		
	}

	
	/**
	 * Deletion progress from the menu grid needs no handling on this screen.
	 */
	@Override
	public void onDeleteProgress(int index, GridOption option) {}

	/**
	 * Back closes an open drawer first, and leaves the screen only when the drawer is already
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		if (drawerMeaning.isOpened()) drawerMeaning.close();
		else super.onBackPressed();
	}

	/**
	 * When true, initTTS, onActivityResult and checkTTS skip their install prompts; speakCurrent
	 * sets it on each call.
	 */
	private boolean mSilentInit = false;

	
	/**
	 * Speaks the current word at once when the engine is ready, flushing anything queued.
	 * Otherwise it shuts down any half-ready engine, marks the word as pending and restarts the
	 * setup chain, and checkTTS then speaks it.
	 */
	@SuppressWarnings("deprecation")
	private void speakCurrent(boolean silent) {
		
		mSilentInit = silent;
		
		if (ttsInited && mTts != null) {
			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>());
		} else {
			if (mTts != null) mTts.shutdown();
			ttsInited = false;
			speakAfterInit = true;
			initTTS();
		}
	}
	
	/**
	 * Marks a word as waiting to be spoken once checkTTS finds the engine ready; it is cleared
	 * after that single use.
	 */
	private boolean speakAfterInit = false;
	/**
	 * True only after checkTTS has set Chinese successfully; while false, speakCurrent restarts
	 * initialisation.
	 */
	private boolean ttsInited = false;
	
	/**
	 * Has three outcomes: no activity handles the install-data action, the engine package is not
	 * installed, or the check-data activity is started. Its result returns through
	 * onActivityResult with TTS_DATA_CHECK_CODE.
	 */
	private void initTTS() {
		if (ttsInited) return;
		    
		PackageManager pm = getPackageManager();
	    Intent ttsInstallerIntent = new Intent();
	    ttsInstallerIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	    ResolveInfo intentResolved = pm.resolveActivity(ttsInstallerIntent, PackageManager.MATCH_DEFAULT_ONLY);
	
	    if (intentResolved == null){
	    	if (!mSilentInit) {
	    		Helpers.installMarketGoogleTTS(this);
	    	}
	    } else if (!Helpers.isPackageInstalled(this, Constants.GOOGLE_TTS_PACKAGE_NAME)) {
	    	if (!mSilentInit) {
	    		Helpers.installMarketGoogleTTS(this);
	    	}
	    } else {
	
	        ttsInstallerIntent = new Intent();
	        ttsInstallerIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	        startActivityForResult(ttsInstallerIntent, TTS_DATA_CHECK_CODE);
	    }
	}

	/**
	 * Sets Chinese as the language. On missing or unsupported data it drops the engine and leaves
	 * ttsInited false, so the next tap restarts the chain; on success it speaks the pending word
	 * once.
	 */
	@SuppressWarnings("deprecation")
	private void checkTTS() {
		
		mTts.isLanguageAvailable(new Locale("zh_CN"));
		int result = mTts.setLanguage(Locale.CHINESE);
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			mTts.shutdown();
			mTts = null;
			if (!mSilentInit) Helpers.installVoiceData(this);
		} else {
			ttsInited = true;
			if (speakAfterInit) {
				speakAfterInit = false;
				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>());
			}
		}
	}
	
    /**
     * Releases the speech engine and the ad banner before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (mTts != null) {
            mTts.shutdown();
        }

        if (adBanner!=null) adBanner.destroy();
        
        super.onDestroy();
    }

}
