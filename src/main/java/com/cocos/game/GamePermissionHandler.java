/*
 * Handles a game's permission requests from the script layer, keyed by the names "location",
 * "record", "userInfo", "writePhotosAlbum" and "camera". requestPermission() first asks
 * corePermissionListener for the app-level state. It then answers at once, asks Android for the
 * runtime permission, or shows a query dialog, which is the caller's own listener or a built-in
 * AlertDialog. The dialog's answer comes back through handleGamePermission(), and the settings
 * screen path goes through handleSystemPermission(). Every path that finishes a request ends in
 * notifyAuthorize(), which sends JSON lists of allowed and denied names to native code and clears
 * the pending arrays and the listener.
 */
package com.cocos.game;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;

class GamePermissionHandler implements CocosGameHandle.GameAuthDialogHandle {

    private static String TAG = GamePermissionHandler.class.getSimpleName();

    /**
     * Set by the dialog button listeners and by handleSystemPermission; notifyAuthorize resets
     * both arrays to null.
     */
    String[] pendingPermissions;
    String[] pendingDeniedPermissions;
    /** Granted before the settings screen was opened; reported with the pending ones on return. */
    String[] alreadyGranted;
    /**
     * Chinese texts for the built-in request dialog. The next four are package-visible so other
     * classes in the package can use or replace them.
     */
    private String requestTitle = "权限申请";
    private String allowText = "允许";
    private String denyText = "拒绝";
    String permissionTitle = "权限要求";
    String goToSettingsText = "去设置";
    String cancelText = "取消";
    String rationaleText = "如果没有请求的权限，这个应用程序可能无法正常工作。打开app设置界面，修改app权限。";

    @SuppressWarnings("unchecked")
    static <T> T[] concatArrays(T[] first, T[] second) {
        T[] newArray = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, newArray, first.length, second.length);
        return newArray;
    }

    /**
     * Optional caller-supplied query dialog; when it is non-null it replaces the built-in
     * AlertDialog.
     */
    CocosGameHandle.GameQueryPermissionDialogListener queryDialogListener;
    CocosGameHandle.GameOpenSysPermTipDialogListener sysPermTipDialogListener;
    /**
     * Read by requestPermission without a null check. notifyAuthorize sets it to null, so it must
     * be assigned again before each request.
     */
    GameHandleInternal.CorePermissionListener corePermissionListener;

    /**
     * Builds the dialog message by mapping each known name to a Chinese label, putting a comma
     * before every entry after the first. For example, {"location","camera"} gives 定位,照相 inside
     * the format text.
     */
    private static String describePermissions(@NonNull String[] permissions) {
        final StringBuilder builder = new StringBuilder();

        int lastIndex;

        if (permissions.length>0)
        {
            lastIndex = permissions.length;
            int i = 0;

            for(String permission:permissions)
            {
                if(i > 0
                        && i <= lastIndex-1)
                {
                    builder.append(",");
                }

                switch(permission) {
                    case "location":
                        builder.append("定位");
                        break;
                    case "record":
                        builder.append("语音");
                        break;
                    case "userInfo":
                        builder.append("用户信息");
                        break;
                    case "writePhotosAlbum":
                        builder.append("读写");
                        break;
                    case "camera":
                        builder.append("照相");
                        break;
                    default:
                        break;
                }
                i += 1;
            }
        }

        String permissionText = builder.toString();

        return String.format("当前需要%s权限", permissionText);
    }

    /**
     * Returns null for "userInfo" and for unknown names, because those have no Android permission.
     */
    private static String toAndroidPermission(String permission)
    {
        String androidPermission = null;

        switch(permission) {
            case "location":
                androidPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case "record":
                androidPermission = Manifest.permission.RECORD_AUDIO;
                break;
            case "userInfo":
                break;
            case "writePhotosAlbum":
                androidPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case "camera":
                androidPermission = Manifest.permission.CAMERA;
                break;
            default:
                break;
        }

        return androidPermission;
    }

    /**
     * Reverse of toAndroidPermission: keeps input order, drops names it does not know, and returns
     * an empty array for empty input.
     */
    static String[] fromAndroidPermissions(String[] permissions)
    {
        List<String> artPermissionArray = new ArrayList<>();
        String permission;
        String androidPermission;

        for (int i = 0, length = permissions.length; i < length; i++) {
            androidPermission = permissions[i];
            permission = null;

            switch (androidPermission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permission = "location";
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    permission = "record";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permission = "writePhotosAlbum";
                    break;
                case Manifest.permission.CAMERA:
                    permission = "camera";
                    break;
                default:
                    break;
            }

            if(permission != null)
                artPermissionArray.add(permission);
        }

        String[] artPermissions = new String[artPermissionArray.size()];
        artPermissionArray.toArray(artPermissions);

        return artPermissions;
    }

    /**
     * Below Android M every permission counts as held. "userInfo" always counts as held. Unknown
     * names map to null and give false.
     */
    static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        boolean hasPermission;
        String androidPermission;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;

            Log.w(TAG, "_hasPermissions: API version < M, returning true by default");
        } else if(permission.equals("userInfo"))
            return true;
        else
        {
            androidPermission = toAndroidPermission(permission);

            // Microphone access is tested by really opening a recorder rather than only by
            // checkSelfPermission.
            if(androidPermission != null && Manifest.permission.RECORD_AUDIO.equals(androidPermission))
            {
                hasPermission = androidPermission != null && hasRecordPermission();
            }
            else
            {
                hasPermission = androidPermission != null
                        && ContextCompat.checkSelfPermission(context, androidPermission)
                        == PackageManager.PERMISSION_GRANTED;
            }
        }

        return hasPermission;
    }

    private static boolean hasRecordPermission() {
        boolean hasPermission = true;
        // Probes the microphone at 44100 Hz, stereo, 16-bit PCM. A start that throws, or a
        // recorder that does not reach the recording state, counts as no permission.
        int minRecBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minRecBufferSize);

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.w(TAG, "_isHasRecordPermission startRecording e:" + e);
            // Released on the early return too, so the recorder does not stay open.
            audioRecord.release();
            return false;
        }

        if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            hasPermission = false;

        audioRecord.stop();
        audioRecord.release();

        return hasPermission;
    }

    /**
     * Returns true at the first permission for which the activity gives no rationale; an empty
     * list gives false.
     */
    static boolean anyPermanentlyDenied(@NonNull List<String> permissions) {
        for (String permission : permissions) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(Cocos2dxHelper.getActivity(), permission))
                return true;
        }

        return false;
    }

    private void notifyPermissionUpdate(String[] permissions, int status)
    {
        // Status 1 fills the allowed slot and any other status fills the denied slot; with no
        // listener nothing is sent.
        if (corePermissionListener != null) {
            String appID = GameHandle.getInstance().getAppID();

            if(status == 1)
                corePermissionListener.updatePermission(appID, permissions, null);
            else
                corePermissionListener.updatePermission(appID, null, permissions);
        }
    }

    private void showPermissionDialog(final String[] permissions) {
        GameHandle gameHandle = GameHandle.getInstance();
        // Copies the caller's query dialog listener, when it is set, onto the GameHandle's
        // permission helper before deciding which dialog to show.
        if (gameHandle != null){
            CocosGameHandle.GameQueryPermissionDialogListener queryPermissionDialogListener =
                    gameHandle.queryPermissionDialogListener.get();

            if (queryPermissionDialogListener != null && gameHandle.permissionHelper != null)
                gameHandle.permissionHelper.queryDialogListener = queryPermissionDialogListener;
        }

        if (queryDialogListener != null) {
            // Only the first name is passed to the dialog and its answer, even if more were given.
            CocosGameHandle.Permission gamePermission = permissionFromName(permissions[0]);

            queryDialogListener.onAuthDialogShow(this, gamePermission);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.e());

            builder.setIcon(null);
            builder.setTitle(requestTitle);
            // Not cancelable, so the request ends only through one of the two buttons.
            builder.setCancelable(false);
            builder.setMessage(describePermissions(permissions));
            builder.setPositiveButton(allowText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    CocosGameHandle.Permission gamePermission = permissionFromName(permissions[0]);

                    handleGamePermission(gamePermission, true);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(denyText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CocosGameHandle.Permission gamePermission = permissionFromName(permissions[0]);

                    handleGamePermission(gamePermission, false);
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    @Override
    public void handleGamePermission(@NonNull CocosGameHandle.Permission permission, boolean allow) {
        String jsPermission = toPermissionKey(permission);

        // Allowing records the app-level grant first, then runs requestPermission again, which now
        // also checks the Android permission.
        if(allow) {
            notifyPermissionUpdate(new String[] { jsPermission }, 1);
            requestPermission(jsPermission);
        } else {
            notifyPermissionUpdate(new String[] { jsPermission }, 2);
            notifyAuthorize(null, null, new String[]{ jsPermission });
        }
    }

    @Override
    public void handleSystemPermission(@NonNull CocosGameHandle.Permission permission, boolean allow) {
        String jsPermission = toPermissionKey(permission);

        if(allow) {
            // The single permission replaces any earlier pending array, so it can be reported when
            // the settings screen returns.
            pendingPermissions = new String[] { jsPermission };

            // Opens the system details screen for this app's package; the result comes back
            // through the activity's onActivityResult with request code 65502.
            Intent reqSysPermissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", Cocos2dxHelper.getActivity().getPackageName(), null));
            // request code for returning from the app settings screen
            Cocos2dxHelper.getActivity().startActivityForResult(reqSysPermissionIntent, 65502);
        } else {
            notifyAuthorize(null, null, new String[]{ jsPermission });
        }
    }

    private static CocosGameHandle.Permission permissionFromName(String name) {
        switch (name) {
            case "userInfo":
                return CocosGameHandle.Permission.USER_INFO;
            case "writePhotosAlbum":
                return CocosGameHandle.Permission.WRITE_PHOTOS_ALBUM;
            case "location":
                return CocosGameHandle.Permission.LOCATION;
            case "record":
                return CocosGameHandle.Permission.RECORD;
            case "camera":
                return CocosGameHandle.Permission.CAMERA;
            default:
                return null;
        }
    }

    private static String toPermissionKey(CocosGameHandle.Permission permission) {
        switch (permission) {
            case CAMERA:
                return "camera";
            case RECORD:
                return "record";
            case WRITE_PHOTOS_ALBUM:
                return "writePhotosAlbum";
            case LOCATION:
                return "location";
            case USER_INFO:
                return "userInfo";
            default:
                return null;
        }
    }

    static CocosGameHandle.Permission permissionFromAndroidName(String permission)
    {
        // Also accepts "userInfo" as is, since that name has no Android counterpart.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return CocosGameHandle.Permission.LOCATION;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return CocosGameHandle.Permission.WRITE_PHOTOS_ALBUM;
            case Manifest.permission.RECORD_AUDIO:
                return CocosGameHandle.Permission.RECORD;
            case Manifest.permission.CAMERA:
                return CocosGameHandle.Permission.CAMERA;
            case "userInfo":
                return CocosGameHandle.Permission.USER_INFO;
            default:
                return null;
        }
    }

    final void requestPermission(String permission) {
        int authorized;
        boolean needAppPermissionCheck = true;

        // An IllegalStateException from the app-level lookup ends the request at once with the
        // error text and no lists.
        try {
            String appID = GameHandle.getInstance().getAppID();
            authorized = corePermissionListener.getSinglePermission(appID, permission);
        } catch (IllegalStateException e) {
            // The error is the answer: no dialog is shown.
            notifyAuthorize("invalid permission string", null, null);
            return;
        }

        if("userInfo".equals(permission))
            needAppPermissionCheck = false;

        // Stored state 2 denies at once. State 1 means the app level allows, so only the Android
        // permission is checked. Any other value shows the query dialog. For example, "camera"
        // with state 1 and no camera grant leads to requestPermissions({CAMERA}, 65501).
        if (2 == authorized) {
            notifyAuthorize(null, null, new String[]{ permission });
        } else if (1 == authorized) {
            if(!needAppPermissionCheck)
            {
                notifyAuthorize(null, new String[]{ permission }, null);
            }
            else if(hasPermission(Cocos2dxActivity.e(), permission))
            {
                notifyAuthorize(null, new String[]{ permission }, null);
            }
            else
            {
                // The runtime request's result comes back through the activity's
                // onRequestPermissionsResult with request code 65501.
                String androidPermission = toAndroidPermission(permission);
                String[] requestPerms = { androidPermission };

                // request code for the runtime permission request
                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), requestPerms, 65501);
            }
        } else {
            showPermissionDialog(new String[]{ permission });
        }
    }

    private static String toJsonArray(String[] artPermissions)
    {
        JSONArray jsonArray = new JSONArray();

        if (artPermissions != null && artPermissions.length > 0) {
            for (String permission : artPermissions)
            {
                switch (permission) {
                    case "location":
                        jsonArray.put("location");
                        break;
                    case "record":
                        jsonArray.put("record");
                        break;
                    case "userInfo":
                        jsonArray.put(permission);
                        break;
                    case "writePhotosAlbum":
                        jsonArray.put("writePhotosAlbum");
                        break;
                    case "camera":
                        jsonArray.put("camera");
                        break;
                    default:
                        break;
                }
            }
        }

        return jsonArray.toString();
    }

    final void notifyAuthorize(String error, String[] allowPerms, String[] denyPerms) {
        // Reports the outcome, then clears the pending arrays and the listener, so a new request
        // starts from a blank state.
        JNI.onAuthorize(toJsonArray(allowPerms), toJsonArray(denyPerms), error);

        pendingDeniedPermissions = null;
        pendingPermissions = null;

        corePermissionListener = null;
    }
}
