package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cocos.game.utils.NetworkUtils;
import com.cocos.game.utils.PendingTaskQueue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Tells native the new network type ("wifi", "4g", "none", …) on each connectivity change, the
 * same way as the other results: on the GL thread, queued, and only once native is ready.
 */
final class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String networkType = NetworkUtils.getNetworkType(context);
        final Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    PendingTaskQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (JNI.nativeReady) {
                                JNI.nativeOnNetworkStatusChange(networkType);
                            }
                        }
                    });
                }
            });
        }
    }
}
