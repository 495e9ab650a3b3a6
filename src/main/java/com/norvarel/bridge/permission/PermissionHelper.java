package com.norvarel.bridge.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and hands each answer to the callback of its request code. The
 * screen that gets the answer passes it to {@link #onRequestPermissionsResult}.
 */
public class PermissionHelper {

    public interface Callback {
        /**
         * granted is true when every asked permission was granted.
         */
        void onResult(boolean granted);
    }

    private static final SparseArray<Callback> PENDING = new SparseArray<>();

    /**
     * Asks for the permissions not granted yet; with none missing the callback is answered at once.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true);
            return;
        }
        synchronized (PENDING) {
            PENDING.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (PENDING) {
            callback = PENDING.get(requestCode);
            PENDING.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.onResult(granted);
    }
}
