package com.dorderix.otnav.utils.migration.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//Reads and updates the map data storage location in the engine's database (Navi/Bin/OtNav.db).
//The engine keeps its settings as key/value rows; the constants below hold that schema.
public class DBManager {
    public static final String TABLE_NAME = "Settings";
    public static final String COLUMN_KEY = "Key";
    public static final String COLUMN_VALUE = "Value";
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COLUMN_KEY + " TEXT PRIMARY KEY, " + COLUMN_VALUE + " TEXT)";

    public static final String KEY_MAP_DATA_STORAGE_LOC_TYPE = "MapDataStorageLocType";
    public static final String KEY_MAP_DATA_STORAGE_LOC_PATH = "MapDataStorageLocPath";

    private final String databasePath;

    private SQLiteDatabase database;

    public DBManager(Context context, String databasePath) {
        this.databasePath = databasePath;
    }

    public void open() {
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        database.close();
    }

    //Map data storage type: EIE_INTERNAL or EIE_EXTERNAL, "" when not set
    public String fetchMapDataStorageLocType() {
        return fetch(KEY_MAP_DATA_STORAGE_LOC_TYPE);
    }

    //Map data storage path, "" when not set
    public String fetchMapDataStorageLocPath() {
        return fetch(KEY_MAP_DATA_STORAGE_LOC_PATH);
    }

    //Sets the value of the given key, returns the number of rows changed
    public int update(String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_VALUE, value);
        return database.update(TABLE_NAME, contentValues, COLUMN_KEY + " = ?", new String[]{key});
    }

    private String fetch(String key) {
        String value = "";
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_VALUE}, COLUMN_KEY + " = ?", new String[]{key}, null, null, null);
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }
}
