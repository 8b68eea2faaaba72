/*
 * An abstract Activity base for reader screens that shows a dictionary entry in a sliding drawer,
 * finds Chinese words starting at a tapped character, keeps a favourites list and speaks the shown
 * word. setupView fills every view and database field, so it must run before the other methods.
 * lookUpWords and matchClick set currRecord, which showRecord displays and which the favourite and
 * speak buttons act on. Speech setup runs as a chain: speakCurrent calls initTTS, the data-check
 * activity reports to onActivityResult, and the engine's init callback calls checkTTS, which
 * speaks any pending request.
 */
package com.lanviren.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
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

public abstract class ReaderAbstractActivity extends Activity {
	protected final static String TAG = ReaderAbstractActivity.class
			.getCanonicalName();
	/**
	 * Request code that ties the voice-data check started in initTTS to its result in
	 * onActivityResult.
	 */
	private static final int TTS_DATA_CHECK_CODE = 2129;
	protected SharedPreferences prefs;
	protected SizableSlidingDrawer drawerMeaning;
	protected TextView wordMeaning = null;
	protected TextView pinyinMeaning = null;
	protected TextView meaningMeaning = null;
	/**
	 * Read from "pref_version" in setupView, defaulting to true; it picks the script shown in the
	 * drawer and which exact-match query lookUpWords runs.
	 */
	protected boolean isSimplified = true;
	protected ToggleButton dictFav;
	protected ImageButton dictFav2;
	protected MyDatabase mydb;
	protected DictionaryDatabase dictDB;
	/**
	 * Entry shared by the drawer, the favourite buttons and speech; it stays null until a lookup
	 * matches or a match row is tapped.
	 */
	protected DictEntry currRecord;
	protected ImageButton dictTalk;
	protected View scrollMatch;
	protected LinearLayout matchListContainer;
	protected RecyclerView matchList;
	protected AdView adBanner;
	protected InterstitialAd interstitialAd;

	/**
	 * Each row's tag must hold a DictEntry, and rows without a tag are ignored. Every child of
	 * matchListContainer needs an animFlipTile view, because only the tapped row turns orange and
	 * all the others are reset to transparent.
	 */
	protected View.OnClickListener matchClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() != null) {
				currRecord = (DictEntry) v.getTag();
				showRecord(currRecord);

				View child;
				for (int i = 0; i < matchListContainer.getChildCount(); i++) {
					child = matchListContainer.getChildAt(i);
					if (v == child) {
						child.findViewById(R.id.animFlipTile).setBackgroundColor(
								ContextCompat.getColor(
										ReaderAbstractActivity.this,
										android.R.color.holo_orange_dark));
					} else {
						child.findViewById(R.id.animFlipTile).setBackgroundColor(
								ContextCompat.getColor(
										ReaderAbstractActivity.this,
										android.R.color.transparent));
					}
				}
			}
		}
	};

	protected void closeDrawer() {
		// Posted to the UI thread so closeDrawer can be called from any thread; it also drops the
		// match rows and hides their scroll area.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawerMeaning.close();
				matchListContainer.removeAllViews();
				scrollMatch.setVisibility(View.GONE);
			}
		});
	}

	protected void showRecord(DictEntry row) {
		// An invalid entry only closes the drawer and leaves the texts and buttons as they were.
		if (!row.isValid()) {
			drawerMeaning.close();
			return;
		}

		List<DictEntry> synonyms = row.getSynonyms();
		// No synonyms means one meaning, so the toggle works directly and its checked state comes
		// from the favourites database; otherwise the toggle is hidden and dictFav2 opens a
		// selection dialog.
		if (synonyms == null) {
			dictFav.setVisibility(View.VISIBLE);
			dictFav2.setVisibility(View.INVISIBLE);

			dictFav.setChecked(mydb.contains(new HSKRecord(row)));

			wordMeaning.setText(Helpers.formatChinese(
					(isSimplified ? row.getSimplified() : row.getTraditional()),
					row.getPinYin(), true));
			pinyinMeaning
					.setText(Helpers.formatPinYin(row.getPinYin(), true));
			// For example, meanings "to eat" and "to consume" give "to eat,\nto consume", while an
			// empty second meaning gives "to eat\n".
			meaningMeaning.setText(row.getMeaning0()
					+ (row.getMeaning1().length() > 0 ? "," : "") + "\n"
					+ row.getMeaning1());

		} else {
			dictFav.setVisibility(View.INVISIBLE);
			dictFav2.setVisibility(View.VISIBLE);
			// Copied so that putting row in front does not change the entry's own synonym list.
			synonyms = new ArrayList<DictEntry>(row.getSynonyms());
			synonyms.add(0, row);
			wordMeaning.setText(Helpers.formatChinese(
					(isSimplified ? row.getSimplified() : row.getTraditional()),
					row.getPinYin(), true));

			int i = 1;
			CharSequence pinyins = new SpannableString("");
			String meanings = "";
			for (DictEntry r : synonyms) {
				pinyins = TextUtils.concat(pinyins,
						new SpannableString(i + ". "),
						Helpers.formatPinYin(r.getPinYin(), true),
						"\n");
				meanings += i + ". " + r.getMeaning0()
						+ (r.getMeaning1().length() > 0 ? ";" : "")
						+ " " + r.getMeaning1() + "\n";
				i++;
			}
			pinyinMeaning.setText(pinyins);
			meaningMeaning.setText(meanings);
		}

		// Opened only when closed, so showing a new entry does not replay the opening.
		if (!drawerMeaning.isOpened()) {
			drawerMeaning.open();
		}
	}

	/**
	 * Looks up the dictionary words that start at the tapped letter of content and end before
	 * offset. The matches go to resultList, shortest first, and currRecord becomes the longest.
	 * Returns the longest match's slot, its length less one, or -1 when nothing matched.
	 */
	protected int lookUpWords(String content, int letter, int offset, List<DictEntry> resultList) {
		// Cleared first so that a non-Han tap or a tap with no match leaves it null, and the speak
		// button then does nothing. Matches are appended to resultList, which is not cleared here.
		this.currRecord = null;
		if (!Helpers.containsHanScript(String.valueOf(content.charAt(letter)))) {
			return -1;
		}

		int longest = -1;
		// The lookup grows one character at a time from the tapped one, up to 7 characters. The
		// offset check keeps the end inside the text. A length with no match does not stop the
		// loop, so a longer match can still follow a gap.
		for (int i = 0; i < 7 && letter + i < offset; i++) {
			String searchString = content.substring(letter, letter + i + 1);
			// A null result counts as no match. For example, with letter 3 and offset 6, lengths 1
			// to 3 are tried; if lengths 1 and 3 match, two entries are added and 2 is returned.
			DictEntry entry = Helpers.getBestResult(isSimplified ? dictDB.getExactMatchSimplified(searchString) : dictDB.getExactMatchTraditional(searchString));
			if (entry != null) {
				resultList.add(entry);
				this.currRecord = entry;
				longest = i;
			}
		}
		return longest;
	}

	protected void setupView(int layoutId) {
		// The layout must be set before the findViewById calls below.
		setContentView(layoutId);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isSimplified = prefs.getBoolean("pref_version", true);

		adBanner = Helpers.setupAds(this);
		// An interstitial is requested only for users who are not ads-free; onResume tries again
		// while it is still null.
		if(!Helpers.isAdsFree(this))
			interstitialAd = Helpers.requestInterstitialAd(this);

		drawerMeaning = (SizableSlidingDrawer) findViewById(R.id.drawerMeaning);
		wordMeaning = (TextView) findViewById(R.id.wordMeaning);
		pinyinMeaning = (TextView) findViewById(R.id.pinyinMeaning);
		meaningMeaning = (TextView) findViewById(R.id.meaningMeaning);
		dictTalk = (ImageButton) findViewById(R.id.dictTalk);
		// Speaking is enabled only if the network is available when the view is set up.
		dictTalk.setEnabled(Helpers.isNetworkAvailable(this));
		dictTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is spoken until a word is shown.
				if (currRecord != null) speakCurrent(false);
			}
		});

		mydb = MyDatabase.getDatabase(this);
		dictDB = DictionaryDatabase.createDatabase(this);
		dictFav2 = (ImageButton) findViewById(R.id.dictFav2);
		dictFav2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current entry comes first and its synonyms follow, matching the numbering in
				// showRecord. The button is only visible when currRecord has synonyms.
				List<DictEntry> entries = new ArrayList<DictEntry>();
				entries.add(currRecord);
				entries.addAll(currRecord.getSynonyms());

				LayoutInflater li = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View dialogView = li.inflate(R.layout.dialog_list, null);
				ListView listView = (ListView) dialogView
						.findViewById(R.id.dialogListView);
				listView.setAdapter(new SelectionAdapter(
						ReaderAbstractActivity.this,
						R.layout.selection_list_item, entries));

				new AlertDialog.Builder(ReaderAbstractActivity.this)
						.setTitle("Select, which meaning to add to the list")
						.setView(dialogView)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// OK only closes the dialog.
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		dictFav = (ToggleButton) findViewById(R.id.dictFav);
		dictFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state after the tap decides whether the current entry is added to or
				// removed from the favourites.
				if (dictFav.isChecked())
					mydb.insertOrUpdateRecord(new HSKRecord(currRecord));
				else
					mydb.remove(new HSKRecord(currRecord));
			}
		});

		scrollMatch = findViewById(R.id.scrollMatch);
		// Hidden at the start; closeDrawer hides it again after clearing the rows.
		scrollMatch.setVisibility(View.GONE);
		matchListContainer = (LinearLayout) findViewById(R.id.matchListContainer);

		AppBrain.init(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null)
			adBanner.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adBanner != null)
			adBanner.resume();

		// Retries the interstitial request if none was obtained in setupView.
		if (this.interstitialAd == null && !Helpers.isAdsFree(this)) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}
	}

	/**
	 * When true, TTS setup failures do not send the user to install screens; each speakCurrent
	 * call sets it.
	 */
	private boolean mSilentInit = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTts != null) {
			// Releases the engine bound in onActivityResult.
			mTts.shutdown();
		}

		if (adBanner != null) {
			adBanner.destroy();
		}
	}

	/**
	 * Always speaks the simplified form of currRecord, so currRecord must not be null. If the
	 * engine is not ready, the old engine is released, the request is marked pending and the init
	 * chain starts again.
	 */
	protected void speakCurrent(boolean silent) {
		mSilentInit = silent;

		if (ttsInited && mTts != null) {
			// From API 21 the four-argument speak is used; older versions take a parameter map.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH,
						null, null);
			} else {
				mTts.speak(currRecord.getSimplified(), TextToSpeech.QUEUE_FLUSH,
						new HashMap<String, String>());
			}
		} else {
			if (mTts != null) {
				mTts.shutdown();
			}
			ttsInited = false;
			speakAfterInit = true;
			initTTS();
			Log.d(TAG, "Speach res:  " + String.valueOf(TextToSpeech.LANG_MISSING_DATA));
		}
	}

	private void initTTS() {
        // Returns at once once Chinese has been accepted by checkTTS.
        if (ttsInited)
            return;
        PackageManager pm = getPackageManager();
		Intent checkTTSIntent = new Intent();
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

		// If no activity can install TTS data, or the Google engine package is missing, the user
		// is sent to install it unless setup is silent; otherwise the voice-data check runs and
		// reports to onActivityResult.
		if (pm.resolveActivity(checkTTSIntent,
				PackageManager.MATCH_DEFAULT_ONLY) == null) {
			if (!mSilentInit)
				Helpers.installMarketGoogleTTS(this);
		} else {
			if (!Helpers.isPackageInstalled(this, Constants.GOOGLE_TTS_PACKAGE_NAME)) {
				if (!mSilentInit)
					Helpers.installMarketGoogleTTS(this);
			} else {
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(intent, TTS_DATA_CHECK_CODE);
			}
		}
	}

	/**
	 * Null until the voice-data check passes, and set back to null when Chinese is unavailable.
	 */
	private TextToSpeech mTts;
	/**
	 * Set by speakCurrent when it has to start setup, so that checkTTS speaks once the engine is
	 * ready.
	 */
	private boolean speakAfterInit = false;
	/**
	 * Set only by checkTTS after the language is accepted; speakCurrent clears it before starting
	 * setup again.
	 */
	private boolean ttsInited = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Other request codes go straight to the superclass.
		if (requestCode == TTS_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				TextToSpeech.OnInitListener cb = new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkTTS();
                                }
                            }, 250);
                        }
                    }
                };
				// onInit only reports that the engine is bound. The language is checked 250 ms
				// later in checkTTS, which runs on the UI thread.
				mTts = new TextToSpeech(this, cb, Constants.GOOGLE_TTS_PACKAGE_NAME);
				Log.i("HSK", String.valueOf(mTts));
			} else {
				// A failed voice-data check offers the Google engine install unless setup is
				// silent.
				if (!mSilentInit)
					Helpers.installMarketGoogleTTS(this);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkTTS() {
		mTts.isLanguageAvailable(new Locale("zh_CN"));

		// the result of setLanguage tells whether Chinese voice data is usable
		int result = mTts.setLanguage(Locale.CHINESE);

		// Missing or unsupported Chinese releases and nulls the engine, so the next speakCurrent
		// starts the whole chain again.
		if (result == TextToSpeech.LANG_MISSING_DATA
				|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
			mTts.shutdown();
			mTts = null;
			if (!mSilentInit)
				Helpers.installVoiceData(this);
		} else {
			ttsInited = true;
			if (speakAfterInit) {
				// Cleared before speaking so that a pending request plays only once.
				speakAfterInit = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mTts.speak(currRecord.getSimplified(),
							TextToSpeech.QUEUE_FLUSH, null, null);
				} else {
					mTts.speak(currRecord.getSimplified(),
							TextToSpeech.QUEUE_FLUSH,
							new HashMap<String, String>());
				}
			}
		}
	}

}
