/*
 * An Android screen that looks up a typed query in a dictionary database and shows the hits as
 * tiles in a grid. Tapping a tile fills a sliding drawer with the characters, pinyin and meanings,
 * and lets the user keep the word in a personal list or hear it spoken. Each text change reruns
 * the lookup through updateResult, which uses mergeEntries to fold entries with the same
 * simplified form into one tile before refilling the adapter. currRecord holds the last tapped
 * word and is shared by the list buttons and speech. Speech is set up lazily: speakCurrent calls
 * initTTS, which starts a data check; onActivityResult then creates the engine, and checkTTS sets
 * Chinese and speaks the waiting word.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanviren.assistant.adapter.DictEntryAdapter;
import com.lanviren.assistant.adapter.SelectionAdapter;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;
import com.lanviren.assistant.util.SizableSlidingDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DictionaryActivity extends Activity {
	private DictionaryDatabase dictDB = null;
	private SharedPreferences prefs = null;

	private EditText queryBox = null;
	private GridView resultGrid = null; 
	private TextView no_results = null;
	private TextView wordMeaning = null;	
	private TextView pinyinMeaning = null;
	private TextView meaningMeaning = null;
	private ImageButton deleteQueryButton = null;
	private SizableSlidingDrawer drawerMeaning = null;
	
	/**
	 * Whether the soft keyboard is taken to be showing. It is set true when the query box is
	 * clicked and false by hideKeyboard, so the keyboard is hidden at most once per click.
	 */
	private boolean keyboardVisible = true;
	private InterstitialAd interstitialAd = null;
	
	/**
	 * Stays null until the first valid tile is tapped; the talk button checks for this before
	 * speaking.
	 */
	private DictEntry currRecord = null;
	
	private ToggleButton dictFav;
	private ImageButton dictFav2;
	private ImageButton dictTalk;
	/**
	 * Read from the "pref_version" preference, default true. It chooses which script the query is
	 * matched against and which form the drawer shows.
	 */
	private boolean isSimplified = true;

	private MyDatabase mydb;
	private AdView adBanner;
	
    // verify TTS
    private static final int TTS_DATA_CHECK_CODE = 2129;
	private TextToSpeech mTts;
	/**
	 * When true, failed setup steps stay quiet instead of sending the user to install the engine
	 * or voice data; the shown caller passes false.
	 */
	private boolean mSilentInit = false;
	
	/**
	 * Set when speech is asked for before the engine is ready, so that checkTTS speaks the word
	 * once and then clears it.
	 */
	private boolean speakAfterInit = false;
	/**
	 * Becomes true only in checkTTS, after the engine has accepted the Chinese language.
	 */
	private boolean ttsInited = false;
	
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// The banner is paused and resumed with the activity, and destroyed in onDestroy.
    	if (adBanner!=null) adBanner.pause();    		
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if (adBanner!=null) adBanner.resume();
    }	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	Helpers.removeTopBar(this, !Helpers.isAdsFree(this));

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dictionary_activity);

		adBanner= Helpers.setupAds(this);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isSimplified = prefs.getBoolean("pref_version", true);
		
		dictDB = DictionaryDatabase.createDatabase(this);
		queryBox = (EditText) findViewById(R.id.queryBox);		
		resultGrid = (GridView) findViewById(R.id.resultGrid);		
		no_results = (TextView) findViewById(R.id.no_results);
		
    	wordMeaning = (TextView) findViewById(R.id.wordMeaning);
    	pinyinMeaning = (TextView) findViewById(R.id.pinyinMeaning);
    	meaningMeaning = (TextView) findViewById(R.id.meaningMeaning);
    	drawerMeaning = (SizableSlidingDrawer) findViewById(R.id.drawerMeaning);    
		
		// The grid gets one adapter with an empty list; updateResult later clears and refills this
		// same adapter rather than replacing it.
		List<DictEntry> result = new ArrayList<DictEntry>();
		DictEntryAdapter dictAdapter = new DictEntryAdapter(this,R.layout.small_tile_item,result);
		resultGrid.setAdapter(dictAdapter);
		
		
		queryBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the delete button's setText(""), and an empty
				// string clears the grid.
				updateResult(s.toString());
			}
		});

		queryBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// show up the keyboard again
				if (drawerMeaning.isOpened()) drawerMeaning.close();
				keyboardVisible=true;
			}
		});	
		
		resultGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DictEntry e = (DictEntry) resultGrid.getAdapter().getItem(position);
				// A blank filler tile is ignored and leaves the shown word as it is.
				if (!e.isValid()) return;
				
				currRecord = e;
				
				List<DictEntry> synonyms = e.getSynonyms();
				// No synonyms means no other entry was merged into this one, so only one meaning
				// is shown and the toggle reflects whether this record is already in mydb.
				if (synonyms==null) {
					dictFav.setVisibility(View.VISIBLE);					
					dictFav2.setVisibility(View.INVISIBLE);									
					dictFav.setChecked(mydb.contains(new HSKRecord(currRecord)));
					wordMeaning.setText(Helpers.formatChinese(isSimplified ? e.getSimplified() : e.getTraditional(), e.getPinYin(), true));
					pinyinMeaning.setText(Helpers.formatPinYin(e.getPinYin(),true));
					// For example, meaning0 "to go" and meaning1 "to leave" give "to go,\nto
					// leave"; an empty meaning1 gives "to go" followed by a bare newline.
					meaningMeaning.setText(e.getMeaning0()+(e.getMeaning1().length()>0?",":"")+"\n"+e.getMeaning1());
				}
				else {
					dictFav.setVisibility(View.INVISIBLE);
					dictFav2.setVisibility(View.VISIBLE);					

					List<DictEntry> entries = new ArrayList<DictEntry>(e.getSynonyms());
					entries.add(0,e);
					
					wordMeaning.setText(Helpers.formatChinese(isSimplified ? e.getSimplified() : e.getTraditional(),e.getPinYin(),true));
					CharSequence pinyins = new SpannableString("");
					String meanings = "";
					int j =1; 
					for (DictEntry synE : entries) {
						pinyins = TextUtils.concat(pinyins,new SpannableString(String.valueOf(j)+". "),Helpers.formatPinYin(synE.getPinYin(),true),"\n");
						// Each line reads "n. meaning0; meaning1", and the semicolon is dropped
						// when meaning1 is empty.
						meanings = meanings+String.valueOf(j)+". "+synE.getMeaning0()+(synE.getMeaning1().length()>0?";":"")+" "+synE.getMeaning1()+"\n";
						j++;
					}
					pinyinMeaning.setText(pinyins);
					meaningMeaning.setText(meanings);
					
				}
				
				// If the drawer is already open only its text changes; otherwise it opens and the
				// keyboard is hidden.
				if (!drawerMeaning.isOpened()) {
					drawerMeaning.open();
					hideKeyboard();
				}
			}
			
			
		});
		
		deleteQueryButton = (ImageButton )findViewById(R.id.deleteQueryButton);
		deleteQueryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryBox.setText("");
				queryBox.requestFocus();
				if (drawerMeaning.isOpened()) drawerMeaning.close();
			}
		});
		
		// dictTalk
		dictTalk = (ImageButton) findViewById(R.id.dictTalk);	
		// The network is checked once, at creation; afterwards only handleTTSError changes the
		// button's state.
		boolean isNetwork = Helpers.isNetworkAvailable(this); 
		dictTalk.setEnabled(isNetwork);
		dictTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is spoken until a word is shown.
				if (currRecord != null) speakCurrent(false);
			}
		});
				
		mydb = MyDatabase.getDatabase(this);
		dictFav2 = (ImageButton) findViewById(R.id.dictFav2);
		dictFav2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog lists the tapped entry and then its synonyms through
				// SelectionAdapter. The OK button only dismisses it, and this handler writes
				// nothing to mydb.
				List<DictEntry> entries = new ArrayList<DictEntry>();
				entries.add(currRecord);
				entries.addAll(currRecord.getSynonyms());
				LayoutInflater li =	(LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View container = li.inflate(R.layout.dialog_list, null);
				ListView lv = (ListView) container.findViewById(R.id.dialogListView);
				lv.setAdapter(new SelectionAdapter(DictionaryActivity.this,R.layout.selection_list_item,entries));
				AlertDialog popup = new AlertDialog.Builder(DictionaryActivity.this)
				.setTitle("Select, which meaning to add to the list")
				.setView(container)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						dialog.dismiss();						
					}
				}).create();
				popup.show();
			}
		});
		
		dictFav = (ToggleButton) findViewById(R.id.dictFav);
		dictFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the toggle has already flipped, so "checked" means the
				// user just turned it on. Both branches build a fresh HSKRecord from currRecord.
				if (dictFav.isChecked()) {
					mydb.insertOrUpdateRecord(new HSKRecord(currRecord));
				}
				else {
					mydb.remove(new HSKRecord(currRecord));
				}
			}
		});
		
		// The interstitial is requested only for users with ads; onBackPressed shows it if it has
		// loaded.
		if (!Helpers.isAdsFree(this)) interstitialAd = Helpers.requestInterstitialAd(this);			
				
		AppBrain.init(this);    	
	}
    
    /**
     * The work is posted with runOnUiThread, so this can be called from any thread. It disables
     * the talk button and shows a long toast.
     */
    private void handleTTSError() {
		this.runOnUiThread(new Runnable() {
			public void run() {
        		dictTalk.setEnabled(false);
    			Toast t = Toast.makeText(DictionaryActivity.this, "Cannot play the pronunciation. The pronunciation file could not be downloaded at the moment, or your device does not support playback of mp3 files. This option will be disabled for now.", Toast.LENGTH_LONG);
    			t.show();
			}
		});
    }
    
	private void updateResult(String s) {
		if (s.length()>0) {
			List<DictEntry> result;
			// A query made only of ASCII characters is matched as pinyin; anything else is matched
			// against simplified or traditional characters, according to the preference.
			if (Helpers.isPureAscii(s)) {
				result = dictDB.getMatchPinYin(s);
			}
			else {
				if (isSimplified)
					result = dictDB.getMatchSimplified(s);
				else result = dictDB.getMatchTraditional(s);
			}
			// The "no results" label depends on the raw hit count, before entries are merged.
			no_results.setVisibility(result.size()>0?View.INVISIBLE:View.VISIBLE);
			
			List<DictEntry> filtered = mergeEntries(result);				
			// When the merged list fills more than three rows, one extra row of empty DictEntry
			// objects is appended. For example, 4 columns and 13 tiles give 4 fillers, 17 tiles in
			// all.
			if (filtered.size()>resultGrid.getNumColumns()*3) for (int g =0;g<resultGrid.getNumColumns();g++) filtered.add(new DictEntry());
			
			DictEntryAdapter adapter = (DictEntryAdapter) resultGrid.getAdapter();
			adapter.clear();
			adapter.addAll(filtered);
			adapter.notifyDataSetChanged();
		}
		else {
			no_results.setVisibility(View.VISIBLE);
			DictEntryAdapter adapter = (DictEntryAdapter) resultGrid.getAdapter();
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps the first entry for each simplified form, in input order, and attaches later entries
	 * with the same form to it through addSynonym. For example, [A(行), B(行), C(走)] becomes [A, C],
	 * with B as a synonym of A.
	 */
	private List<DictEntry> mergeEntries(List<DictEntry> result) {
		List<DictEntry> merged = new ArrayList<DictEntry>(); 
		
		Map<String,DictEntry> workmap = new HashMap<String,DictEntry>();
		
		for (DictEntry e: result) {
			if (workmap.containsKey(e.getSimplified())) {
				DictEntry synonym = workmap.get(e.getSimplified());
				synonym.addSynonym(e);
			}
			else {
				merged.add(e);
				workmap.put(e.getSimplified(), e);
			}
		}
		return merged;		
	}
	
	
	private void hideKeyboard() {
		if (keyboardVisible) {
			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Unlike a toggle, hiding cannot open a keyboard that the user already closed.
			imm.hideSoftInputFromWindow(queryBox.getWindowToken(), 0);
			keyboardVisible=false;
		}
	}
	
    @Override
    public void onBackPressed() {    	
    	// The first back press only closes an open drawer. A press with the drawer closed may show
    	// an interstitial and then finishes the activity.
    	if (drawerMeaning.isOpened()) {
    		drawerMeaning.close();
    	}
    	else {
        	// A loaded Google interstitial is shown and reported to AppBrain as a conversion;
        	// otherwise AppBrain may show its own, but only for users with ads.
        	if (interstitialAd!=null && interstitialAd.isLoaded()) {
    	    	interstitialAd.show();
    	    	AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);    	    	
        	}
        	else {
        		if (!Helpers.isAdsFree(this)) AppBrain.getAds().maybeShowInterstitial(this);
        	}
        	
	    	try { finish(); } catch (Exception e) {}    
    	}
    }
    
    private void speakCurrent(boolean silentInit) {
    
    	mSilentInit = silentInit;
    	
    	// When the engine is ready, the simplified form is spoken with QUEUE_FLUSH, which drops
    	// anything still queued. Lollipop and later use the four-argument speak; older versions
    	// use the HashMap overload.
    	if (ttsInited && mTts!=null) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null,null);
    		}
    		else {
    			HashMap<String, String> params = new HashMap<String, String>();
    			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, params);
    		}
    	}
    	else {
    		// shutdown if TTS does not work
    		if (mTts!=null) mTts.shutdown();
    		ttsInited = false;
			speakAfterInit = true;
			
			initTTS();
		}    		
    }

    private void initTTS() {
    	if (ttsInited) return;
    	
        PackageManager pm = getPackageManager();
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        // Setup continues only if some activity handles the install action and the Google TTS
        // package is present. In every other case the user is sent to install it, unless
        // mSilentInit is set. The data check's answer comes back in onActivityResult.
        ResolveInfo info = pm.resolveActivity(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info==null) {
        	if (!mSilentInit) {
        		Helpers.installMarketGoogleTTS(DictionaryActivity.this);
        	}
        } else {
        	if (!Helpers.isPackageInstalled(this, Constants.GOOGLE_TTS_PACKAGE_NAME)) {
        		if (!mSilentInit) {
        			Helpers.installMarketGoogleTTS(DictionaryActivity.this);
        		}
        	}
        	else {
	            Intent checkIntent2 = new Intent();
	            checkIntent2.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	            startActivityForResult(checkIntent2, TTS_DATA_CHECK_CODE);
        	}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TTS_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            	// The engine is bound to the Google TTS package. checkTTS runs 250 ms after a
            	// successful init, on the UI thread.
            	mTts = new TextToSpeech(this,new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
								@Override
								public void run() {
									checkTTS();
								}}, 250);
						}
					}
            	},Constants.GOOGLE_TTS_PACKAGE_NAME);
				Log.i("HSK", String.valueOf(mTts));
            } else {
            	if (!mSilentInit) Helpers.installMarketGoogleTTS(DictionaryActivity.this);
            }			
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void checkTTS() {
		Locale loc = new Locale("zh_CN");						
		mTts.isLanguageAvailable(loc);
		int localeStatus = mTts.setLanguage(Locale.CHINESE);	
		// On missing or unsupported Chinese data the engine is shut down and set to null, so the
		// next speakCurrent starts the whole setup again, and the user is sent to install voice
		// data unless mSilentInit is set.
		if (localeStatus == TextToSpeech.LANG_MISSING_DATA || localeStatus == TextToSpeech.LANG_NOT_SUPPORTED) {	
			mTts.shutdown();
			mTts = null;
			if (!mSilentInit) Helpers.installVoiceData(DictionaryActivity.this);
			
			
		}
		else {
			// after all the init's done
			ttsInited = true;
			// ttsInited is already true here, so later speakCurrent calls take the direct path.
			// The pending word is spoken just once.
			if (speakAfterInit) {
				speakAfterInit = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null,null);
	    		}
				else {
					HashMap<String, String> params = new HashMap<String, String>();
					mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, params);
				}
			}
		}    	
    }
    
    @Override
    protected void onDestroy() {
        // The engine is shut down and the banner destroyed before super.onDestroy.
        if (mTts != null) {
        	mTts.shutdown();        
        }
        if (adBanner!=null) adBanner.destroy();
    	super.onDestroy();
  }
    
}
