/*
 * Robolectric tests of the settings screen, reached from tile 4 of the main grid. They check that
 * every preference key the app reads is present and drive backup and restore as a user would: tap
 * the button, confirm, read the explanation, grant storage, then wait for the result dialog. A
 * further test calls restoreFromBackup on both databases directly, with crafted rows. Word
 * progress lives in HSKDatabase and the personal list in MyDatabase, and the tests check the
 * results in both.
 */
package com.lanviren.assistant;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.GridView;

import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBackupTest {
    /**
     * Starts the app, taps tile index 4 of the main grid and returns the PreferencesActivity that
     * the tap started.
     */
    private PreferencesActivity openSettings() {
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.tapTile((GridView) main.findViewById(R.id.mainGrid), 4);
        return AppTestSupport.follow(main, PreferencesActivity.class);
    }

    /**
     * The framework preference API on PreferenceActivity is deprecated, so the lookup is marked to
     * silence that warning.
     */
    @SuppressWarnings("deprecation")
    private static Preference preference(PreferencesActivity settings, String key) {
        Preference preference = settings.getPreferenceManager().findPreference(key);
        // The key is the assertion message, so a missing preference fails with its own name.
        assertNotNull(key, preference);
        return preference;
    }

    /** Answers the permission request that the screen made, as the system does once the user chose. */
    private static void grant(PreferencesActivity settings, String permission, int requestCode) {
        // Only the first requested permission is compared, and it must match, so the screen has to
        // have asked before the grant is answered.
        assertEquals(permission, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the application before the callback, so any permission check
        // made inside the callback already sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The request code must be the one the screen used: 30024 for backup and 30025 for restore
        // in these tests.
        settings.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Taps the button, confirms, reads the explanation, grants the storage when asked, and waits for
     * the result.
     */
    private static void runGranted(PreferencesActivity settings, String key, String action, String permission, int requestCode) {
        Preference button = preference(settings, key);
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        // The first press answers the confirmation dialog titled "Backup progress" or "Restore
        // progress"; the next line clicks the positive button of the explanation dialog that
        // follows it.
        AppTestSupport.press(action + " progress", DialogInterface.BUTTON_POSITIVE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the second press posted to the main looper, so the permission request
        // exists before grant looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        grant(settings, permission, requestCode);
        AppTestSupport.awaitDialog(action + " result");
    }

    @Test
    public void settingsHoldEveryKeyTheScreensRead() {
        PreferencesActivity settings = openSettings();
        for (String key : new String[] {"pref_version", "pref_stats", "pref_pinyin", "pref_pinyin_delay",
                "pref_auto_play_flashcard", "pref_auto_play_test", "pref_wrong_delay", "pref_backup", "pref_restore"})
            preference(settings, key);
    }

    @Test
    public void backupAndRestoreGoOnOnceTheStorageIsGranted() throws Exception {
        PreferencesActivity settings = openSettings();
        HSKDatabase hskdb = HSKDatabase.getDatabase(settings);
        MyDatabase mydb = MyDatabase.getDatabase(settings);
        // Seeds known state: 八 gets a correct count of 6, and 熊猫 is added to the personal list, so
        // both must show up in the backup and come back after the restore.
        HSKRecord eight = hskdb.getBySimplified("八");
        eight.setCorrectCnt(6);
        hskdb.updateRecord(eight);
        HSKRecord panda = hskdb.getBySimplified("熊猫");
        mydb.insertOrUpdateRecord(panda);

        runGranted(settings, "pref_backup", "Backup", WRITE_EXTERNAL_STORAGE, 30024);
        // The backup lands at the root of external storage under this fixed name.
        File backupFile = new File(Environment.getExternalStorageDirectory(), "hsk_chinese.backup");
        String saved = new String(Files.readAllBytes(backupFile.toPath()), StandardCharsets.UTF_8);
        // Rows are comma separated and end in CRLF; the HSK row for 八 comes first and carries the
        // seeded count 6 in its eighth field.
        assertTrue(saved, saved.startsWith("hsk,2,1-0002,1,八,八,ba1,6,eight; 8\r\n"));
        // Personal-list rows are tagged mydb; only the prefix up to the count is matched.
        assertTrue(saved, saved.contains("mydb,49,6-0007,6,熊猫,熊貓,xiong2 mao1,0,"));

        // Both seeded changes are undone here, so the assertions below can only pass if restore
        // brings them back from the file.
        hskdb.deleteProgress(1);
        mydb.remove(panda);
        runGranted(settings, "pref_restore", "Restore", READ_EXTERNAL_STORAGE, 30025);
        assertEquals(6, hskdb.getBySimplified("八").getCorrectCnt());
        assertTrue(mydb.contains(panda));
    }

    @Test
    public void restoreAsksForTheStorageBeforeLookingForTheFile() {
        // No backup file exists here, so restore still asks for the storage first and only then
        // reports failure.
        runGranted(openSettings(), "pref_restore", "Restore", READ_EXTERNAL_STORAGE, 30025);
        assertEquals("Restore failed!", shadowOf(AppTestSupport.dialog("Restore result")).getMessage().toString());
    }

    @Test
    public void restoreClampsCountsAndReadsOnlyItsOwnRows() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        HSKDatabase hskdb = HSKDatabase.getDatabase(main);
        MyDatabase mydb = MyDatabase.getDatabase(main);
        // The file sits in the cache directory and is passed straight to the databases, which
        // bypasses the screen and the permission flow.
        File file = new File(main.getCacheDir(), "rows.backup");
        // The rows test these cases: 14 is over the limit, -3 is below the stored 4, a row has a
        // foreign tag, a row has a non-numeric id, a personal row is valid and a personal row is
        // truncated.
        Files.write(file.toPath(), ("hsk,2,1-0002,1,八,八,ba1,14,eight\r\n"
                + "hsk,8,1-0008,1,好,好,hao3,-3,good\r\n"
                + "other,9,1-0009,1,你,你,ni3,5,you\r\n"
                + "hsk,x,1-0010,1,中国,中國,Zhong1 guo2,5,China\r\n"
                + "mydb,49,6-0007,6,熊猫,熊貓,xiong2 mao1,12,panda\r\n"
                + "mydb,bad\r\n").getBytes(StandardCharsets.UTF_8));
        HSKRecord good = hskdb.getBySimplified("好");
        good.setCorrectCnt(4);
        hskdb.updateRecord(good);

        // Both calls report success even though some rows are malformed, so bad lines are skipped
        // rather than failing the whole restore.
        assertTrue(hskdb.restoreFromBackup(file));
        assertTrue(mydb.restoreFromBackup(file));
        // Traced: a count of 14 is stored as 10, and that count marks 八 as learned.
        assertEquals("clamped to 10", 10, hskdb.getBySimplified("八").getCorrectCnt());
        assertTrue("and learned", hskdb.getBySimplified("八").isLearned());
        assertEquals("a lower count keeps the progress", 4, hskdb.getBySimplified("好").getCorrectCnt());
        assertEquals("other rows are not read", 0, hskdb.getBySimplified("你").getCorrectCnt());
        // Only the valid mydb row is added; the truncated "mydb,bad" row adds nothing.
        assertEquals(1, mydb.size());
        assertEquals("熊猫", mydb.getAllRecords().get(0).getSimplified());
        // A file that does not exist makes restore return false instead of throwing.
        assertFalse(hskdb.restoreFromBackup(new File(main.getCacheDir(), "missing.backup")));
    }
}
