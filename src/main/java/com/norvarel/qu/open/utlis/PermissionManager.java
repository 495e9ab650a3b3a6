package com.norvarel.qu.open.utlis;

import android.app.Activity;

import com.norvarel.bridge.permission.PermissionHelper;

/**
 * Entry for the permission answers a screen receives; they go to the callback of the request
 * that asked for them.
 */
public class PermissionManager {

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
