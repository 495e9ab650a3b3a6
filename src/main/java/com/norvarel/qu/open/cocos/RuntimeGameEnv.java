package com.norvarel.qu.open.cocos;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

/**
 * The options the Cocos runtime is initialised with: where it keeps the game packages, the user
 * data, the cache, the core and the crash dumps, and the package name of the host.
 */
public class RuntimeGameEnv {

    public static Bundle buildRuntimeOptions(Context context) {
        File filesDir = new File(context.getFilesDir(), "cocos_runtime");
        File cacheDir = new File(context.getCacheDir(), "cocos_runtime");
        Bundle options = new Bundle();
        options.putString("rt_storage_path_app", new File(filesDir, "app").getAbsolutePath());
        options.putString("rt_storage_path_user", new File(filesDir, "user").getAbsolutePath());
        options.putString("rt_storage_path_core", new File(filesDir, "core").getAbsolutePath());
        options.putString("rt_storage_path_cache", cacheDir.getAbsolutePath());
        options.putString("rt_storage_path_crash", new File(cacheDir, "crash").getAbsolutePath());
        options.putString("rt_plugin_pkg_name", context.getPackageName());
        return options;
    }
}
