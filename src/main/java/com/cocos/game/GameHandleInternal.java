package com.cocos.game;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Map;

/**
 * The side of GameHandle that only the runtime (GameRuntimeImpl) uses.
 */
interface GameHandleInternal {

    /**
     * The store of the permissions each game was granted, by game key ("location", "record",
     * "userInfo", "writePhotosAlbum", "camera"). getSinglePermission answers 0 (not asked yet),
     * 1 (allowed) or 2 (denied).
     */
    interface CorePermissionListener {
        Map<String, Boolean> getAllPermission(String appId);

        int getSinglePermission(String appId, String key);

        void updatePermission(String appId, String[] allow, String[] deny);
    }

    interface OnGameQueryExitListener {
        void onCoreQueryExit(String message);
    }

    interface CoreRunListener {
        void onSuccess();

        void onFailure(Throwable throwable);

        void onGameViewCreated(View view);
    }

    interface CoreExitListener {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    void runGame(@NonNull Activity activity, @NonNull String appId, @NonNull Bundle config,
                 @NonNull CoreRunListener listener);

    void runGame(@NonNull Activity activity, Resources resources, @NonNull String appId,
                 @NonNull Bundle config, @NonNull CoreRunListener listener);

    void exitGame(@NonNull String gameId, @NonNull CoreExitListener listener);

    String getVersionInfo();

    String getVersionDesc();

    void done();

    void setOnGamePermissionListener(CorePermissionListener listener);

    void setOnGameQueryExitListener(OnGameQueryExitListener listener);
}
