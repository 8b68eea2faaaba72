/*
 * Robolectric tests of the dictionary screen. Each test reaches DictionaryActivity from the main
 * grid, types queries into the query box and reads the words back from the result grid's adapter.
 * It then taps tiles, the meaning drawer and the favourite buttons, and checks what lands in
 * MyDatabase. tapResult indexes whatever adapter the last call to tiles left behind, so the
 * helpers are used in that order. One test sets pref_version to false before opening, and the last
 * test queries DictionaryDatabase and Helpers.getBestResult directly.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviren.assistant.data.DictEntry;
import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Helpers;
import com.lanviren.assistant.util.SizableSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    /**
     * Reaches the dictionary the way a user does: position 2 of the main grid is the dictionary
     * tile, and follow returns the activity that the main screen started.
     */
    private DictionaryActivity open() {
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.tapTile((GridView) main.findViewById(R.id.mainGrid), 2);
        return AppTestSupport.follow(main, DictionaryActivity.class);
    }

    /**
     * Setting the query box text runs the search. The grid adapter is then read item by item, so
     * the list also holds padding tiles, whose simplified form is the empty string, as the second
     * test shows.
     */
    private static List<String> tiles(DictionaryActivity dict, String query) {
        ((EditText) dict.findViewById(R.id.queryBox)).setText(query);
        GridView grid = dict.findViewById(R.id.resultGrid);
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            words.add(((DictEntry) grid.getAdapter().getItem(i)).getSimplified());
        return words;
    }

    /**
     * Builds a fresh view for the tile and hands it to performItemClick, so the grid's item-click
     * listener runs as if the tile had been tapped; the position is also passed as the row id.
     */
    private static void tapResult(DictionaryActivity dict, int position) {
        GridView grid = dict.findViewById(R.id.resultGrid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void searchShowsMergedTilesAndAddsToMyWords() {
        DictionaryActivity dict = open();
        // For "ba" the words matching that pinyin prefix are ordered shortest and HSK words first,
        // which puts 八 at the top.
        assertEquals("pinyin prefix, shortest and HSK words first", "八", tiles(dict, "ba").get(0));
        assertEquals(List.of("长", "长城"), tiles(dict, "长"));
        assertEquals(View.INVISIBLE, dict.findViewById(R.id.no_results).getVisibility());

        // 长 has two meanings, so the drawer lists both numbered and shows dictFav2. That button
        // opens a dialog with one DictEntry per meaning, and toggling row 1 stores that entry
        // alone as an HSKRecord.
        tapResult(dict, 0);
        SizableSlidingDrawer drawer = dict.findViewById(R.id.drawerMeaning);
        assertTrue(drawer.isOpened());
        assertEquals("1. length; long\n2. chief; head\n", ((TextView) dict.findViewById(R.id.meaningMeaning)).getText().toString());
        assertEquals(View.VISIBLE, dict.findViewById(R.id.dictFav2).getVisibility());
        dict.findViewById(R.id.dictFav2).performClick();
        ListView meanings = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
        assertEquals(2, meanings.getAdapter().getCount());
        DictEntry chief = (DictEntry) meanings.getAdapter().getItem(1);
        meanings.getAdapter().getView(1, null, meanings).findViewById(R.id.selectionToggle).performClick();
        MyDatabase mydb = MyDatabase.getDatabase(dict);
        assertTrue(mydb.contains(new HSKRecord(chief)));

        // 长城 has a single entry, so the plain dictFav button shows and adds it directly; the size
        // of 2 also counts the entry stored from the dialog.
        tiles(dict, "长城");
        tapResult(dict, 0);
        assertEquals(View.VISIBLE, dict.findViewById(R.id.dictFav).getVisibility());
        dict.findViewById(R.id.dictFav).performClick();
        assertEquals(2, mydb.size());

        // A query with no match empties the grid and makes no_results visible again.
        assertTrue(tiles(dict, "xyz").isEmpty());
        assertEquals(View.VISIBLE, dict.findViewById(R.id.no_results).getVisibility());
    }

    @Test
    public void talkAndBlankTilesLeaveTheShownWordAlone() {
        DictionaryActivity dict = open();
        // Talk is pressed before any word is shown; the check is that no Pronunciation dialog
        // appears.
        dict.findViewById(R.id.dictTalk).performClick();
        assertFalse("nothing to say before a word shows", AppTestSupport.shows("Pronunciation"));

        // "y" fills three full rows, and the grid is padded with a row of empty tiles. The test
        // taps 已, then a blank tile, then the favourite button, and expects 已 to be stored, so a
        // blank tap leaves the shown word in place.
        List<String> words = tiles(dict, "y");
        assertEquals("a row of blank tiles after three full rows", "", words.get(words.size() - 1));
        int word = words.indexOf("已");
        tapResult(dict, word);
        tapResult(dict, words.size() - 1);
        dict.findViewById(R.id.dictFav).performClick();
        GridView grid = dict.findViewById(R.id.resultGrid);
        assertTrue(MyDatabase.getDatabase(dict).contains(new HSKRecord((DictEntry) grid.getAdapter().getItem(word))));
    }

    @Test
    public void traditionalSettingSearchesTheTraditionalScript() {
        // With pref_version false, 長 finds the same words that 长 finds by default, while 长 finds
        // nothing.
        AppTestSupport.prefs().edit().putBoolean("pref_version", false).commit();
        DictionaryActivity dict = open();
        assertEquals(List.of("长", "长城"), tiles(dict, "長"));
        assertTrue(tiles(dict, "长").isEmpty());
    }

    @Test
    public void rankingPrefixSearchAndBestResult() {
        // The app is started first, and createDatabase is then called with a null context; the
        // queries below rely on the data the start set up.
        open();
        DictionaryDatabase db = DictionaryDatabase.createDatabase(null);
        List<String> words = new ArrayList<String>();
        for (DictEntry e : db.getMatchSimplified("北"))
            words.add(e.getSimplified());
        assertEquals(List.of("北", "北京", "北京大学"), words);
        words.clear();
        for (DictEntry e : db.getMatchPinYin("hao"))
            words.add(e.getSimplified() + e.getHskLevel());
        // For "hao", entries with an HSK level come before those at level 99, and ties keep entry
        // order: two entries of 好 at level 1, then 好吃 at 99.
        assertEquals("HSK level before the others, then the entry order", List.of("好1", "好1", "好吃99"), words);

        // The first exact entry for 么 is a "variant of" entry, yet getBestResult picks the one
        // whose meaning starts with "suffix". Given a single entry it returns that entry, and
        // given an empty list it returns null.
        List<DictEntry> me = db.getExactMatchSimplified("么");
        assertTrue(me.get(0).getMeaning0().startsWith("variant of"));
        assertTrue(Helpers.getBestResult(me).getMeaning0().startsWith("suffix"));
        assertEquals(me.get(0), Helpers.getBestResult(me.subList(0, 1)));
        assertNull(Helpers.getBestResult(new ArrayList<DictEntry>()));
    }
}
