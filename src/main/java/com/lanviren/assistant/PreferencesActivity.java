/*
 * Provides the settings screen built from the preferences resource, where two entries back up and
 * restore learning progress through the file hsk_chinese.backup at the root of external storage.
 * Each entry asks for confirmation, shows a progress dialog that cannot be cancelled, and on
 * Android 6 or later checks the storage permission before starting a worker thread. Backup writes
 * a CSV holding HSK records with a correct count above zero plus every custom record. Restore
 * hands that same file to both databases' restoreFromBackup. If the permission must be requested,
 * the progress dialog is kept in a field, and the permission answer goes through onActivityResult
 * to resume the work.
 */
package com.lanviren.assistant;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lanviren.assistant.data.HSKDatabase;
import com.lanviren.assistant.data.HSKRecord;
import com.lanviren.assistant.data.MyDatabase;
import com.lanviren.assistant.util.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class PreferencesActivity extends PreferenceActivity {
    /**
     * Passed to requestPermissions and compared again in onActivityResult, so the two codes must
     * stay distinct for a granted answer to pick backup rather than restore.
     */
    private static final int REQUEST_PERMISSION_WRITE_STORAGE = 30024;
    private static final int REQUEST_PERMISSION_READ_STORAGE = 30025;
    /**
     * Carries the progress dialog across the permission request. It stays null until a backup
     * needs a permission or a restore is confirmed, so a permission answer arriving earlier does
     * nothing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Shared by backup and restore. The worker thread writes it and the UI runnable it posts
     * afterwards reads it.
     */
    private boolean backupFailed = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied permission arrives here as RESULT_CANCELED and matches neither branch, so
        // nothing runs and no message is shown.
        if(resultCode==RESULT_OK && requestCode==REQUEST_PERMISSION_WRITE_STORAGE && progressDialog!=null) {
            runBackup(progressDialog);
        } else if(resultCode==RESULT_OK && requestCode==REQUEST_PERMISSION_READ_STORAGE && progressDialog!=null) {
            runRestore(progressDialog);
        }
    }

    /**
     * The permission answer goes on with the backup or restore as a granted result would.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check treats an empty grantResults as a denial. Only the first entry is read
        // because each request asks for a single permission. Passing null data is fine because
        // onActivityResult does not read it.
        onActivityResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? RESULT_OK : RESULT_CANCELED, null);
    }

    /**
     * OK runs okListener. Cancel is given null, so it only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception from setting the orientation is printed and ignored, so the screen still
        // opens.
        try {
            // Keep the settings screen in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        // Must come before the findPreference lookups, since the "pref_backup" and "pref_restore"
        // keys are defined by this resource. If a key is missing, that entry gets no listener.
        addPreferencesFromResource(R.xml.preferences);


        Preference btn_backup = getPreferenceManager().findPreference("pref_backup");
        if (btn_backup != null) {
            btn_backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // confirm backup first
                    new AlertDialog.Builder(PreferencesActivity.this)
                            .setTitle("Backup progress")
                            .setMessage("Select \"Backup\" to backup your progress and your custom words list. " +
                                    "The backup file \"hsk_chinese.backup\" will be stored at the root of the Internal Storage on your device. " +
                                    "You need to move this file to your external storage (e.g. SD-card) or other save place if you want to do " +
                                    "a factory reset of your device. " +
                                    "In order to restore progress, copy the file to the root of the Internal Storage of the " +
                                    "destination device and then from the HSK Chinese Learning Asisstant app select Restore.")
                            .setPositiveButton("Backup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The progress dialog is shown before the permission
                                        // check. Because it is not cancelable, the user cannot
                                        // close it while the backup thread runs.
                                        final ProgressDialog progressD = new ProgressDialog(PreferencesActivity.this);
                                        progressD.setTitle("Backup...");
                                        progressD.setMessage("Please wait.");
                                        progressD.setCancelable(false);
                                        progressD.setIndeterminate(true);
                                        progressD.show();

                                        // Because from Android 6 onwards we need to ask for permissions
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                runBackup(progressD);
                                            } else {
                                                // Saved so onActivityResult can hand it to runBackup
                                                // once the permission is granted.
                                                progressDialog = progressD;
                                                // When no rationale is to be shown, an explanation
                                                // dialog comes first and the request is made only if
                                                // the user taps OK. Otherwise the permission is
                                                // requested directly. In both cases the progress
                                                // dialog is closed while the system asks.
                                                if (!shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                                                    progressD.dismiss();
                                                    showMessageOKCancel(getString(R.string.write_storage_request),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // requestPermissions exists only from API 23, so the
                                                                    // version check is repeated inside the listener.
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                        progressD.dismiss();
                                                                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_STORAGE);
                                                                    }
                                                                }
                                                            },
                                                            null);
                                                } else {
                                                    progressD.dismiss();
                                                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_STORAGE);
                                                }

                                            }

                                        } else {
                                            runBackup(progressD);
                                        }
                                        // Closes the confirmation dialog on every path, including
                                        // when a permission request is still pending.
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        dialog.dismiss();
                                    }
                                }

                            })
                            .show();

                    return true;
                }

            });
        }


        Preference btn_restore = getPreferenceManager().findPreference("pref_restore");
        if (btn_restore != null) {
            btn_restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The file's presence is checked before confirming. Without the read permission
                    // it cannot be seen, so the restore goes on to ask for the permission.
                    File bakFile = new File(Environment.getExternalStorageDirectory()+"/hsk_chinese.backup");
                    // Cases: below Android 6 with no file goes to the alert. Android 6 or later
                    // with the permission granted and no file also goes to the alert. Android 6 or
                    // later without the permission always gets the confirmation.
                    if (bakFile.exists() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        // confirm restoration
                        new AlertDialog.Builder(PreferencesActivity.this)
                                .setTitle("Restore progress")
                                .setMessage("Select \"Restore\" to restore your progress from the backup file.")
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                                            dialog.dismiss();
                                        }
                                    }

                                })
                                .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == DialogInterface.BUTTON_POSITIVE) {
                                            final ProgressDialog progressD = new ProgressDialog(PreferencesActivity.this);
                                            progressD.setTitle("Restore...");
                                            progressD.setMessage("Please wait.");
                                            progressD.setCancelable(false);
                                            progressD.setIndeterminate(true);
                                            progressD.show();
                                            // Set before the permission check, so the field also
                                            // holds this dialog when the restore starts right
                                            // away.
                                            progressDialog = progressD;
                                            // Because from Android 6 onwards we need to ask for permissions
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                    runRestore(progressD);
                                                } else {
                                                    progressDialog = progressD;
                                                    if (!shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                                                        // The progress dialog is dismissed right after this
                                                        // explanation is shown. The request itself waits for
                                                        // OK.
                                                        showMessageOKCancel(getString(R.string.read_storage_request),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_STORAGE);
                                                                        }
                                                                    }
                                                                },
                                                                null);
                                                        progressD.dismiss();
                                                    } else {
                                                        requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_STORAGE);

                                                        progressD.dismiss();
                                                    }

                                                }

                                            } else {
                                                runRestore(progressD);
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .show();

                    } else {
                        // Reached only when the file is absent and the device is below Android 6
                        // or already has the read permission. The message includes the storage
                        // root path.
                        Helpers.showAlert(PreferencesActivity.this, "Restore problem",
                                "Cannot find the backup file \"hsk_chinese.backup\" at the root of Internal Storage: "+ Environment.getExternalStorageDirectory());
                    }
                    return true;
                }

            });
        }


    }

    private void runBackup(final ProgressDialog progress) {
        // File and database work runs off the UI thread. The result goes back through
        // runOnUiThread because dialogs must be handled on the UI thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Reset at the start of each run so an earlier failure does not leak into this
                // result.
                backupFailed = false;
                try {
                    // Same path that the restore reads and that the confirmation text names.
                    File backupFile = new File(Environment.getExternalStorageDirectory()+"/hsk_chinese.backup");
                    if (!backupToFile(backupFile)) {
                        backupFailed = true;
                    }
                } catch (Exception e) {
                    // Any exception, not only a false return, counts as failure. The details are
                    // discarded.
                    backupFailed = true;
                }
                // Posted after backupFailed is set, so the runnable reads this run's final value.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        Helpers.showAlert(PreferencesActivity.this, "Backup result", backupFailed?"Backup failed!":"Backup finished successfully");
                    }
                });
            }
        });
        // The thread is not joined. The click handler returns while the work goes on.
        thread.start(); // Start the backup operation

    }

    /**
     * Mirrors runBackup, with restoreFromFile as the work and restore wording in the result alert.
     */
    private void runRestore(final ProgressDialog progress) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                backupFailed = false;
                try {
                    File backupFile = new File(Environment.getExternalStorageDirectory()+"/hsk_chinese.backup");
                    if (!restoreFromFile(backupFile)) {
                        backupFailed = true;
                    }
                } catch (Exception e) {
                    backupFailed = true;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        Helpers.showAlert(PreferencesActivity.this, "Restore result", backupFailed?"Restore failed!":"Restore finished successfully");
                    }
                });
            }
        });
        thread.start(); // Start the load operation
    }

    /**
     * The HSK database is restored first and the custom database second. The second is skipped if
     * the first returns false. The result is true only when both return true without throwing. For
     * example, HSK true then custom false gives false, and the HSK restore is not reverted here.
     */
    private boolean restoreFromFile(File file) {
        boolean success = true;
        // Same database handles as backupToFile uses, so restore reads what backup wrote.
        HSKDatabase hskDatabase = HSKDatabase.getDatabase(this, R.raw.hsk_data);
        MyDatabase myDatabase = MyDatabase.getDatabase(this);
        try {

            // Both restores get the whole file. backupToFile tags each row "hsk" or "mydb" to mark
            // its source.
            if (!hskDatabase.restoreFromBackup(file)) {
                return false;
            }
            if (!myDatabase.restoreFromBackup(file)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Writes a UTF-8 CSV in Excel format. FileOutputStream without append replaces any existing
     * file. Each row is tagged "hsk" or "mydb" by source. IOException, also on close, returns
     * false, and other exceptions reach runBackup, which also treats them as failure.
     */
    private boolean backupToFile(File file) {

        HSKDatabase hskDatabase = HSKDatabase.getDatabase(this, R.raw.hsk_data);
        MyDatabase myDatabase = MyDatabase.getDatabase(this);

        CSVPrinter printer = null;
        try {
            // CSVFormat.EXCEL sets the quoting and record separators. The writer encodes the text
            // as UTF-8.
            printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), CSVFormat.EXCEL);
            List<HSKRecord> records = hskDatabase.getAllRecords();
            for (HSKRecord record : records) {
                // HSK records with a correct count of 0 are left out. For example, a record with
                // count 3 is written and one with count 0 is not.
                if (record.getCorrectCnt()>0) {
                    record.printCSVFull(printer, "hsk");
                }
            }

            // The records variable is reused. Every custom record is written, whatever its count.
            records = myDatabase.getAllRecords();
            for (HSKRecord record : records) {
                record.printCSVFull(printer, "mydb");
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still runs after this return, so the printer is closed if it was
            // opened.
            return false;
        } finally {
            // printer is null when opening the file failed. Closing it flushes the buffered
            // writer, so a failure here means rows were lost.
            if (printer!=null) {
                try {
                    printer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A return inside finally replaces any pending return, so a close failure
                    // after a clean write turns the result from true to false.
                    return false;
                }
            }
        }

        // Reached only when every row was printed and the printer closed without an IOException.
        return true;
    }
}
