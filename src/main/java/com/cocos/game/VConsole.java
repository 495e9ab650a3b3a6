/*
 * Shows or hides an on-screen log console and feeds it new log lines. _onEnableVConsole moves to
 * the UI thread, creates or toggles the single shared VConsolePanel, and once the panel is ready
 * passes a callback to activity.a, which posts to PendingTaskQueue a task that calls
 * nativeOnSetEnableVConsole. _onVConsoleMsg asks the panel, if one exists, to flush its logs on
 * the UI thread.
 */
package com.cocos.game;

import android.view.View;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import com.cocos.game.utils.PendingTaskQueue;

public class VConsole {

    private static native void nativeOnSetEnableVConsole();
    public static native String[] nativeGetLogs();

    private static void _onEnableVConsole(boolean enable) {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        // Without a Cocos2dx activity nothing runs, so the native callback is not called either.
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    setConsoleVisible(enable, new Runnable() {
                        @Override
                        public final void run() {
                            activity.a(new Runnable() {
                                @Override
                                public final void run() {
                                    PendingTaskQueue.getInstance().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            nativeOnSetEnableVConsole();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private static void _onVConsoleMsg() {
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if(console != null) {
                        console.flushLogs();
                    }
                }
            });
        }
    }

    /**
     * Shared by both entry points and null until the first enable; it is never reset to null here.
     */
    private static VConsolePanel console;

    // Creates the console on first enable; otherwise toggles its views and runs onLoaded at once.
    static void setConsoleVisible(boolean enable, Runnable onLoaded) {
        Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if(activity != null) {
            // On the first enable onLoaded is only stored in the panel's onPageLoaded field and
            // not run here; a disable before any enable just runs onLoaded.
            if(console == null && enable) {
                console = new VConsolePanel(Cocos2dxActivity.e());
                console.onPageLoaded = onLoaded;
            } else {
                if(console != null) {
                    console.webView.setVisibility(enable ? View.VISIBLE : View.GONE);
                    console.toggleButton.setVisibility(enable ? View.VISIBLE : View.GONE);
                }
                onLoaded.run();
            }
        }
    }
}
