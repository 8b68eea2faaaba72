/*
 * Represents one vocabulary entry (characters, pinyin, level and learning progress) and builds it
 * from explicit values, a database cursor row, a DictEntry or a six-column CSV row. Each
 * constructor keeps the raw semicolon-separated meaning text in translationsStr and derives
 * translations from it through extractMeanings. All paths except the cursor one also take the
 * classifier from that text. MyDatabase stores these records and reads them back through the
 * cursor constructor, and rows written by printCSVFull are parsed by MyDatabase.restoreFromBackup
 * into the value constructor.
 */
package com.lanviren.assistant.data;

import android.database.Cursor;

import com.lanviren.assistant.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class HSKRecord {
    /**
     * A CSV row must have exactly this many fields; the position constants below give the column
     * of each field.
     */
    private static final int CSV_RECORD_EXPECTED_SIZE = 6;
    private static final int CSV_RECORD_INDEX_POSITION = 0;
    private static final int CSV_RECORD_HSK_INDEX_POSITION = 1;
    private static final int CSV_RECORD_SIMPLIFIED_POSITION = 2;
    private static final int CSV_RECORD_TRADITIONAL_POSITION = 3;
    private static final int CSV_RECORD_PINYIN_POSITION = 4;
    private static final int CSV_RECORD_TRANSLATION_POSITION = 5;

    /**
     * Marks a meaning segment that names a classifier instead of a translation, e.g. "CL:ben3".
     */
    private static final String CLASSIFIER_SEARCH_PATTERN = "CL:";

    /**
     * Used when restoring a backup; learned is set only when correctCnt equals
     * Constants.CORRECT_CNT_LEVEL exactly, and hskIndex stays null.
     */
    public HSKRecord(int index, int level, String simp, String trad, String pinyin, int correctCnt, String meaningStr) {
        this.index = index;
        this.hskLevel = level;
        this.simplified = simp;
        this.traditional = trad;
        this.pinyin = pinyin;

        this.correctCnt = correctCnt;
        this.learned = (correctCnt == Constants.CORRECT_CNT_LEVEL);

        translationsStr = meaningStr;
        extractMeanings(true);
    }

    /**
     * Reads the row at the cursor's current position; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing. Classifier extraction is off and the
     * classifier is then read from its own column, so the stored value is used and any CL: segment
     * is just dropped.
     */
    public HSKRecord(Cursor c)
    {
        index = c.getInt(c.getColumnIndexOrThrow(MyDatabase.KEY_INDEX));
        hskIndex = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_HSK_INDEX));
        hskLevel = c.getInt(c.getColumnIndexOrThrow(MyDatabase.KEY_HSK_LEVEL));
        simplified = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_SIMPLIFIED));
        traditional = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_TRADITIONAL));
        pinyin = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_PINYIN));
        learned = (c.getInt(c.getColumnIndexOrThrow(MyDatabase.KEY_LEARNED)) == 1);
        correctCnt = c.getInt(c.getColumnIndexOrThrow(MyDatabase.KEY_CORRECT_CNT));
        translationsStr = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_MEANING_RAW));
        extractMeanings(false);
        classifier = c.getString(c.getColumnIndexOrThrow(MyDatabase.KEY_CLASSIFIER));
    }

    //builds a record from a dictionary entry; its index is offset by 10000
    public HSKRecord(DictEntry de) {
        this.index = de.getIndex() + Constants.HSK_DICT_INDEX_BASE;

        this.hskLevel = de.getHskLevel();
        this.simplified = de.getSimplified();
        this.traditional = de.getTraditional();
        this.pinyin = de.getPinYin();

        this.correctCnt = 0;
        this.learned = false;

        // Joins both meanings with the separator extractMeanings splits on; getMeaning1 must be
        // non-null, and an empty second meaning adds nothing.
        translationsStr = de.getMeaning0();
        if (de.getMeaning1().length() > 0)
            translationsStr += ";" + de.getMeaning1();

        extractMeanings(true);
    }

    public HSKRecord(CSVRecord csvRec) throws IllegalArgumentException {
        if (csvRec.size() != CSV_RECORD_EXPECTED_SIZE)
            throw new IllegalArgumentException("CSV record too short");

        // Any failure inside, including NumberFormatException from a non-numeric index or level,
        // is rethrown as IllegalArgumentException carrying the original message.
        try {
            index = Integer.parseInt(csvRec.get(CSV_RECORD_INDEX_POSITION));

            hskIndex = csvRec.get(CSV_RECORD_HSK_INDEX_POSITION);
            // The level is the part before the first '-': "3-120" gives level 3; without a '-' the
            // level stays 0.
            int splitAt = hskIndex.indexOf('-');

            if (splitAt != -1)
                setHskLevel(Integer.parseInt(hskIndex.substring(0, splitAt)));

            simplified = csvRec.get(CSV_RECORD_SIMPLIFIED_POSITION);
            traditional = csvRec.get(CSV_RECORD_TRADITIONAL_POSITION);
            pinyin = csvRec.get(CSV_RECORD_PINYIN_POSITION);

            translationsStr = csvRec.get(CSV_RECORD_TRANSLATION_POSITION);
            translationsStr = translationsStr.replace("?", "");
            extractMeanings(true);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("CSV record structure was diffrent than expected, details: " + ex.getMessage());
        }
    }

    /**
     * Field initializers run before every constructor body even though they appear below the
     * constructors, so these defaults are overwritten by the constructors.
     */
    private int index = -1;

    private int hskLevel = 0;
    private String hskIndex = null;
    private String simplified = null;
    private String traditional = "";
    private String pinyin = null;

    private String translationsStr = null;
    /**
     * Derived from translationsStr by extractMeanings; setTranslationsRaw does not re-derive it,
     * so the two can disagree after that setter.
     */
    private String []translations = null;
    private String classifier = "";

    private boolean learned = false;
    private int correctCnt = 0;

    public String getSimplified() {
        return simplified;
    }
    public void setSimplified(String simplified) {
        this.simplified = simplified;
    }

    public String getTraditional() {
        return traditional;
    }
    public void setTraditional(String traditional) {
        if (traditional != null)
            this.traditional = traditional;
        else
            this.traditional = "";
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public String getHskIndex() {
        return hskIndex;
    }
    public void setHskIndex(String hskIndex) {
        this.hskIndex = hskIndex;
    }

    public String getPinYin() {
        return pinyin;
    }
    public void setPinYin(String pinYin) {
        this.pinyin = pinYin;
    }

    public String[] getTranslations() {
        return translations;
    }
    public void setTranslations(String[] translations) {
        this.translations = translations;
    }

    public String getClassifier() {
        return classifier;
    }
    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    /**
     * Removes spaces and all digits, e.g. "ni3 hao3" becomes "nihao"; MyDatabase stores this in
     * the compact pinyin column. pinyin must be non-null.
     */
    public String getPinYinCompact() {
        return pinyin.replace(" ", "").replaceAll("\\d","");
    }

    public boolean isLearned() {
        return learned;
    }
    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public int getCorrectCnt() {
        return correctCnt;
    }
    public void setCorrectCnt(int correctCnt) {
        this.correctCnt = correctCnt;
    }

    public int getHskLevel() {
        return hskLevel;
    }
    public void setHskLevel(int hskLevel) {
        this.hskLevel = hskLevel;
    }

    public String getTranslationsRaw(){
        return translationsStr;
    }
    public void  setTranslationsRaw(String rawTrans) {
        this.translationsStr = rawTrans;
    }

    /**
     * Splits on ';', trims each segment and keeps it unless it contains "CL:". For "book; CL:ben3;
     * volume" the translations are ["book", "volume"] and, when extractClassifier is true,
     * classifier becomes "ben3"; with several CL: segments the last wins.
     */
    private void extractMeanings(boolean extractClassifier){
        // translationsStr must be non-null. String.split drops trailing empty pieces, but middle
        // ones, as in "a;;b", stay as empty translations, and an empty input gives one empty
        // translation.
        String[] trans = translationsStr.split(";");
        List<String> meanings = new ArrayList<String>();

        for (int i=0; i< trans.length; i++){
            String meaning = trans[i].trim();
            int splitAt = meaning.indexOf(CLASSIFIER_SEARCH_PATTERN);
            if (splitAt == -1) {
                meanings.add(meaning);
            }
            else if (extractClassifier) {
                // Text before CL: in the same segment is discarded.
                classifier = meaning.substring(splitAt + CLASSIFIER_SEARCH_PATTERN.length()).trim();
            }
        }
        translations = meanings.toArray(new String[meanings.size()]);
    }

    /**
     * Equality depends on index alone; records with the same index but different text compare
     * equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof HSKRecord)) {
            return false;
        }
        HSKRecord rhs = (HSKRecord) obj;
        return (this.index == rhs.index);
    }

    public void printCSV(CSVPrinter printer) throws IOException {
        printer.printRecord(simplified, traditional, pinyin, translationsStr );
    }

    public void printCSVFull(CSVPrinter printer, String name) throws IOException {
        // Nine columns led by the caller's name tag; restoreFromBackup reads these positions back.
        printer.printRecord(name, index, hskIndex,hskLevel, simplified, traditional,
                pinyin, correctCnt, translationsStr);
    }

}
