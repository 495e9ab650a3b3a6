package com.cocos.game.utils;

import com.cocos.game.CocosGameHandle;
import com.cocos.game.JNI;

/**
 * The handle a host's GameLoadSubpackageListener reports the loading of the subpackage name with.
 * A null message completes it successfully.
 */
public final class SubpackageLoader implements CocosGameHandle.GameLoadSubpackageHandle {

    public String name;

    @Override
    public void onProgress(long progress, long totalBytesExpectedToWrite) {
        JNI.onLoadSubpackageProgressUpdate(progress, totalBytesExpectedToWrite);
    }

    @Override
    public void onSuccess() {
        JNI.onLoadSubpackageComplete(name, null);
    }

    @Override
    public void onFailure(String message) {
        JNI.onLoadSubpackageComplete(name, message);
    }
}
