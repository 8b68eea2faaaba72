/*
 * Checks that a first start through the splash screen shows the progress bar and fills the HSK
 * table with 51 words and the dictionary with more than 150 entries. It also checks that a later
 * start shows no bar and finds the same sizes. HSK levels are copied onto dictionary entries, with
 * 99 for a word outside the HSK list such as 你好.
 */
package com.lanviren.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviren.assistant.data.DictionaryDatabase;
import com.lanviren.assistant.data.HSKDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void firstStartFillsBothTablesAndLaterStartsLoadNothing() {
        // No databases and an unpaid billing state make the launch take the loading path, so pBar
        // is set.
        AppTestSupport.forgetDatabases();
        AppTestSupport.registerUnpaidBilling();
        SplashScreenActivity first = AppTestSupport.launch();
        assertNotNull("the progress bar shows while the dictionary loads", first.pBar);
        AppTestSupport.follow(first, MainActivity.class);

        assertEquals(51, HSKDatabase.getDatabase(first).size());
        DictionaryDatabase dict = DictionaryDatabase.createDatabase(first);
        int entries = dict.size();
        assertTrue(entries > 150);
        assertEquals("levels come from the HSK words", 1, dict.getExactMatchSimplified("八").get(0).getHskLevel());
        assertEquals(6, dict.getExactMatchSimplified("熊猫").get(0).getHskLevel());
        assertEquals(99, dict.getExactMatchSimplified("你好").get(0).getHskLevel());

        AppTestSupport.forgetDatabases();
        // The second launch must find the stored tables, so pBar stays null and the entry count
        // matches the first start.
        SplashScreenActivity later = AppTestSupport.launch();
        assertNull(later.pBar);
        AppTestSupport.follow(later, MainActivity.class);
        assertEquals(entries, DictionaryDatabase.createDatabase(later).size());
        HSKDatabase hskdb = HSKDatabase.getDatabase(later);
        assertEquals(51, hskdb.size());
        assertEquals("levels are known on later starts too", 6, hskdb.getHskLevel("熊猫"));
        // addTraditionalCHarset takes a function from simplified to traditional text; appending
        // "!" makes the stored result easy to recognise.
        hskdb.addTraditionalCHarset(simplified -> simplified + "!");
        assertEquals("熊猫!", hskdb.getBySimplified("熊猫").getTraditional());
    }
}
