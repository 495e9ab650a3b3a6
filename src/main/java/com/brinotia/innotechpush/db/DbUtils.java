/*
 * Appends client log lines to a private SQLite database: addClientLog writes through one helper
 * that is built on first use, and the helper's onCreate makes the client_log table the first time
 * the file is opened.
 */
package com.brinotia.innotechpush.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push SDK's client log, kept in its own SQLite database.
 */
public class DbUtils {

    private static final String DB_NAME = "brinotia_push.db";
    private static final int DB_VERSION = 1;

    /**
     * Created on first use and kept for the process, so every caller shares one database.
     */
    private static DbHelper helper;

    /**
     * Stores one client log line with its event code and the time it was written.
     */
    public static void addClientLog(Context context, int code, String msg) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // Bound arguments let msg hold quotes or any other text without breaking the statement.
        db.execSQL("INSERT INTO client_log (code, msg, time) VALUES (?, ?, ?)",
                new Object[]{code, msg, System.currentTimeMillis()});
    }

    private static synchronized DbHelper getHelper(Context context) {
        if (helper == null) {
            // The application context keeps this long-lived helper from holding on to an activity.
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE client_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, msg TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
