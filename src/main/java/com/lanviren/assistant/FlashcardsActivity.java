/*
 * Runs a flashcard drill that draws random records either from the HSK database for one level or
 * from the user's own terms database, shows one card at a time, and writes each right or wrong
 * answer back into both databases. onCreate reads the level, learned filter, source and learning
 * mode from the intent extras, wires the buttons, then calls nextCard; both answer buttons call
 * nextCard again after updating the record's correct count. Text-to-speech starts lazily:
 * speakCurrent calls initTTS, which requests a voice-data check, and onActivityResult then creates
 * the engine, whose init listener later runs checkTTS to set the language and speak any pending
 * phrase. Interstitial ads are offered after a randomized number of answered cards.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanviren.assistant.adapter.FlashCardAdapter;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class FlashcardsActivity extends Activity {
	
	/** The database for chinese content. */
	private HSKDatabase	hskdb = null;
	
	/** The database for user-defined terms content. */
	private MyDatabase	mydb = null;
	
	/** The grid showing the flashcard. */
	private GridView	flashGrid = null;
	
	/** The hsk level. */
	private int			hskLevel = 1;
	
	/** The learning mode. */
	private Helpers.LearningModeEnum learningMode = Helpers.LearningModeEnum.ChineseToEnglish;
	
	/** The current record shown in the current flash card. */
	private HSKRecord	currRecord = null;
	
	/** The last displayed record. */
	private HSKRecord	lastRecord = null;
	
	/** The wrong button. */
	private ImageButton btnWrong = null;
	
	/** The correct button. */
	private ImageButton btnCorrect = null;
	
	/** The talk button. */
	private ImageButton btnTalk = null;
	
	/** The favorites button. */
	private ToggleButton btnFav = null;
	
	/** The dictionary button. */
	private ImageButton	btnDictionary = null;
	
	/** The learned count. */
	private int learnedCnt = 0;
	
	/** The total HSK level count. */
	private int hskLevelCnt = 0;
	
	/** The source of the study. null refers to HSK database, mydb represents my terms database. */
	private String source = null;
	
	/** The correctly answered amount. */
	private int correct = 0;
	
	/** The total amount. */
	private int total = 0;
	
	/** The total number of answered records when the ads should be displayed. */
	private int nextAdsTotal = -1;
	
	/** The text-to-speech instance. */
    private TextToSpeech mTts;
    
    /** The TTS data check request code. */
    private static final int TTS_DATA_CHECK_CODE = 2129;
    
    /** The content settings. */
	private SharedPreferences prefs;
	
	/** True to use the simplified Chinese. */
	private boolean isSimplified = true;
	
	/** Should the learned phrases be studied. */
	private HSKDatabase.LearnedEnum learned = HSKDatabase.LearnedEnum.NotLearned;
	
	/** The ad banner. */
	private AdView adBanner;
	
	/** Interstitial ad. */
	private InterstitialAd interstitialAd = null;
    
    /** To init tts silently without dialogs. */
    private boolean mSilentInit = false;
	
	/** If true speak after init. */
    private boolean speakAfterInit = false;

    /** If true  tts initialized. */
    private boolean ttsInited = false;

    /** The TextView which shows the answer statistics. */
    private TextView statsText;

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
		
		// A new interstitial is requested on resume only when none is held; nextCard and its ad
		// callback replace it after each show.
		if (interstitialAd == null && !Helpers.isAdsFree(this)) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}
	}

    private void handleTTSError(){
    	this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				btnTalk.setEnabled(false);
				Toast.makeText(FlashcardsActivity.this, "Cannot play the pronunciation. The pronunciation file could not be downloaded at the moment, or your device does not support playback of mp3 files. This option will be disabled for now.", Toast.LENGTH_LONG).show();				
			}
		});
    }
	
	/** On create. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Helpers.removeTopBar(this, !Helpers.isAdsFree(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashcard_activity);
		
		adBanner = Helpers.setupAds(this);			
		
		if (!Helpers.isAdsFree(this)) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}

    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	isSimplified = prefs.getBoolean("pref_version", true);
		
		Intent intent = getIntent();
		
		// Every extra is optional; without them the drill uses level 1, not-learned records, the
		// HSK database (null source) and Chinese-to-English mode. valueOf throws
		// IllegalArgumentException if a passed string names no enum constant.
		if (intent != null && intent.hasExtra("hskLevel")) {
			hskLevel = intent.getExtras().getInt("hskLevel");
		}
		
		if (intent != null && intent.hasExtra("learned")) {
			learned = HSKDatabase.LearnedEnum.valueOf(intent.getExtras().getString("learned"));
		}
		
		if (intent != null && intent.hasExtra("source")) {
			source = intent.getExtras().getString("source");
		}
		
		if (intent != null && intent.hasExtra("learningMode")) {
			learningMode = Helpers.LearningModeEnum.valueOf(intent.getExtras().getString("learningMode"));
		}
		
		mydb = MyDatabase.getDatabase(this);
		hskdb = HSKDatabase.getDatabase(this, R.raw.hsk_data);
		learnedCnt = hskdb.getLevelRecordsLearned(hskLevel);
		hskLevelCnt = hskdb.getLevelRecordsSize(hskLevel);
				
		flashGrid = (GridView)findViewById(R.id.flashGrid);
		statsText = (TextView)findViewById(R.id.statsText);
		// INVISIBLE rather than GONE keeps the statistics line's space in the layout when the
		// preference hides it.
		statsText.setVisibility(prefs.getBoolean("pref_stats", true) ? View.VISIBLE : View.INVISIBLE);
		
		btnWrong = (ImageButton)findViewById(R.id.btnWrong);
		btnWrong.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				total++;
				
				// A wrong answer lowers the count by the reduction constant but never below 0, and
				// the record is written to both databases whatever the source. currRecord cannot
				// be null here, because nextCard disables this button when no record is found.
				currRecord.setCorrectCnt(Math.max(0, currRecord.getCorrectCnt() - Constants.WRONG_CORRECT_CNT_REDUCTION));
				hskdb.updateRecord(currRecord);
				mydb.updateRecord(currRecord);
				
				nextCard();
				updateText();
			}
		});
		
		
		btnCorrect = (ImageButton)findViewById(R.id.btnCorrect);
		btnCorrect.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				total++;
				correct++;
				int correctCnt = currRecord.getCorrectCnt();
				// Counts already at the learned level get nothing added. Below it, the addition is
				// reduced by one if the card was flipped before answering, so revealing the answer
				// earns less. For example, with an addition of 2 and a level of 5, an unflipped
				// count of 4 becomes 6, is capped to 5 by the next step and the record is marked
				// learned.
				if (correctCnt < Constants.CORRECT_CNT_LEVEL) {
					correctCnt += Constants.WRONG_CORRECT_CNT_ADDITION;					
					if (((FlashCardAdapter)flashGrid.getAdapter()).isFlipped()) {
						correctCnt--;
					}
				}
				
				correctCnt = Math.min(correctCnt, Constants.CORRECT_CNT_LEVEL);
				
				currRecord.setCorrectCnt(correctCnt);
				currRecord.setLearned(correctCnt >= Constants.CORRECT_CNT_LEVEL);
				hskdb.updateRecord(currRecord);				
				mydb.updateRecord(currRecord);
				nextCard();
				updateText();
			}
		});
		
		btnFav = (ToggleButton)findViewById(R.id.btnFav);
		btnFav.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (btnFav.isChecked()) {
					//add to my terms db
					mydb.insertOrUpdateRecord(currRecord);					
				} else  {
					mydb.remove(currRecord);
				}
			}
		});		
		// currRecord is still null at this point; nextCard at the end of onCreate sets the toggle
		// again for the first real card.
		btnFav.setChecked(mydb.contains(currRecord));
		
		btnTalk = (ImageButton)findViewById(R.id.btnTalk);
		
		// Speech is offered only if a network was available when the screen was created.
		btnTalk.setEnabled(Helpers.isNetworkAvailable(this));
		
		btnTalk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				speakCurrent(false);
			}
		});
		
		btnDictionary = (ImageButton)findViewById(R.id.btnDictionary);
		btnDictionary.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Helpers.expandPhrase(FlashcardsActivity.this, currRecord);
			}
		});
		
		AppBrain.init(this);
		// The first ad threshold lies between half the interval and just under the full interval:
		// with an interval of 10, nextInt gives 0..9, the sum is 10..19, and halving gives 5..9
		// answers.
		nextAdsTotal = (new Random().nextInt(Constants.COUNT_BASED_ADS_INTERVAL) + Constants.COUNT_BASED_ADS_INTERVAL)/ 2;
		nextCard();
	}
	
	/** Disable the input controls. */
	private void disableControls() {
		// The dictionary button is hidden rather than disabled, matching how nextCard toggles it
		// for single characters.
		btnCorrect.setEnabled(false);
		btnWrong.setEnabled(false);
		btnTalk.setEnabled(false);
		btnFav.setEnabled(false);
		btnDictionary.setVisibility(View.INVISIBLE);
	}
	
	/** Proceed with the next flashcard. */
	private void nextCard() {
				
		// The user's own terms are drawn regardless of learned state; HSK records are filtered by
		// level and by the learned setting from the intent.
		if (source != null && source.equals("mydb")) {
			currRecord = mydb.getRandomRecord(MyDatabase.LearnedEnum.Any);
		} else {
			currRecord = hskdb.getRandomRecord(hskLevel, learned);
		}
		
		// The == test compares object identity, so only the very same instance counts as a repeat,
		// and at most one redraw is made, so a card can still appear twice in a row.
		if (currRecord == lastRecord) {
			if (source != null && source.equals("mydb")) {
				currRecord = mydb.getRandomRecord(MyDatabase.LearnedEnum.Any);
			} else {
				currRecord = hskdb.getRandomRecord(hskLevel, learned);
			}
		}
		
		lastRecord = currRecord;
		
		// The adapter is created on the first call and reused afterwards; clear followed by add
		// keeps exactly one record in it, and resetting the flip makes each new card start on its
		// front side.
		FlashCardAdapter flashAdapter = ((FlashCardAdapter)flashGrid.getAdapter());
		if (flashAdapter == null) {
			flashAdapter = new FlashCardAdapter(this, R.layout.big_tile_item, new ArrayList<HSKRecord>());
			flashGrid.setAdapter(flashAdapter);
		}
		
		flashAdapter.setReversed(learningMode == Helpers.LearningModeEnum.EnglishToChinese);
		flashAdapter.setPinyinMode(learningMode == Helpers.LearningModeEnum.PinYin);
		flashAdapter.clear();
		flashAdapter.add(currRecord);
		flashAdapter.setFlipped(false);
		flashAdapter.notifyDataSetChanged();
		
		btnFav.setChecked(mydb.contains(currRecord));
		
		if (currRecord == null) {
			disableControls();			
		} else {			
			
			// The dictionary expansion is offered only for phrases longer than one character, and
			// only in Chinese-to-English mode.
			btnDictionary.setVisibility( 
						currRecord.getSimplified().length() > 1 && 
						learningMode == Helpers.LearningModeEnum.ChineseToEnglish ? 
								View.VISIBLE :  
								View.INVISIBLE);
			
			// Once the answered total reaches the threshold, the threshold moves ahead by another
			// random step of the same size. If maybeShowInterstitial returns false, auto-play and
			// a new ad request happen at once; otherwise the runnable handed to it performs the
			// same two steps, posting speech to the UI thread.
			if (total >= nextAdsTotal && !Helpers.isAdsFree(this)) {
				nextAdsTotal += (new Random().nextInt(Constants.COUNT_BASED_ADS_INTERVAL) + Constants.COUNT_BASED_ADS_INTERVAL)/ 2;
				
				if (!Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable() {
					@Override
					public void run() {
						FlashcardsActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								if (prefs.getBoolean("pref_auto_play_flashcard", false)) {								
									speakCurrent(true);
								}
							}
						});
						interstitialAd = Helpers.requestInterstitialAd(FlashcardsActivity.this);
					}
				})) {
					if (prefs.getBoolean("pref_auto_play_flashcard", false)) {								
						speakCurrent(true);
					}					
					interstitialAd = Helpers.requestInterstitialAd(this);
				}
				
			} else {
				if (prefs.getBoolean("pref_auto_play_flashcard", false)) {								
					speakCurrent(true);
				}
			}
		}
	}
	
	/** Updates the text labels. */
	private void updateText() {
		
		if (total == 0) {
			statsText.setText(R.string.int_stat);						
		} else {
			// The percentage uses integer division and truncates: 2 correct out of 3 gives 200 / 3
			// = 66%. The total == 0 branch above prevents division by zero.
			String str = String.valueOf(correct) + "/" + String.valueOf(total) + " (" + String.valueOf((correct * 100) / total) + "%)";
			statsText.setText(str);
		}
		
	}
	
	/** Handles the back button press. */
	@Override
	public void onBackPressed() {

		// Exceptions from the ad calls are caught and ignored, so finish runs only when none is
		// thrown.
		try {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
	            interstitialAd.show();
	            AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);
	        } else if (!Helpers.isAdsFree(this)) {
				AppBrain.getAds().maybeShowInterstitial(this);
			}
			
			finish();
			
		} catch (Exception ex) {

		}
	}
	
	/** Speaks the phrase. */
	private void speakCurrent(boolean silentInit) {
		// The flag is stored in a field because initTTS, onActivityResult and checkTTS all read it
		// later to decide whether to open install pages; auto-play passes true, so it never leaves
		// the screen.
		mSilentInit = silentInit;
		if (ttsInited && mTts != null) {
       		// QUEUE_FLUSH interrupts any phrase still playing. API 21 and later use the
       		// four-argument speak overload, older versions the one that takes a parameter map.
       		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {       		
       			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null, null); 
       		} else {
       			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>());
       		}
       	} else {
			// An engine that is not yet ready is shut down, and speakAfterInit makes checkTTS
			// speak the card once a new engine is ready.
			if (mTts != null)
				mTts.shutdown();
			ttsInited = false;
			speakAfterInit = true;
			initTTS();
		}
	}
	
	/** Intializes the TTS engine. */
	private void initTTS() {
		
		// The voice-data check is launched only when some activity handles the install-data action
		// and the Google TTS package is installed. In every other case a non-silent call sends the
		// user to install that engine.
		if(ttsInited) return;
		
		PackageManager pm = this.getPackageManager();
		Intent checkIntent = new Intent();
	    checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	    if (pm.resolveActivity(checkIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
	    	if (Helpers.isPackageInstalled(this, Constants.GOOGLE_TTS_PACKAGE_NAME)) {
	    		checkIntent = new Intent();
			    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			    startActivityForResult(checkIntent, TTS_DATA_CHECK_CODE);
	    	} else 	if (!mSilentInit) {
	    		Helpers.installMarketGoogleTTS(this);
	    	}
	    } else {
	    	if (!mSilentInit) {
	    		Helpers.installMarketGoogleTTS(this);
	    	}
	    }		
	}
	
	/** On activity result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Only the voice-data check result is handled here. On a pass, the engine is created bound
	  // to the Google TTS package, and its listener is called once that engine finishes
	  // initializing.
	  if (requestCode == TTS_DATA_CHECK_CODE) {
	      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	         	         
	         TextToSpeech.OnInitListener ttsListener = new TextToSpeech.OnInitListener() {
				
				@Override
				public void onInit(int status) {
						
					if (status == TextToSpeech.SUCCESS) {
						// checkTTS runs on the UI thread, 250 ms after a successful init.
						// On any other status nothing happens, and speakAfterInit stays set.
						new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {							
							@Override
							public void run() {
								checkTTS();							
							}
						}, 250);						
					}					
				}
			};
			mTts = new TextToSpeech(this, ttsListener, Constants.GOOGLE_TTS_PACKAGE_NAME);			
	         Log.i("HSK", mTts.toString());	                
	      } else if (!mSilentInit) {
	    	  Helpers.installMarketGoogleTTS(this);	         
	      }
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Check the TTS engine state. */
	private void checkTTS() {
		// Returns when no card is shown, leaving ttsInited false so the next speakCurrent starts
		// over.
		if (currRecord == null)
			return;
			
		Locale chSupported = new Locale("zh_CN");
		mTts.isLanguageAvailable(chSupported);
		int langAvailable = mTts.setLanguage(Locale.CHINESE);
		
		// Any result other than missing data or an unsupported language marks the engine ready.
		// Otherwise the engine is released and nulled, so the next attempt starts again from
		// initTTS, and the voice-data installer opens only for non-silent requests.
		if(langAvailable != TextToSpeech.LANG_MISSING_DATA && langAvailable != TextToSpeech.LANG_NOT_SUPPORTED) {				
			ttsInited = true;
			if (speakAfterInit) {
				speakAfterInit = false;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {       		
					mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null, null); 
	       		} else {
	       			mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>());
	       		} 
		    }
		} else {
			mTts.shutdown();
			mTts = null;
			if(!mSilentInit)
				Helpers.installVoiceData(this);
		}
	}

	/** On destroy. */
	@Override
	protected void onDestroy() {
		// Releases the speech engine and the banner before the superclass teardown.
		if(mTts != null)
			mTts.shutdown();

		if (adBanner != null)
			adBanner.destroy();
		super.onDestroy();
	}
	
}
