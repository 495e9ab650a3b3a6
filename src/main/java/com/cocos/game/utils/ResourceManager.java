package com.cocos.game.utils;

import com.cocos.game.CocosGameHandle;
import com.cocos.game.JNI;

/**
 * The handle a host's GamePreviewImageListener answers the game's image preview with.
 */
public final class ResourceManager implements CocosGameHandle.GamePreviewImageHandle {

    @Override
    public void success() {
        JNI.onPreviewImageComplete(true);
    }

    @Override
    public void failure() {
        JNI.onPreviewImageComplete(false);
    }
}
