/*
 * Builds and configures the process-wide runtime and hands it to the caller's listener.
 * initRuntime first calls done() on any runtime still reachable through the weak reference, then
 * creates a new GameRuntimeImpl and fills in its context, app id, plugin loader, storage
 * directories, crash flag and native ABI from the Bundle. Each setting falls back to a default
 * under the context's files or cache directory. Any exception during setup goes to onFailure
 * instead of onSuccess.
 */
package com.cocos.game;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;

import com.cocos.game.content.PluginContentHelper;
import com.cocos.game.utils.FileUtils;

public final class CocosGame {

    /**
     * Held weakly, so this class does not keep a runtime alive; once no strong reference remains
     * elsewhere, getRuntime can yield null.
     */
    private static WeakReference<CocosGameRuntime> runtimeRef;

    /**
     * Initialize cocos runtime.
     */
    public static void initRuntime(@NonNull Context context, @NonNull String appId,
                                   Bundle data, @NonNull CocosGameRuntime.RuntimeInitializeListener listener) {
        if (runtimeRef != null) {
            final CocosGameRuntime runtime = runtimeRef.get();
            if (runtime != null) {
                runtime.done();
            }
        }

        final GameRuntimeImpl runtime = new GameRuntimeImpl();
        // The reference is replaced before setup, so getRuntime returns the new runtime even
        // while, or after, a later step throws.
        runtimeRef = new WeakReference<CocosGameRuntime>(runtime);

        try {
            runtime.context = context;
            runtime.appId = appId;

            runtime.pluginLoader = new PluginLoader(runtime.appId);

            // An empty Bundle makes every lookup below fall through to its default.
            if (data == null) {
                data = new Bundle();
            }

            runtime.pluginPkgName = data.getString("rt_plugin_pkg_name");
            PluginContentHelper.setPluginPackageName(runtime.pluginPkgName);

            // Each directory follows one pattern: the Bundle path if present, else a default, then
            // ensureDirectory; with no paths given, app, user and core become subfolders of
            // getFilesDir() with those names.
            runtime.appStoragePath = null;
            String path = data.getString("rt_storage_path_app");
            if (path != null) {
                runtime.appStoragePath = new File(path);
            } else {
                runtime.appStoragePath = new File(runtime.context.getFilesDir(), "app");
            }
            FileUtils.ensureDirectory(runtime.appStoragePath);

            runtime.userStoragePath = null;
            path = data.getString("rt_storage_path_user");
            if (path != null) {
                runtime.userStoragePath = new File(path);
            } else {
                runtime.userStoragePath = new File(runtime.context.getFilesDir(), "user");
            }
            FileUtils.ensureDirectory(runtime.userStoragePath);

            runtime.cacheStoragePath = null;
            path = data.getString("rt_storage_path_cache");
            if (path != null) {
                runtime.cacheStoragePath = new File(path);
            } else {
                runtime.cacheStoragePath = runtime.context.getCacheDir();
            }
            FileUtils.ensureDirectory(runtime.cacheStoragePath);

            runtime.coreStoragePath = null;
            path = data.getString("rt_storage_path_core");
            if (path != null) {
                runtime.coreStoragePath = new File(path);
            } else {
                runtime.coreStoragePath = new File(runtime.context.getFilesDir(), "core");
            }
            FileUtils.ensureDirectory(runtime.coreStoragePath);

            runtime.enableCrashCapture = data.getBoolean("rt_enable_crash_capture", false);

            runtime.crashStoragePath = null;
            path = data.getString("rt_storage_path_crash");
            if (path != null) {
                runtime.crashStoragePath = new File(path);
            } else {
                // With neither path given, crash files share the cache directory used for
                // cacheStoragePath.
                runtime.crashStoragePath = runtime.context.getCacheDir();
            }
            FileUtils.ensureDirectory(runtime.crashStoragePath);

            runtime.nativeAbi = data.getString("rt_native_abi");
            if (runtime.nativeAbi == null) {
                // SUPPORTED_ABIS exists from Lollipop on and lists the preferred ABI first; older
                // releases offer only CPU_ABI.
                runtime.nativeAbi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
            }

            listener.onSuccess(runtime);

        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Get cocos runtime.
     */
    public static CocosGameRuntime getRuntime() {
        return runtimeRef != null ? runtimeRef.get() : null;
    }
}
