package com.cocos.game;

/**
 * The handle a host's GameUserInfoListener answers the game's user-info query with.
 */
final class GameLauncher implements CocosGameHandle.GameUserInfoHandle {

    static final int CODE_SUCCESS = 0;
    /** The error code of a failed user-info query. */
    static final int CODE_GET_USER_INFO = 1;

    @Override
    public void success(String userInfo) {
        JNI.onGetUserInfo(CODE_SUCCESS, userInfo);
    }

    @Override
    public void failure(String message) {
        JNI.onGetUserInfo(CODE_GET_USER_INFO, message);
    }
}
