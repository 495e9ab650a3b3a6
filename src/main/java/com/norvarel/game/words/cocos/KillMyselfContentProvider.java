package com.norvarel.game.words.cocos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

/**
 * Lives in the process a restart replaces (authority "<package>.KillMyselfContentProvider"):
 * RestartAppActivity's call "restart" ends that process, so the launcher it starts next comes up
 * in a fresh one. It serves no data.
 */
public class KillMyselfContentProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("restart".equals(method)) {
            Process.killProcess(Process.myPid());
        }
        return null;
    }

    @Override
    public boolean onCreate() {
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
