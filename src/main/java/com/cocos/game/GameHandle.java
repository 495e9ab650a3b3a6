/*
 * Runs one game inside a host Activity, built on the Cocos2d-x activity base class. runGame checks
 * and loads the core package's native libraries and builtin scripts, turns the config Bundle into
 * a flat key/value argument array, then builds helper objects and renderer callbacks and hands the
 * game view back through CoreRunListener. The renderer callbacks pass those arguments to JNI and
 * report success. exitGame asks the native side to exit, and c() finishes the teardown through
 * onDestroy. Lifecycle overrides pause and resume sensors, phone state and queued tasks, and the
 * permission callbacks send results to the permission helpers.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import com.cocos.game.utils.AccelerometerHelper;
import com.cocos.game.utils.CompassHelper;
import com.cocos.game.utils.CustomPhoneStateUtil;
import com.cocos.game.utils.ImageChooseHandler;
import com.cocos.game.utils.PendingTaskQueue;
import com.cocos.game.utils.PendingTaskRunnable;
import com.cocos.game.utils.ResourceManager;
import com.cocos.game.utils.SubpackageLoader;
import com.cocos.support.StringUtils;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxAudioFocusManager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * Each constructed instance replaces the static weak singleton that getInstance reads. Listener
 * setters keep only weak references, so callers must hold their own strong reference for a
 * listener to stay registered.
 */
public class GameHandle extends Cocos2dxActivity implements CocosGameHandle,
    GameHandleInternal, Cocos2dxHelper.b {

  /** debug log tag */
  static final String logTag = GameHandle.class.getSimpleName();
  /** builtin scripts name */
  private static final String[] builtinScriptNames = new String[]{
      "_jsb-builtin.js",
      "_jsb-runtime.js",
  };
  /** builtin native libs name */
  private static final String[] nativeLibNames = new String[]{
      "cocos2djs",
  };

  /**
   * Process-wide record of libraries loaded by runGame, keyed by the exact path or name passed to
   * System.load or System.loadLibrary, so a later runGame in the same process skips them; entries
   * are only ever added here.
   */
  private static HashMap<String, Boolean> loadedLibraries = new HashMap<>();

  // singleton
  private static WeakReference<GameHandle> instance = null;

  /**
   * Game id of the current run; exitGame rejects any other id, and onDestroy resets it to null.
   */
  private String appId;
  /**
   * Set only when the config enables both the debugger and debugger waiting; the ready callback
   * then marks debuggerConnected.
   */
  private boolean waitingForDebugger;
  /**
   * True from the ready callback (when waiting for a debugger) until the success callback;
   * exitGame fails while it is true.
   */
  private boolean debuggerConnected;
  /**
   * Held weakly so the game does not keep the host Activity reachable; getActivity throws once it
   * is null or cleared.
   */
  private WeakReference<Activity> activityRef;
  /**
   * Non-null only between exitGame and c(); isExiting reports its presence, and c() uses it to
   * choose between a normal exit and terminating the process.
   */
  private CoreExitListener exitListener;

  private CustomPhoneStateUtil phoneStateUtil;
  private NetworkStateReceiver networkReceiver;

  GameLauncher launcher;

  /**
   * Directory of an unpacked core package, or null when core files come from assets; it switches
   * getResources and getAssets and anchors relative custom search paths.
   */
  String coreDirPath;
  /**
   * Resources passed to runGame; getResources and getAssets use them only while coreDirPath is
   * empty.
   */
  private Resources gameResources;
  RuntimeConfig runtimeConfig = new RuntimeConfig();
  /**
   * Bundle passed again to chooseImage when a storage permission request comes back granted.
   */
  Bundle savedBundle;

  WeakReference<CorePermissionListener> permissionListener = new WeakReference<>(null);
  WeakReference<GameQueryPermissionDialogListener> queryPermissionDialogListener = new WeakReference<>(null);
  WeakReference<GameOpenSysPermTipDialogListener> openSysPermTipListener = new WeakReference<>(null);
  GamePermissionHandler permissionHelper;
  PermissionManager2 settingsHelper;
  WeakReference<CocosGameHandle.GameUserInfoListener> userInfoListener = new WeakReference<>(null);
  private ImageChooseHandler imageChooseHandler;
  WeakReference<GameChooseImageListener> chooseImageListener = new WeakReference<>(null);
  WeakReference<GameChooseImageListenerV2> chooseImageListenerV2 = new WeakReference<>(null);
  WeakReference<GamePreviewImageListener> previewImageListener = new WeakReference<>(null);
  WeakReference<OnGameQueryExitListener> queryExitListener = new WeakReference<>(null);
  WeakReference<CocosGameHandle.GameLoadSubpackageListener> loadSubpackageListener = new WeakReference<>(null);
  WeakReference<CocosGameHandle.GameCustomCommandListener> customCommandListener = new WeakReference<>(null);
  private WeakReference<GameDrawFrameListener> drawFrameListener = new WeakReference<>(null);
  /**
   * Strong reference to the skip watcher; drawFrameListener holds it only weakly, so this field is
   * what keeps the watcher reachable.
   */
  private FrameSkipWatcher skippedFrameListener = null;

  com.cocos.game.utils.ResourceManager resourceManager;

  SubpackageLoader subpackageLoader;
  /**
   * Minimum skipped-frame count that triggers a warning; runGame clamps negative config values to
   * zero.
   */
  private int skippedFrameWarningLimit = 0;

  /**
   * Parsed from the config's start-time string and compared with System.currentTimeMillis, so it
   * holds milliseconds.
   */
  private long gameLoadingStartTime = 0 ;

  /**
   * Full dump file path, built in runGame only when a dump directory is configured; when non-null,
   * runGame also starts the JNI stack-trace thread.
   */
  String crashDumpPath = null;
  private String coreSoDirPath = null;

  final class FrameSkipWatcher
      implements GameDrawFrameListener {
    long lastFrameTime;
    private SkippedFrameWarningListener warningListener;

    FrameSkipWatcher(@NonNull SkippedFrameWarningListener listener) {
      warningListener = listener;
      // The expected time starts one Cocos2dxRenderer.a step ahead, so the first interval reaches
      // one step only after two steps have passed since creation.
      lastFrameTime = System.nanoTime() + Cocos2dxRenderer.a;
    }

    @Override
    public final void onDrawFrame() {
      // Warnings stay off until 3000 ms after gameLoadingStartTime, so startup work is not
      // reported.
      long minTime = gameLoadingStartTime + 3000;
      long now = System.nanoTime();

      long interval = now - lastFrameTime;
      if (System.currentTimeMillis() > minTime && interval >= Cocos2dxRenderer.a) {
        // Integer division counts whole steps past the expected time: frames 4.5 steps apart give
        // an interval of 3.5 steps and skipped = 3, which warns only when the limit is 3 or less.
        long skipped = interval / Cocos2dxRenderer.a;
        if (skipped >= skippedFrameWarningLimit) {
          Log.w(GameHandle.logTag,
              "Skipped " + skipped
                  + " frames!  The application may be doing too much work on its main thread.");
          warningListener.onFramesSkipped((int) skipped);
        }
      }
      // The next frame is expected one step after this one, so the gap between two draws must
      // reach two steps before skipped becomes 1.
      lastFrameTime = Cocos2dxRenderer.a + now;
    }
  }

  /**
   * Uses reflection to reach the class loader's private pathList and rebuild its
   * nativeLibraryDirectories with libSearchDir first, so name-based loadLibrary searches it before
   * the app's own directories. Example: [A, B] becomes [libSearchDir, A, B]. Any reflection
   * failure is printed and ignored.
   */
  private static void prependNativeLibraryDir(Context context, String libSearchDir) {
    try {
      BaseDexClassLoader classLoader = (BaseDexClassLoader) context.getClassLoader();
      Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader")
          .getDeclaredField("pathList");
      pathListField.setAccessible(true);
      Object pathList = pathListField.get(classLoader);

      Field libraryDirectoriesField = pathList.getClass()
          .getDeclaredField("nativeLibraryDirectories");
      libraryDirectoriesField.setAccessible(true);
      File[] libraryDirectories = (File[]) libraryDirectoriesField.get(pathList);

      File[] newLibraryDirectories = (File[]) Array
          .newInstance(File.class, libraryDirectories.length + 1);
      Array.set(newLibraryDirectories, 0, new File(libSearchDir));
      for (int i = 1; i < libraryDirectories.length + 1; i++) {
        Array.set(newLibraryDirectories, i, libraryDirectories[i - 1]);
      }
      libraryDirectoriesField.set(pathList, newLibraryDirectories);

    } catch (Exception throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Throws only when no instance was ever constructed; once the instance has been collected it
   * returns null, which onRequestPermissionsResult checks for.
   */
  static GameHandle getInstance() {
    if(instance == null){
      throw new IllegalStateException("uninitialized GameHandle");
    }
    return instance.get();
  }

  public GameHandle() {
    instance = new WeakReference<>(this);
  }

  @Override
  public String getVersionInfo() {
    // Formats the fixed parts to "1.3.8"; Locale.US keeps the digits ASCII on any device locale.
    // runGame also sends this string to native code as rt_core_version.
    return String.format(Locale.US, "%d.%d.%d", 1, 3, 8);
  }

  @Override
  public String getVersionDesc() {
    return "release";
  }

  /**
   * A run counts as in progress while the inherited field w is set.
   */
  private boolean isRunning() {
    return w != null;
  }

  private boolean isExiting() {
    return exitListener != null;
  }

  /**
   * Never returns null: it throws IllegalStateException when no Activity was stored or the stored
   * one was collected.
   */
  final Activity getActivity() {
    Activity activity = null;
    if (activityRef != null) {
      activity = this.activityRef.get();
    }
    if (activity == null) {
      throw new IllegalStateException("Can't get Activity in GameHandle");
    }
    return activity;
  }

  /**
   * Registered through setEndApplicationListener in runGame. After exitGame it clears the stored
   * listener before onDestroy, so isExiting is false again, and reports success. With no exit
   * pending it finishes the host Activity and terminates the process.
   */
  @Override
  public final void c() {
    if (exitListener != null) {
      CoreExitListener listener = exitListener;
      exitListener = null;
      onDestroy();
      listener.onSuccess();
    } else {
      Activity activity = getActivity();
      if (activity != null) {
        activity.finish();
      }
      Cocos2dxHelper.terminateProcess();
    }
  }

  @Override
  public void runGame(@NonNull Activity activity, @NonNull String appId, @NonNull Bundle config,
      @NonNull CoreRunListener listener) {
    this.runGame(activity, activity.getResources(), appId, config, listener);
  }


  /**
   * Fails at once while running or exiting; later config or file problems also go to
   * listener.onFailure and return. Success is not reported here: onGameViewCreated is called at
   * the end, and onSuccess only later from the renderer's success callback.
   */
  @Override
  public void runGame(@NonNull Activity activity, Resources resources,  @NonNull String appId, @NonNull Bundle config,
      @NonNull CoreRunListener listener) {
    if (isRunning()) {
      listener.onFailure(new IllegalStateException("runGame.isRunning"));
      return;
    }
    if (isExiting()) {
      listener.onFailure(new IllegalStateException("runGame.isExiting"));
      return;
    }

    this.appId = appId;
    this.activityRef = new WeakReference<>(activity);
    this.gameResources = resources;

    String crashDumpDir = config.getString("rt_crash_dump_save_path");
    if (crashDumpDir != null) {
      String uuid = UUID.randomUUID().toString();
      // Joins the directory, appId and a random UUID; for directory /d and app g the result is
      // /d/rt-crash_g_<uuid>.dmp.
      crashDumpPath = String.format("%s%srt-crash_%s_%s.dmp", crashDumpDir, File.separator, appId, uuid);
    }
    Cocos2dxLocalStorage.setDatabaseName(config.getString("_rt_local_storage_path"));
    this.runtimeConfig.runtimeLocalStoragePath = config.getString("rt_runtime_local_storage_path");

    // so
    ArrayList<String> soLibPathArray = new ArrayList<>();
    // With a core so directory, regular files are matched to nativeLibNames by substring, and the
    // total match count must equal the number of names; zero matches or extra matches both fail
    // with FileNotFoundException.
    coreSoDirPath = config.getString("_rt_core_so_dir_path");
    if (coreSoDirPath != null) {

      File soDir = new File(coreSoDirPath);
      if (!soDir.exists()) {
        String errMsg = String.format("invalid so dir: %s", coreSoDirPath);
        listener.onFailure(new FileNotFoundException(errMsg));
        return;
      }

      File[] soLibs = soDir.listFiles();
      for (String soName : nativeLibNames) {
        for (File file : soLibs) {
          if (!file.isDirectory()) {
            String name = file.getName();
            if (name.contains(soName)) {
              soLibPathArray.add(file.getAbsolutePath());
            }
          }
        }
      }

      if (soLibPathArray.size() != nativeLibNames.length) {
        String errMsg = String.format("missing so lib under: %s", soDir.getAbsolutePath());
        listener.onFailure(new FileNotFoundException(errMsg));
        return;
      }
      // Below API 23 the full paths are swapped for bare names once the directory is prepended to
      // the loader's search path, so the loop below uses System.loadLibrary instead of
      // System.load.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // below Android 6.0 the so dir is added to the class loader's search path
        // and the libraries are then loaded by name
        prependNativeLibraryDir(this, coreSoDirPath);
        soLibPathArray.clear();
        soLibPathArray.addAll(Arrays.asList(
            nativeLibNames)
        );
      }
    } else {
      // Without a core directory the bare names are loaded from the app's own native library path.
      soLibPathArray.addAll(Arrays.asList(nativeLibNames));
    }

    for (int i = 0, size = soLibPathArray.size(); i < size; ++i) {
      String soLibPath = soLibPathArray.get(i);
      try {
        // Entries already loaded are skipped. The key is the string as given, so a full path and a
        // bare name count as different libraries.
        if (loadedLibraries.containsKey(soLibPath)
            && loadedLibraries.get(soLibPath)) {
          // already loaded
          continue;
        }

        String suffix = null;
        // A bare name such as cocos2djs has no dot, so suffix stays null and loading goes by name;
        // idx > 0 also ignores a dot at the very start.
        int idx = soLibPath.lastIndexOf(".");
        if (idx > 0) {
          suffix = soLibPath.substring(idx);
        }

        if (".so".equalsIgnoreCase(suffix)) {
          System.load(soLibPath);
        } else {
          // Every occurrence of "lib" is removed from the file name, so libcocos2djs becomes
          // cocos2djs.
          String libName = new File(soLibPath).getName().replace("lib", "");
          try {
            // Use SYSTEM dlopen: "libMyGame" => "MyGame"
            System.loadLibrary(libName);

          } catch (UnsatisfiedLinkError ex) {
            // workaround
            String fileName = System.mapLibraryName(libName);
            // Fallback looks for the platform file name, libcocos2djs.so on Android, directly in
            // the app's nativeLibraryDir.
            String alternatePath = activity.getApplicationInfo().nativeLibraryDir + "/"
                + fileName;
            if (new File(alternatePath).exists()) {
              System.load(alternatePath);
            } else {
              ex.printStackTrace();
              // UnsatisfiedLinkError is an Error, not an Exception, so the catch below does not
              // take it and it propagates out of runGame.
              throw ex;
            }
          }
        }
        // Recorded only after a successful load, so a failed entry is tried again on the next run.
        loadedLibraries.put(soLibPath, true);

      } catch (Exception ex) {
        // Other exceptions are printed and the loop continues with the next library.
        ex.printStackTrace();
      }
    }

    // process options
    int optScreenMode = config.getInt("rt_run_opt_screen_mode");
    // The mode must equal one of the inherited constants y or z; getInt returns 0 when the key is
    // absent.
    if (optScreenMode != y && optScreenMode != z) {
      String errMsg = optScreenMode
          + "(invalid KEY_RUN_OPT_SCREEN_MODE option: should 0 or 1)";
      listener.onFailure(new InvalidParameterException(errMsg));
      return;
    }

    // screen mode
    Bundle bundle = new Bundle();
    // The chosen mode goes in a fresh Bundle under the inherited key x and is passed to the
    // base-class a call; the renderer A is read only after that call.
    bundle.putInt(x, optScreenMode);
    {
      a(activity, bundle);

      JNI.nativeSetClassLoaderFrom(GameHandle.class.getClassLoader());
      final Cocos2dxRenderer renderer = A;
      this.skippedFrameWarningLimit
          = config.getInt("rt_run_debug_skipped_frame_warning_limit");
      // Clamping to 0 makes FrameSkipWatcher warn on every interval of at least one full step; a
      // missing key also reads as 0.
      if (skippedFrameWarningLimit < 0) {
        Log.w(logTag, "Skipped frame warning limit less than zero is invalid");
        skippedFrameWarningLimit = 0;
      }
      // Arguments are collected as alternating key and value strings and reach native code as one
      // flat array, so every key added must be followed by exactly one value.
      List<String> argList = new ArrayList<>();

      // app-launch-options
      String appLaunchOptions = config.getString("rt_run_opt_app_launch_options");
      if (!TextUtils.isEmpty(appLaunchOptions) && appLaunchOptions != null) {
        argList.add("_rt_app_launch_options");
        argList.add(appLaunchOptions);
      }
      // js
      ArrayList<String> jsArray = new ArrayList<>();
      String corePackagePath = config.getString("_rt_file_core_package_path");
      coreDirPath = config.getString("_rt_core_dir_path");
      // coreDirPath maybe null (assets)

      String packageCoreDir = "";
      // With a core package path, its script folder must hold files matching the builtin names by
      // substring, and the total match count must equal the number of names. Without it, asset
      // paths under @assets/default/ are used.
      if (corePackagePath != null) {
        packageCoreDir = String.format("%s%s%s", corePackagePath, File.separator, "script");
        File jsDir = new File(packageCoreDir);
        if (!jsDir.exists()) {
          String errMsg = String.format("invalid js dir: %s", corePackagePath);
          listener.onFailure(new FileNotFoundException(errMsg));
          return;
        }

        File[] jsLibs = jsDir.listFiles();
        for (String jsName : builtinScriptNames) {
          for (File file : jsLibs) {
            if (!file.isDirectory()) {
              String name = file.getName();
              if (name.contains(jsName)) {
                jsArray.add(file.getAbsolutePath());
              }
            }
          }
        }

        if (jsArray.size() != builtinScriptNames.length) {
          String errMsg = String.format("missing js script under: %s", jsDir.getAbsolutePath());
          listener.onFailure(new FileNotFoundException(errMsg));
          return;
        }

      } else {
        for (String name : builtinScriptNames) {
          String jsFormat = "%sdefault/%s";
          // For example, _jsb-runtime.js becomes @assets/default/_jsb-runtime.js.
          String jsFullName = String.format(jsFormat, "@assets/", name);
          jsArray.add(jsFullName);
        }
      }


      // ssl
      String certPath = config.getString("rt_run_opt_default_cert_path");
      if (!TextUtils.isEmpty(certPath)) {
        argList.add("_rt_core_cert_path");
        argList.add(certPath);
      }
      // Each script goes under the same repeated key, in builtinScriptNames order.
      for (int i = 0; i < jsArray.size(); ++i) {
        argList.add("_rt_core_js_path_array");
        argList.add(jsArray.get(i));
      }
      // debugger
      boolean enableDebugger = config.getBoolean("rt_run_debug_enable_debugger");
      if (enableDebugger) {
        argList.add("_rt_enable_debugger");
        argList.add("true");
        // Debugger waiting is read only when the debugger itself is enabled.
        boolean enableWaiting = config.getBoolean("rt_run_debug_enable_debugger_waiting");
        if (enableWaiting) {
          argList.add("rt_run_debug_enable_debugger_waiting");
          argList.add("true");
          this.waitingForDebugger = true;
        }
      }
      // vConsole
      boolean vConsole = config.getBoolean("rt_run_debug_enable_vconsole");
      if (vConsole) {
        argList.add("rt_run_debug_enable_vconsole");
        argList.add(String.valueOf(vConsole));
      }

      // These path pairs are always added. When the package path is absent packageCoreDir is the
      // empty string, and a missing Bundle entry adds a null value.
      argList.add("_rt_file_core_package_path");
      argList.add(packageCoreDir);
      argList.add("_rt_file_app_detail_path");
      argList.add(config.getString("_rt_file_app_detail_path"));
      argList.add("_rt_file_app_package_path");
      argList.add(config.getString("_rt_file_app_package_path"));
      argList.add("_rt_file_user_temp_path");
      argList.add(config.getString("_rt_file_user_temp_path"));
      argList.add("_rt_file_user_data_path");
      argList.add(config.getString("_rt_file_user_data_path"));

      boolean disableJsEntry = config.getBoolean("rt_run_opt_disable_default_js_entry");
      if (disableJsEntry) {
        argList.add("rt_run_opt_disable_default_js_entry");
        argList.add("true");
      }

      boolean showDebugView = config.getBoolean("rt_run_debug_show_debug_view");
      if (showDebugView) {
        argList.add("_rt_show_debug_view");
        argList.add("true");
      }
      boolean showGameLoadingTime = config
          .getBoolean("rt_run_debug_show_game_loading_time_log");
      if (showGameLoadingTime) {
        argList.add("_rt_enable_game_loading_time_log");
        argList.add("true");
      }

      // pixel ratio
      int pixelRatio = config.getInt("rt_run_opt_pixel_ratio");
      if (pixelRatio > 0) {
        argList.add("rt_run_opt_pixel_ratio");
        argList.add(String.valueOf(pixelRatio));
      }

      // Defaults to -1, so an absent key adds nothing, while 0 is passed on as an explicit limit.
      int userStorageLimitBytes = config.getInt("rt_run_opt_limit_user_storage", -1);
      if (userStorageLimitBytes >= 0) {
        argList.add("rt_run_opt_limit_user_storage");
        argList.add(String.valueOf(userStorageLimitBytes));
      }

      String customSearchPath = config.getString("rt_run_opt_custom_search_path");
      if (customSearchPath != null && customSearchPath.length() > 0) {
        String resolvedSearchPath = null;
        // Examples: "/sdcard/x" is kept only if it is a directory; "@assets/x" is kept as is; "x"
        // becomes "@assets/x" without a core dir, or the absolute form of coreDirPath/x if that
        // directory exists. Invalid directories are logged and the option is dropped.
        if (customSearchPath.startsWith("/")) {
          // absolute path
          if (new File(customSearchPath).isDirectory()) {
            resolvedSearchPath = customSearchPath;
          } else {
            Log.w(logTag, "invalid search dir: " + customSearchPath);
          }
        } else if (customSearchPath.startsWith("@assets/")) {
          // assets path
          resolvedSearchPath = customSearchPath;
        } else {
          // package relative path
          if (coreDirPath == null) {
            resolvedSearchPath = "@assets/" + customSearchPath;
          } else {
            File file = new File(coreDirPath, customSearchPath);
            if (file.isDirectory()) {
              resolvedSearchPath = file.getAbsolutePath();
            } else {
              Log.w(logTag, "invalid search dir: " + customSearchPath);
            }
          }
        }

        if (resolvedSearchPath != null) {
          argList.add("rt_run_opt_custom_search_path");
          argList.add(resolvedSearchPath);
        }
      }

      // custom js entry
      String customJsEntry = config.getString("rt_run_opt_custom_js_entry");
      // The custom entry uses the same key as the builtin scripts and is added after them in the
      // argument array.
      if (customJsEntry != null && customJsEntry.length() > 0) {
        argList.add("_rt_core_js_path_array");
        argList.add(customJsEntry);
      }
      argList.add("_rt_game_loading_start_time");
      String startTimeStr = config.getString("_rt_game_loading_start_time");
      argList.add(startTimeStr);
      // Long.valueOf throws NumberFormatException for a missing or non-numeric value, which leaves
      // runGame after the native libraries are already loaded.
      this.gameLoadingStartTime = Long.valueOf(startTimeStr);

      boolean enableThirdScript = config.getBoolean("rt_run_opt_enable_third_script");
      if (enableThirdScript){
        argList.add("rt_run_opt_enable_third_script");
        argList.add("true");
      }

      String secretKey = config.getString("rt_run_opt_jsc_secret_key");
      if (secretKey != null && secretKey.length() > 0) {
        argList.add("rt_run_opt_jsc_secret_key");
        argList.add(secretKey);
      }

      String userId = config.getString("rt_user_id");
      if (userId != null && userId.length() > 0) {
        argList.add("rt_user_id");
        argList.add(userId);
      }

      argList.add("rt_game_id");
      argList.add(appId);

      argList.add("rt_core_version");
      argList.add(getVersionInfo());

      String identifier = config.getString("rt_run_opt_analytics_identifier");
      if (!TextUtils.isEmpty(identifier)) {
        argList.add("rt_run_opt_analytics_identifier");
        argList.add(identifier);
      }
      // The finished array is captured by the ready callback below.
      final String launchArgs[] = new String[argList.size()];
      argList.toArray(launchArgs);

      this.imageChooseHandler = new ImageChooseHandler();
      this.resourceManager = new ResourceManager();

      this.launcher = new GameLauncher();

      this.phoneStateUtil = new CustomPhoneStateUtil(activity);
      this.networkReceiver = new NetworkStateReceiver();
      Context context = activity.getApplicationContext();
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      // Registered on the application context, the same context onDestroy unregisters it from.
      context.registerReceiver(networkReceiver, filter);
      this.permissionHelper = new GamePermissionHandler();
      this.settingsHelper = new PermissionManager2();

      this.subpackageLoader = new SubpackageLoader();

      // A draw-frame listener set before runGame is bound here, now that the renderer is
      // available.
      GameDrawFrameListener frameListener = this.drawFrameListener.get();
      if (frameListener != null) {
        bindDrawFrameListener(renderer, frameListener);
      }

      // The ready callback sets JNI.nativeReady before handing over the launch arguments. If a
      // debugger wait was requested it marks debuggerConnected, so exitGame is refused until the
      // success callback clears it.
      renderer.g = new Cocos2dxRenderer.c() {
        @Override
        public void a() {
          JNI.nativeReady = true;
          JNI.nativeSetAppEnv(launchArgs);
          if (waitingForDebugger) {
            debuggerConnected = true;
          }
        }
      };

      // The success callback clears debuggerConnected, and this is the only place
      // CoreRunListener.onSuccess is reported for a run.
      renderer.f = new Cocos2dxRenderer.a() {
        @Override
        public void a() {
          debuggerConnected = false;
          listener.onSuccess();
        }
      };

      // Filled only while AppResources.instance is null, so later runs reuse the first run's
      // resources even when their coreDirPath differs.
      if (AppResources.instance == null) {
        AppResources appResources = new AppResources();
        AppResources.instance = appResources;
        String packageName = config.getString("_rt_package_name");
        // Read through the singleton, which is this instance unless another GameHandle has been
        // constructed since.
        String packageResDir = getInstance().coreDirPath;
        boolean tryApplicationRes = packageResDir == null || packageResDir.length() <= 0;
        if (tryApplicationRes) {
          appResources.resources = getResources();
          appResources.packageName = (StringUtils.isNullOrEmpty(packageName)) ? getPackageName() : packageName;
        } else {
          // With a core dir, a ResourceOverlay built from it is written into ContextThemeWrapper's
          // private mResources field, so super.getResources returns the overlay. If the reflection
          // fails, it is only printed, and AppResources still points at the overlay.
          ResourceOverlay overlay = new ResourceOverlay(this, packageResDir);
          try {
            Field field = android.view.ContextThemeWrapper.class.getDeclaredField("mResources");
            field.setAccessible(true);
            field.set(this, overlay.resources);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          appResources.resources = overlay.resources;
          appResources.packageName = overlay.packageName;
          appResources.usesCoreResources = true;
        }
      }

      // Registers this object for the end-application callback that arrives in c().
      Cocos2dxHelper.setEndApplicationListener(this);
      this.w.setCocos2dxRenderer(renderer);

      if (this.crashDumpPath != null) {
        JNI.startThreadForJavaStackTrace();
      }

      // Called synchronously, before the renderer's success callback.
      listener.onGameViewCreated(this.v);

      // deliver the current window focus to the game view
      boolean hasFocus = activity.hasWindowFocus();
      // Only a focused window is replayed at once; an unfocused one waits for the real focus
      // callback.
      if (hasFocus) {
        activity.onWindowFocusChanged(hasFocus);
      }
    }
  }

  /**
   * Checks run in order: a wrong id fails, a game that is not running counts as already exited,
   * and a pending debugger wait or an exit already in progress fails. Otherwise the listener is
   * stored and the native exit is queued through the base-class a call.
   */
  @Override
  public void exitGame(@NonNull String gameId, @NonNull CoreExitListener listener) {
    if (!gameId.equals(appId)) {
      listener.onFailure(new IllegalArgumentException("exitGame.invalidAppID"));
      return;
    }
    if (!isRunning()) {
      listener.onSuccess();
      return;
    }
    if (debuggerConnected) {
      listener.onFailure(new IllegalStateException("exitGame.waitingDebuggerConnect"));
      return;
    }
    if (isExiting()) {
      listener.onFailure(new IllegalStateException("exitGame.isExiting"));
      return;
    }

    this.exitListener = listener;    // notified in c()
    a(new Runnable() {
      @Override
      public void run() {
        // Clears nativeReady before nativeExit, the reverse of the ready callback, which sets it
        // before nativeSetAppEnv.
        JNI.nativeReady = false;
        JNI.nativeExit();
      }
    });
  }

  @Override
  public String getAppID() {
    return appId;
  }

  @Override
  public View getGameView() {
    return this.v;
  }

  /** lifecycle */

  @Override
  public void onPause() {
    super.onPause();
    if (this.phoneStateUtil != null) {
      this.phoneStateUtil.paused = true;
    }

    // Sensors are stopped with the second argument true; onResume restarts any helper whose
    // running flag is still set then.
    if (CompassHelper.running) {
      CompassHelper.stop(getActivity(), true);
    }

    if (AccelerometerHelper.running) {
      AccelerometerHelper.stop(getActivity(), true);
    }

    // record app status
    PendingTaskQueue.getInstance().paused = true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Gaining focus unpauses PendingTaskQueue and resubmits each queued task through the Cocos2dx
    // activity's a call, wrapped in a PendingTaskRunnable with the queue. The list is cleared only
    // when that activity exists, so otherwise the tasks stay queued.
    if (hasFocus) {
      PendingTaskQueue q = PendingTaskQueue.getInstance();
      q.paused = false;
      Cocos2dxActivity activity
          = Cocos2dxHelper.getCocos2dxActivity();
      if (activity != null) {
        for (Runnable r : q.pendingTasks) {
          activity.a(new PendingTaskRunnable(q, r));
        }
        q.pendingTasks.clear();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (this.phoneStateUtil != null) {
      this.phoneStateUtil.paused = false;
    }

    if (CompassHelper.running) {
      CompassHelper.start(getActivity());
    }
    if (AccelerometerHelper.running) {
      AccelerometerHelper.start(getActivity(),
          AccelerometerHelper.intervalMs);
    }

    // restart skipped-frame measuring after resume
    if (skippedFrameListener != null) {
      // Resets the expected frame time one step ahead so time spent paused is not counted as
      // skipped frames.
      skippedFrameListener.lastFrameTime = System.nanoTime() + Cocos2dxRenderer.a;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Receivers are unregistered before the fields are cleared, because getActivity throws once
   * activityRef is null. Most listener fields then become null, but drawFrameListener gets a fresh
   * empty WeakReference, so setGameDrawFrameListener can still call clear on it.
   */
  @Override
  public void onDestroy() {
    if (this.phoneStateUtil != null) {
      CustomPhoneStateUtil util = this.phoneStateUtil;
      Activity activity = getActivity();
      // The phone-state helper is unregistered from the Activity itself, while the network
      // receiver uses the application context it was registered on.
      Cocos2dxAudioFocusManager.b(util.context);
      activity.unregisterReceiver(util);
    }
    if (this.networkReceiver != null) {
      getActivity().getApplicationContext().unregisterReceiver(this.networkReceiver);
    }

    super.onDestroy();

    this.appId = null;
    this.coreDirPath = null;
    this.waitingForDebugger = false;
    this.debuggerConnected = false;
    this.activityRef = null;
    this.phoneStateUtil = null;
    this.networkReceiver = null;
    this.permissionListener = null;
    this.queryExitListener = null;
    this.launcher = null;
    this.userInfoListener = null;
    this.imageChooseHandler = null;
    this.chooseImageListener = null;
    this.chooseImageListenerV2 = null;
    this.previewImageListener = null;
    this.permissionHelper = null;
    this.queryPermissionDialogListener = null;
    this.openSysPermTipListener = null;
    this.settingsHelper = null;
    this.loadSubpackageListener = null;
    this.subpackageLoader = null;
    this.skippedFrameListener = null;
    this.drawFrameListener = new WeakReference<>(null);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    GamePermissionHandler handler = this.permissionHelper;
    // Request code 65502 is handled only while the helper has pending permissions. If the first
    // pending one is now held, all pending ones are reported granted together with alreadyGranted.
    // Otherwise each is checked and split into granted and denied lists.
    if (requestCode == 65502 && handler.pendingPermissions != null
        && handler.pendingPermissions.length != 0) {
      if (GamePermissionHandler.hasPermission(Cocos2dxActivity.B, handler.pendingPermissions[0])) {
        handler.notifyAuthorize(null, handler.alreadyGranted != null
            ? GamePermissionHandler.concatArrays(handler.pendingPermissions, handler.alreadyGranted)
            : handler.pendingPermissions, null);
      } else {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : handler.pendingPermissions) {
          if (GamePermissionHandler.hasPermission(Cocos2dxActivity.B, permission)) {
            granted.add(permission);
          } else {
            denied.add(permission);
          }
        }
        String[] deniedArray = denied.toArray(new String[denied.size()]);
        String[] grantedArray = granted.toArray(new String[granted.size()]);
        // Here alreadyGranted is merged only when it is non-empty, while the branch above merges
        // any non-null array.
        handler.notifyAuthorize(null,
            handler.alreadyGranted != null && handler.alreadyGranted.length > 0
                ? GamePermissionHandler.concatArrays(grantedArray, handler.alreadyGranted)
                : grantedArray, deniedArray);
      }
    }
    // The settings check is independent of the one above, so one result can notify both helpers.
    PermissionManager2 manager = this.settingsHelper;
    // Back from the settings screen PermissionManager2 opened for its single pending permission.
    if (requestCode == PermissionManager2.REQUEST_CODE_IN_APP_SETTING && manager.pendingPermission != null) {
      if (PermissionManager2.hasPermissions(Cocos2dxHelper.getActivity(), manager.pendingPermission)) {
        manager.notifyPermissionChangedByKey(manager.pendingPermission, true);
      } else {
        manager.notifyPermissionChangedByKey(manager.pendingPermission, false);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {

    GamePermissionHandler handler = this.permissionHelper;
    // Grant results are paired with permissions by index, and names are converted with
    // fromAndroidPermissions before notifying. With no denials and no grants nothing is sent.
    if (requestCode == 65501) {
      List<String> granted = new ArrayList<>();
      List<String> denied = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          granted.add(permission);
        } else {
          denied.add(permission);
        }
      }
      String[] grantedArray = GamePermissionHandler.fromAndroidPermissions(
          granted.toArray(new String[granted.size()]));
      if (denied.isEmpty()) {
        if (!granted.isEmpty()) {
          handler.notifyAuthorize(null, grantedArray, null);
        }
      } else {
        String[] deniedArray = GamePermissionHandler.fromAndroidPermissions(
            denied.toArray(new String[denied.size()]));
        // Ordinary denials are reported at once. If any denial is permanent, the user is instead
        // shown a tip, through the registered tip listener or through a built-in AlertDialog.
        if (!GamePermissionHandler.anyPermanentlyDenied(denied)) {
          handler.notifyAuthorize(null, grantedArray, deniedArray);
        } else {
          // the system dialog is no longer shown, so explain how to grant it
          GameHandle gameHandle = getInstance();
          if (gameHandle != null) {
            // The weakly held tip listener is copied into the helper only while it is still
            // reachable; otherwise any listener already on the helper stays.
            GameOpenSysPermTipDialogListener tipListener = gameHandle.openSysPermTipListener.get();
            if (tipListener != null && gameHandle.permissionHelper != null) {
              gameHandle.permissionHelper.sysPermTipDialogListener = tipListener;
            }
          }
          if (handler.sysPermTipDialogListener != null) {
            // Only the first requested permission is passed to the tip listener.
            CocosGameHandle.Permission permission = GamePermissionHandler.permissionFromAndroidName(permissions[0]);
            handler.sysPermTipDialogListener.onAuthDialogShow(handler, permission);
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.B);
            builder.setIcon(null);
            builder.setTitle(handler.permissionTitle);
            builder.setCancelable(false);
            builder.setMessage(handler.rationaleText);
            // The dialog cannot be dismissed without a choice; its buttons receive the helper, the
            // converted denied names and the original request.
            builder.setPositiveButton(handler.goToSettingsText,
                new GoToSettingsClickListener(handler, deniedArray, permissions));
            builder.setNegativeButton(handler.cancelText,
                new CancelSettingsClickListener(handler, permissions));
            builder.show();
          }
        }
      }
    }
    // Every permission result also goes to PermissionManager2, whatever the request code.
    this.settingsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

    List<String> permissionList = Arrays.asList(permissions);
    // A storage permission result resumes a pending image choice with the saved Bundle. The
    // decision uses grantResults[0], not the storage entry's own index.
    if (permissionList.contains("android.permission.WRITE_EXTERNAL_STORAGE")
        && this.storagePermissionPending) {

      this.storagePermissionPending = false;

      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        chooseImage(this.savedBundle);
      } else {
        this.imageChooseHandler.failure();
      }
    }
  }

  @Override
  public void setGameUserInfoListener(CocosGameHandle.GameUserInfoListener listener) {
    this.userInfoListener = new WeakReference<>(listener);
  }

  @Override
  public void setGameOpenSettingDialogListener(GameOpenSettingDialogListener listener) {
    this.settingsHelper.settingDialogListener = listener;
  }

  @Override
  public void setGameQueryPermissionDialogListener(GameQueryPermissionDialogListener listener) {
    this.queryPermissionDialogListener = new WeakReference<>(listener);
  }

  @Override
  public void setGameOpenSysPermTipDialogListener(GameOpenSysPermTipDialogListener listener) {
    this.openSysPermTipListener = new WeakReference<>(listener);
  }

  @Override
  public void setChooseImageListener(GameChooseImageListener listener) {
    // The V2 interface is looked up by name, and a listener implementing it is stored in the V2
    // slot. chooseImage prefers the V2 listener whenever it is still reachable.
    boolean hasVersionV2 = true;
    try {
      Class.forName("com.cocos.game.CocosGameHandle$GameChooseImageListenerV2");
    } catch (ClassNotFoundException e) {
      hasVersionV2 = false;
    }
    if (hasVersionV2 && (listener instanceof GameChooseImageListenerV2)) {
      this.chooseImageListenerV2 = new WeakReference<>((GameChooseImageListenerV2) listener);
    } else {
      this.chooseImageListener = new WeakReference<>(listener);
    }
  }

  @Override
  public void setPreviewImageListener(GamePreviewImageListener listener) {
    this.previewImageListener = new WeakReference<>(listener);
  }

  @Override
  public void setOnGamePermissionListener(CorePermissionListener listener) {
    this.permissionListener = new WeakReference<>(listener);
  }

  @Override
  public void setOnGameQueryExitListener(OnGameQueryExitListener listener) {
    this.queryExitListener = new WeakReference<>(listener);
  }

  boolean storagePermissionPending = false;

  @Override
  public void done() {
    JNI.done();
  }

  /**
   * The V2 listener gets the whole Bundle; the older one gets only its count, 0 when absent. With
   * neither reachable, the handler reports failure. Nothing happens when the handler is null, as
   * after onDestroy.
   */
  final void chooseImage(Bundle bundle) {
    if (this.imageChooseHandler != null) {
      if (this.chooseImageListenerV2.get() != null) {
        this.chooseImageListenerV2.get().onChooseImage(this.imageChooseHandler, bundle);
      } else if (this.chooseImageListener.get() != null) {
        GameChooseImageListener listener = this.chooseImageListener.get();
        int count = bundle.getInt("count");
        listener.onChooseImage(this.imageChooseHandler, count);
      } else {
        this.imageChooseHandler.failure();
      }
    }
  }

  @Override
  public void setGameLoadSubpackageListener(
      CocosGameHandle.GameLoadSubpackageListener listener) {
    this.loadSubpackageListener = new WeakReference<>(listener);
  }

  @Override
  public void setCustomCommandListener(CocosGameHandle.GameCustomCommandListener listener) {
    this.customCommandListener = new WeakReference<GameCustomCommandListener>(listener);
  }

  @Override
  public void setGameDrawFrameListener(GameDrawFrameListener listener) {
    Cocos2dxRenderer renderer = A;
    // A null listener clears the stored reference and, once the renderer exists, empties its
    // callback slot. Before runGame the binding waits until runGame reads drawFrameListener.
    if (listener == null) {
      this.drawFrameListener.clear();
    } else {
      this.drawFrameListener = new WeakReference<>(listener);
    }
    if (renderer != null) {
      bindDrawFrameListener(renderer, listener);
    }
  }

  @Override
  public void setSkippedFrameWarningListener(SkippedFrameWarningListener listener) {
    Cocos2dxRenderer renderer = A;
    if (listener == null) {
      this.skippedFrameListener = null;
      this.drawFrameListener.clear();
    } else {
      // The watcher takes the single draw-frame slot, replacing any listener set through
      // setGameDrawFrameListener; the strong field keeps it reachable despite the weak reference.
      this.skippedFrameListener = new FrameSkipWatcher(listener);
      this.drawFrameListener = new WeakReference<GameDrawFrameListener>(skippedFrameListener);
    }
    if (renderer != null) {
      bindDrawFrameListener(renderer, this.skippedFrameListener);
    }
  }

  @Override
  public void runScript(@NonNull String script, CocosGameHandle.GameRunScriptListener gameRunScriptListener) {
    JNI.runScript(script, gameRunScriptListener);
  }

  /**
   * Untyped arguments are cast back to the listener and Bundle. A null listener drops the result,
   * and a failure is wrapped in a Throwable carrying the error message.
   */
  static void notifyRunScriptResult(Object listener, boolean success, String result, Object bundle, String errorMessage) {
    GameRunScriptListener runScriptListener = (GameRunScriptListener) listener;
    if (runScriptListener != null) {
      if (success) {
        runScriptListener.onSuccess(result, (Bundle) bundle);
      } else {
        runScriptListener.onFailure(new Throwable(errorMessage));
      }
    }
  }

  /**
   * Returns the loader that runGame also hands to native code, rather than the context's own.
   */
  @Override
  public ClassLoader getClassLoader() {
    return GameHandle.class.getClassLoader();
  }

  @Override
  public AssetManager getAssets() {
    // With no core dir, assets come from the Resources passed to runGame; otherwise from the
    // context, whose resources may be the overlay set in runGame.
    return TextUtils.isEmpty(this.coreDirPath) ? this.gameResources.getAssets()
        : super.getAssets();
  }

  @Override
  public Resources getResources() {
    return TextUtils.isEmpty(this.coreDirPath) ? this.gameResources
        : super.getResources();
  }


  @Override
  public Window getWindow() {
    // Uses the host Activity's window while it is reachable, and falls back to this object's own
    // window.
    Activity activity = this.activityRef == null ? null
        : this.activityRef.get();
    if (activity != null) {
      return activity.getWindow();
    }
    return super.getWindow();
  }

  private void bindDrawFrameListener(
      @NonNull Cocos2dxRenderer renderer, final GameDrawFrameListener listener) {

    // The renderer has one callback slot, e. A null listener empties it; otherwise each call of
    // the wrapper calls onDrawFrame.
    if (listener == null) {
      renderer.e = null;
    } else {
      renderer.e = new Cocos2dxRenderer.b() {
        @Override
        public void a() {
          listener.onDrawFrame();
        }
      };
    }
  }

}
