/*
 * Robolectric tests of the tools screen, opened from tile 3 of the main grid, and of the phrase
 * lists it leads to. openTools seeds the personal list and stores the screen in a field, which
 * openList then uses, so openTools must run first. The tests cover the tile titles and the
 * personal-word count, the two readers and a level list opened through HSKSelectionActivity. They
 * also cover the personal list: its meaning drawer, dropping a word on the trash, CSV export
 * through a chooser, and starting flashcards through LearningModeActivity.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.SizableSlidingDrawer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolsAndListsTest {
    /**
     * Set by openTools and read by openList; it is null until openTools has run.
     */
    private MyListSelectionActivity tools;

    /**
     * The words are copied from the HSK database into the personal list before the screen opens,
     * so the My Words tile shows their count.
     */
    private MyListSelectionActivity openTools(String... myWords) {
        MainActivity main = AppTestSupport.startApp();
        for (String word : myWords)
            MyDatabase.getDatabase(main).insertOrUpdateRecord(HSKDatabase.getDatabase(main).getBySimplified(word));
        AppTestSupport.tapTile((GridView) main.findViewById(R.id.mainGrid), 3);
        return tools = AppTestSupport.follow(main, MyListSelectionActivity.class);
    }

    /**
     * The tile is an index into the tools menu; tile 3 is My Words.
     */
    private PhraseListActivity openList(int tile) {
        AppTestSupport.tapTile((GridView) tools.findViewById(R.id.menuGrid), tile);
        return AppTestSupport.follow(tools, PhraseListActivity.class);
    }

    @Test
    public void toolsOfferTheReadersAndListsAndLevelListsAskForALevel() {
        openTools("八", "熊猫");
        GridView grid = tools.findViewById(R.id.menuGrid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridOption tile = (GridOption) grid.getAdapter().getItem(i);
            // Newlines in titles become spaces, so two-line titles compare as one string.
            titles.append(tile.getTitle().replace('\n', ' ')).append('|').append(tile.getSubtitle()).append(';');
        }
        // The subtitle 2 is the number of personal words seeded by openTools("八", "熊猫").
        assertEquals("Web Reader|BETA;Text Reader|BETA;HSK Lists|;My Words|2;Learned|;Not yet Learned|;", titles.toString());

        AppTestSupport.tapTile(grid, 0);
        AppTestSupport.follow(tools, ReaderWebActivity.class);
        AppTestSupport.tapTile(grid, 1);
        AppTestSupport.follow(tools, ReaderTextActivity.class);

        // Tile 5 does not open a list at once: it first asks for a level through a result, and
        // answering with level 4 gives a list of 8 words.
        AppTestSupport.tapTile(grid, 5);
        ShadowActivity.IntentForResult askLevel = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(HSKSelectionActivity.class.getName(), askLevel.intent.getComponent().getClassName());
        shadowOf(tools).receiveResult(askLevel.intent, Activity.RESULT_OK, new Intent().putExtra("hskLevel", 4));
        PhraseListActivity list = AppTestSupport.follow(tools, PhraseListActivity.class);
        assertEquals(8, ((GridView) list.findViewById(R.id.phrasesGrid)).getAdapter().getCount());
        // Started with no extras, the list shows its no-results view.
        PhraseListActivity untagged = Robolectric.buildActivity(PhraseListActivity.class).setup().get();
        assertEquals(View.VISIBLE, untagged.findViewById(R.id.no_results).getVisibility());
    }

    @Test
    public void myWordsShowsMeaningsDropsWordsOnTheTrashAndExports() throws Exception {
        openTools("八", "熊猫", "律师");
        PhraseListActivity list = openList(3);
        GridView words = list.findViewById(R.id.phrasesGrid);
        assertEquals(3, words.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.deleteButton).getVisibility());

        // The item at position 1 is 律师, whose meaning fills the drawer.
        words.performItemClick(words.getAdapter().getView(1, null, words), 1, 1);
        assertTrue(((SizableSlidingDrawer) list.findViewById(R.id.drawerMeaning)).isOpened());
        assertEquals("lawyer", ((TextView) list.findViewById(R.id.meaningMeaning)).getText().toString());

        // The dragged clip carries the position "1" as plain text; dropping it on the delete
        // button removes that word, so 律师 is gone from the grid and the database.
        ClipData dragged = new ClipData("1", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("1"));
        DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, dragged.getDescription(), dragged, null, null, false);
        list.findViewById(R.id.deleteButton).dispatchDragEvent(drop);
        assertEquals(2, words.getAdapter().getCount());
        MyDatabase mydb = MyDatabase.getDatabase(list);
        assertFalse(mydb.contains(HSKDatabase.getDatabase(list).getBySimplified("律师")));
        assertEquals(2, mydb.size());

        // Menu tile 2 exports: the chooser wraps a share intent whose stream URI is read back
        // through the content resolver.
        AppTestSupport.tapTile((GridView) list.findViewById(R.id.menuGrid), 2);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(list.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8);
        // Export rows hold only the simplified form, traditional form, pinyin and meaning, each
        // row ending in CRLF, without the backup's source tag, ids or counts.
        assertEquals("八,八,ba1,eight; 8\r\n熊猫,熊貓,xiong2 mao1,panda; CL:隻|只[zhi1]\r\n", csv);
    }

    @Test
    public void aListStartsFlashcardsOnItsWords() {
        openTools("八");
        PhraseListActivity list = openList(3);
        // Tile 0 asks for a learning mode through a result; the reply "PinYin" then starts
        // flashcards with source "mydb".
        AppTestSupport.tapTile((GridView) list.findViewById(R.id.menuGrid), 0);
        ShadowActivity.IntentForResult askMode = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LearningModeActivity.class.getName(), askMode.intent.getComponent().getClassName());
        shadowOf(list).receiveResult(askMode.intent, Activity.RESULT_OK, new Intent().putExtra("learningMode", "PinYin"));
        Intent cards = shadowOf(list).getNextStartedActivity();
        assertEquals(FlashcardsActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("mydb", cards.getStringExtra("source"));
        // Building the activity from that intent shows the personal word 八 first.
        FlashcardsActivity flashcards = Robolectric.buildActivity(FlashcardsActivity.class, cards).setup().get();
        assertEquals("八", ((com.lanviren.assistant.data.HSKRecord) ((GridView) flashcards.findViewById(R.id.flashGrid))
                .getAdapter().getItem(0)).getSimplified());
    }
}
