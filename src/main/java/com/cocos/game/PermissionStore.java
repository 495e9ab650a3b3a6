/*
 * Reads and writes both go through the same per-game preferences file, so whatever
 * updatePermission stores is what getSinglePermission and getAllPermission report next.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime's store of the game permissions each game was allowed or denied, one preferences
 * file per game id, keyed by game permission key. A key never asked for is absent.
 */
final class PermissionStore implements GameHandleInternal.CorePermissionListener {

    /**
     * These mirror the 0/1/2 answers of CorePermissionListener; only ALLOWED and DENIED are ever
     * written.
     */
    private static final int ASK = 0;
    private static final int ALLOWED = 1;
    private static final int DENIED = 2;

    private final Context context;

    PermissionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences(String appId) {
        return context.getSharedPreferences("rt_game_permission_" + appId, Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, Boolean> getAllPermission(String appId) {
        Map<String, Boolean> permissions = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences(appId).getAll().entrySet()) {
            // True only for a stored 1, so a denied key (2) is listed as false, and the map holds
            // every key ever answered.
            permissions.put(entry.getKey(), Integer.valueOf(ALLOWED).equals(entry.getValue()));
        }
        return permissions;
    }

    @Override
    public int getSinglePermission(String appId, String key) {
        // A key never written falls back to ASK, 0.
        return preferences(appId).getInt(key, ASK);
    }

    @Override
    public void updatePermission(String appId, String[] allow, String[] deny) {
        SharedPreferences.Editor editor = preferences(appId).edit();
        if (allow != null) {
            for (String key : allow) {
                editor.putInt(key, ALLOWED);
            }
        }
        // Deny is written after allow, so a key in both arrays ends as DENIED; a null array is
        // skipped.
        if (deny != null) {
            for (String key : deny) {
                editor.putInt(key, DENIED);
            }
        }
        editor.apply();
    }
}
