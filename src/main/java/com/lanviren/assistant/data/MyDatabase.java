/*
 * Owns one SQLite table of vocabulary records and converts rows to and from HSKRecord. A single
 * instance is created on the first getDatabase call, which opens or creates the database and
 * table; later calls return it and ignore their context. Reads build an HSKRecord per cursor row,
 * while writes either insert a full row or update only the learned flag and correct count.
 * restoreFromBackup replays a CSV export through insertOrUpdateRecordIfProgress, so a restore
 * never lowers a stored correct count.
 */
package com.lanviren.assistant.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class MyDatabase {
    public static int maxLength = 0;

    public static final String DATABASE_NAME = "DICTIONARY_DB";
    public static final int DATABASE_VERSION = 2;
    public static final String DICTIONARY_TABLE_NAME = "myDB";

    /**
     * Filter on the learned flag: Any adds no condition, the other two match LEARNED = 1 or
     * LEARNED = 0.
     */
    public enum LearnedEnum {
        Any,
        Learned,
        NotLearned
    }

    //Columns
    public static final String KEY_INDEX = "KEY_INDEX";
    public static final String KEY_HSK_INDEX = "HSK_INDEX";
    public static final String KEY_HSK_LEVEL = "HSK_LEVEL";
    public static final String KEY_SIMPLIFIED = "SIMPLE";
    public static final String KEY_TRADITIONAL = "TRADITIONAL";
    public static final String KEY_PINYIN = "PINYIN";
    public static final String KEY_PINYIN_COMPACT = "PINYIN_COMPACT";
    public static final String KEY_CLASSIFIER = "CLASSIFIER";
    public static final String KEY_LEARNED = "LEARNED";
    public static final String KEY_CORRECT_CNT = "CORRECT_CNT";
    public static final String KEY_MEANING0 = "MEANING0";
    public static final String KEY_MEANING1 = "MEANING1";
    public static final String KEY_MEANING_RAW = "MEANING_RAW";

    /**
     * IF NOT EXISTS lets setupDB run on every start without failing on an existing table.
     * KEY_INDEX is the integer primary key, so each record index appears at most once.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DICTIONARY_TABLE_NAME + " (" +
                    KEY_INDEX + " INTEGER PRIMARY KEY, " +
                    KEY_HSK_INDEX + " TEXT, " +
                    KEY_HSK_LEVEL + " INTEGER, " +
                    KEY_SIMPLIFIED + " TEXT, " +
                    KEY_TRADITIONAL + " TEXT, " +
                    KEY_PINYIN + " TEXT, " +
                    KEY_PINYIN_COMPACT + " TEXT, " +
                    KEY_CLASSIFIER + " TEXT, " +
                    KEY_LEARNED + " BOOLEAN, " +
                    KEY_CORRECT_CNT + " INTEGER, " +
                    KEY_MEANING0 + " TEXT, " +
                    KEY_MEANING1 + " TEXT, " +
                    KEY_MEANING_RAW + " TEXT" + ");";

    private static MyDatabase hskdb;
    /**
     * Lazily creates the shared instance; only the context from the first call is kept by it.
     */
    public static MyDatabase getDatabase(Context ctx){
        if (hskdb == null){
            hskdb = new MyDatabase(ctx);
        }
        return hskdb;
    }

    private MyDatabase(Context ctx){
        this.context = ctx;
        setupDB();
    }

    private Map<String, HSKRecord> chinese2Record = new HashMap<String, HSKRecord>();
    private Map<String, HSKRecord> pinyin2Record = new HashMap<String, HSKRecord>();
    private SQLiteDatabase db = null;
    private Context context;

    private void setupDB(){
        // MODE_PRIVATE opens the named database in the app's private storage, creating it when
        // absent.
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL(DICTIONARY_TABLE_CREATE);
    }

    public int size(){
        if (db == null)
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        // Counts by loading every row and reading the cursor's row count.
        Cursor c = db.rawQuery("SELECT * FROM " + DICTIONARY_TABLE_NAME, null);
        int size = c.getCount();
        c.close();
        return size;
    }

    /**
     * Returns one random row at the given level, optionally filtered by learned state, or null
     * when nothing matches.
     */
    public HSKRecord getRandomRecord(int hskLevel, LearnedEnum learned){
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_HSK_LEVEL + " = " + String.valueOf(hskLevel);

        if (learned != LearnedEnum.Any){
            query += " AND " + KEY_LEARNED +
                    (learned == LearnedEnum.Learned ? " = 1" : " = 0");
        }
        // Ordering by RANDOM() with LIMIT 1 makes SQLite return a single randomly chosen row.
        query += " ORDER BY RANDOM() LIMIT 1";
        HSKRecord rec = null;

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            rec = new HSKRecord(c);
        }
        c.close();
        return rec;
    }

    /**
     * Same as the level version but across all levels, so the learned filter is the only WHERE
     * clause.
     */
    public HSKRecord getRandomRecord(LearnedEnum learned){
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME;

        if (learned != LearnedEnum.Any){
            query += " WHERE " + KEY_LEARNED +
                    (learned == LearnedEnum.Learned ? " = 1" : " = 0");
        }
        query += " ORDER BY RANDOM() LIMIT 1";

        HSKRecord rec = null;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()){
            rec = new HSKRecord(c);
        }
        c.close();
        return rec;
    }

    /**
     * Tries to update the progress columns first and inserts the full record when no row has this
     * index. The return value reflects only the update, so it is false after an insert.
     */
    public boolean insertOrUpdateRecord(HSKRecord val) {
        ContentValues args = new ContentValues();
        args.put(KEY_LEARNED, val.isLearned() ? 1 : 0);
        args.put(KEY_CORRECT_CNT, val.getCorrectCnt());
        long result = db.update(DICTIONARY_TABLE_NAME, args, KEY_INDEX + "=?", new String[]{String.valueOf(val.getIndex())});

        if (result == 0)
            insertRecord(val);

        return (result == 1);
    }

    /**
     * Updates only when the stored correct count is below the record's: stored 2 and incoming 4
     * updates and returns true, while stored 5 and incoming 4 changes nothing and returns false. A
     * missing row is inserted in full.
     */
    public boolean insertOrUpdateRecordIfProgress(HSKRecord val) {
        ContentValues args = new ContentValues();
        args.put(KEY_LEARNED, val.isLearned() ? 1 : 0);
        args.put(KEY_CORRECT_CNT, val.getCorrectCnt());

        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_INDEX + " = " + String.valueOf(val.getIndex());

        Cursor c = db.rawQuery(query, null);
        int cnt = c.getCount();
        c.close();

        // KEY_INDEX is the primary key, so the count is 0 or 1.
        if (cnt == 1)
        {
            long result = db.update(DICTIONARY_TABLE_NAME, args, KEY_INDEX + "=? AND " + KEY_CORRECT_CNT + " <?", new String[]{String.valueOf(val.getIndex()), String.valueOf(val.getCorrectCnt()) });
            return (result == 1);
        }
        else
            return insertRecord(val);
    }

    /**
     * Writes every column, including compact pinyin and the first two split meanings. The record
     * needs at least one translation because translations[0] is read. Returns false when SQLite
     * reports -1, such as for a duplicate index.
     */
    private boolean insertRecord(HSKRecord rec){
        ContentValues args = new ContentValues();
        args.put(KEY_INDEX, rec.getIndex());
        args.put(KEY_HSK_INDEX, rec.getHskIndex());
        args.put(KEY_HSK_LEVEL, rec.getHskLevel());
        args.put(KEY_SIMPLIFIED, rec.getSimplified());
        args.put(KEY_TRADITIONAL, rec.getTraditional());
        args.put(KEY_PINYIN, rec.getPinYin());
        args.put(KEY_PINYIN_COMPACT, rec.getPinYinCompact());
        args.put(KEY_LEARNED, rec.isLearned() ? 1 : 0);
        args.put(KEY_CORRECT_CNT, rec.getCorrectCnt());
        args.put(KEY_CLASSIFIER, rec.getClassifier());

        String []translations = rec.getTranslations();
        args.put(KEY_MEANING0, translations[0]);
        args.put(KEY_MEANING1, (translations.length > 1) ? translations[1] : "");
        args.put(KEY_MEANING_RAW, rec.getTranslationsRaw());

        return (db.insert(DICTIONARY_TABLE_NAME, null, args) != -1);
    }


    /**
     * Counts rows with this index; a null record gives false without querying.
     */
    public boolean contains(HSKRecord rec) {
        long result = 0;
        if (rec == null)
            return false;

        String query = "SELECT COUNT(*) FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_INDEX + " = '" + String.valueOf(rec.getIndex()) + "'";

        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }

        c.close();
        return (result > 0);
    }

    /**
     * True when at least one row with this index was deleted; rec must be non-null.
     */
    public boolean remove(HSKRecord rec) {
        return db.delete(DICTIONARY_TABLE_NAME, KEY_INDEX + "=?", new String[]{String.valueOf(rec.getIndex())}) > 0;
    }


    public List<HSKRecord> getLevelRecords(int level) {
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_HSK_LEVEL + " = " + String.valueOf(level);
        // HSK_INDEX is TEXT, so the ordering is by string and "1-10" sorts before "1-2".
        query += " ORDER BY " + KEY_HSK_INDEX;
        Cursor c = db.rawQuery(query, null);
        List<HSKRecord> results = new ArrayList<HSKRecord>();

        // moveToFirst is false for an empty result, which leaves the list empty.
        if (c.moveToFirst()) {
            do {
                results.add(new HSKRecord(c));
            } while (c.moveToNext());
        }
        c.close();
        return results;
    }

    /**
     * Counts learned rows at this level; COUNT(*) always yields one row, so moveToFirst needs no
     * check.
     */
    public int getLevelRecordsLearned(int level){
        String query = "SELECT COUNT(*) FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_HSK_LEVEL + " = " + String.valueOf(level);
        query += " AND " + KEY_LEARNED + " = 1";

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        int cnt = c.getInt(0);
        c.close();
        return cnt;
    }

    /**
     * Counts all rows at this level regardless of learned state.
     */
    public int getLevelRecordsSize(int level){
        String query = "SELECT COUNT(*) FROM " + DICTIONARY_TABLE_NAME + " WHERE " +
                KEY_HSK_LEVEL + " = " + String.valueOf(level);

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        int cnt = c.getInt(0);
        c.close();
        return cnt;
    }

    public List<HSKRecord> getAllRecords(){
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME;
        query += " ORDER BY " + KEY_INDEX;

        Cursor c = db.rawQuery(query, null);
        List<HSKRecord> results = new ArrayList<HSKRecord>();

        if (c.moveToFirst()) {
            do {
                results.add(new HSKRecord(c));
            } while (c.moveToNext());
        }

        c.close();
        return results;
    }

    /**
     * Changes only the learned flag and correct count and never inserts; true only when exactly
     * one row matched.
     */
    public boolean updateRecord(HSKRecord val) {
        ContentValues args = new ContentValues();
        args.put(KEY_LEARNED, val.isLearned() ? 1 : 0);
        args.put(KEY_CORRECT_CNT, val.getCorrectCnt());
        long result = db.update(DICTIONARY_TABLE_NAME, args, KEY_INDEX + "=?", new String[]{String.valueOf(val.getIndex())});
        return (result == 1);
    }

    /**
     * Returns false only when opening or reading the file throws IOException, including a missing
     * file. Rows that fail to convert are logged and skipped, and the result is still true.
     */
    public boolean restoreFromBackup(File backupFile)
    {
        CSVParser csvParser = null;

        try {

            // getRecords reads the whole file into memory in Excel CSV format through a
            // 65536-character buffer.
            csvParser = new CSVParser(new BufferedReader(new InputStreamReader(new FileInputStream(backupFile)), 65536), CSVFormat.EXCEL);
            List<CSVRecord> records = csvParser.getRecords();

            if (records.size() > 0) {
                Iterator<CSVRecord> it = records.iterator();

                while (it.hasNext()) {
                    CSVRecord rec = it.next();
                    // Only rows whose first column is "mydb" are restored.
                    if (rec.get(0).equals("mydb")) {
                        try {
                            // Layout matches printCSVFull: index at 1, level at 3, simplified,
                            // traditional and pinyin at 4 to 6, correct count at 7 and raw
                            // meanings at 8; the HSK index at 2 is not read.
                            HSKRecord w = new HSKRecord(Integer.parseInt(rec.get(1)), Integer.parseInt(rec.get(3)),
                                    rec.get(4),  rec.get(5), rec.get(6), Integer.parseInt(rec.get(7)),  rec.get(8));
                            insertOrUpdateRecordIfProgress(w);
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException iOEx) {
            iOEx.printStackTrace();
            return false;
        } finally {
            // csvParser stays null when opening the file fails, so there is nothing to close.
            if (csvParser != null) {
                try
                {
                  csvParser.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

}
