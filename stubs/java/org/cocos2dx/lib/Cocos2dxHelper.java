/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib.Cocos2dxHelper): the current
 * engine activity and its host, the end-of-application listener that the native side calls
 * through endApplication(), and the battery state.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Process;

public class Cocos2dxHelper {

    private static Cocos2dxActivity cocos2dxActivity;
    private static Activity activity;
    private static b endApplicationListener;

    /** Told when the game ends itself. */
    public interface b {
        void c();
    }

    static void init(Cocos2dxActivity engineActivity, Activity host) {
        cocos2dxActivity = engineActivity;
        activity = host;
    }

    public static Cocos2dxActivity getCocos2dxActivity() {
        return cocos2dxActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setEndApplicationListener(b listener) {
        endApplicationListener = listener;
    }

    /** Called by the native side when the game ends (nativeExit). */
    public static void endApplication() {
        endApplicationListener.c();
    }

    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
    }

    /** The battery level from 0 to 1, or 0 when the system gave no battery state. */
    public static float getBatteryLevel() {
        Intent battery = batteryState();
        if (battery == null) {
            return 0f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level / (float) scale : 0f;
    }

    public static boolean isCharging() {
        Intent battery = batteryState();
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static Intent batteryState() {
        // The battery broadcast is sticky: registering no receiver just reads its last value.
        return activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
