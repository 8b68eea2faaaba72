/*
 * Tests the level and mode pickers reached from the main grid. The level tiles show each level's
 * progress in their subtitles, and a delete button with a confirming dialog clears it. A chosen
 * level and mode travel back through activity results to the main screen, which then starts the
 * HSK test with them. The second test drives every hop by hand: it builds each started activity
 * from its intent and feeds its result intent back to the activity that asked.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.lanviren.assistant.data.GridOption;
import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LevelAndModeTest {
    /**
     * Reads the subtitle from the GridOption behind the tile, not from the rendered view.
     */
    private static String subtitle(GridView grid, int position) {
        return ((GridOption) grid.getAdapter().getItem(position)).getSubtitle();
    }

    @Test
    public void levelsShowTheirProgressAndTheTrashResetsIt() {
        MainActivity main = AppTestSupport.startApp();
        HSKDatabase hskdb = HSKDatabase.getDatabase(main);
        List<HSKRecord> level2 = hskdb.getLevelRecords(2);
        // Four level-2 words get counts of 10, 10, 10 and 5, and each is saved with updateRecord
        // so the level screen reads them.
        int[] counts = {10, 10, 10, 5};
        for (int i = 0; i < counts.length; i++) {
            level2.get(i).setCorrectCnt(counts[i]);
            hskdb.updateRecord(level2.get(i));
        }
        GridView mainGrid = main.findViewById(R.id.mainGrid);
        AppTestSupport.tapTile(mainGrid, 0);
        HSKSelectionActivity levels = AppTestSupport.follow(main, HSKSelectionActivity.class);
        GridView grid = levels.findViewById(R.id.hskLevelGrid);

        // 35 of the 90 points of nine words: 38.8% is shown as 38%.
        assertEquals("38%", subtitle(grid, 1));
        // Level 1 has no progress, so its tile hides the delete button (GONE) while level 2's tile
        // shows it.
        assertEquals("0%", subtitle(grid, 0));
        View level2Tile = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, level2Tile.findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteButton).getVisibility());

        // Confirming Delete progress resets level 2 to 0%, both in the subtitle and in
        // getLevelRecordsProgress.
        level2Tile.findViewById(R.id.deleteButton).performClick();
        AppTestSupport.press("Delete progress", DialogInterface.BUTTON_POSITIVE);
        assertEquals("0%", subtitle(grid, 1));
        assertEquals(0, hskdb.getLevelRecordsProgress(2));
    }

    @Test
    public void chosenLevelAndModeGoBackToTheScreenThatAsked() {
        MainActivity main = AppTestSupport.startApp();
        // Tile 1 starts the level picker for a result, and the test builds that picker from the
        // started intent.
        AppTestSupport.tapTile((GridView) main.findViewById(R.id.mainGrid), 1);
        ShadowActivity.IntentForResult askLevel = shadowOf(main).getNextStartedActivityForResult();
        HSKSelectionActivity levels = (HSKSelectionActivity) org.robolectric.Robolectric
                .buildActivity(HSKSelectionActivity.class, askLevel.intent).setup().get();
        // Position 2 is level 3, as the final intent's hskLevel of 3 shows.
        AppTestSupport.tapTile((GridView) levels.findViewById(R.id.hskLevelGrid), 2);
        ShadowActivity.IntentForResult askMode = shadowOf(levels).getNextStartedActivityForResult();
        LearningModeActivity modes = (LearningModeActivity) org.robolectric.Robolectric
                .buildActivity(LearningModeActivity.class, askMode.intent).setup().get();
        GridView modeGrid = modes.findViewById(R.id.learningModeGrid);
        // Four modes mean Tones is offered; tapping position 3 picks it, and the picker finishes
        // with learningMode and hskLevel in its result.
        assertEquals("the test offers Tones", 4, modeGrid.getAdapter().getCount());

        AppTestSupport.tapTile(modeGrid, 3);
        assertTrue(modes.isFinishing());
        Intent mode = shadowOf(modes).getResultIntent();
        assertEquals("Tones", mode.getStringExtra("learningMode"));
        assertEquals(3, mode.getIntExtra("hskLevel", 0));

        // Passing the mode result to the level picker makes it finish too. Its result, passed to
        // the main screen, starts HSKTestActivity with the level, the mode and the NotLearned
        // filter.
        shadowOf(levels).receiveResult(askMode.intent, Activity.RESULT_OK, mode);
        assertTrue(levels.isFinishing());
        shadowOf(main).receiveResult(askLevel.intent, Activity.RESULT_OK, shadowOf(levels).getResultIntent());
        Intent test = shadowOf(main).getNextStartedActivity();
        assertEquals(HSKTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals(3, test.getIntExtra("hskLevel", 0));
        assertEquals("Tones", test.getStringExtra("learningMode"));
        assertEquals("NotLearned", test.getStringExtra("learned"));
    }
}
