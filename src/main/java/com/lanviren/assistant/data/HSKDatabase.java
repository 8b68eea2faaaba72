/*
 * Keeps an HSK word list in an app-private SQLite table and serves random picks, per-level lists,
 * counts and learning progress from it. One static instance is made by getDatabase; its
 * constructor runs setupDB, which opens the database, creates the table and then either imports
 * the CSV raw resources into an empty table or reads the existing rows back. Both paths fill the
 * in-memory maps keyed by simplified form and pinyin, and the static maxLength, so getHskLevel can
 * answer without a query. Progress lives in the LEARNED and CORRECT_CNT columns: updateRecord
 * writes one row, deleteProgress resets a level, and restoreFromBackup raises counts from a backup
 * CSV.
 */
package com.lanviren.assistant.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanviren.assistant.intrfaces.CharacterSetConversionProvider;
import com.lanviren.assistant.intrfaces.HSKMetadataProvider;
import com.lanviren.assistant.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class HSKDatabase implements HSKMetadataProvider {

    public static final String DATABASE_NAME = "DICTIONARY_DB";
    public static final int DATABASE_VERSION = 2;

    public static final String DICTIONARY_TABLE_NAME = "hskDB";

    public static final String KEY_INDEX = "KEY_INDEX";
    public static final String KEY_CLASSIFIER = "CLASSIFIER";
    public static final String KEY_HSK_INDEX = "HSK_INDEX";
    public static final String KEY_HSK_LEVEL = "HSK_LEVEL";
    public static final String KEY_SIMPLIFIED = "SIMPLE";
    public static final String KEY_TRADITIONAL = "TRADITIONAL";
    public static final String KEY_PINYIN = "PINYIN";
    public static final String KEY_PINYIN_COMPACT = "PINYIN_COMPACT";
    public static final String KEY_MEANING0 = "MEANING0";
    public static final String KEY_MEANING1 = "MEANING1";
    public static final String KEY_MEANING_RAW = "MEANING_RAW";
    public static final String KEY_LEARNED= "LEARNED";
    public static final String KEY_CORRECT_CNT= "CORRECT_CNT";

    // Database creation SQL statement
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DICTIONARY_TABLE_NAME
                    + " ("
                    + KEY_INDEX +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_HSK_INDEX + " TEXT, "
                    + KEY_HSK_LEVEL + " INTEGER, "
                    + KEY_SIMPLIFIED + " TEXT, "
                    + KEY_TRADITIONAL + " TEXT, "
                    + KEY_PINYIN + " TEXT, "
                    + KEY_PINYIN_COMPACT + " TEXT, "
                    + KEY_CLASSIFIER + " TEXT, "
                    + KEY_LEARNED + " BOOLEAN, "
                    + KEY_CORRECT_CNT + " INTEGER, "
                    + KEY_MEANING0 + " TEXT, "
                    + KEY_MEANING1 + " TEXT, "
                    + KEY_MEANING_RAW + " TEXT);";

    /**
     * Values are bound by position, so this order must match the column order of the CREATE
     * statement; binding NULL to the first slot lets AUTOINCREMENT assign KEY_INDEX.
     */
    private final static String COMPACT_INSERT_PHRASE = "INSERT INTO " + DICTIONARY_TABLE_NAME  + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * The count guard in the WHERE clause means progress can only go up. For example, a stored
     * count of 3 and a backup count of 2 leave the row unchanged, while a stored count of 1 and a
     * backup count of 2 write 2.
     */
    private final static String UPDATE_PHRASE =
            "UPDATE " + DICTIONARY_TABLE_NAME
            + " SET " + KEY_CORRECT_CNT + " = ?, "
            + KEY_LEARNED + " = ?"
            + " WHERE " + KEY_INDEX + " = ? AND " + KEY_CORRECT_CNT + " < ?";

    /**
     * Chance, in the range 0 to 1, that getLevelRecords narrows a level to rows with a nonzero
     * correct count.
     */
    private static final double repeatProb = 0.17;

    /**
     * Filter on the LEARNED column: Any adds no condition, Learned matches 1 and NotLearned
     * matches 0, the same integers that updateRecord and loadDB write.
     */
    public enum LearnedEnum {
        Any,
        Learned,
        NotLearned
    }

    private Context context;

    /**
     * Filled in setupDB or loadDB and read by getHskLevel; the pinyin map below is filled in the
     * same loops.
     */
    private Map<String, HSKRecord> chinese2Record = new HashMap<String, HSKRecord>();
    private Map<String, HSKRecord> pinyin2Record = new HashMap<String, HSKRecord>();
    /**
     * Raw resource ids of CSV word lists. When null, setupDB only creates the table, and both maps
     * stay empty.
     */
    private Integer[] resIds;

    /**
     * Length in chars of the longest simplified form seen so far; it only grows because of
     * Math.max, and being static it is shared across instances.
     */
    public static int maxLength;

    public int size() {
        if (db == null) {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        // Rows are counted by loading them all into a cursor and reading getCount.
        Cursor cursor = db.rawQuery("SELECT * FROM " + DICTIONARY_TABLE_NAME, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     *
     * @param hskLevel
     *              HSK Level int
     *              Return result from all level if hskLevel == -1
     * @param isLearned
     *              LearnedEnum.Any returns all the queries
     *              Otherwise the result can be filtered based on is learned.
     * @return
     *              HSK Record
     */
    public HSKRecord getRandomRecord(int hskLevel, LearnedEnum isLearned) {
        // A level of -1 becomes "!= -1", which matches every row whose level is not -1. Any other
        // level is appended as a number, so 3 gives "WHERE HSK_LEVEL = 3".
        String prefix = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL
                + ((hskLevel != -1) ? (" = " + String.valueOf(hskLevel)) : " != -1");
        if (isLearned != LearnedEnum.Any) prefix+= " AND " + KEY_LEARNED + ((isLearned == LearnedEnum.Learned) ? " = 1" : " = 0");
        // SQLite orders the matching rows randomly and keeps one; with no match moveToFirst fails
        // and null is returned.
        String suffix = " ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(prefix + suffix, null);
        HSKRecord newRecord = null;
        if (cursor.moveToFirst()) newRecord = new HSKRecord(cursor);
        cursor.close();
        return newRecord;
    }

    /**
     *
     * @param hskLevel
     *              HSK Level int
     *              Return result from all level if hskLevel == -1
     * @param isLearned
     *              LearnedEnum.Any returns all the queries
     *              Otherwise the result can be filtered based on is learned.
     * @param numChar
     *              The number of characters in expected results
     * @return
     *              HSK Record having the Hanzi expression of given number of characters.
     */
    public HSKRecord getRandomRecord(int hskLevel, LearnedEnum isLearned, int numChar) {

        // LENGTH on a TEXT value counts characters, not bytes, so numChar 2 keeps only entries
        // whose simplified form has two characters.
        String prefix = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL
                + ((hskLevel != -1) ? (" = " + String.valueOf(hskLevel)) : " != -1")
                + " AND LENGTH(" + KEY_SIMPLIFIED + ")"
                + " = " + String.valueOf(numChar);
        if (isLearned != LearnedEnum.Any) prefix+= " AND " + KEY_LEARNED + ((isLearned == LearnedEnum.Learned) ? " = 1" : " = 0");

        String suffix = " ORDER BY RANDOM() LIMIT 1";

        Cursor cursor = db.rawQuery(prefix + suffix, null);
        HSKRecord newRecord = null;
        if (cursor.moveToFirst()) newRecord = new HSKRecord(cursor);
        cursor.close();
        return newRecord;
    }

    public boolean updateRecord(HSKRecord record) {
        ContentValues data = new ContentValues();
        // Booleans are stored as 1 or 0 so they match the "= 1" and "= 0" filters used in the
        // queries.
        data.put(KEY_LEARNED, record.isLearned() ? 1 : 0);
        data.put(KEY_CORRECT_CNT, record.getCorrectCnt());
        data.put(KEY_TRADITIONAL, record.getTraditional());

        // Writes the learned flag, correct count and traditional form; true only if exactly one row
        // has this index.
        return db.update(DICTIONARY_TABLE_NAME, data, KEY_INDEX + "=?", new String[] {String.valueOf(record.getIndex())}) == 1;
    }

    /**
     * Clears the learned flag and the correct count on every row of the level. Returns true when
     * at least one row was updated, so a level with no rows gives false.
     */
    public boolean deleteProgress(int level) {
        ContentValues data = new ContentValues();
        data.put(KEY_LEARNED, false);
        data.put(KEY_CORRECT_CNT, 0);

        return db.update(DICTIONARY_TABLE_NAME, data, KEY_HSK_LEVEL + "=?", new String[] {String.valueOf(level)}) >= 1;
    }


    public List<HSKRecord> getLevelRecords(int level) {
        return getLevelRecords(level, LearnedEnum.Any);
    }

    /**
     * Rows of one level sorted by HSK_INDEX, which the table stores as TEXT and therefore compares
     * as text.
     */
    public List<HSKRecord> getLevelRecords(int level, LearnedEnum isLearned) {
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL + " = " + String.valueOf(level);

        if (isLearned != LearnedEnum.Any) query += " AND " + KEY_LEARNED + " = " + ((isLearned == LearnedEnum.Learned) ? "1" : "0");
        Cursor cursor;
        // When the draw falls below repeatProb (a draw of 0.10 against 0.17, for example), only
        // rows with some correct answers are returned, so words already under way come back. If no
        // row has progress yet, the full level is queried instead.
        if (new Random().nextDouble() < repeatProb) { //repeat a question with progress
            cursor = db.rawQuery(query + " AND " + KEY_CORRECT_CNT + " != 0" + " ORDER BY " + KEY_HSK_INDEX, null);
            if (cursor.getCount() == 0) { //no question has any progress yet
                cursor.close();
                cursor = db.rawQuery(query + " ORDER BY " + KEY_HSK_INDEX, null);
            }
        } else {
            cursor = db.rawQuery(query + " ORDER BY " + KEY_HSK_INDEX, null);
        }
        List<HSKRecord> records = new ArrayList<HSKRecord>();
        // An empty result skips the loop and gives an empty list rather than null.
        if (cursor.moveToFirst()) {
            do {
                HSKRecord record = new HSKRecord(cursor);
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }


    public int getLevelRecordsLearned(int level) {
        // Number of rows on the level that are marked learned.
        String query = "SELECT COUNT(*) FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL + " = " + String.valueOf(level) + " AND " + KEY_LEARNED + " = 1";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    public int getLevelRecordsProgress(int level) {
        // Progress is the total of CORRECT_CNT over all rows of the level.
        String query = "SELECT SUM(" + KEY_CORRECT_CNT + ") FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL + " = " + String.valueOf(level);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Total number of rows on the level, learned or not.
     */
    public int getLevelRecordsSize(int level) {
        String query = "SELECT COUNT(*) FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_HSK_LEVEL + " = " + String.valueOf(level);
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Answered from the simplified-form map without a query. Any text that is not a key, including
     * every text when no resources were given, yields Constants.NOT_HSK.
     */
    @Override
    public int getHskLevel(String character) {
        HSKRecord record = chinese2Record.get(character);
        return (record != null) ? record.getHskLevel() : Constants.NOT_HSK;
    }

    /**
     * Opened by setupDB, or by size if still null, and shared by every query below.
     */
    private SQLiteDatabase db = null;

    private static HSKDatabase instance;

    private HSKDatabase(Context context, Integer[] resIds) {
        this.context = context;
        this.resIds = resIds;
        setupDB();
    }

    /**
     * The instance is built lazily. The context and resource ids from the first call are kept, and
     * arguments passed in later calls are ignored.
     */
    public static HSKDatabase getDatabase(Context context, Integer... resIds) {
        if (instance == null) {
            instance = new HSKDatabase(context, resIds);
        }
        return instance;
    }

    /**
     * The table is created, if missing, before its rows are counted, so the count query always has
     * a table to read.
     */
    private void setupDB() {
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL(DICTIONARY_TABLE_CREATE);
        if (resIds != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + DICTIONARY_TABLE_NAME, null);
            int count = cursor.getCount();
            cursor.close();
            // Resources are imported only into an empty table, so the CSV files are read once and
            // saved progress is never overwritten. Later starts fill the lookup maps from the table.
            if (count == 0) {
                for (int resId : resIds) {
                    loadDB(this.context.getResources().openRawResource(resId));
                }
            } else {
                for (HSKRecord hskRecord : getAllRecords()) {
                    chinese2Record.put(hskRecord.getSimplified(), hskRecord);
                    pinyin2Record.put(hskRecord.getPinYin(), hskRecord);
                    maxLength = Math.max(hskRecord.getSimplified().length(), maxLength);
                }
            }
        }
    }

    /**
     * Every row in KEY_INDEX order, which follows insertion order because AUTOINCREMENT assigns
     * the keys.
     */
    public List<HSKRecord> getAllRecords() {
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " ORDER BY " + KEY_INDEX;
        Cursor cursor = db.rawQuery(query, null);
        List<HSKRecord> records = new ArrayList<HSKRecord>();
        if (cursor.moveToFirst()) {
            do {
                HSKRecord record = new HSKRecord(cursor);
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /**
     * Recomputes the traditional form of every row from its simplified form and writes each row
     * back through updateRecord. Learned flag and count are written back with the values just
     * read, so progress is kept. Each write is its own statement, with no enclosing transaction.
     */
    public void addTraditionalCHarset(CharacterSetConversionProvider charsetProvider) {

        List<HSKRecord> records = getAllRecords();
        for (HSKRecord record : records) {
            record.setTraditional(charsetProvider.convertToTraditional(record.getSimplified()));
            updateRecord(record);
        }

    }

    public HSKRecord getBySimplified(String simplified) {
        String query = "SELECT * FROM " + DICTIONARY_TABLE_NAME + " WHERE " + KEY_SIMPLIFIED + " = ?";
        // Simplified is bound as a parameter. A null argument becomes the text "null" through
        // String.valueOf. When several rows share the form, the first returned row is used.
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(simplified)});
        HSKRecord record = null;
        if (cursor.moveToFirst()) {
            record = new HSKRecord(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * Parses the whole stream in Excel CSV format into memory, then inserts each row with one
     * reused compiled statement inside one transaction. A row that throws while being converted or
     * inserted is printed and skipped, and the remaining rows are still inserted.
     */
    private void loadDB(InputStream dbInputStream) {

        CSVParser parser = null;

        try {

            // The reader uses a 64 KiB buffer and the platform default charset.
            parser = new CSVParser(new BufferedReader(new InputStreamReader(dbInputStream), 65536), CSVFormat.EXCEL);
            List<CSVRecord> records = parser.getRecords();

            // An empty file returns before any statement is compiled or any transaction is
            // started.
            if (records.size() <= 0) return;

            SQLiteStatement insert = db.compileStatement(COMPACT_INSERT_PHRASE);

            // Wrapping the inserts in one transaction commits them together rather than once per
            // row.
            db.beginTransaction();

            for (CSVRecord record : records) {
                try {
                    HSKRecord hskRecord = new HSKRecord(record);
                    // These maps are filled here while the table is empty, and from the table on
                    // later starts. A duplicate simplified form or pinyin keeps the last record read.
                    chinese2Record.put(hskRecord.getSimplified(), hskRecord);
                    pinyin2Record.put(hskRecord.getPinYin(), hskRecord);
                    maxLength = Math.max(hskRecord.getSimplified().length(), maxLength);
                    // Clearing removes the previous row's values before the new ones are bound.
                    insert.clearBindings();
                    // Statement parameters are numbered from 1, hence each "+ 1"; the offsets
                    // follow the column order of the CREATE statement.
                    insert.bindNull(0 + 1);
                    insert.bindString(1 + 1, hskRecord.getHskIndex());
                    insert.bindLong(2 + 1, hskRecord.getHskLevel());
                    insert.bindString(3 + 1, hskRecord.getSimplified());
                    insert.bindString(4 + 1, hskRecord.getTraditional());
                    insert.bindString(5 + 1, hskRecord.getPinYin());
                    insert.bindString(6 + 1, hskRecord.getPinYinCompact());
                    insert.bindString(7 + 1, hskRecord.getClassifier());
                    insert.bindLong(8 + 1, (hskRecord.isLearned()) ? 1 : 0);
                    insert.bindLong(9 + 1, hskRecord.getCorrectCnt());
                    // Meanings are bound as parameters, so they are stored as they are.
                    insert.bindString(10 + 1, (hskRecord.getTranslations().length > 0) ? hskRecord.getTranslations()[0] : "");
                    insert.bindString(11 + 1, (hskRecord.getTranslations().length > 1) ? hskRecord.getTranslations()[1] : "");
                    insert.bindString(12 + 1, hskRecord.getTranslationsRaw());
                    insert.execute();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Marking the transaction successful before endTransaction is what commits it; without
            // this call the inserts would be rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            insert.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Applies progress from a backup CSV. Only records whose first field is "hsk" are used, with
     * field 1 as the row's KEY_INDEX and field 7 as its correct count. The method returns false
     * only when an IOException reaches the outer catch; an empty file returns true.
     */
    public boolean restoreFromBackup(File file) {

        CSVParser parser = null;
        try {

            parser = new CSVParser(new BufferedReader(new InputStreamReader(new FileInputStream(file)), 65536), CSVFormat.EXCEL);
            List<CSVRecord> records = parser.getRecords();

            if (records.size() <= 0) return true;

            SQLiteStatement update = db.compileStatement(UPDATE_PHRASE);

            db.beginTransaction();

            for (CSVRecord record : records) {
                try {
                    // Records of any other kind in the backup are skipped.
                    if (!record.get(0).equals("hsk")) continue;
                    update.clearBindings();
                    // Clamps the count into the range 0 to Constants.CORRECT_CNT_LEVEL, so -2
                    // becomes 0 and anything above the limit becomes the limit. A non-numeric
                    // field throws NumberFormatException, which is caught below.
                    int correctCnt = Math.max(0, Math.min(Constants.CORRECT_CNT_LEVEL, Integer.parseInt(record.get(7))));
                    update.bindLong(0 + 1, correctCnt);
                    // A row is marked learned exactly when its restored count reaches the limit.
                    update.bindLong(1 + 1, (correctCnt == Constants.CORRECT_CNT_LEVEL) ? 1 : 0);
                    update.bindLong(2 + 1, Integer.parseInt(record.get(1)));
                    // The same count is bound again as the WHERE guard, so a row that already has
                    // at least this count is left alone.
                    update.bindLong(3 + 1, correctCnt);
                    update.execute();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // As in loadDB, the updates are committed only because the transaction is marked
            // successful before it ends.
            db.setTransactionSuccessful();
            db.endTransaction();
            update.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
