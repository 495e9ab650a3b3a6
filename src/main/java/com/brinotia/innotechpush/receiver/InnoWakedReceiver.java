/*
 * Starts the push SDK when the wake-up callback fires: after the base handling and a log, it
 * initialises BrinotiaPushManager only when CommonUtils allows SocketClientService to run and the
 * application context is an Application.
 */
package com.brinotia.innotechpush.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.sdk.SocketClientService;
import com.brinotia.innotechpush.utils.CommonUtils;
import com.brinotia.innotechpush.utils.LogUtils;
import com.sdk.plus.WakedResultReceiver;
import com.sdk.plus.WakedType;

public class InnoWakedReceiver extends WakedResultReceiver {
    /**
     * 被唤醒时初始化推送SDK
     */
    @Override
    public void onWaked(WakedType type, Context context, Intent intent) {
        super.onWaked(type, context, intent);
        LogUtils.e(context, "waked " + type);
        final Context appContext = context.getApplicationContext();
        if (CommonUtils.isCanRunService(context, SocketClientService.class.getName())) {
            if (appContext instanceof Application) {
                try {
                    // A stored receiver is handed to the manager before initPushSDK; when none is
                    // stored, init runs without setting one.
                    if (PushReciver.getPushReciver() != null) {
                        BrinotiaPushManager.getInstance().setPushRevicer(PushReciver.getPushReciver());
                    }
                    BrinotiaPushManager.getInstance().initPushSDK((Application) appContext);
                    LogUtils.e(context, "waking sdk");
                } catch (Exception e) {
                    LogUtils.e(context, e.toString());
                }
            }
        }
    }
}
