/*
 * Tests the flashcards screen, built straight from an intent that carries the level, the learned
 * filter, the learning mode and an optional source, as the main screen sends them. open keeps the
 * HSK and My Words databases in fields, so stored can read scores back from the database by
 * simplified form. card always reads grid position 0, which holds the next card after each Correct
 * or Wrong press. The tests cover scoring, the stats line, favourites, the stats and pinyin
 * settings, the phrase expansion dialog, and the speech chain from Talk through the voice-data
 * check to the spoken word.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest {
    /**
     * Set by open and read by stored, so stored works only after open has run.
     */
    private HSKDatabase hskdb;
    private MyDatabase mydb;

    /** Flashcards as the main screen opens them after the level and mode choice. */
    private FlashcardsActivity open(int level, String mode, String source) {
        MainActivity main = AppTestSupport.startApp();
        hskdb = HSKDatabase.getDatabase(main);
        mydb = MyDatabase.getDatabase(main);
        Intent intent = new Intent(main, FlashcardsActivity.class)
                .putExtra("hskLevel", level).putExtra("learned", "NotLearned").putExtra("learningMode", mode);
        // source is added only when given; "mydb" switches the cards to the My Words list, as the
        // later tests show.
        if (source != null)
            intent.putExtra("source", source);
        return Robolectric.buildActivity(FlashcardsActivity.class, intent).setup().get();
    }

    /**
     * The grid shows one card at a time at position 0, so calling card again after an answer gives
     * the card that replaced it.
     */
    private static HSKRecord card(FlashcardsActivity cards) {
        return (HSKRecord) ((GridView) cards.findViewById(R.id.flashGrid)).getAdapter().getItem(0);
    }

    /**
     * Reads the count from the HSK database rather than the shown record, so it shows what the
     * answer actually wrote.
     */
    private int stored(HSKRecord record) {
        return hskdb.getBySimplified(record.getSimplified()).getCorrectCnt();
    }

    @Test
    public void cardsOfTheLevelAreScoredAndShownPerSettings() {
        FlashcardsActivity cards = open(1, "ChineseToEnglish", null);
        HSKRecord first = card(cards);
        assertEquals(1, first.getHskLevel());
        // An unflipped card answered correctly earns 2, so the first card's stored count becomes
        // 2.
        cards.findViewById(R.id.btnCorrect).performClick();
        assertEquals(2, stored(first));
        // The stats line shows right answers over answered cards, with the percentage: 1/1 (100%),
        // then 1/2 (50%) after the wrong answer.
        assertEquals("1/1 (100%)", ((TextView) cards.findViewById(R.id.statsText)).getText().toString());

        HSKRecord second = card(cards);
        ((ToggleButton) cards.findViewById(R.id.btnFav)).performClick();
        assertTrue("added to My Words", mydb.contains(second));
        cards.findViewById(R.id.btnWrong).performClick();
        assertEquals("1/2 (50%)", ((TextView) cards.findViewById(R.id.statsText)).getText().toString());

        GridView grid = cards.findViewById(R.id.flashGrid);
        HSKRecord shown = card(cards);
        // The tile is rebuilt with getView so the new count is read. The rating is the count
        // halved, so 5 shows 2.5 stars.
        shown.setCorrectCnt(5);
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals(2.5f, ((RatingBar) tile.findViewById(R.id.flashRatingBar)).getRating(), 0.01f);
    }

    @Test
    public void scoringRules() {
        FlashcardsActivity cards = open(2, "EnglishToChinese", null);
        GridView grid = cards.findViewById(R.id.flashGrid);

        HSKRecord flipped = card(cards);
        // Clicking the tile flips the card, which lowers the reward for a correct answer from 2 to
        // 1.
        grid.getAdapter().getView(0, null, grid).performClick();
        cards.findViewById(R.id.btnCorrect).performClick();
        assertEquals("a flipped card earns 1", 1, stored(flipped));

        HSKRecord capped = card(cards);
        // From 9 a correct answer would give 11; the stored count stops at 10, and reaching 10
        // marks the word learned.
        capped.setCorrectCnt(9);
        cards.findViewById(R.id.btnCorrect).performClick();
        assertEquals("capped at 10", 10, stored(capped));
        assertTrue("learned at 10", hskdb.getBySimplified(capped.getSimplified()).isLearned());

        HSKRecord wrong = card(cards);
        // A wrong answer subtracts 4, so 7 becomes 3; from 2 the result would be -2 and is held at
        // 0.
        wrong.setCorrectCnt(7);
        cards.findViewById(R.id.btnWrong).performClick();
        assertEquals(3, stored(wrong));
        HSKRecord floor = card(cards);
        floor.setCorrectCnt(2);
        cards.findViewById(R.id.btnWrong).performClick();
        assertEquals("never below 0", 0, stored(floor));
    }

    @Test
    public void myWordsCardsAndSettingsForStatsAndPinyin() {
        // With pref_stats and pref_pinyin false, the stats line and the pinyin at the bottom of
        // the card front are INVISIBLE. The source "mydb" without a level deals the My Words list,
        // here only 熊猫.
        AppTestSupport.prefs().edit().putBoolean("pref_stats", false).putBoolean("pref_pinyin", false).commit();
        MainActivity main = AppTestSupport.startApp();
        MyDatabase.getDatabase(main).insertOrUpdateRecord(HSKDatabase.getDatabase(main).getBySimplified("熊猫"));
        FlashcardsActivity cards = Robolectric.buildActivity(FlashcardsActivity.class,
                new Intent(main, FlashcardsActivity.class).putExtra("source", "mydb")).setup().get();
        assertEquals("熊猫", card(cards).getSimplified());
        assertEquals(View.INVISIBLE, cards.findViewById(R.id.statsText).getVisibility());
        GridView grid = cards.findViewById(R.id.flashGrid);
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.flipFrontBottomText).getVisibility());
    }

    @Test
    public void expandPhraseListsItsCharactersWithMyWordsToggles() {
        FlashcardsActivity cards = open(1, "ChineseToEnglish", null);
        // 女儿 is put in My Words and the screen is rebuilt on that source, where btnDictionary
        // shows. Pressing it lists one row per character: the first is an HSK word at level 2, the
        // second is the dictionary entry whose first translation is "child".
        mydb.insertOrUpdateRecord(hskdb.getBySimplified("女儿"));
        cards = Robolectric.buildActivity(FlashcardsActivity.class,
                new Intent(cards, FlashcardsActivity.class).putExtra("source", "mydb")).setup().get();
        assertEquals(View.VISIBLE, cards.findViewById(R.id.btnDictionary).getVisibility());
        cards.findViewById(R.id.btnDictionary).performClick();

        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
        assertEquals(2, list.getAdapter().getCount());
        HSKRecord woman = (HSKRecord) list.getAdapter().getItem(0);
        HSKRecord child = (HSKRecord) list.getAdapter().getItem(1);
        assertEquals("the HSK word", 2, woman.getHskLevel());
        assertEquals("the dictionary entry of its syllable", "child", child.getTranslations()[0]);
        View row = list.getAdapter().getView(1, null, list);
        // The row joins the translations with a comma and a line break; toggling it adds that
        // entry to My Words.
        assertEquals("child,\nson", ((TextView) row.findViewById(R.id.selectionTranslation)).getText().toString());
        row.findViewById(R.id.selectionToggle).performClick();
        assertTrue(mydb.contains(child));
    }

    @Test
    public void talkRunsTheSpeechChainOrOffersTheEngine() {
        FlashcardsActivity cards = open(1, "ChineseToEnglish", null);
        // With no speech engine present, Talk brings up the Pronunciation dialog, and its positive
        // button opens the market page of the Google speech engine.
        cards.findViewById(R.id.btnTalk).performClick();
        AppTestSupport.press("Pronunciation", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.tts", shadowOf(cards).getNextStartedActivity().getDataString());

        // An installer for ACTION_INSTALL_TTS_DATA, the installed engine package and Chinese
        // language availability let the second Talk press go on to the voice-data check instead.
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.google.android.tts";
        installer.activityInfo.name = "Installer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), installer);
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.tts";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engine);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);

        cards.findViewById(R.id.btnTalk).performClick();
        ShadowActivity.IntentForResult check = shadowOf(cards).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // Returning CHECK_VOICE_DATA_PASS makes the activity create a TextToSpeech. Calling its
        // init listener with SUCCESS lets it speak the shown card's word, which happens later on
        // the looper, hence idleUntil. The engine must still be running afterwards.
        shadowOf(cards).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String word = card(cards).getSimplified();
        AppTestSupport.idleUntil(() -> word.equals(shadowOf(tts).getLastSpokenText()));
        assertFalse(shadowOf(tts).isShutdown());
    }
}
