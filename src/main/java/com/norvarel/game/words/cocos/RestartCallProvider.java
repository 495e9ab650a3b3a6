/*
 * Answers a single provider call: the method name "restart" runs the subclass's restart(), any
 * other name is ignored, and the caller always gets null back. Every data operation does nothing
 * and returns null or zero rows.
 */
package com.norvarel.game.words.cocos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * A provider that serves no data and answers one call, "restart", with {@link #restart()}.
 */
public abstract class RestartCallProvider extends ContentProvider {

    protected abstract void restart();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("restart".equals(method)) {
            restart();
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; there is nothing to set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
