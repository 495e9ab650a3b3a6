package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.IOException;

import com.cocos.game.utils.FileUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The runtime CocosGame.initRuntime builds. Its fields are filled there; runGame starts a new
 * GameHandle with the host's run options completed by what GameHandle requires.
 *
 * Per game (its app id), the files live at:
 * <appStoragePath>/<gameId>/package and /detail, <userStoragePath>/<gameId>/data with the
 * local-storage database localstorage.db, and <cacheStoragePath>/<gameId>/temp.
 * A dynamic core lives at coreStoragePath: script/ (the builtin js), lib/<nativeAbi>/ (the
 * native library) and res.apk (its resources).
 */
final class GameRuntimeImpl implements CocosGameRuntime {

    Context context;
    /** The id initRuntime was given: the user's id, passed to the game as rt_user_id. */
    String appId;
    PluginLoader pluginLoader;
    String pluginPkgName;
    File appStoragePath;
    File userStoragePath;
    File cacheStoragePath;
    File coreStoragePath;
    File crashStoragePath;
    boolean enableCrashCapture;
    String nativeAbi;

    private GameHandle gameHandle;
    private String gameId;
    // GameHandle keeps its listeners weakly, so the runtime holds these two.
    private PermissionStore permissionStore;
    private GameHandleInternal.OnGameQueryExitListener coreQueryExitListener;
    private GameQueryExitListener queryExitListener;

    @Override
    public void done() {
        if (gameHandle != null) {
            gameHandle.done();
        }
        gameHandle = null;
        queryExitListener = null;
    }

    /** A core built into the app ships the engine library in its native library dir; else the core is downloaded. */
    @Override
    public boolean isCoreDynamic() {
        return !new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName("cocos2djs")).isFile();
    }

    private File coreSoDir() {
        return new File(new File(coreStoragePath, "lib"), nativeAbi);
    }

    @Override
    public void runGame(Activity activity, final String appId, Bundle options, final GameRunListener listener) {
        Bundle config = new Bundle(options);
        File appDir = new File(appStoragePath, appId);
        File packageDir = new File(appDir, "package");
        File detailDir = new File(appDir, "detail");
        File userDir = new File(new File(userStoragePath, appId), "data");
        File tempDir = new File(new File(cacheStoragePath, appId), "temp");
        try {
            FileUtils.ensureDirectory(packageDir);
            FileUtils.ensureDirectory(detailDir);
            FileUtils.ensureDirectory(userDir);
            FileUtils.ensureDirectory(tempDir);
        } catch (IOException e) {
            listener.onFailure(e);
            return;
        }
        config.putString("_rt_file_app_package_path", packageDir.getAbsolutePath());
        config.putString("_rt_file_app_detail_path", detailDir.getAbsolutePath());
        config.putString("_rt_file_user_data_path", userDir.getAbsolutePath());
        config.putString("_rt_file_user_temp_path", tempDir.getAbsolutePath());
        String localStoragePath = new File(userDir, "localstorage.db").getAbsolutePath();
        config.putString("_rt_local_storage_path", localStoragePath);
        config.putString("rt_runtime_local_storage_path", localStoragePath);

        if (!config.containsKey("rt_run_opt_screen_mode")) {
            boolean landscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            config.putInt("rt_run_opt_screen_mode", landscape ? Cocos2dxActivity.y : Cocos2dxActivity.z);
        }
        config.putString("_rt_game_loading_start_time", String.valueOf(System.currentTimeMillis()));
        config.putString("_rt_package_name", pluginPkgName != null ? pluginPkgName : context.getPackageName());
        config.putString("rt_user_id", this.appId);
        // The host names the script key after the core; GameHandle reads it as the jsc key.
        if (config.containsKey("rt_run_opt_core_secret_key")) {
            config.putString("rt_run_opt_jsc_secret_key", config.getString("rt_run_opt_core_secret_key"));
        }
        if (enableCrashCapture) {
            config.putString("rt_crash_dump_save_path", crashStoragePath.getAbsolutePath());
        }
        if (isCoreDynamic()) {
            config.putString("_rt_core_dir_path", coreStoragePath.getAbsolutePath());
            config.putString("_rt_file_core_package_path", coreStoragePath.getAbsolutePath());
            config.putString("_rt_core_so_dir_path", coreSoDir().getAbsolutePath());
        }

        final GameHandle handle = new GameHandle();
        gameHandle = handle;
        gameId = appId;
        if (permissionStore == null) {
            permissionStore = new PermissionStore(context);
        }
        handle.setOnGamePermissionListener(permissionStore);
        bindQueryExitListener();
        handle.runGame(activity, appId, config, new GameHandleInternal.CoreRunListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.onFailure(throwable);
            }

            @Override
            public void onGameViewCreated(View view) {
                listener.onGameHandleCreated(handle);
            }
        });
    }

    @Override
    public void exitGame(String appId, final GameExitListener listener) {
        if (gameHandle == null) {
            // No game was run, so none is left to exit.
            listener.onSuccess();
            return;
        }
        gameHandle.exitGame(appId, new GameHandleInternal.CoreExitListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.onFailure(throwable);
            }
        });
    }

    @Override
    public void setGameQueryExitListener(GameQueryExitListener listener) {
        queryExitListener = listener;
        if (gameHandle != null) {
            bindQueryExitListener();
        }
    }

    private void bindQueryExitListener() {
        final GameQueryExitListener listener = queryExitListener;
        final String id = gameId;
        coreQueryExitListener = listener == null ? null : new GameHandleInternal.OnGameQueryExitListener() {
            @Override
            public void onCoreQueryExit(String message) {
                listener.onQueryExit(id, message);
            }
        };
        gameHandle.setOnGameQueryExitListener(coreQueryExitListener);
    }

    @Override
    public String getVersionDesc() {
        // The description of the built-in core, the same one GameHandle gives.
        return "release";
    }
}
