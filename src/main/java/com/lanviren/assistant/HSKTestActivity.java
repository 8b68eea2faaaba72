/*
 * Runs a multiple-choice quiz over HSK vocabulary, with one flash card and four answer buttons,
 * only one of them right. onCreate reads the intent extras and preferences, wires the buttons and
 * calls nextCard. nextCard draws a random record from the HSK level or from the personal list, and
 * generateAnswers adds three other records at random slots. setButtonText renders each answer for
 * the current learning mode. An answer click scores the record, writes it to both databases, locks
 * the buttons and posts nextCard after a delay. Speech starts lazily: speakCurrent calls initTTS,
 * which launches the voice-data check, and its result creates the engine and leads to checkTTS.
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
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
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
import com.lanviren.assistant.data.HSKDatabase.LearnedEnum;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.ui.FocusableToggleButton;
import com.lanviren.assistant.ui.FocusableToggleButton.OnPressedButtonListener;
import com.lanviren.assistant.util.Constants;
import com.lanviren.assistant.util.Helpers;
import com.lanviren.assistant.util.Helpers.LearningModeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HSKTestActivity extends Activity
{
	/**
	 * Request code for the voice-data check activity started in initTTS; onActivityResult matches
	 * on it.
	 */
	private static final int TTS_DATA_CHECK_CODE = 2129;
	/**
	 * Static, so shared by every instance of this screen. It holds the answer total at which an
	 * interstitial is next tried. Each step is (r + N) / 2 with r in [0, N), so it adds between
	 * N/2 and about N - 1 answers, where N is COUNT_BASED_ADS_INTERVAL.
	 */
	private static int nextAdsTotal = -1;
	
	private AdView adBanner;
	
	private HSKDatabase hskdb = null;
	/**
	 * Personal list. The favourite button adds and removes records here, and each answer also
	 * writes the updated record here.
	 */
	private MyDatabase mydb = null;

	private int hskLevelCnt;
	private int learnedCnt;
	
	private GridView flashGrid = null;
	private FocusableToggleButton answer1Button = null;
	private FocusableToggleButton answer2Button = null;
	private FocusableToggleButton answer3Button = null;
	private FocusableToggleButton answer4Button = null;

	/**
	 * Default level, replaced by the optional "hskLevel" intent extra.
	 */
	private int hskLevel = 1;	
	private boolean isSimplified = true;
	
	/**
	 * currRecord is the card being asked; lastRecord is read only to avoid drawing the same card
	 * twice in a row.
	 */
	private HSKRecord currRecord = null;
	private HSKRecord lastRecord = null;
	
	private SharedPreferences prefs;

	private ImageButton btnTalk = null;
	private ToggleButton btnFav = null;
	private View btnDictionary;

	private boolean showOnlyNotLearned = true;
	/**
	 * Filter passed to hskdb when drawing the card. It comes from an intent extra by name, and
	 * valueOf throws IllegalArgumentException on an unknown name.
	 */
	private LearnedEnum learned = LearnedEnum.Any;

	private int correct = 0;
	private int total = 0;
	private TextView statsText = null;
	
	private InterstitialAd interstitialAd = null;
	
	private LearningModeEnum learningMode = LearningModeEnum.ChineseToEnglish;

	/**
	 * When true, a wrong answer also checks the right button, so its selector shows which one was
	 * correct.
	 */
	private boolean showCorrect = true;
	
	/**
	 * Milliseconds before the next card: 500 after a right answer, the "pref_wrong_delay"
	 * preference after a wrong one.
	 */
	private long nextCardDelay = 3000;
	private final Handler nextCardHandler = new Handler(Looper.getMainLooper());
	private Timer previewPinyinTimer = null;
	private HSKRecord hskRecordPreview = null;
	
	private ToggleButton previewButton = null;
	/**
	 * Registered only in EnglishToChinese mode, where the buttons show characters. While a button
	 * is held it shows that answer's pinyin, and on release setButtonText puts the normal caption
	 * back.
	 */
	private OnPressedButtonListener pressedButtonListener = new OnPressedButtonListener()
	{
		@Override
		public void onPressedButton(View button, boolean isPressed)
		{
    		previewButton = (ToggleButton)button;

			int pos = (Integer)button.getTag();
			
			// Tags run 0 to 3, so this guards against a press before generateAnswers has filled
			// the list.
			if (pos>=answersList.size())
				return;
			
			hskRecordPreview = answersList.get(pos);
			
			Spannable text = Helpers.formatPinYin(hskRecordPreview.getPinYin(), false);
			if (isPressed)
			{
				previewButton.setText(text);
				previewButton.setTextOn(text);
				previewButton.setTextOff(text);
				previewButton.invalidate();
				previewButton.refreshDrawableState();
			}
			else
				setButtonText(previewButton, hskRecordPreview);
		}
	};
	
	private View.OnLongClickListener answerLongClickListener = new View.OnLongClickListener()
	{
        @Override
        public boolean onLongClick(View button)
        {
        	if(button instanceof ToggleButton)
        	{
                if (previewPinyinTimer!=null)
                {
                	previewPinyinTimer.cancel();
                	previewPinyinTimer = null;
                }
                
            	hskRecordPreview = null;
        		previewButton = (ToggleButton)button;

    			int pos = (Integer)button.getTag();
    			if (pos>=answersList.size())
    				return false;
    			
    			hskRecordPreview = answersList.get(pos);
    			
        		Spannable text = Helpers.formatPinYin(hskRecordPreview.getPinYin(), false);
        		previewButton.setText(text);

        		previewButton.setTextOn(text);
        		previewButton.setTextOff(text);
        		previewButton.invalidate();
        		previewButton.refreshDrawableState();
        		
        		previewPinyinTimer = new Timer();
        		previewPinyinTimer.schedule(
		        	new TimerTask()
		        	{
		        		@Override
		        		public void run()
		        		{
		        			runOnUiThread(new Runnable()
		        			{
		        				@Override
		        				public void run()
		        				{
				        			setButtonText(previewButton, hskRecordPreview);
		        				}
		    				});
		        		}
		    		}, 750);	            
        	}
            return false;
        }
	};
	
	/**
	 * Scores one answer. The record's correct count rises toward CORRECT_CNT_LEVEL on a hit and
	 * falls toward 0 on a miss. The result is stored in both databases, then the screen locks
	 * until the delayed nextCard.
	 */
	private View.OnClickListener answerClickListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View button)
        {
        	if(button instanceof ToggleButton)
        	{
        		// Read before any change so the new count is based on the stored value.
        		int correctCnt = currRecord.getCorrectCnt();
        		
        		total++;
        		int myOption = (Integer)button.getTag();    	
        		// Button tags are slot indexes, and correctPos is the slot where generateAnswers
        		// placed currRecord.
        		if (myOption==correctPos)
        		{
        			correct++;        			
                	nextCardDelay = 500;
                	
                	if (correctCnt<Constants.CORRECT_CNT_LEVEL)
                		correctCnt+=Constants.WRONG_CORRECT_CNT_ADDITION;
                	
                	// Clamp, so an addition that overshoots stops at the level. The learned flag
                	// turns true exactly when the count reaches it.
                	correctCnt = Math.min(Constants.CORRECT_CNT_LEVEL, correctCnt);

        			currRecord.setCorrectCnt(correctCnt);
        			currRecord.setLearned(correctCnt>=Constants.CORRECT_CNT_LEVEL);
        			hskdb.updateRecord(currRecord);
        			mydb.updateRecord(currRecord);
        		}
        		else
        		{
                	// The preference is stored as a string; a non-numeric value makes parseInt
                	// throw NumberFormatException.
                	nextCardDelay = Integer.parseInt(prefs.getString("pref_wrong_delay", "3000"));
                	if (showCorrect)
                		answerButtons[correctPos].setChecked(true);

                	// Counts already at the level are not reduced, so a learned record keeps its
                	// count and its learned flag after a miss.
                	if (correctCnt<Constants.CORRECT_CNT_LEVEL)
                		correctCnt-=Constants.WRONG_CORRECT_CNT_REDUCTION;
                	
                	correctCnt = Math.max(0, correctCnt);
                	
        			currRecord.setCorrectCnt(correctCnt);    			
        			hskdb.updateRecord(currRecord);
        			mydb.updateRecord(currRecord);
        		}
        		
        		// Locking every answer allows one answer per card and stops a second click from
        		// queuing another nextCard.
        		for (int i=0;i<answerButtons.length;i++)
        			answerButtons[i].setClickable(false);
        		
        		btnDictionary.setClickable(false);
        		updateText();

                ((FlashCardAdapter)flashGrid.getAdapter()).setShowPinYin(true);
                ((FlashCardAdapter)flashGrid.getAdapter()).notifyDataSetChanged();
                
        		// nextCard runs on the UI thread after the delay, unless the screen is destroyed first.
        		nextCardHandler.postDelayed(new Runnable()
        		{
        			@Override
        			public void run()
        			{
        				nextCard();
        			}
        		}, nextCardDelay);
        	}
		}
	};

	/**
	 * The value "mydb" draws cards from the personal list; null or any other value uses the HSK
	 * level.
	 */
	private String source=null;
	
	@Override
	protected void onPause()
	{
		super.onPause();

    	if (adBanner!=null)
    		adBanner.pause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
    	if (adBanner!=null)
    		adBanner.resume();

    	// Gets a fresh interstitial when none is held, for example if the screen resumes without
    	// one.
    	if (interstitialAd==null && !Helpers.isAdsFree(this))
			interstitialAd = Helpers.requestInterstitialAd(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        Helpers.removeTopBar(this, !Helpers.isAdsFree(this));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.hsk_test_activity);

        adBanner = Helpers.setupAds(this);
    	
        if (!Helpers.isAdsFree(this))
    		interstitialAd = Helpers.requestInterstitialAd(this);
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);       
		// true shows simplified characters on EnglishToChinese answer buttons, false shows
		// traditional.
		isSimplified = prefs.getBoolean("pref_version", true);
		
		Intent intent = getIntent();
        // Each extra is optional, and a missing one keeps the field's default.
        if (intent!=null && intent.hasExtra("hskLevel"))
        	hskLevel = intent.getExtras().getInt("hskLevel");

        if (intent!=null && intent.hasExtra("learned"))
        	learned = LearnedEnum.valueOf(intent.getExtras().getString("learned"));

        if (intent!=null && intent.hasExtra("source"))
        	source = intent.getExtras().getString("source");

        if (intent!=null && intent.hasExtra("learningMode"))
        	learningMode = Helpers.LearningModeEnum.valueOf(intent.getExtras().getString("learningMode"));

		mydb = MyDatabase.getDatabase(this);
        hskdb = HSKDatabase.getDatabase(this, R.raw.hsk_data);

        learnedCnt = hskdb.getLevelRecordsLearned(hskLevel);
        hskLevelCnt = hskdb.getLevelRecordsSize(hskLevel);
        
		flashGrid = (GridView)findViewById(R.id.flashGrid);
		
		statsText = (TextView) findViewById(R.id.statsText);
		// INVISIBLE hides the stats but keeps their layout space.
		statsText.setVisibility(prefs.getBoolean("pref_stats", true)?View.VISIBLE:View.INVISIBLE);
		
		btnFav = (ToggleButton) findViewById(R.id.btnFav);
		btnFav.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
        	public void onClick(View v)
    		{
    			// The toggle state decides the action: checked stores the current record in mydb,
    			// unchecked removes it.
    			if (btnFav.isChecked())
       				mydb.insertOrUpdateRecord(currRecord);
    			else
    				mydb.remove(currRecord);
			}
		});
				
		btnTalk = (ImageButton) findViewById(R.id.btnTalk);
		// Speech needs the network here, so the talk button is enabled only if it was available
		// when the screen was created.
		btnTalk.setEnabled(Helpers.isNetworkAvailable(this));
		btnTalk.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
        	public void onClick(View v)
    		{
    			speakCurrent(false);
			}
		});
		
		btnDictionary = findViewById(R.id.btnDictionary);
		btnDictionary.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
        	public void onClick(View v)
    		{
    			Helpers.expandPhrase(HSKTestActivity.this, currRecord);
			}
		});

		answer1Button = (FocusableToggleButton) findViewById(R.id.answer1Button);
		// Tags 0 to 3 must match the order of answerButtons and of answersList.
		answer1Button.setTag(0);
		answer1Button.setOnClickListener(answerClickListener);
		
		answer2Button = (FocusableToggleButton) findViewById(R.id.answer2Button);
		answer2Button.setTag(1);
		answer2Button.setOnClickListener(answerClickListener);
		
		answer3Button = (FocusableToggleButton) findViewById(R.id.answer3Button);
		answer3Button.setTag(2);
		answer3Button.setOnClickListener(answerClickListener);
		
		answer4Button = (FocusableToggleButton) findViewById(R.id.answer4Button);
		answer4Button.setTag(3);
		answer4Button.setOnClickListener(answerClickListener);

		if (learningMode==LearningModeEnum.EnglishToChinese)
		{
			answer1Button.setOnPressedButtonListener(pressedButtonListener);
			answer2Button.setOnPressedButtonListener(pressedButtonListener);
			answer3Button.setOnPressedButtonListener(pressedButtonListener);
			answer4Button.setOnPressedButtonListener(pressedButtonListener);
		}
		
		answerButtons = new ToggleButton[]{answer1Button, answer2Button, answer3Button, answer4Button};
		
		// getTextSize returns pixels, so resizing in COMPLEX_UNIT_PX scales the text exactly, for
		// example 20 px becomes 30 px.
		if (learningMode!=LearningModeEnum.ChineseToEnglish)
		{
			for (ToggleButton tb : answerButtons)
				tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, tb.getTextSize() * 1.5f);
		}

        // First ad threshold, reset on each creation of the screen.
        nextAdsTotal = (new Random().nextInt(Constants.COUNT_BASED_ADS_INTERVAL) + Constants.COUNT_BASED_ADS_INTERVAL)/2;

		nextCard();

		AppBrain.init(this);
	}

	/**
	 * Reuses one adapter, sets it for the learning mode, replaces its single item with a newly
	 * drawn record, then generates answers and handles ads and auto-play.
	 */
	private void nextCard()
	{
        FlashCardAdapter adapter = (FlashCardAdapter)flashGrid.getAdapter();
        if (adapter == null)
        {
        	adapter = new FlashCardAdapter(this, R.layout.big_tile_item, new ArrayList<HSKRecord>());
        	flashGrid.setAdapter(adapter);
        }
        
        // In EnglishToChinese the card is reversed, and the answers are Chinese.
        adapter.setReversed(learningMode==LearningModeEnum.EnglishToChinese);
        adapter.setPinyinMode(learningMode==LearningModeEnum.PinYin || learningMode==LearningModeEnum.Tones);
        adapter.setFlipEnabled(false);
        
        adapter.clear();

		lastRecord = currRecord;
		// One retry when the draw repeats the previous card. The second draw can still return the
		// same record.
		if (source!=null && source.equals("mydb"))
			currRecord = mydb.getRandomRecord(MyDatabase.LearnedEnum.Any);
		else
			currRecord = hskdb.getRandomRecord(hskLevel, learned);

		if (currRecord != null && currRecord.equals(lastRecord))
		{
			if (source!=null && source.equals("mydb"))
				currRecord = mydb.getRandomRecord(MyDatabase.LearnedEnum.Any);
			else
				currRecord = hskdb.getRandomRecord(hskLevel, learned);
		}
		     
        adapter.add(currRecord);
        
        // Pinyin stays hidden until an answer is given; the click handler turns it on.
        adapter.setShowPinYin(false);
        adapter.notifyDataSetChanged();
        
        // Syncs the favourite toggle with whether mydb already holds this record.
        btnFav.setChecked(mydb.contains(currRecord));
        
		// No record means the chosen source had nothing to return, so the controls are disabled
		// and no answers are built.
		if (currRecord==null)
		{
			disableControls();
		}
		else
		{
			// The dictionary button shows only for multi-character words in ChineseToEnglish mode.
			btnDictionary.setVisibility(currRecord.getSimplified().length()>1 && learningMode==LearningModeEnum.ChineseToEnglish?View.VISIBLE:View.INVISIBLE);
			btnDictionary.setClickable(true);

			generateAnswers();
			
			// Compares the running answer total with the randomized threshold; ads-free users skip
			// this branch.
			if (total>=nextAdsTotal && !Helpers.isAdsFree(this))
			{
		        nextAdsTotal += (new Random().nextInt(Constants.COUNT_BASED_ADS_INTERVAL) + Constants.COUNT_BASED_ADS_INTERVAL)/2;
				
				// If the call returns false, auto-play and the new ad request happen right away.
				// Otherwise they are left to the callback passed in, which posts the speech to the
				// UI thread.
				if (!Helpers.maybeShowInterstitial(this, interstitialAd, new Runnable(){
					@Override
					public void run()
					{
						HSKTestActivity.this.runOnUiThread(new Runnable()
						{
							@Override
			                public void run()
			                {
				                if (prefs.getBoolean("pref_auto_play_test", false) )
									speakCurrent(true);
			                }
						});
						interstitialAd = Helpers.requestInterstitialAd(HSKTestActivity.this);
					}
				}))
				{
					if (prefs.getBoolean("pref_auto_play_test", false) )
						speakCurrent(true);
					
					interstitialAd = Helpers.requestInterstitialAd(HSKTestActivity.this);
				}
			}
			else
			{
				if (prefs.getBoolean("pref_auto_play_test", false) )
					speakCurrent(true);
			}
		}
	}
	
	/**
	 * Slot 0 to 3 of the right answer; -1 until the first card.
	 */
	private int correctPos = -1;
	
	private ToggleButton[] answerButtons = null;
	private List<HSKRecord> answersList = new ArrayList<HSKRecord>();

	/**
	 * Draws distractors from every level (-1), whatever the learned filter. Duplicates and the
	 * current record are rejected, and the loop repeats until there are three. In PinYin mode the
	 * draw also gets the current word's character count.
	 */
	private void generateAnswers()
	{
		answersList.clear();
		
		do
		{
			HSKRecord record;
			
			if (learningMode==LearningModeEnum.PinYin)
				record = hskdb.getRandomRecord(-1, HSKDatabase.LearnedEnum.Any, currRecord.getSimplified().length());
			else				
				record = hskdb.getRandomRecord(-1, HSKDatabase.LearnedEnum.Any);
			
			if (!answersList.contains(record) && !currRecord.equals(record))
				answersList.add(record);
		}while(answersList.size()<3);
		
		// Picks the slot, then inserts the right answer there. For example, with distractors [A,
		// B, C] and correctPos 1 the list becomes [A, cur, B, C], and slot 3 appends it.
		correctPos = new Random().nextInt(4);
		
		if (correctPos<3)
			answersList.add(correctPos, currRecord);
		else
			answersList.add(currRecord);
		
		for (int i=0;i<answerButtons.length;i++)
		{
			ToggleButton bt = answerButtons[i];
			bt.setChecked(false);
			bt.setClickable(true);
			
			// Right and wrong buttons get different selectors, so checking a button shows whether
			// it was right.
			if (i==correctPos)
				bt.setBackgroundResource(R.drawable.answer_correct_button_selector);
			else
				bt.setBackgroundResource(R.drawable.answer_wrong_button_selector);

			setButtonText(bt, answersList.get(i));
		}
	}
	
	/**
	 * Picks the caption by learning mode. It is set as text, textOn and textOff so that toggling
	 * the checked state does not change the label.
	 */
	private void setButtonText(ToggleButton bt, HSKRecord record)
	{
		CharSequence txt = null;

		if (learningMode==LearningModeEnum.ChineseToEnglish)
		{
			// Shows the first translation, plus the second on a new line if there is one. Doubled
			// apostrophes become single ones.
			String[] translations = record.getTranslations();
			String str = translations[0];
			if (translations.length>1)
				str+= "\n" + translations[1];
			
			txt = str.replace("''", "'");
		}
		else if (learningMode==LearningModeEnum.EnglishToChinese)
		{
			if (isSimplified)
				txt = record.getSimplified();
			else
				txt = record.getTraditional();
    	}
		else if (learningMode==LearningModeEnum.PinYin)
		{
			txt = Helpers.formatPinYin(record.getPinYin(), false);
    	}
		else if (learningMode==LearningModeEnum.Tones)
		{
			// In Tones mode, wrong answers are built from the current record's pinyin rather than
			// their own record. The == test tells the right answer apart by identity.
			String pinyin = currRecord.getPinYin();
			
			if (record == currRecord)
				txt = Helpers.formatPinYin(record.getPinYin(), false);
			else
			{
				// wrong answers get the correct syllables with a different random tone
				String[] parts = pinyin.split(" ");
				
				pinyin = "";
				
				for (String p : parts)
				{
					int tone;
					
					try
					{
						// The last character must be the tone digit. A syllable without one, or an
						// empty piece from doubled spaces, throws, is caught and is kept as it is.
						tone = Integer.parseInt(p.substring(p.length()-1));
				
						// Tone 5 is left unchanged.
						if (tone!=5)
						{
							// For tone t in 1 to 4 and r in 0 to 2, the new tone is one of the
							// other three. For t = 2: r = 0 gives 3, r = 1 gives 4, r = 2 gives 1.
							tone = ((tone + new Random().nextInt(3)) % 4) + 1;
							pinyin += p.substring(0, p.length()-1) + String.valueOf(tone);
						}
						else
							pinyin += p;
					}
					catch (Exception e)
					{
						pinyin += p;
					}
					
					// Every syllable gets a trailing space, and trim removes the last one.
					pinyin += " ";
				}
				
				txt = Helpers.formatPinYin(pinyin.trim(), false);
			}
    	}
		
		bt.setText(txt);
		bt.setTextOn(txt);
		bt.setTextOff(txt);
		bt.invalidate();
		bt.refreshDrawableState();
	}

	private void handleTTSError()
	{
		runOnUiThread(new Runnable()
    	{
    		@Override
            public void run()
            {
    			btnTalk.setEnabled(false);
    			Toast.makeText(HSKTestActivity.this,"Cannot play the pronunciation. The pronunciation file could not be downloaded at the moment, or your device does not support playback of mp3 files. This option will be disabled for now.", Toast.LENGTH_LONG).show();
    		}
    	});
	}
	
	/**
	 * Used when no record could be drawn, so none of the controls act on a null card.
	 */
	private void disableControls()
	{
		btnTalk.setEnabled(false);
		btnFav.setEnabled(false);
		for (int i=0;i<answerButtons.length;i++)
			answerButtons[i].setEnabled(false);
		
		btnDictionary.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The percentage uses integer division and rounds down, so 2 correct out of 3 shows "2/3
	 * (66%)".
	 */
	private void updateText()
	{
		if (total==0)
			statsText.setText(R.string.int_stat);
		else	
		{
			// The total == 0 branch above avoids dividing by zero.
			String str = String.valueOf(correct)+"/"+String.valueOf(total) + " (" + String.valueOf((correct*100)/total) + "%)";
			statsText.setText(str);
		}    		
	}
	
    /**
     * Shows a loaded interstitial and reports a conversion. Otherwise non-ads-free users may get
     * an AppBrain interstitial. The screen then finishes either way.
     */
    @Override
    public void onBackPressed()
    {
    	if (interstitialAd != null && interstitialAd.isLoaded())
    	{
    		interstitialAd.show();
    		AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);
    	}
    	else if (!Helpers.isAdsFree(this))
    	{
	    	AppBrain.getAds().maybeShowInterstitial(this);
    	}
    	
    	try
    	{
    		finish();
    	}
    	catch (Exception e){}
    	
    }
	
    /**
     * Speaks the current word's simplified characters if the engine is ready. Otherwise it shuts
     * down any old engine, marks the word to be spoken, and starts initTTS. silentInit suppresses
     * the install prompts during that setup.
     */
    private void speakCurrent(boolean silentInit)
    {
    	mSilentInit =silentInit;
   		if (ttsInited && mTts!=null)
   		{
   			// From Lollipop on, the speak overload takes a Bundle and an utterance id; older
   			// versions use the HashMap form.
   			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
   				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null, null);
   			else
   				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String,String>());
   		}
   		else
   		{
   			if (mTts!=null)
				mTts.shutdown();

   			ttsInited = false;
   			speakAfterInit = true;
			initTTS();
    	}
	}
	
	/**
	 * Continues only if an activity handles ACTION_INSTALL_TTS_DATA and the Google TTS package is
	 * installed. It then launches the voice-data check, whose result comes to onActivityResult.
	 * Failing either test, it offers installation unless the init is silent.
	 */
	private void initTTS()
    {
    	if (ttsInited)
    		return;

		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent();

		intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
		{
			if (!mSilentInit) Helpers.installMarketGoogleTTS(this);
		}
		else
		{
			if (Helpers.isPackageInstalled(this, Constants.GOOGLE_TTS_PACKAGE_NAME))
			{
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, TTS_DATA_CHECK_CODE);
			}
			else
			{
				if (!mSilentInit) Helpers.installMarketGoogleTTS(this);
			}
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case TTS_DATA_CHECK_CODE:
				// When the data check passes, it creates an engine bound to the Google TTS
				// package. On SUCCESS, checkTTS runs 250 ms later on the main thread. Any other
				// status leaves ttsInited false with speakAfterInit still pending.
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
				{
                    TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener()
                    {
						public void onInit(int status)
						{
							if (status == TextToSpeech.SUCCESS)
							{
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
									{
								  		@Override
										public void run() {
								  			checkTTS();
								  		}
								  		},250);
							}
						}
					};
					
					mTts = new TextToSpeech(this, onInitListener, Constants.GOOGLE_TTS_PACKAGE_NAME);
					
					Log.i("HSK", String.valueOf(mTts));
				}
				else
				{
					if (!mSilentInit) Helpers.installMarketGoogleTTS(this);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * mTts and ttsInited are the engine and its readiness. mSilentInit and speakAfterInit hold the
	 * last request from speakCurrent for the asynchronous setup steps.
	 */
	private TextToSpeech mTts;
	private boolean mSilentInit = false;
	private boolean speakAfterInit = false;
	private boolean ttsInited = false;

	/**
	 * Runs on the UI thread. Only the setLanguage result decides readiness; the
	 * isLanguageAvailable result is not used.
	 */
	private void checkTTS()
	{
		// Returning here leaves ttsInited false, so the next speakCurrent starts the whole setup
		// again.
		if (currRecord==null)
			return;
		else
		{
			Locale chinese = new Locale("zh_CN");
			
			mTts.isLanguageAvailable(chinese);
			
			int val = mTts.setLanguage(Locale.CHINESE);
			
			// Without Chinese voice data the engine is discarded and ttsInited stays false. A
			// voice-data install is offered unless the init is silent.
			if (val == TextToSpeech.LANG_MISSING_DATA || val == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				mTts.shutdown();
				mTts = null;

				if (!mSilentInit) Helpers.installVoiceData(this);
			}
			else
			{
				ttsInited = true;
				
				// The pending word is cleared and spoken once, using the same API-level split as
				// speakCurrent.
				if (speakAfterInit)
				{
					speakAfterInit = false;
		   			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		   				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, null, null);
		   			else
		   				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH, new HashMap<String,String>());

				}
			}
		}
	}

	/**
	 * Shuts down the speech engine and destroys the ad banner before the screen goes away.
	 */
	@Override
    protected void onDestroy()
	{
    	if (mTts!=null)
			mTts.shutdown();
    	
    	if (adBanner!=null)
    		adBanner.destroy();  
	    // A null token removes every pending post on this handler, which here means the delayed
	    // nextCard runnables.
	    nextCardHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
