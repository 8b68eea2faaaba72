package com.lanviren.assistant.util;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * DatabaseLoader class opens the dictionary database shipped in the app's assets.
 *
 */
public class MyDatabaseLoader extends SQLiteAssetHelper{
	private static final String DATABASE_NAME = "DICTIONARY_DB";
    /**
     * SQLiteAssetHelper compares this with the installed database version to decide whether to
     * upgrade.
     */
    private static final int DATABASE_VERSION = 1;
    
    public MyDatabaseLoader(Context context){
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
