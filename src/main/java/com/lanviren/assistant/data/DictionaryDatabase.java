/*
 * Wraps one SQLite dictionary table behind a single shared instance. The first createDatabase call
 * opens or creates the database and the table. If the table is empty, it parses the bundled raw
 * dictionary file line by line and inserts every valid entry inside one transaction, taking HSK
 * levels from the optional provider and reporting progress to the optional listener. Afterwards
 * only the lookup methods are used: pinyin, simplified and traditional prefix matches, exact
 * matches, a lookup by simplified form and pinyin, and simplified-to-traditional conversion.
 */
package com.lanviren.assistant.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanviren.assistant.R;
import com.lanviren.assistant.intrfaces.CharacterSetConversionProvider;
import com.lanviren.assistant.intrfaces.HSKMetadataProvider;
import com.lanviren.assistant.intrfaces.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 *  This is the core handler of the dictionary file which contains the necessary data
 *  It calls the callback class of HSKMetadataProvider to set HSK level for each entry
 *
 */
public class DictionaryDatabase implements CharacterSetConversionProvider {


    /**
     * Counts processed file lines, valid or not, but only while a progress listener is set; it is
     * static, so it is shared across instances.
     */
    private static int cnt =  0; // index Counter
    /**
     * Only the first createDatabase call builds the instance; the context, provider and listener
     * of any later call are ignored.
     */
    private static DictionaryDatabase dictDB = null;
    private Context currContext = null;
    private HSKMetadataProvider hskprovider = null;
    private SQLiteDatabase db = null;

    private ProgressListener progressListener;

    // Database definition
    public static final String DATABASE_NAME = "DICTIONARY_DB";
    public static final String DICTIONARY_TABLE_NAME = "dictionaryZH";
    public static final String KEY_HSK_LEVEL = "HSK_LEVEL";
    public static final String KEY_SIMPLIFIED = "SIMPLE";
    public static final String KEY_TRADITIONAL = "TRADITIONAL";
    public static final String KEY_PINYIN = "PINYIN";
    public static final String KEY_PINYIN_COMPACT = "PINYIN_COMPACT";
    public static final String KEY_MEANING0 = "MEANING0";
    public static final String KEY_MEANING1 = "MEANING1";
    public static final String KEY_INDEX = "ID";


    public static final int DATABASE_VERSION = 2;

    //Dictionary table create statement
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DICTIONARY_TABLE_NAME +  " (" +
                    KEY_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_HSK_LEVEL + " INTEGER, " +
                    KEY_SIMPLIFIED + " TEXT, " +
                    KEY_TRADITIONAL + " TEXT, " +
                    KEY_PINYIN + " TEXT, " +
                    KEY_PINYIN_COMPACT + " TEXT, " +
                    KEY_MEANING0 + " TEXT, " +
                    KEY_MEANING1 + " TEXT" +
                    ");";


    // SQL Statement Compiler
    private static final String COMPACT_INSERT_PHRASE = "INSERT INTO " + DICTIONARY_TABLE_NAME + " VALUES(?, ?, ?, ?, ?, ?, ?, ?)";



    private void setupDB() {
        db = currContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL(DICTIONARY_TABLE_CREATE);
        // The dictionary file is read only into an empty table, so later starts load nothing.
        if (size() == 0) {
            try {
                loadDictionaryFile(currContext.getResources().openRawResource(R.raw.dictionary));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Routine to load a dictionary file into this class, create database, set HSK levels
    private void loadDictionaryFile(InputStream file) throws IOException {

        BufferedReader br = null;
        InputStreamReader reader = new InputStreamReader(file, Charset.forName("UTF-8"));
        br = new BufferedReader(reader);

        SQLiteStatement compiledStatement = null;
        try {

            String line;
            compiledStatement = db.compileStatement(COMPACT_INSERT_PHRASE);
            db.beginTransaction();

            while ((line = br.readLine()) != null) {

                // Ignore comment line or not a valid line
                if (line.startsWith("#") || line.length() == 0 || line.split(" ").length < 2) continue;

                DictEntry entry = new DictEntry(line);
                if (entry.isValid()) {

                    // Without a provider, entries keep the NOT_HSK level set by DictEntry.
                    if (hskprovider != null) {
                        // Set HSK level by callback
                        entry.setHskLevel(hskprovider.getHskLevel(entry.getSimplified()));
                    }

                    // One compiled statement is reused for every row, with its bindings cleared
                    // before each one.
                    compiledStatement.clearBindings();
                    compiledStatement.bindNull(1);
                    compiledStatement.bindLong(2, entry.getHskLevel());
                    compiledStatement.bindString(3, entry.getSimplified());
                    compiledStatement.bindString(4, entry.getTraditional());
                    compiledStatement.bindString(5, entry.getPinYin());
                    compiledStatement.bindString(6, entry.getPinYinCompact());
                    compiledStatement.bindString(7, entry.getMeaning0());
                    compiledStatement.bindString(8, entry.getMeaning1());

                    // Restore/Insert word
                    compiledStatement.execute();
                }

                if (progressListener != null) {
                    // Post-increment reports whenever the old count is a multiple of 1000 and
                    // passes the new count: the first line reports 1, and the 1001st reports 1001.
                    if (cnt++ % 1000 == 0) progressListener.onProgress(cnt);
                }
            }

            // Reached only if every line was read without an exception; otherwise endTransaction
            // below rolls back.
            db.setTransactionSuccessful();

        }
        catch (Throwable t) {
            // Errors are printed and not rethrown, so the constructor returns with an empty table.
            System.err.println(t.getMessage());
        }
        finally {
            // A failed load rolls back whole, so the table stays empty and the next start loads
            // again.
            if (db.inTransaction()) db.endTransaction();
            if (compiledStatement != null) compiledStatement.close();
            // Closing the reader also closes the raw resource stream.
            br.close();
        }
    }

    private DictionaryDatabase(Context context, HSKMetadataProvider provider, ProgressListener listener) {

        currContext = context;
        hskprovider = provider;
        progressListener = listener;
        setupDB();
    }

    public static DictionaryDatabase createDatabase(Context context) {
        return createDatabase(context, null, null);
    }

    /**
     * The provider and listener take effect only if this call creates the instance, because they
     * are used only during the initial load.
     */
    public static DictionaryDatabase createDatabase(Context context, HSKMetadataProvider provider, ProgressListener progListener) {

        if (dictDB == null) {

            dictDB = new DictionaryDatabase(context, provider, progListener);

        }

        return dictDB;
    }



    /**
     * Counts rows by running a full SELECT and reading the cursor's count.
     */
    public int size () {
        Cursor cursor = db.rawQuery("SELECT * FROM " + DICTIONARY_TABLE_NAME, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Tries the simplified form with the exact stored pinyin (tone numbers and spaces included),
     * leaving out rows whose meaning0 mentions "variant". Failing that, it takes the first row
     * with that simplified form, with any pinyin and variants allowed. It returns null when
     * neither matches.
     */
    public DictEntry getBySimplified(String simplified, String pinyin) {

        DictEntry entry = null;

        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " = ? AND " + KEY_PINYIN + " = ? AND " + KEY_MEANING0 + " NOT LIKE " + "'%variant%'";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(simplified), String.valueOf(pinyin)});

        if (cursor.moveToFirst()) {
            entry = new DictEntry(cursor);
        }
        else {
            cursor.close();
            query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " = ?";
            cursor = db.rawQuery(query, new String[] {String.valueOf(simplified)});
            if (cursor.moveToFirst()) {
                entry = new DictEntry(cursor);
            }
        }
        cursor.close();

        return entry;
    }

    public List<DictEntry> getMatchPinYin(String pinyin) {

        List<DictEntry> matches = new ArrayList<>();
        // Prefix match on the compact pinyin, so the input must also be written without spaces or
        // digits. Results come shortest pinyin first, then fewest characters, then HSK level, then
        // insertion order, capped at 70. A % or _ in the input acts as a LIKE wildcard.
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_PINYIN_COMPACT + " LIKE ? " + "ORDER BY LENGTH(" + KEY_PINYIN_COMPACT + "), LENGTH(" + KEY_SIMPLIFIED +"), " + KEY_HSK_LEVEL + ", " + KEY_INDEX + " LIMIT 70";
        Cursor cursor = db.rawQuery(query, new String[] {pinyin + "%"});

        if (cursor.moveToFirst()) {
            do {
                DictEntry entry = new DictEntry(cursor);
                matches.add(entry);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return matches;
    }


    public List<DictEntry> getMatchSimplified(String simplified) {

        List<DictEntry> matches =  new ArrayList<>();
        // Prefix match on the simplified form, shortest first with identical strings grouped,
        // capped at 70; % and _ in the input act as wildcards.
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " LIKE ? ORDER BY LENGTH(" + KEY_SIMPLIFIED +"), " + KEY_SIMPLIFIED + ", " + KEY_HSK_LEVEL + ", " + KEY_INDEX + " LIMIT 70";

        Cursor cursor = db.rawQuery(query, new String[] {simplified + "%"});


        if (cursor.moveToFirst()) {
            do {
                DictEntry entry = new DictEntry(cursor);
                matches.add(entry);
            }while (cursor.moveToNext());
        }

        cursor.close();

        return matches;
    }


    public List<DictEntry> getExactMatchSimplified(String simplified) {

        List<DictEntry> matches =  new ArrayList<>();
        // Exact match, so several readings of the same characters are returned, at most 5, ordered
        // by HSK level and then insertion order.
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " = ? ORDER BY LENGTH(" + KEY_SIMPLIFIED +"), " + KEY_SIMPLIFIED + ", " + KEY_HSK_LEVEL + ", " + KEY_INDEX + " LIMIT 5";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(simplified)});

        if (cursor.moveToFirst()) {
            do {
                DictEntry entry = new DictEntry(cursor);
                matches.add(entry);
            }while (cursor.moveToNext());
        }

        cursor.close();

        return matches;
    }



    // Traditinal input match
    public List<DictEntry> getMatchTraditional(String traditional) {

        List<DictEntry> matches =  new ArrayList<>();
        // Same prefix search and ordering as getMatchSimplified, but on the traditional column.
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_TRADITIONAL + " LIKE ? ORDER BY LENGTH(" + KEY_TRADITIONAL +"), " + KEY_TRADITIONAL + ", " + KEY_HSK_LEVEL + ", " + KEY_INDEX + " LIMIT 70";

        Cursor cursor = db.rawQuery(query, new String[] {traditional + "%"});

        if (cursor.moveToFirst()) {
            do {
                DictEntry entry = new DictEntry(cursor);
                matches.add(entry);
            }while (cursor.moveToNext());
        }

        cursor.close();

        return matches;
    }


    // Traditinal input exact match
    public List<DictEntry> getExactMatchTraditional(String traditional) {

        List<DictEntry> matches =  new ArrayList<>();
        // Exact traditional match, capped at 5 rows, like getExactMatchSimplified.
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_TRADITIONAL + " = ? ORDER BY LENGTH(" + KEY_TRADITIONAL +"), " + KEY_TRADITIONAL + ", " + KEY_HSK_LEVEL + ", " + KEY_INDEX + " LIMIT 5";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(traditional)});

        if (cursor.moveToFirst()) {
            do {
                DictEntry entry = new DictEntry(cursor);
                matches.add(entry);
            }while (cursor.moveToNext());
        }

        cursor.close();

        return matches;
    }


    // Implementing interface
    @Override
    public String convertToTraditional(String simplified) {

        String result = null;

        // Without ORDER BY, SQLite picks which of several matching rows comes first; the result is
        // null when the simplified form is not in the table.
        String query = "SELECT " + KEY_TRADITIONAL + " FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(simplified)});

        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TRADITIONAL));
        }
        cursor.close();

        return result;
    }

}
