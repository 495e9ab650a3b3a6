package com.cocos.game.utils;

import android.os.Bundle;

import com.cocos.game.CocosGameHandle;
import com.cocos.game.JNI;

/**
 * Answers one custom command, matched by callbackId. The pushed results go to native in the
 * layout the command arrived in: "argc", then "type<i>" = "string" and "<i>" = the result. Each
 * success() or failure() sends what was pushed since the last one, so an asynchronous command can
 * answer several times.
 */
public final class CustomCommandCallback implements CocosGameHandle.GameCustomCommandHandle {

    private final int callbackId;
    private Bundle results = new Bundle();

    public CustomCommandCallback(int callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public void pushResult(String result) {
        int index = results.getInt("argc");
        results.putString("type" + index, "string");
        results.putString(String.valueOf(index), result);
        results.putInt("argc", index + 1);
    }

    @Override
    public void success() {
        complete(true, null);
    }

    @Override
    public void failure(String message) {
        complete(false, message);
    }

    private void complete(boolean result, String message) {
        Bundle data = results;
        results = new Bundle();
        JNI.onCallCustomCommandComplete(data, callbackId, result, message);
    }
}
