/*
 * Robolectric tests of the data rules. They check how HSKRecord reads a CSV row, including level,
 * index, meanings and classifier, and which rows it rejects. They check how DictEntry splits a
 * dictionary line, how formatPinYin and formatChinese place tone marks and colours, and the two
 * script checks. Rows are parsed with Commons CSV in the Excel format, so a quoted field may
 * contain commas.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.util.Helpers;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private static CSVRecord row(String line) throws IOException {
        // Each test passes a single line, so only the first record is taken.
        return CSVParser.parse(new StringReader(line), CSVFormat.EXCEL).getRecords().get(0);
    }

    @Test
    public void hskRowsGiveLevelMeaningsAndClassifier() throws IOException {
        // The quoted sixth field keeps its commas; the "CL:" part is split off as the classifier,
        // and the text before it becomes the only meaning.
        HSKRecord dad = new HSKRecord(row("3,1-0003,爸爸,爸爸,ba4 ba5,\"father (informal); CL:個|个[ge4],位[wei4]\""));
        // The level matches the number before the dash in the index "1-0003", not the first column
        // 3. An index without a dash, as in "10001" below, gives level 0.
        assertEquals(1, dad.getHskLevel());
        assertEquals("1-0003", dad.getHskIndex());
        assertArrayEquals(new String[] {"father (informal)"}, dad.getTranslations());
        assertEquals("個|个[ge4],位[wei4]", dad.getClassifier());
        HSKRecord why = new HSKRecord(row("12,2-0002,为什么,為什麼,wei4 shen2 me5,why?; for what reason?"));
        assertArrayEquals("question marks are dropped", new String[] {"why", "for what reason"}, why.getTranslations());
        assertEquals(0, new HSKRecord(row("1,10001,x,x,x1,x")).getHskLevel());

        // Each of these rows must throw IllegalArgumentException: the first lacks the meaning
        // column, the second has a non-numeric first column, and the third has a letter before the
        // index dash.
        for (String bad : new String[] {"1,1-0001,爱,愛,ai4", "one,1-0001,爱,愛,ai4,love", "1,A-0001,爱,愛,ai4,love"}) {
            try {
                new HSKRecord(row(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void dictionaryLinesGiveTheirParts() {
        // A line holds the traditional form, the simplified form, the pinyin in brackets, and then
        // meanings between slashes; "u:" comes back as "v".
        DictEntry green = new DictEntry("綠 绿 [lu:4] /green/verdant/chlorine/");
        assertTrue(green.isValid());
        assertEquals("綠", green.getTraditional());
        assertEquals("绿", green.getSimplified());
        assertEquals("lv4", green.getPinYin());
        // The compact form drops the tone digit.
        assertEquals("lv", green.getPinYinCompact());
        assertEquals("green", green.getMeaning0());
        assertEquals("verdant", green.getMeaning1());
        // A single meaning leaves meaning 1 empty instead of failing.
        assertEquals("", new DictEntry("八 八 [ba1] /eight/").getMeaning1());
        // A line without meanings, or with only one character form, is invalid.
        assertFalse(new DictEntry("八 八 [ba1]").isValid());
        assertFalse(new DictEntry("八 [ba1] /eight/").isValid());
        // An HSKRecord built from a dictionary entry with index 7 reports 10007.
        assertEquals("a dictionary entry as a word", 10007, new HSKRecord(withIndex(green, 7)).getIndex());
    }

    private static DictEntry withIndex(DictEntry entry, int index) {
        entry.setIndex(index);
        return entry;
    }

    @Test
    public void pinyinGetsToneMarksAndColours() {
        assertEquals("nǐ hǎo", Helpers.formatPinYin("ni3 hao3", false).toString());
        assertEquals("lǜ", Helpers.formatPinYin("lv4", false).toString());
        assertEquals("mark on a or e first", "xué shuài", Helpers.formatPinYin("xue2 shuai4", false).toString());
        assertEquals("on the o of ou", "zhōu", Helpers.formatPinYin("zhou1", false).toString());
        assertEquals("else the last vowel", "guì liú", Helpers.formatPinYin("gui4 liu2", false).toString());
        assertEquals("the neutral tone has none", "bà ba", Helpers.formatPinYin("ba4 ba5", false).toString());
        // Upper-case vowels take marks too, through their own rows of TONE_MARKS.
        assertEquals("Běi jīng", Helpers.formatPinYin("Bei3 jing1", false).toString());
        assertEquals("Ōu", Helpers.formatPinYin("Ou1", false).toString());

        Spannable coloured = Helpers.formatPinYin("ma1 ma5", true);
        ForegroundColorSpan[] spans = coloured.getSpans(0, coloured.length(), ForegroundColorSpan.class);
        // With these colours, tone 1 is red and the neutral tone 5 is black, one span per
        // syllable.
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(Color.BLACK, spans[1].getForegroundColor());
        // Uncoloured output carries no spans at all.
        assertEquals(0, Helpers.formatPinYin("ma1", false).getSpans(0, 2, ForegroundColorSpan.class).length);

        Spannable chinese = Helpers.formatChinese("你好", "ni3 hao3", true);
        // The second character takes the colour of tone 3 from "hao3".
        ForegroundColorSpan[] characters = chinese.getSpans(1, 2, ForegroundColorSpan.class);
        assertEquals(Color.rgb(36, 143, 11), characters[0].getForegroundColor());
    }

    @Test
    public void scriptChecks() {
        assertTrue(Helpers.isPureAscii("ni hao"));
        assertFalse(Helpers.isPureAscii("nǐ"));
        assertTrue(Helpers.containsHanScript("ab北"));
        // "ǚ" is Latin and the full-width comma is common punctuation, so neither counts as Han.
        assertFalse(Helpers.containsHanScript("ǚ，"));
    }
}
