package com.cocos.game;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The game's local storage: one SQLite table of key/value rows in the database file at
 * runtimeLocalStoragePath. The table name comes from native at init; JNI opens the database and
 * writes through it, and the reads are here.
 */
final class RuntimeConfig {

    String runtimeLocalStoragePath;
    String tableName;
    LocalStorageHelper dbHelper;
    SQLiteDatabase database;
    File storageFile;

    final class LocalStorageHelper extends SQLiteOpenHelper {

        LocalStorageHelper(Context context) {
            super(context, runtimeLocalStoragePath, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // One database can hold the tables of several inits, so each open makes sure this
            // init's table is there.
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists " + tableName + "(key TEXT PRIMARY KEY, value TEXT)");
        }
    }

    /** The value stored under key, or null when there is none. */
    String getItem(String key) {
        Cursor cursor = database.rawQuery("select value from " + tableName + " where key=?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The key at index in insertion order, or null past the end. */
    String getKey(int index) {
        Cursor cursor = database.rawQuery("select key from " + tableName + " order by rowid limit 1 offset ?",
                new String[]{String.valueOf(index)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    int getLength() {
        Cursor cursor = database.rawQuery("select count(*) from " + tableName, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
