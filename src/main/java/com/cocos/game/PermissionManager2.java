/*
 * Maps game permissions between three names (the enum, a game-side key such as "camera", and an
 * Android manifest permission) and drives the request flow for them. changePermission records the
 * change in the game store through corePermissionListener, then either reports it at once or asks
 * Android, remembering the system name in pendingPermission. onRequestPermissionsResult reports a
 * plain denial or a grant to settingDialogListener, while a permanent denial shows the host's tip
 * dialog or a built-in AlertDialog that can open the app settings screen. finish checks the stored
 * permissions against Android and sends them as JSON through JNI.onOpenSetting.
 */
package com.cocos.game;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionManager2 implements
        CocosGameHandle.GameAuthDialogHandle,
        CocosGameHandle.GameAuthoritySettingHandle {

    private static String TAG = PermissionManager2.class.getSimpleName();
    /**
     * Code for in-app permission requests; onRequestPermissionsResult drops results carrying any
     * other code, including REQUEST_CODE_IN_APP_SETTING.
     */
    private static final int REQUEST_CODE_IN_APP = 65503;
    static final int REQUEST_CODE_IN_APP_SETTING = 65504;

    /**
     * System permission name of the last request sent to Android or to the settings screen;
     * nothing in this class clears it.
     */
    String pendingPermission;
    /**
     * Default title, message and button texts of the built-in dialog shown after a permanent
     * denial.
     */
    private String tipMessage = "如果没有请求的权限，这个应用程序可能无法正常工作。打开app设置界面，修改app权限。";
    private String dialogTitle = "权限要求";
    private String allowLabel = "允许";
    private String denyLabel = "拒绝";

    /**
     * The tip listener replaces the built-in dialog, the setting listener receives permission
     * changes, and the core listener reads and writes the game's stored permissions and must be
     * set before changePermission or finish run.
     */
    CocosGameHandle.GameOpenSysPermTipDialogListener sysPermTipDialogListener;
    CocosGameHandle.GameOpenSettingDialogListener settingDialogListener;
    GameHandleInternal.CorePermissionListener corePermissionListener;

    static boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only the first permission is checked
            String perm = perms[0];
            // "userInfo" is not an Android permission, so it counts as granted.
            if(perm.equals("userInfo")) {
                return true;
            } else if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            Log.w(TAG, "_hasPermissions: API version < M, returning true by default");
            return true;
        }
    }

    private void notifyPermissionChanged(
            CocosGameHandle.Permission permission, boolean enable) {

        // Changes are dropped when no setting listener is set.
        if (settingDialogListener != null) {
            settingDialogListener.onPermissionChanged(permission, enable);
        }
    }

    final void notifyPermissionChangedByKey(String permKey, boolean enable) {
        // A name outside the five mapped ones gives a null permission, which is passed on
        // unchanged.
        CocosGameHandle.Permission permission = fromSystemPermission(permKey);
        notifyPermissionChanged(permission, enable);
    }

    /**
     * WRITE_PHOTOS_ALBUM maps to WRITE_EXTERNAL_STORAGE, LOCATION to ACCESS_FINE_LOCATION, and
     * USER_INFO to the plain key "userInfo".
     */
    static String toSystemPermission(CocosGameHandle.Permission permission) {
        String permKey = null;
        switch (permission) {
            case USER_INFO:
                permKey = "userInfo";
                break;
            case RECORD:
                permKey = Manifest.permission.RECORD_AUDIO;
                break;
            case WRITE_PHOTOS_ALBUM:
                permKey = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case CAMERA:
                permKey = Manifest.permission.CAMERA;
                break;
            case LOCATION:
                permKey = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        return permKey;
    }

    /**
     * Gives the key stored by corePermissionListener, e.g. CAMERA gives "camera".
     */
    private static String toPermissionKey(CocosGameHandle.Permission permission) {
        String permKey = null;
        switch (permission) {
            case USER_INFO:
                permKey = "userInfo";
                break;
            case RECORD:
                permKey = "record";
                break;
            case WRITE_PHOTOS_ALBUM:
                permKey = "writePhotosAlbum";
                break;
            case CAMERA:
                permKey = "camera";
                break;
            case LOCATION:
                permKey = "location";
        }

        return permKey;
    }

    /**
     * Inverse of toSystemPermission; other names give null, and a null name throws
     * NullPointerException from the string switch.
     */
    private static CocosGameHandle.Permission fromSystemPermission(String permKey) {
        CocosGameHandle.Permission permission = null;
        switch (permKey) {
            case "userInfo":
                permission = CocosGameHandle.Permission.USER_INFO;
                break;
            case Manifest.permission.RECORD_AUDIO:
                permission = CocosGameHandle.Permission.RECORD;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permission = CocosGameHandle.Permission.WRITE_PHOTOS_ALBUM;
                break;
            case Manifest.permission.CAMERA:
                permission = CocosGameHandle.Permission.CAMERA;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permission = CocosGameHandle.Permission.LOCATION;
        }
        return permission;
    }

    /**
     * Inverse of toPermissionKey, used by finish to turn stored keys back into the enum; unknown
     * keys give null.
     */
    static CocosGameHandle.Permission fromPermissionKey(String permKey) {
        CocosGameHandle.Permission permission = null;
        switch (permKey) {
            case "userInfo":
                permission = CocosGameHandle.Permission.USER_INFO;
                break;
            case "record":
                permission = CocosGameHandle.Permission.RECORD;
                break;
            case "writePhotosAlbum":
                permission = CocosGameHandle.Permission.WRITE_PHOTOS_ALBUM;
                break;
            case "camera":
                permission = CocosGameHandle.Permission.CAMERA;
                break;
            case "location":
                permission = CocosGameHandle.Permission.LOCATION;
                break;
        }
        return permission;
    }

    // true when any of the permissions will not show a rationale any more
    private static boolean anyPermanentlyDenied(@NonNull List<String> perms) {
        for (String perm : perms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Cocos2dxHelper.getActivity(), perm)) {
                return true;
            }
        }
        return false;
    }

    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull final String[] permissions,
                                                 @NonNull int[] grantResults) {

        if (requestCode != REQUEST_CODE_IN_APP) {
            return;
        }

        List<String> positives = new ArrayList<>();
        List<String> negatives = new ArrayList<>();

        // Splits the answer by grant result, index by index; grantResults is read at each index of
        // permissions.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                positives.add(perm);
            } else {
                negatives.add(perm);
            }
        }

        // A denial outranks any grants in the same batch, and only one name is reported: for
        // [CAMERA granted, RECORD_AUDIO denied] the listener hears RECORD false and nothing about
        // CAMERA.
        if (!negatives.isEmpty()) {
            String[] array = negatives.toArray(new String[negatives.size()]);

            boolean neverAsk = anyPermanentlyDenied(negatives);
            if (!neverAsk) {
                // Denied but Android may still ask again: report the first denied permission as
                // off.
                notifyPermissionChangedByKey(array[0], false);

            } else {
                // Copies the host's tip listener, if any, into GameHandle.settingsHelper; when
                // that helper is this instance, the check below sees it.
                GameHandle gameHandle = GameHandle.getInstance();
                if (gameHandle != null) {
                    CocosGameHandle.GameOpenSysPermTipDialogListener tipListener = gameHandle.openSysPermTipListener.get();
                    if (tipListener != null) {
                        if (null != gameHandle.settingsHelper) {
                            gameHandle.settingsHelper.sysPermTipDialogListener = tipListener;
                        }
                    }
                }

                if (sysPermTipDialogListener != null) {
                    // The tip dialog and both buttons below use permissions[0], the first
                    // permission of the request, which need not be the denied one.
                    CocosGameHandle.Permission permission = fromSystemPermission(permissions[0]);
                    sysPermTipDialogListener.onAuthDialogShow(this, permission);

                } else {
                    // Allow opens the app settings screen through handleSystemPermission; Deny
                    // reports the permission as off. The dialog is not cancellable, so only its
                    // buttons close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.e());
                    builder.setIcon(null);
                    builder.setTitle(dialogTitle);
                    builder.setMessage(tipMessage);
                    builder.setCancelable(false);

                    builder.setPositiveButton(allowLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            CocosGameHandle.Permission permission = fromSystemPermission(permissions[0]);
                            handleSystemPermission(permission, true);
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(denyLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            CocosGameHandle.Permission permission = fromSystemPermission(permissions[0]);
                            handleSystemPermission(permission, false);
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }

        } else if (!positives.isEmpty()) {
            // Every permission was granted: report the first one as on.
            String perm = positives.get(0);
            notifyPermissionChangedByKey(perm, true);
        }
    }

    @Override
    public final void changePermission(CocosGameHandle.Permission permission, boolean enable) {
        final String permKey = toPermissionKey(permission);

        String gameAppId = GameHandle.getInstance().getAppID();

        // The game store gets the permission key; the system side is asked under the mirrored
        // system name.
        if (enable) { // try to enable game's permission setting
            // updatePermission takes one array of keys to add and one to remove; the unused side
            // is null.
            corePermissionListener.updatePermission(gameAppId, new String[]{permKey}, null);
        } else { // try to remove game's permission setting
            corePermissionListener.updatePermission(gameAppId, null, new String[]{permKey});
        }

        String systemPermission = PermissionManager2.toSystemPermission(permission);

        if (enable) {
            // A grant seen through either context, first Cocos2dxActivity.e(), then
            // Cocos2dxHelper.getActivity(), is reported as on without asking Android.
            if (PermissionManager2.hasPermissions(Cocos2dxActivity.e(), systemPermission)) {
                notifyPermissionChanged(permission, true);

            } else if (PermissionManager2.hasPermissions(Cocos2dxHelper.getActivity(),
                    systemPermission)) {
                notifyPermissionChanged(permission, true);

            } else {
                // Holds the system name, as handleSystemPermission does.
                pendingPermission = systemPermission;
                // Android delivers the answer to onRequestPermissionsResult under
                // REQUEST_CODE_IN_APP.
                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(),
                        new String[]{systemPermission}, REQUEST_CODE_IN_APP);
            }

        } else {
            // Turning off leaves the Android grant untouched; only the store and the listener are
            // updated.
            notifyPermissionChanged(permission, false);
        }
    }

    @Override
    public final void handleSystemPermission(@NonNull CocosGameHandle.Permission permission, boolean openSetting) {
        if (openSetting) {
            // The settings screen result comes back under REQUEST_CODE_IN_APP_SETTING, which
            // onRequestPermissionsResult ignores and GameHandle.onActivityResult checks under the
            // system name.
            pendingPermission = toSystemPermission(permission);

            // ACTION_APPLICATION_DETAILS_SETTINGS with a package URI opens this app's own settings
            // page.
            Cocos2dxHelper.getActivity().startActivityForResult(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", Cocos2dxHelper.getActivity().getPackageName(), null)), REQUEST_CODE_IN_APP_SETTING);
        } else {
            // Declining reports the permission as off via its system name, which maps back to the
            // same enum.
            notifyPermissionChangedByKey(toSystemPermission(permission), false);
        }
    }

    @Override
    public final void handleGamePermission(@NonNull CocosGameHandle.Permission permission, boolean enabled) {

    }

    @Override
    public final void finish() {

        final String gameAppId = GameHandle.getInstance().getAppID();
        // A stored true is reported as true only if Android also grants the mapped permission:
        // {camera: true, record: false} with CAMERA denied gives {"camera":false,"record":false}.
        Map<String, Boolean> permissionMap = corePermissionListener.getAllPermission(gameAppId);

        try {
            JSONObject asJson = new JSONObject();

            for (String key : permissionMap.keySet()) {
                if (permissionMap.get(key)) {
                    String perm = toSystemPermission(fromPermissionKey(key));
                    boolean enabled = hasPermissions(Cocos2dxActivity.e(), perm);
                    asJson.put(key, enabled);

                } else {
                    asJson.put(key, false);
                }
            }

            // Status 0 carries the JSON text; status 1 carries an error message.
            JNI.onOpenSetting(0, asJson.toString());

        } catch (JSONException e) {
            JNI.onOpenSetting(1, "map convert jsonObject error");
            e.printStackTrace();
        }
    }

}
