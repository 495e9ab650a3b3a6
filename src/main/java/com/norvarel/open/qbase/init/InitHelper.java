/*
 * Queues callbacks in a static list until onInitFinished marks the init as done and records the
 * channel and the app's version code and name; each callback then gets those three values on the
 * main thread. Only the first onInitFinished counts; later calls return.
 */
package com.norvarel.open.qbase.init;

import android.os.Handler;
import android.os.Looper;

import com.norvarel.framework.core.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets work wait until the host application has finished its init (onInitFinished). A callback
 * registered afterwards runs at once. Callbacks run on the main thread.
 */
public class InitHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Callback> waiting = new ArrayList<>();
    private static boolean finished;
    private static String channelId;
    private static int versionCode;
    private static String versionName;

    public static void onInitFinished(String channel) {
        List<Callback> ready;
        synchronized (InitHelper.class) {
            if (finished) {
                return;
            }
            finished = true;
            channelId = channel;
            versionCode = AppUtils.getVersionCode();
            versionName = AppUtils.getVersionName();
            // The list is copied and cleared under the lock but delivered outside it, so callback
            // code never runs while the lock is held; callbacks go out in registration order.
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback callback : ready) {
            deliver(callback);
        }
    }

    public static void waitForInit(Callback callback) {
        synchronized (InitHelper.class) {
            // Checked under the same lock as onInitFinished, so a callback is either queued before
            // the copy or sees finished and is delivered directly, never lost.
            if (!finished) {
                waiting.add(callback);
                return;
            }
        }
        deliver(callback);
    }

    private static void deliver(final Callback callback) {
        // On the main thread the callback runs at once, inside the caller's call; from any other
        // thread it is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onInit(channelId, versionCode, versionName);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInit(channelId, versionCode, versionName);
                }
            });
        }
    }

    public interface Callback {
        void onInit(String channelId, int versionCode, String versionName);
    }
}
