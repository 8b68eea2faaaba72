/*
 * Static helpers shared by the screens: the ads-free flag kept in default shared preferences, ads
 * shown only while that flag is off, dialogs and toasts, market and text-to-speech intents, pinyin
 * formatting, script checks, dictionary look-ups and search suggestions. commitBuy sets the flag
 * that isAdsFree reads and setupAds obeys, and nothing here clears it. tone and markTone turn
 * numbered pinyin into tone marks and colour indexes for formatPinYin and formatChinese. query
 * does blocking network I/O on the calling thread.
 */
package com.lanviren.assistant.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanviren.assistant.R;
import com.lanviren.assistant.adapter.ExpandedSelectionAdapter;
import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Shared helpers of the screens: the purchase flag, ads, dialogs, the market, pinyin formatting
 * and dictionary look-ups.
 */
public final class Helpers {
	/**
	 * The search engine's suggestion address, to which the typed text is appended; the system
	 * property "suggest.url" points it elsewhere.
	 */
	public static final String SUGGEST_URL_PROPERTY = "suggest.url";
	/**
	 * The typed text is URL-encoded and appended to this; the reply is read as a JSON array whose
	 * second element lists the completions.
	 */
	private static final String SUGGEST_URL = "http://suggestqueries.google.com/complete/search?client=firefox&q=";
	private static final String WEAR_COMPANION_PACKAGE_NAME = "com.google.android.wearable.app";
	/**
	 * Five characters per vowel: the plain vowel, then its first to fourth tone forms. So the
	 * index of the plain vowel plus the tone number gives the marked form. Upper-case I, U and Ü
	 * have no row.
	 */
	private static final String TONE_MARKS = "aāáǎà" + "eēéěè" + "iīíǐì" + "oōóǒò" + "uūúǔù" + "üǖǘǚǜ"
			+ "AĀÁǍÀ" + "EĒÉĚÈ" + "OŌÓǑÒ";

	public enum LearningModeEnum {
		ChineseToEnglish, EnglishToChinese, PinYin, Tones
	}

	private Helpers() {
	}

	/** The purchase check: true only once the ads removal has been bought. */
	public static boolean isAdsFree(Context context) {
		// Defaults to false, so the flag is off until commitBuy writes true.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.ADS_FREE_PREF, false);
	}

	public static void commitBuy(Context context) {
		// commit writes before returning, unlike apply, which writes in the background.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constants.ADS_FREE_PREF, true).commit();
	}

	/** Called before super.onCreate; takes the title bar off the window when remove is true. */
	public static void removeTopBar(Activity activity, boolean remove) {
		// requestWindowFeature has to run before any content is set, which is why callers make
		// this call before super.onCreate and setContentView.
		if (remove)
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** Puts a banner in the screen's adContainer while the app is not ads-free. */
	public static AdView setupAds(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.adContainer);
		// Returns null both for an ads-free app and for a layout without adContainer, so callers
		// must allow for null.
		if (isAdsFree(activity) || container == null)
			return null;
		AdView adView = new AdView(activity);
		container.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	public static InterstitialAd requestInterstitialAd(Activity activity) {
		InterstitialAd ad = new InterstitialAd(activity);
		ad.loadAd(new AdRequest.Builder().build());
		return ad;
	}

	/** Shows the ad when it is loaded and runs onClosed once it is closed; returns whether it showed. */
	public static boolean maybeShowInterstitial(Activity activity, InterstitialAd ad, final Runnable onClosed) {
		// An ad that has not finished loading is skipped rather than waited for. In that case
		// onClosed never runs, and the caller has to go on by itself when this returns false.
		if (ad == null || !ad.isLoaded())
			return false;
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				onClosed.run();
			}
		});
		ad.show();
		return true;
	}

	public static void showMessageOKCancel(Activity activity, String title, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
	}

	public static void showAlert(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Safe to call from any thread. */
	public static void showToast(final Activity activity, final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void openMarket(Activity activity, String packageName) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Only whether the lookup throws matters; flags 0 requests no extra package details.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAndroidWearPresent(Context context) {
		return isPackageInstalled(context, WEAR_COMPANION_PACKAGE_NAME);
	}

	public static void installMarketGoogleTTS(final Activity activity) {
		showMessageOKCancel(activity, "Pronunciation",
				"The pronunciation needs the Google Text-to-speech engine. Do you want to install it?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarket(activity, Constants.GOOGLE_TTS_PACKAGE_NAME);
					}
				}, null);
	}

	public static void installVoiceData(Activity activity) {
		Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		intent.setPackage(Constants.GOOGLE_TTS_PACKAGE_NAME);
		activity.startActivity(intent);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A device with no active network yields null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private static int tone(String syllable) {
		// An empty syllable reads as a space, which is no digit.
		char last = syllable.isEmpty() ? ' ' : syllable.charAt(syllable.length() - 1);
		// Digits 1 to 5 give their tone, and anything else counts as the neutral tone 5; for
		// example "hao3" gives 3, and "ma" gives 5.
		return (last >= '1' && last <= '5') ? last - '0' : 5;
	}

	/** One syllable of numbered pinyin ("lv4") with its tone mark ("lǜ"). */
	private static String markTone(String syllable) {
		int tone = tone(syllable);
		// Only a trailing digit is stripped; "u:" and "v" become ü, so both "lu:4" and "lv4" give
		// "lü" before the mark is added.
		String base = syllable.replaceAll("[0-9]$", "").replace("u:", "ü").replace("v", "ü").replace("V", "Ü");
		if (tone == 5)
			return base;
		// Placement order: first a, then e, then the o of "ou", and otherwise the last vowel that
		// has a row in TONE_MARKS. For example, "shuai" marks the a and "zhou" marks the o.
		int at = base.indexOf('a');
		if (at == -1) at = base.indexOf('A');
		if (at == -1) at = base.indexOf('e');
		if (at == -1) at = base.indexOf('E');
		if (at == -1) at = base.toLowerCase().indexOf("ou");
		// Scanning from the end makes "gui" mark the i and "liu" mark the u.
		for (int i = base.length() - 1; at == -1 && i >= 0; i--) {
			if (TONE_MARKS.indexOf(base.charAt(i)) != -1)
				at = i;
		}
		if (at == -1)
			return base;
		int vowel = TONE_MARKS.indexOf(base.charAt(at));
		// Example "ni3": base is "ni" and at is 1. The index of 'i' in TONE_MARKS is 10, and 10 +
		// 3 = 13 gives ǐ, so the result is "nǐ".
		return base.substring(0, at) + TONE_MARKS.charAt(vowel + tone) + base.substring(at + 1);
	}

	/** Numbered pinyin as tone-marked pinyin; with colored, each syllable in its tone's colour. */
	public static Spannable formatPinYin(String pinyin, boolean colored) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		// Trimming first and splitting on runs of spaces means extra spaces produce no empty
		// syllables. An empty input gives a single empty syllable, which stays empty.
		for (String syllable : pinyin.trim().split(" +")) {
			if (result.length() > 0)
				result.append(' ');
			// Marks where this syllable starts, so the colour span covers only the syllable and
			// not the space before it.
			int start = result.length();
			result.append(markTone(syllable));
			// tone returns 1 to 5, so tone - 1 selects entries 0 to 4 of PINYIN_COLORS.
			if (colored)
				result.setSpan(new ForegroundColorSpan(Constants.PINYIN_COLORS[tone(syllable) - 1]), start,
						result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	/** The characters; with colored, each in the colour of its syllable's tone. */
	public static Spannable formatChinese(String chinese, String pinyin, boolean colored) {
		SpannableString result = new SpannableString(chinese);
		String[] syllables = pinyin.trim().split(" +");
		// Character i takes the colour of syllable i, and the loop stops at the shorter of the
		// two, so extra characters stay uncoloured; when colored is false the loop does not run at
		// all.
		for (int i = 0; colored && i < chinese.length() && i < syllables.length; i++) {
			result.setSpan(new ForegroundColorSpan(Constants.PINYIN_COLORS[tone(syllables[i]) - 1]), i, i + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	public static void setFontSizeFromResource(Context context, TextView view, int dimenId) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(dimenId));
	}

	/** The colour darkened by the factor, e.g. 0.7 keeps 70% of each channel. */
	public static int getTintedColor(int color, float factor) {
		// Alpha is kept as it is; for example, 0xFF808080 with factor 0.5 gives 0xFF404040, since
		// 128 × 0.5 = 64 for each channel.
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
				(int) (Color.blue(color) * factor));
	}

	public static Drawable getDeleteDrawable(Context context) {
		return context.getResources().getDrawable(android.R.drawable.ic_menu_delete, null);
	}

	public static boolean isPureAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Any char above 127 lies outside 7-bit ASCII; the empty string counts as pure ASCII.
			if (s.charAt(i) > 127)
				return false;
		}
		return true;
	}

	public static boolean containsHanScript(String s) {
		// Steps by code point, so a character outside the basic plane is tested whole rather than
		// as two surrogate halves.
		for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
			if (Character.UnicodeScript.of(s.codePointAt(i)) == Character.UnicodeScript.HAN)
				return true;
		}
		return false;
	}

	/** The first entry that is more than a variant reference, else the first; null for none. */
	public static DictEntry getBestResult(List<DictEntry> entries) {
		for (DictEntry entry : entries) {
			if (!entry.getMeaning0().contains("variant of"))
				return entry;
		}
		return entries.isEmpty() ? null : entries.get(0);
	}

	/** Lists each character of the phrase with its meaning and a My Words toggle. */
	public static void expandPhrase(Activity activity, HSKRecord phrase) {
		HSKDatabase hskdb = HSKDatabase.getDatabase(activity);
		DictionaryDatabase dictDB = DictionaryDatabase.createDatabase(activity);
		// Syllable i goes with character i of the simplified form; the pinyin is split on single
		// spaces.
		String[] syllables = phrase.getPinYin().split(" ");
		List<HSKRecord> characters = new ArrayList<HSKRecord>();
		for (int i = 0; i < phrase.getSimplified().length(); i++) {
			String character = String.valueOf(phrase.getSimplified().charAt(i));
			// The HSK list is tried first. The dictionary is the fallback, narrowed by the
			// matching syllable when the pinyin has one for this position.
			HSKRecord record = hskdb.getBySimplified(character);
			if (record == null) {
				DictEntry entry = dictDB.getBySimplified(character, i < syllables.length ? syllables[i] : "");
				if (entry != null)
					record = new HSKRecord(entry);
			}
			// Characters found in neither source are dropped, so the dialog can list fewer entries
			// than the phrase has characters.
			if (record != null)
				characters.add(record);
		}
		View container = LayoutInflater.from(activity).inflate(R.layout.dialog_list, null);
		ListView list = (ListView) container.findViewById(R.id.dialogListView);
		list.setAdapter(new ExpandedSelectionAdapter(activity, R.layout.selection_list_item, characters));
		new AlertDialog.Builder(activity).setTitle(phrase.getSimplified()).setView(container)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Search suggestions for the typed text; none when the request fails. */
	public static ArrayList<String> query(String text) {
		ArrayList<String> suggestions = new ArrayList<String>();
		try {
			// The system property, when set, replaces the built-in address; the text is encoded as
			// UTF-8.
			URL url = new URL(System.getProperty(SUGGEST_URL_PROPERTY, SUGGEST_URL) + URLEncoder.encode(text, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			StringBuilder body = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null; )
					body.append(line);
			} finally {
				// The connection is closed whether reading succeeds or throws.
				connection.disconnect();
			}
			// Only element 1 of the reply array is read, as the list of completion strings.
			JSONArray completions = new JSONArray(body.toString()).getJSONArray(1);
			for (int i = 0; i < completions.length(); i++)
				suggestions.add(completions.getString(i));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return suggestions;
	}
}
