/*
 * Bridges the native game engine and the Android host in both directions. Requests from native
 * land in the underscore-prefixed methods, most of which post a Runnable to the UI thread of the
 * current GameHandle's activity and then consult the listeners and helpers that GameHandle holds.
 * Results travel back through the public on and push methods: each posts to the GL thread, that
 * task posts again to the PendingTaskQueue singleton, and the native callback is made only if
 * nativeReady is true when the queued task runs. Local storage, system info, battery and
 * audio-stream calls run synchronously on the caller's thread, and the storage calls need the init
 * method to run before set, remove or clear.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.cocos.game.utils.AccelerometerHelper;
import com.cocos.game.utils.CompassHelper;
import com.cocos.game.utils.CustomCommandCallback;
import com.cocos.game.utils.FileUtils;
import com.cocos.game.utils.LocationHelper;
import com.cocos.game.utils.NetworkUtils;
import com.cocos.game.utils.PendingTaskQueue;
import com.cocos.game.utils.ScreenBrightnessHelper;
import com.cocos.game.utils.ThreadStackUtils;

import org.cocos2dx.lib.CanvasRenderingContext2DImpl;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditBox;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the only fields are the log tag and the readiness flag; request
 * state lives on the GameHandle and RuntimeConfig instances, which are fetched again on each call.
 */
public class JNI {
    private static String TAG = JNI.class.getSimpleName();

    /**
     * Gates each queued Java-to-native result call. The flag is read inside the queued task, not
     * when the result is posted, so a result whose task runs while it is false makes no native
     * call and is not retried. Nothing in this class assigns it.
     */
    public static boolean nativeReady = false;

    public static native String nativeCopyFileToTmp(String absFilePath);
    public static void done(){

    }

    static native void nativeExit();

    // LOCAL-STORAGE
    private static boolean _onJniLocalStorageInit(String tableName) {
        // Returns true only when a GameHandle, its RuntimeConfig and a Cocos2dx context all exist;
        // otherwise the config is left untouched. On success it records the table name that the
        // other storage methods splice into their SQL, opens a writable database, and binds
        // storageFile, whose byte size the setter uses for its quota check.
        boolean ret = false;
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                if (Cocos2dxActivity.getContext() != null) {
                    runtimeConfig.tableName = tableName;
                    // LocalStorageHelper is an inner class, so it is created through this
                    // RuntimeConfig instance and is bound to it.
                    runtimeConfig.dbHelper = runtimeConfig.new LocalStorageHelper(Cocos2dxActivity.getContext());
                    // No try block surrounds this, so an exception from opening the database
                    // propagates to the caller instead of producing a false return.
                    runtimeConfig.database = runtimeConfig.dbHelper.getWritableDatabase();
                    runtimeConfig.storageFile = new File(runtimeConfig.runtimeLocalStoragePath);
                    ret = true;
                }
            }
        }
        return ret;
    }

    private static void _onJniLocalStorageFree() {
        // Closes the database opened by init but leaves every reference in RuntimeConfig set;
        // later set, remove or clear calls then throw inside their own try blocks and are only
        // logged until init runs again.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                if (runtimeConfig.database != null) {
                    runtimeConfig.database.close();
                }
            }
        }
    }

    private static void _onJniLocalStorageSetItem(String key, String value) {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                try {
                    long replacedLength = 0;
                    // A null value throws here and lands in the catch, so nothing is stored.
                    // Lengths are String.length, which counts UTF-16 chars, while the file size
                    // used below is in bytes.
                    long valueLength = value.length();
                    // Looking up the current value lets an overwrite be charged only for its
                    // growth rather than for its full size.
                    String oldValue = runtimeConfig.getItem(key);
                    if (oldValue != null) {
                        replacedLength = oldValue.length();
                    }
                    // 限制条目大小最大为1M
                    if (valueLength > 1024*1024) {
                        // Reached when the value is longer than 1,048,576 chars; a value of
                        // exactly that length passes because the test is strictly greater.
                        // Rejections only log and return, so the caller gets no error and any old
                        // value stays in place.
                        Log.e("RuntimeLocalStorage", "setItem:fail entry size limit reached");
                        return;
                    }
                    // 限制总存储空间大小最大为10Mb
                    if (valueLength + runtimeConfig.storageFile.length() - replacedLength > 10*1024*1024) {
                        // The quota check adds the new value to the current file size minus the
                        // value it replaces: with a 9,961,472-byte file, a 200,000-char old value
                        // and an 800,000-char new one, 800,000 + 9,961,472 − 200,000 = 10,561,472
                        // exceeds 10,485,760, so the write is refused.
                        Log.e("RuntimeLocalStorage", "setItem:fail exceed storage max size 10Mb");
                        return;
                    }
                    // The table name is concatenated into the statement while key and value are
                    // bound as parameters. replace into overwrites the row that conflicts on a
                    // unique key in the table's schema instead of adding a second row; a null or
                    // closed database throws into the catch below.
                    String sql = "replace into " + runtimeConfig.tableName + "(key,value)values(?,?)";
                    runtimeConfig.database.execSQL(sql, new Object[]{key, value});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String _onJniLocalStorageGetItem(String key) {
        // Falls back to null when no GameHandle or RuntimeConfig exists; otherwise the lookup is
        // delegated to RuntimeConfig.getItem with no try block here.
        String value = null;
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                value = runtimeConfig.getItem(key);
            }
        }
        return value;
    }

    private static void _onJniLocalStorageRemoveItem(String key) {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                try {
                    // Removing a key that is absent matches no rows and is not an error; any SQL
                    // failure, including a database that is null or already closed, is only
                    // printed.
                    String sql = "delete from " + runtimeConfig.tableName + " where key=?";
                    runtimeConfig.database.execSQL(sql, new Object[]{key});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void _onJniLocalStorageClear() {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                try {
                    // With no where clause this deletes every row of the current table; the table
                    // itself remains.
                    String sql = "delete from " + runtimeConfig.tableName;
                    runtimeConfig.database.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String _onJniLocalStorageGetKey(int index) {
        // Delegates the index lookup to RuntimeConfig.getKey, which handles the range; without a
        // handle or config the result is null.
        String key = null;
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                key = runtimeConfig.getKey(index);
            }
        }
        return key;
    }

    private static int _onJniLocalStorageGetLength() {
        // Reports 0 when no handle or config exists, so a store that was never set up looks empty
        // rather than failing.
        int length = 0;
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            RuntimeConfig runtimeConfig = gameHandle.runtimeConfig;
            if (runtimeConfig != null) {
                length = runtimeConfig.getLength();
            }
        }
        return length;
    }

    private static void _onJniGameQueryExit(final String message) {
        // Hands the message to the registered exit listener on the UI thread. GameHandle is
        // fetched again inside the Runnable because the instance checked at post time may be gone
        // when the task runs. If the listener holder is empty, the request is dropped without any
        // reply to native.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            GameHandleInternal.OnGameQueryExitListener listener =
                                    gameHandle.queryExitListener.get();
                            if (listener != null) {
                                listener.onCoreQueryExit(message);
                            }
                        }
                    }
                });
            }
        }
    }
    // END

    // AUDIO-INTERRUPTED
    public static void onAudioInterrupted() {
        // This is the relay shape every result method here follows: hop to the GL thread, enqueue
        // on PendingTaskQueue, and only when that queued task runs check nativeReady before
        // entering native code. With no Cocos2dx activity the event is dropped at once.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnAudioInterrupted();
                            }
                        }
                    });
                }
            });
        }
    }

    public static void onAudioInterruptedEnd() {
        // Uses the same relay as onAudioInterrupted, but for the end of an interruption and
        // through its own native entry.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnAudioInterruptedEnd();
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnAudioInterrupted();
    private static native void nativeOnAudioInterruptedEnd();
    // END

    // AUTHORIZE USERINFO
    private static void _onJniGetUserInfo() {
        // Asks the host for user info on the UI thread. The query is handed over only when both
        // the listener and the launcher are present. Otherwise a failure with
        // GameLauncher.CODE_GET_USER_INFO is relayed straight back, so native gets an answer on
        // that path too; the only silent case is a missing GameHandle.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            CocosGameHandle.GameUserInfoListener listener =
                                    gameHandle.userInfoListener.get();
                            if (listener != null &&
                                    gameHandle.launcher != null) {
                                // The launcher is passed to the host listener and no reply is sent
                                // from this branch; any answer has to come through onGetUserInfo.
                                listener.queryUserInfo(gameHandle.launcher);
                            } else {
                                onGetUserInfo(GameLauncher.CODE_GET_USER_INFO,
                                        "getUserInfo fail");
                            }
                        }
                    }
                });
            }
        }
    }

    public static void onGetUserInfo(final int errorCode, final String message) {
        // Carries the user-info outcome to native through the GL-thread and queue relay; the
        // fallback branch in _onJniGetUserInfo calls it with a fixed failure message.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnGetUserInfo(errorCode, message);
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnGetUserInfo(int errorCode, String message);
    // END

    // AUTHORIZE
    private static void _onJniAuthorize(final String permissionJson) {
        // Starts a permission request on the UI thread. It needs both a permission listener and
        // the permission handler on GameHandle; if either is missing, nothing is reported back.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            GameHandleInternal.CorePermissionListener listener =
                                    gameHandle.permissionListener.get();
                            if (listener != null &&
                                    gameHandle.permissionHelper != null) {
                                GamePermissionHandler permission = gameHandle.permissionHelper;
                                // The handler gets the current listener before the request starts,
                                // so a listener left from an earlier request is replaced.
                                permission.corePermissionListener = listener;
                                try {
                                    // Only the first array element is used as the scope: for
                                    // ["a","b"] the request is for "a" and "b" is ignored.
                                    // Malformed JSON or an empty array throws JSONException, which
                                    // goes to the catch below.
                                    JSONArray array = new JSONArray(permissionJson);
                                    String scope = array.getString(0);
                                    permission.requestPermission(scope);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Parse failures are reported through the handler with a fixed
                                    // message and null name and extra, not through onAuthorize
                                    // directly.
                                    permission.notifyAuthorize("invalid permission string",
                                            null, null);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public static void onAuthorize(final String name,
                                   final String message,
                                   final String extra) {
        // Delivers name, message and extra to native through the same relay; all three strings
        // pass through unchanged.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnAuthorize(name, message, extra);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnAuthorize(String name, String message, String extra);
    // END

    // OPEN SETTING
    private static void _onJniOpenSetting() {
        // Builds the permission map shown by the host's settings dialog on the UI thread. It needs
        // the permission listener and settingsHelper, and the listener is installed on
        // settingsHelper before the dialog opens.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            GameHandleInternal.CorePermissionListener listener =
                                    gameHandle.permissionListener.get();
                            if (listener != null &&
                                    gameHandle.settingsHelper != null) {
                                PermissionManager2 settings = gameHandle.settingsHelper;
                                settings.corePermissionListener = listener;
                                // The raw map is keyed by permission string for the current app
                                // ID, and each key is converted to a CocosGameHandle.Permission
                                // for the dialog.
                                Map<String, Boolean> rawPermissions = listener.getAllPermission(
                                        GameHandle.getInstance().getAppID());
                                Map<CocosGameHandle.Permission,
                                        Boolean> permissions = new HashMap<>();
                                for (String key: rawPermissions.keySet()) {
                                    CocosGameHandle.Permission permission = PermissionManager2.fromPermissionKey(key);
                                    Boolean value = rawPermissions.get(key);
                                    // A permission counts as on only if the stored flag is true
                                    // and the matching system permission is granted now; for
                                    // example, true with the system permission denied becomes
                                    // false. The Boolean is unboxed here, so the map must not hold
                                    // null values.
                                    if (value) {
                                        String systemPermission = PermissionManager2.toSystemPermission(permission);
                                        if (PermissionManager2.hasPermissions(Cocos2dxActivity.getContext(), systemPermission)) {
                                            permissions.put(permission, true);
                                        } else {
                                            permissions.put(permission, false);
                                        }
                                    } else {
                                        permissions.put(permission, false);
                                    }
                                }
                                // Without a dialog listener the request fails at once with code 1;
                                // with one, reporting the outcome is left to that listener.
                                if (settings.settingDialogListener != null) {
                                    settings.settingDialogListener
                                            .onSettingDialogOpen(settings, permissions);
                                } else {
                                    onOpenSetting(1,
                                            "open setting dialog fail");
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public static void onOpenSetting(final int code, final String message) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnOpenSetting(code, message);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnOpenSetting(int code, String message);
    // END

    // GET SETTING
    private static void _onJniGetSetting() {
        // Applies the same two-level check as the open-setting path, but the result goes back as a
        // JSON object keyed by the raw permission strings. Nothing is reported when the listener
        // or settingsHelper is missing.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            GameHandleInternal.CorePermissionListener listener =
                                    gameHandle.permissionListener.get();
                            if (listener != null &&
                                    gameHandle.settingsHelper != null) {
                                Map<String, Boolean> permissions = listener.getAllPermission(
                                        GameHandle.getInstance().getAppID());
                                JSONObject settings = new JSONObject();
                                try {
                                    for (String key: permissions.keySet()) {
                                        Boolean value = permissions.get(key);
                                        // As with the dialog map, a true flag still becomes false
                                        // if the system permission is not granted now, and a null
                                        // value would throw when unboxed.
                                        if (value) {
                                            CocosGameHandle.Permission permission = PermissionManager2.fromPermissionKey(key);
                                            String systemPermission = PermissionManager2.toSystemPermission(permission);
                                            settings.put(key, PermissionManager2.hasPermissions(Cocos2dxActivity.getContext(), systemPermission));
                                        } else {
                                            settings.put(key, false);
                                        }
                                    }
                                    // Code 0 means success and carries the JSON text as the
                                    // message, for example {"k":false} when the one stored flag is
                                    // off.
                                    onGetSetting(0, settings.toString());
                                } catch (JSONException e) {
                                    // Code 1 replaces the JSON with a fixed error text; the partly
                                    // built object is discarded.
                                    onGetSetting(1, "map convert jsonObject error");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Relays the settings code and message to native through the GL-thread queue, gated on
     * nativeReady.
     */
    public static void onGetSetting(final int code, final String message) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnGetSetting(code, message);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnGetSetting(int code, String message);
    // END

    // LOCATION
    private static void _onJniGetLocation(final String coordType, final boolean includeAltitude) {
        // Starts a location request on the UI thread, passing the coordinate type and altitude
        // flag through unchanged. The helper receives the Cocos2dx activity; the GameHandle
        // activity is used only to post. onGetLocation is the matching relay back toward native.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LocationHelper.start(Cocos2dxHelper.getActivity(), coordType,
                                includeAltitude);
                    }
                });
            }
        }
    }

    /**
     * Passes the location string to native unchanged; its format is whatever the caller built.
     */
    public static void onGetLocation(final String location) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnGetLocation(location);
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnGetLocation(String location);

    // END

    // SYSTEM-INFO
    public static String _onJniGetSystemInfo(int type) {
        // Runs on the calling thread and returns whatever SystemInfoHelper builds for the numeric
        // type, with no GameHandle or null-activity check here.
        Activity activity = Cocos2dxHelper.getActivity();
        return SystemInfoHelper.getSystemInfo(activity,type);
    }
    // END

    // TEXT
    public static float _onJniGetTextLineHeight(String fontName, String svgStrokeLinecap, float strokeWidth, String fontFillColor, String text) {
        // Synchronous pass-through to the canvas implementation, so the measurement runs on the
        // calling thread.
        return CanvasRenderingContext2DImpl.getTextLineHeight(fontName, svgStrokeLinecap, strokeWidth, fontFillColor, text);
    }

    // NETWORK
    private static String _onJniGetNetworkType() {
        // Runs synchronously and requires a live Cocos2dx activity, because its application
        // context is taken directly.
        Context context = Cocos2dxHelper.getActivity().getApplicationContext();
        return NetworkUtils.getNetworkType(context);
    }

    /**
     * Unlike the relayed callbacks, this native entry is public and is not wrapped in the
     * GL-thread queue or the nativeReady check in this class.
     */
    public static native void nativeOnNetworkStatusChange(String networkType);
    // END

    // SCREEN
    private static float _onJniGetScreenBrightness() {
        // Reads brightness synchronously from the Cocos2dx activity on the calling thread.
        Activity activity = Cocos2dxHelper.getActivity();
        return ScreenBrightnessHelper.getScreenBrightness(activity);
    }

    private static void _onJniSetScreenBrightness(final float brightness) {
        // Applies a brightness change on the UI thread. The value is first clamped into the 0 to 1
        // range, then written either to this window or to the system-wide setting, depending on
        // the auto-brightness mode and the API level. No result is reported to native.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Cocos2dx activity is read again inside the task and used for both
                        // the mode check and the update; the GameHandle activity only posts the
                        // task.
                        Activity currentActivity = Cocos2dxHelper.getActivity();
                        float value = brightness;
                        // Clamps into [0,1]: −0.2 becomes 0, 1.7 becomes 1, and 0.4 is kept.
                        if (value <= 0) {
                            value = 0;
                        } else if (value >= 1) {
                            value = 1;
                        }
                        // The window attribute is used when auto brightness is on or on API 23 and
                        // newer, and it affects only this window. Only older devices in manual
                        // mode take the system-setting branch.
                        if (ScreenBrightnessHelper.isAutoBrightnessEnabled(currentActivity)
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            WindowManager.LayoutParams lp = currentActivity.getWindow()
                                    .getAttributes();
                            lp.screenBrightness = value;
                            currentActivity.getWindow().setAttributes(lp);
                        } else {
                            // Scales to the 0–255 system range, and the cast truncates: 0.5 gives
                            // 127 and 1 gives 255.
                            int brightnessInt = (int) (value * 255);
                            ContentResolver contentResolver = currentActivity
                                    .getContentResolver();
                            try {
                                // Writing system settings can throw a SecurityException without
                                // the needed permission; the exception is only printed, so the
                                // change silently does not happen.
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, brightnessInt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }
    // END

    // CLIPBOARD
    private static void _onJniSetClipboardData(final String text) {
        // Copies the text as a plain-text clip with a null label on the UI thread; errors are
        // printed and no completion is sent to native.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) Cocos2dxHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(null, text);
                            clipboard.setPrimaryClip(clip);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private static void _onJniGetClipboardData() {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the clipboard on the UI thread and always ends by pushing one
                        // result, with null when nothing could be read.
                        Activity currentActivity = Cocos2dxHelper.getActivity();
                        String text = null;
                        try {
                            // Gets a handle to the clipboard service.
                            ClipboardManager clipboard = (ClipboardManager)
                                    currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    
                            // Gets the primary clip
                            ClipData clip = clipboard.getPrimaryClip();
                            
                            // Only the first item of the clip is read; a missing clip or one with
                            // zero items leaves text null.
                            if(clip != null && clip.getItemCount() > 0){
                                // Gets the clipboard as text.
                                ClipData.Item item = clip.getItemAt(0);
                                // coerceToText also turns non-text items, such as URIs or intents,
                                // into text instead of skipping them.
                                text = item.coerceToText(currentActivity).toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            text = null;
                        }
                        // Each request that reaches this task produces exactly one push, including
                        // the null cases, so native can tell an empty read from a pending one.
                        pushClipboardData(text);
                    }
                });
            }
        }
    }

    public static void pushClipboardData(final String text) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnGetClipboardData(text);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnGetClipboardData(String text);
    // END

    // COMPASS
    private static void _onJniStartCompass() {
        // Starts the compass helper on the UI thread with the Cocos2dx activity; the GameHandle
        // activity is used only to post the task.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CompassHelper.start(Cocos2dxHelper.getActivity());
                    }
                });
            }
        }
    }

    private static void _onJniCompassChange() {
        // Differs from the start request only in calling CompassHelper.startIfStopped instead of
        // start.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CompassHelper.startIfStopped(Cocos2dxHelper.getActivity());
                    }
                });
            }
        }
    }

    private static void _onJniStopCompass() {
        // Stops the compass helper on the UI thread and passes false as its second argument.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CompassHelper.stop(Cocos2dxHelper.getActivity(), false);
                    }
                });
            }
        }
    }

    public static void pushCompassChange(final float data) {
        // Each heading sample becomes its own queued native call; nothing is merged here, so every
        // sensor sample adds one task.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnCompassChangeData(data);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnCompassChangeData(float data);
    // END

    // ACCELEROMETER
    private static void _onJniStartAccelerometer(final int interval) {
        // The interval is forwarded unchanged to AccelerometerHelper.start on the UI thread.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccelerometerHelper.start(Cocos2dxHelper.getActivity(), interval);
                    }
                });
            }
        }
    }

    private static void _onJniAccelerometerChange() {
        // Calls AccelerometerHelper.startDefault, which takes no interval, instead of start.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccelerometerHelper.startDefault(Cocos2dxHelper.getActivity());
                    }
                });
            }
        }
    }

    private static void _onJniStopAccelerometer() {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccelerometerHelper.stop(Cocos2dxHelper.getActivity(), false);
                    }
                });
            }
        }
    }

    /**
     * Queues one native call per x, y, z sample, using the same relay as the compass data.
     */
    public static void pushAccelerometer(final float x, final float y, final float z) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnAccelerometer(x, y, z);
                            }
                        }
                    });
                }
            });
        }
    }

    public static native void nativeOnAccelerometer(float x, float y, float z);
    // END

    // CHOOSE IMAGE
    private static void _onJniGetApiVersion(final String apiName) {
        // Only chooseImage is versioned: level 2 when the V2 listener is present, else 1 for the
        // V1 listener, else 0. Any other API name reports 0. The level is always sent back, even
        // when it is 0, and apiName must be non-null because equals is called on it.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            int level = 0;
                            if (apiName.equals("chooseImage")) {
                                if (gameHandle.chooseImageListenerV2.get() != null) {
                                    level = 2;
                                } else if (gameHandle.chooseImageListener.get() != null) {
                                    level = 1;
                                }
                            }
                            onGetApiVersionComplete(apiName, level);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts image picking once the external-storage write permission is granted. If it is not
     * granted yet, the request is parked on GameHandle and a permission request is raised.
     */
    private static void _onJniChooseImage(final int max, String imageSourceTypes) {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                // Source types arrive newline-separated and are split on the calling thread before
                // the UI hop: "a\nb" becomes [a, b], and an empty string yields a single empty
                // entry.
                final ArrayList<String> sourceTypesList = new ArrayList<>(Arrays.asList(imageSourceTypes.split("\n")));
                // count and sourceType are the Bundle keys handed to chooseImage now or stashed on
                // GameHandle for later.
                final Bundle args = new Bundle();
                args.putInt("count", max);
                args.putStringArrayList("sourceType", sourceTypesList);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            Context context = Cocos2dxActivity.getContext();
                            String[] permissions = new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            boolean result = true;
                            // From API 23 the runtime permission must be granted; below that it is
                            // treated as granted and only a warning is logged.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                for (int i = 0; i <= 0; i++) {
                                    String permission = permissions[i];
                                    if (permission.equals("userInfo")) {
                                        break;
                                    } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                                        result = false;
                                        break;
                                    }
                                }
                            } else {
                                Log.w(GameHandle.logTag, "_hasPermissions: API version < M, returning true by default");
                            }
                            // When granted, picking starts now with the prepared Bundle.
                            if (result) {
                                gameHandle.chooseImage(args);
                            } else {
                                // The Bundle and the pending flag stay on GameHandle so that
                                // whoever handles the permission result can resume the pick; this
                                // method does not resume it.
                                gameHandle.savedBundle = args;
                                gameHandle.storagePermissionPending = true;
                                ActivityCompat.requestPermissions(
                                        Cocos2dxHelper.getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        65505); // its own code: 65501 answers authorize
                            }
                        }
                    }
                });
            }
        }
    }

    private static void _onJniSaveImage(final String filePath) {
        // Runs on the UI thread of the Cocos2dx activity directly, unlike the requests that post
        // through GameHandle, and reports exactly one completion per call when that activity
        // exists.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean result = true;
                    String path = filePath;

                    final BitmapFactory.Options options = new BitmapFactory.Options();

                    // A bounds-only decode reads the header without allocating pixels; outWidth
                    // stays −1 when the file is missing or not a decodable image, and that is the
                    // image test below.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(path, options);

                    boolean isImage = options.outWidth != -1;

                    if(isImage){
                        File file = new File(path);
                        File dir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM);
                        // The copy keeps the source file name inside the public DCIM directory,
                        // for example /a/b/pic.png targets DCIM/pic.png, so a file of the same
                        // name there becomes the copy target.
                        File newFile = new File(dir.getAbsolutePath() + "/" + file.getName());

                        // Creates DCIM when it is absent; if it neither exists nor can be made,
                        // the result is false and no copy is tried.
                        if(dir.exists() || dir.mkdirs()){
                            try {
                                FileUtils.copyFile(file, newFile);
                                // The media-scanner broadcast makes the new file visible to
                                // gallery apps and is sent only after a successful copy.
                                Cocos2dxHelper.getActivity()
                                        .sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                            } catch (IOException e) {
                                result = false;
                                e.printStackTrace();
                            }
                        } else {
                            result = false;
                        }
                    }else{
                        result = false;
                    }

                    // True only when the decode check, the directory step and the copy all
                    // succeeded.
                    onSaveImageComplete(result);
                }
            });
        }
    }

    /**
     * Preview URLs arrive newline-separated and are split on the calling thread; current is passed
     * through unchanged. Both the preview listener and resourceManager are needed, otherwise
     * completion false is reported at once.
     */
    private static void _onJniPreviewImage(final int current, String urlList) {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                final ArrayList<String> imageUrlList = new ArrayList<>(Arrays.asList(urlList.split("\n")));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            CocosGameHandle.GamePreviewImageListener listener
                                    = gameHandle.previewImageListener.get();
                            if (listener != null && gameHandle.resourceManager != null) {
                                listener.onPreviewImage(gameHandle.resourceManager, current, imageUrlList);
                            } else {
                                onPreviewImageComplete(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Relays the API name and its level, 0, 1 or 2, back to native through the queue.
     */
    public static void onGetApiVersionComplete(final String apiName, final int versionLevel) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnGetApiVersionComplete(apiName, versionLevel);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the chooser's result string to native unchanged; its format is set by the caller.
     */
    public static void onChooseImageComplete(final String result) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnChooseImageComplete(result);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reports the save outcome from _onJniSaveImage to native through the GL-thread queue.
     */
    public static void onSaveImageComplete(final boolean result) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnSaveImageComplete(result);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Used directly when preview cannot start; otherwise whoever handles the preview calls it.
     */
    public static void onPreviewImageComplete(final boolean success) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnPreviewImageComplete(success);
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnGetApiVersionComplete(String apiName, int version);
    private static native void nativeOnChooseImageComplete(String result);
    private static native void nativeOnSaveImageComplete(boolean result);
    private static native void nativeOnPreviewImageComplete(boolean success);
    // END

    // SUBPACKAGE
    private static void _onJniLoadSubpackage(final String name) {
        // Passes a subpackage load to the host listener on the UI thread, or reports that it is
        // unsupported.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            CocosGameHandle.GameLoadSubpackageListener listener
                                    = gameHandle.loadSubpackageListener.get();
                            if (listener != null && gameHandle.subpackageLoader != null) {
                                // The name is stored on the shared loader before the listener
                                // runs, so the loader always holds the most recent request's name;
                                // a second request before the first finishes overwrites it.
                                gameHandle.subpackageLoader.name = name;
                                listener.onLoadSubpackage(gameHandle.subpackageLoader, name);
                            } else {
                                // Without a listener or loader, completion is reported at once
                                // with a fixed message; the same method carries both success and
                                // failure messages.
                                JNI.onLoadSubpackageComplete(name, "loadSubpackage is not support");
                            }
                        }
                    }
                });
            }
        }
    }

    public static void onLoadSubpackageComplete(final String name, final String message) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnLoadSubpackageComplete(name, message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reports bytes written so far and the expected total, for example 512 of 2048 is a quarter;
     * each update becomes its own queued native call.
     */
    public static void onLoadSubpackageProgressUpdate(final long progress, final long totalBytesExpectedToWrite) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnLoadSubpackageProgressUpdate(progress, totalBytesExpectedToWrite);
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnLoadSubpackageComplete(String name, String message);
    private static native void nativeOnLoadSubpackageProgressUpdate(long progress, long totalBytesExpectedToWrite);
    // END

    // DELEGATE
    private static void _OnV8Start() {
    }


    public static String _onJniGetBatteryInfo() {
        String data = null;
        try {
            JSONObject batteryInfo = new JSONObject();
            // The level fraction is scaled to a percent and truncated: 0.876 gives 87.
            batteryInfo.put("level", (int) (Cocos2dxHelper.getBatteryLevel() * 100.0f));
            batteryInfo.put("isCharging", Cocos2dxHelper.isCharging());
            data = batteryInfo.toString();
        } catch (JSONException e) {

        }
        // A JSONException leaves data null, and that null is returned as is.
        return data;
    }

    // AUDIO_ENGINE
    public static Object _onJniGetAudioEngineStream(String path, int id) {
        // Returns the player as a plain Object; the dispatch methods below expect that same object
        // back and cast it to AudioStreamPlayer.
        return AudioStreamPlayer.create(path, id);
    }

    /**
     * The audio-stream callbacks call native directly on whatever thread invokes them, with no
     * GL-thread hop and no nativeReady check, unlike the relays above.
     */
    public static void onExecuteAudioEngineStreamPraparedCallback(int id, boolean result, boolean user, float duration, int audioId, String path) {
        nativeExecuteAudioEngineStreamPreparedCallback(id, result, user, duration, audioId, path);
    }

    public static void onExecuteAudioEngineStreamCallback(int id, int index) {
        nativeExecuteAudioEngineStreamCallback(id, index);
    }

    public static void onExecuteAudioEngineStreamErrorCallback(int id, int what, int extra, String detailMsg) {
        nativeExecuteAudioEngineStreamErrorCallback(id, what, extra, detailMsg);
    }

    private native static void nativeExecuteAudioEngineStreamPreparedCallback(int id, boolean result, boolean user, float duration, int audioId, String path);

    private native static void nativeExecuteAudioEngineStreamCallback(int id, int index);

    private native static void nativeExecuteAudioEngineStreamErrorCallback(int id, int what, int extra, String detailMsg);

    public static void _onJniAudioEngineStreamVoidMethod(Object obj, String method) {
        // A null obj returns early, while an object of another type fails this cast with
        // ClassCastException.
        AudioStreamPlayer player = (AudioStreamPlayer) obj;
        if (player == null) {
            return;
        }
        // Dispatches on the method-name string, and an unknown name does nothing. After
        // removeAudioEngineStream the mediaPlayer is null, so any later call on the same object
        // that touches it throws.
        if ("removeAudioEngineStream".equals(method)) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        } else if ("play".equals(method)) {
            player.play();
        } else if ("stop".equals(method)) {
            // stop and pause clear pendingStart and resume sets it, so the flag follows the last
            // state that was asked for.
            player.pendingStart = false;
            player.mediaPlayer.stop();
        } else if ("pause".equals(method)) {
            player.pendingStart = false;
            player.mediaPlayer.pause();
        } else if ("resume".equals(method)) {
            player.pendingStart = true;
            // resume calls start only when the player is not already playing.
            if (!player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.start();
            }
        } else if ("play".equals(method)) {
            player.play();
        }

    }

    public static float _onJniAudioEngineStreamFloatMethod(Object obj, String method) {
        // Returns 0 for a null obj or an unknown method name.
        float data = 0.0f;
        AudioStreamPlayer player = (AudioStreamPlayer) obj;
        if (player == null) {
            return data;
        }
        if ("getDuration".equals(method)) {
            data = player.getDuration();
        } else if ("getCurrentTime".equals(method)) {
            // Converts milliseconds to seconds: 2500 ms gives 2.5.
            data = (float) player.mediaPlayer.getCurrentPosition() / 1000;
        } else if ("getBuffered".equals(method)) {
            // Turns a buffered percent into a fraction: 75 gives 0.75.
            data = (float) player.bufferPercent / 100;
        }
        return data;
    }

    public static void _onJniAudioEngineStreamVoidMethodWithIntParam(Object obj, String method, int value) {
        AudioStreamPlayer player = (AudioStreamPlayer) obj;
        if (player == null) {
            return;
        }
        // setCurrentTime takes whole seconds. While not playing, the value is only stored in
        // seekSeconds instead of seeking; while playing it seeks now, so 3 becomes seekTo(3000)
        // ms. value*1000 is int arithmetic and overflows above 2,147,483 seconds.
        if ("setCurrentTime".equals(method)) {
            if (!player.mediaPlayer.isPlaying()) {
                player.seekSeconds = value;
            } else {
                player.mediaPlayer.seekTo(value * 1000);
            }
        } else if ("setAudioId".equals(method)) {
            // setAudioId just records the id on the player; no other name changes anything.
            player.audioId = value;
        }
    }

    /**
     * Applies one volume to both the left and right channels; the method name is ignored.
     */
    public static void _onJniAudioEngineStreamSetVolume(Object obj, String method, float value) {
        AudioStreamPlayer player = (AudioStreamPlayer) obj;
        if (player == null) {
            return;
        }
        player.mediaPlayer.setVolume(value, value);
    }

    /**
     * Sets looping on the media player directly; the method name is ignored.
     */
    public static void _onJniAudioEngineStreamSetLoop(Object obj, String method, boolean value) {
        AudioStreamPlayer player = (AudioStreamPlayer) obj;
        if (player == null) {
            return;
        }
        player.mediaPlayer.setLooping(value);
    }

    // END

    // INPUT-BOX
    private static void _onJniUpdateEditBoxText(final String text) {
        // Hops to the UI thread of the Cocos2dx activity before handing over the text; with no
        // activity the text is dropped.
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxEditBox.a(text);
                }
            });
        }
    }

    /**
     * Sends only an editing flag back to native, not the text.
     */
    public static void onUpdateEditBoxText(final boolean editing) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnUpdateEditBoxText(editing);
                            }
                        }
                    });
                }
            });
        }
    }

    private static native void nativeOnUpdateEditBoxText(boolean editing);
    // END

    // FOR DEVELOPER
    private static void _onJniCallCustomCommand(final int callbackId, Object data) {
        // The cast to Bundle runs on the calling thread, so a non-Bundle throws there before any
        // hop. A callback tied to callbackId is built either way. With no listener it fails at
        // once with "unsupport"; otherwise completing it is up to the listener.
        final Bundle bundle = (Bundle) data;
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            CocosGameHandle.GameCustomCommandListener listener
                                    = gameHandle.customCommandListener.get();
                            CustomCommandCallback callback = new CustomCommandCallback(callbackId);
                            if (listener == null) {
                                callback.failure("unsupport");
                            } else {
                                listener.onCallCustomCommand(callback, bundle);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the Bundle, result and message to native together with the callbackId given at
     * request time, through the usual queue relay.
     */
    public static void onCallCustomCommandComplete(final Bundle data,
                                                   final int callbackId,
                                                   final boolean result,
                                                   final String message) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnCallCustomCommandComplete(data, callbackId, result, message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Queues a script and its args for native in the Java-to-native direction, gated on
     * nativeReady like the result relays.
     */
    public static void runScript(final String script, final Object args) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeReady) {
                                nativeOnRunScript(script, args);
                            }
                        }
                    });
                }
            });
        }
    }

    private static void _onJniRunScriptComplete(final Object listener,
                                                final boolean success,
                                                final String result,
                                                final Object bundle,
                                                final String errorMessage) {
        // Hands the listener object and outcome to GameHandle.notifyRunScriptResult on the UI
        // thread; if no GameHandle exists either when posting or when running, the result is
        // dropped.
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            Activity activity = gameHandle.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameHandle gameHandle = GameHandle.getInstance();
                        if (gameHandle != null) {
                            GameHandle.notifyRunScriptResult(
                                    listener, success, result, bundle, errorMessage);
                        }
                    }
                });
            }
        }
    }

    private static native void nativeOnCallCustomCommandComplete(Bundle data, int callbackId, boolean result, String message);
    private static native void nativeOnRunScript(String script, Object args);
    // END

    static native void nativeSetClassLoaderFrom(ClassLoader paramClassLoader);

    static native void nativeSetAppEnv(String[] strings);

    /**
     * Makes the native start call on the GL thread only on API 23 and newer and only when a
     * Cocos2dx activity exists. It bypasses PendingTaskQueue and the nativeReady check.
     */
    static void startThreadForJavaStackTrace() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
            if (activity != null) {
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeStartThreadForJavaStackTrace();
                    }
                });
            }
        }
    }

    private native static void nativeStartThreadForJavaStackTrace();

    private static void _onSaveJavaStackTrace(String fileName) {
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            // Writes the trace next to the crash dump with a .java suffix; for example, a
            // crashDumpPath of /d/x.dmp gives /d/x.dmp.java.
            String stPath = String.format("%s.java", gameHandle.crashDumpPath);
            String stackTrace = ThreadStackUtils.getThreadStackTrace(fileName);
            // An empty or null trace writes nothing. Try-with-resources closes the writer, and an
            // IOException is only printed.
            if (!TextUtils.isEmpty(stackTrace)) {
                try (FileWriter out = new FileWriter(stPath)) {
                    out.write(stackTrace);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String _onGetCrashDumpSavePath() {
        // Never returns null: a missing handle or a null path yields the empty string.
        String path = "";
        GameHandle gameHandle = GameHandle.getInstance();
        if (gameHandle != null) {
            path = gameHandle.crashDumpPath;
            if (path == null) {
                path = "";
            }
        }
        return path;
    }
}
