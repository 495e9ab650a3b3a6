package com.brinotia.innotechpush;

import android.app.Application;
import android.content.Intent;

import com.brinotia.innotechpush.config.PushConstant;
import com.brinotia.innotechpush.receiver.PushReciver;
import com.brinotia.innotechpush.sdk.SocketClientService;
import com.brinotia.innotechpush.utils.CommonUtils;
import com.brinotia.innotechpush.utils.LogUtils;

/**
 * Entry of the push SDK: holds the app's PushReciver, where every channel delivers its messages, and
 * starts the own channel.
 */
public class BrinotiaPushManager {

    /** Small icon of push notifications; the app's icon while it is 0. */
    public static int pushIcon;

    private static BrinotiaPushManager instance;
    private static volatile PushReciver pushReciver;

    public static synchronized BrinotiaPushManager getInstance() {
        if (instance == null) {
            instance = new BrinotiaPushManager();
        }
        return instance;
    }

    public static PushReciver getPushReciver() {
        return pushReciver;
    }

    public void setPushRevicer(PushReciver reciver) {
        pushReciver = reciver;
    }

    /**
     * Starts the own channel's SocketClientService when the app declares it.
     */
    public void initPushSDK(Application application) {
        LogUtils.e(application, "initPushSDK appId:" + PushConstant.getAppId(application));
        if (CommonUtils.isCanRunService(application, SocketClientService.class.getName())) {
            application.startService(new Intent(application, SocketClientService.class));
        } else {
            LogUtils.e(application, "SocketClientService is not declared");
        }
    }
}
