/*
 * Tests the HSK quiz screen started at level 1 with a chosen learning mode: the question is grid
 * item 0, and the four toggle buttons hold the choices. pref_wrong_delay is set to 100 so that the
 * next question arrives while the looper idles. One test checks the marks for a wrong and a right
 * answer and the change of card. The other checks that the Tones mode offers the same syllables in
 * four tone spellings, only one of them right.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.util.Helpers;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HSKTestActivityTest {
    /**
     * The answer buttons in screen order; index i in the tests is an answer position.
     */
    private static final int[] ANSWERS = {R.id.answer1Button, R.id.answer2Button, R.id.answer3Button, R.id.answer4Button};

    private HSKTestActivity open(String mode) {
        AppTestSupport.prefs().edit().putString("pref_wrong_delay", "100").commit();
        MainActivity main = AppTestSupport.startApp();
        return Robolectric.buildActivity(HSKTestActivity.class, new Intent(main, HSKTestActivity.class)
                .putExtra("hskLevel", 1).putExtra("learned", "NotLearned").putExtra("learningMode", mode)).setup().get();
    }

    private static HSKRecord question(HSKTestActivity test) {
        return (HSKRecord) ((GridView) test.findViewById(R.id.flashGrid)).getAdapter().getItem(0);
    }

    private static ToggleButton answer(HSKTestActivity test, int i) {
        return test.findViewById(ANSWERS[i]);
    }

    /**
     * NFD splits each accented letter into its base letter and combining marks, and removing the
     * marks makes pinyin that differs only in tone compare equal.
     */
    private static String plain(CharSequence pinyin) {
        return Normalizer.normalize(pinyin, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    @Test
    public void wrongAnswerShowsTheRightOneThenTheNextCardComes() {
        HSKTestActivity test = open("ChineseToEnglish");
        HSKRecord asked = question(test);
        String right = asked.getTranslations()[0];
        // The right button is the one whose text starts with the first translation; four distinct
        // texts mean no choice is repeated.
        int correct = -1;
        Set<String> answers = new HashSet<String>();
        for (int i = 0; i < 4; i++) {
            String text = answer(test, i).getText().toString();
            answers.add(text);
            if (text.startsWith(right))
                correct = i;
        }
        assertEquals("four different answers", 4, answers.size());
        assertTrue(correct >= 0);

        HSKDatabase hskdb = HSKDatabase.getDatabase(test);
        // From a count of 6, the wrong choice (the button after the right one) leaves 2, the same
        // minus 4 as on flashcards; the right button is then checked and no longer clickable.
        asked.setCorrectCnt(6);
        answer(test, (correct + 1) % 4).performClick();
        assertTrue("the right answer is shown", answer(test, correct).isChecked());
        assertFalse(answer(test, correct).isClickable());
        assertEquals(2, hskdb.getBySimplified(asked.getSimplified()).getCorrectCnt());

        // After the delay a new record replaces item 0, and answering it right adds 2 to its
        // stored count.
        AppTestSupport.idleUntil(() -> question(test) != asked);
        HSKRecord next = question(test);
        int before = next.getCorrectCnt();
        for (int i = 0; i < 4; i++) {
            if (answer(test, i).getText().toString().startsWith(next.getTranslations()[0])) {
                answer(test, i).performClick();
                break;
            }
        }
        assertEquals(before + 2, hskdb.getBySimplified(next.getSimplified()).getCorrectCnt());
    }

    @Test
    public void tonesOffersTheSameSyllablesWithOtherTones() {
        HSKTestActivity test = open("Tones");
        // formatPinYin with false gives the text the buttons show. Each button equals it once tone
        // marks are stripped, and exactly one matches it with the marks kept.
        String right = Helpers.formatPinYin(question(test).getPinYin(), false).toString();
        int rightOnes = 0;
        for (int i = 0; i < 4; i++) {
            String text = answer(test, i).getText().toString();
            assertEquals(plain(right), plain(text));
            if (text.equals(right))
                rightOnes++;
        }
        assertEquals(1, rightOnes);
    }
}
