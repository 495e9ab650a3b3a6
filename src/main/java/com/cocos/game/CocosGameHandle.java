package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A running game, as the host sees it: its view, the host's lifecycle and result forwarding, and
 * the listeners through which the game asks the host for user info, permissions, images,
 * subpackages and custom commands. Implemented by GameHandle.
 */
public interface CocosGameHandle {

    /** The permissions a game can ask for, by their game keys. */
    enum Permission {
        USER_INFO,
        WRITE_PHOTOS_ALBUM,
        LOCATION,
        RECORD,
        CAMERA
    }

    /** Answers a permission dialog the host showed for the game. */
    interface GameAuthDialogHandle {
        void handleGamePermission(@NonNull Permission permission, boolean allow);

        void handleSystemPermission(@NonNull Permission permission, boolean allow);
    }

    /** Answers the game's settings dialog: each change, then finish() once it closes. */
    interface GameAuthoritySettingHandle {
        void changePermission(Permission permission, boolean enable);

        void finish();
    }

    /** Shows the host's own dialog asking the user to grant a game permission. */
    interface GameQueryPermissionDialogListener {
        void onAuthDialogShow(GameAuthDialogHandle handle, Permission permission);
    }

    /** Shows the host's own tip once the system no longer asks for a denied permission. */
    interface GameOpenSysPermTipDialogListener {
        void onAuthDialogShow(GameAuthDialogHandle handle, Permission permission);
    }

    /** Shows the host's settings dialog for the game's permissions. */
    interface GameOpenSettingDialogListener {
        void onSettingDialogOpen(GameAuthoritySettingHandle handle, Map<Permission, Boolean> permissions);

        void onPermissionChanged(Permission permission, boolean enable);
    }

    /** Answers the game's user-info query. */
    interface GameUserInfoHandle {
        void success(String userInfo);

        void failure(String message);
    }

    interface GameUserInfoListener {
        void queryUserInfo(GameUserInfoHandle handle);
    }

    /** Answers an image choice with a list of {path, size} maps, or fails or cancels it. */
    interface GameChooseImageHandle {
        void success(ArrayList<HashMap<String, String>> mediaList);

        void failure();

        void cancel();
    }

    interface GameChooseImageListener {
        void onChooseImage(GameChooseImageHandle handle, int count);
    }

    /** Receives the whole request: "count" and the "sourceType" list. */
    interface GameChooseImageListenerV2 extends GameChooseImageListener {
        void onChooseImage(GameChooseImageHandle handle, Bundle args);
    }

    /** Tells the game whether the preview was shown. */
    interface GamePreviewImageHandle {
        void success();

        void failure();
    }

    interface GamePreviewImageListener {
        void onPreviewImage(GamePreviewImageHandle handle, int current, ArrayList<String> urls);
    }

    /** Reports the loading of one subpackage to the game. */
    interface GameLoadSubpackageHandle {
        void onProgress(long progress, long totalBytesExpectedToWrite);

        void onSuccess();

        void onFailure(String message);
    }

    interface GameLoadSubpackageListener {
        void onLoadSubpackage(GameLoadSubpackageHandle handle, String name);
    }

    /** Answers one custom command: results pushed, then success() or failure(). */
    interface GameCustomCommandHandle {
        void failure(String message);

        void pushResult(String result);

        void success();
    }

    interface GameCustomCommandListener {
        void onCallCustomCommand(GameCustomCommandHandle handle, Bundle args);
    }

    interface GameDrawFrameListener {
        void onDrawFrame();
    }

    interface SkippedFrameWarningListener {
        void onFramesSkipped(int frames);
    }

    interface GameRunScriptListener {
        void onSuccess(String result, Bundle bundle);

        void onFailure(Throwable throwable);
    }

    String getAppID();

    View getGameView();

    void onPause();

    void onResume();

    void onWindowFocusChanged(boolean hasFocus);

    void onStop();

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setGameUserInfoListener(GameUserInfoListener listener);

    void setGameOpenSettingDialogListener(GameOpenSettingDialogListener listener);

    void setGameQueryPermissionDialogListener(GameQueryPermissionDialogListener listener);

    void setGameOpenSysPermTipDialogListener(GameOpenSysPermTipDialogListener listener);

    void setChooseImageListener(GameChooseImageListener listener);

    void setPreviewImageListener(GamePreviewImageListener listener);

    void setGameLoadSubpackageListener(GameLoadSubpackageListener listener);

    void setCustomCommandListener(GameCustomCommandListener listener);

    void setGameDrawFrameListener(GameDrawFrameListener listener);

    void setSkippedFrameWarningListener(SkippedFrameWarningListener listener);

    void runScript(@NonNull String script, GameRunScriptListener listener);
}
