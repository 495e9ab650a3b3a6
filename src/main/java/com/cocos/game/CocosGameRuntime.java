package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * The runtime the host gets from CocosGame.initRuntime: it runs one game at a time in the host
 * activity and exits it again. Implemented by GameRuntimeImpl.
 */
public interface CocosGameRuntime {

    interface RuntimeInitializeListener {
        void onSuccess(CocosGameRuntime runtime);

        void onFailure(Throwable throwable);
    }

    /** onGameHandleCreated gives the handle as soon as the game view exists; onSuccess follows once the game started. */
    interface GameRunListener {
        void onGameHandleCreated(CocosGameHandle handle);

        void onSuccess();

        void onFailure(Throwable throwable);
    }

    interface GameExitListener {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /** The game asks to quit; json is what the game passed, possibly empty. */
    interface GameQueryExitListener {
        void onQueryExit(String gameId, String json);
    }

    /** Releases this runtime; CocosGame calls it before a new runtime replaces it. */
    void done();

    /** True when the engine core is loaded from the core storage path rather than built into the app. */
    boolean isCoreDynamic();

    void runGame(Activity activity, String appId, Bundle options, GameRunListener listener);

    void exitGame(String appId, GameExitListener listener);

    void setGameQueryExitListener(GameQueryExitListener listener);

    String getVersionDesc();
}
