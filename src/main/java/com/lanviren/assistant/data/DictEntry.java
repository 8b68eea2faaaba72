/*
 * Holds one dictionary entry: both character forms, pinyin, up to two meanings, an HSK level and a
 * row index. It is built either from a cursor row of the dictionary table, using the column names
 * defined there, or by parsing one text line of the dictionary file. The no-arg constructor and
 * any failed parse clear the valid flag, which the loader checks before inserting. toPinYinCompact
 * derives the form stored in the compact pinyin column.
 */
package com.lanviren.assistant.data;

import android.database.Cursor;

import com.lanviren.assistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 *  Class DictEntry
 *
 *  This class represents one dictionary lookup record
 *
 *  This is wrapper class around the low level dictionaryZH entry
 *
 */
public class DictEntry {

    private String traditional = "";
    private String simplified = "";
    private String meaning0 = "";
    private String meaning1 = "";
    private String pinyin = "";
    private List<DictEntry> synonyms = null;
    private int hskLevel = Constants.NOT_HSK;
    /**
     * False after the no-arg constructor or a failed line parse; the cursor constructor leaves it
     * true.
     */
    private boolean valid = true;
    /**
     * Stays −1 unless set, for example from the ID column of a cursor row.
     */
    private int index = -1;

    public DictEntry() {
        valid = false;
    }

    public DictEntry(Cursor c) {

        setIndex(c.getInt(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_INDEX)));
        hskLevel = c.getInt(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_HSK_LEVEL));
        simplified = c.getString(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_SIMPLIFIED));
        traditional = c.getString(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_TRADITIONAL));
        pinyin = c.getString(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_PINYIN));
        meaning0 = c.getString(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_MEANING0));
        meaning1 = c.getString(c.getColumnIndexOrThrow(DictionaryDatabase.KEY_MEANING1));
    }


    /**
     * Expects "TRAD SIMP [pinyin]/meaning0/meaning1/": "A B [x1 y2]/m0/m1/" splits on '/' into "A
     * B [x1 y2]", "m0", "m1", then on the brackets into "A B " and "x1 y2", and finally on spaces
     * into "A" and "B".
     */
    public DictEntry(String line) {

        try {
            String[] mainSplit =  line.split("/");
            meaning0 = mainSplit[1];
            // Meanings after the second slash-separated field are dropped.
            if (mainSplit.length > 2) meaning1 = mainSplit[2];

            String[] charactersAndPinyin = mainSplit[0].split("\\[|\\]");
            // The "u:" spelling in the pinyin is rewritten as "v".
            pinyin = charactersAndPinyin[1].replace("u:", "v");

            String[] separateCharacters = charactersAndPinyin[0].split(" ");
            traditional = separateCharacters[0];
            simplified = separateCharacters[1];

        }
        catch (Exception ex) {
            // Any missing piece throws an index error and marks the entry invalid; fields already
            // parsed keep their values.
            valid = false;
        }

    }

    public String getTraditional() {
        return traditional;
    }

    public String getSimplified() {
        return simplified;
    }

    public String getMeaning0() {
        return meaning0;
    }

    public void setMeaning0(String meaning0) {
        this.meaning0 = meaning0;
    }

    public String getMeaning1() {
        return meaning1;
    }

    public void setMeaning1(String meaning1) {
        this.meaning1 = meaning1;
    }

    public String getPinYin() {
        return pinyin;
    }

    public void setPinYin(String pinyin) {
        this.pinyin = pinyin;
    }

    public boolean isValid() {
        return valid;
    }

    public String[] toDataArray() {

        // The order is simplified, traditional, pinyin, meaning0, meaning1, which differs from the
        // table's column order.
        String[] dataArray = new String[] {simplified, traditional, pinyin, meaning0, meaning1};
        return dataArray;
    }

    // Return pinyin version without numbers and spaces
    public String getPinYinCompact() {
        // "ni3 hao3" becomes "nihao", the form that the compact pinyin column stores and that
        // getMatchPinYin searches.
        return pinyin.replace(" ", "").replaceAll("\\d", "");
    }

    public int getHskLevel() {
        return hskLevel;
    }

    public void setHskLevel(int hskLevel) {
        this.hskLevel = hskLevel;
    }

    public List<DictEntry> getSynonyms() {
        // Returns null until the first addSynonym call creates the list.
        return synonyms;
    }

    public void addSynonym(DictEntry syn) {
        if (synonyms == null) synonyms = new ArrayList<>();
        synonyms.add(syn);
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
