package com.norvarel.open.qbase.push;

import android.app.Application;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.receiver.PushReciver;

/**
 * Starts push for the app: the receiver gets every channel's messages.
 */
public class PushInitializer {

    public static void init(Application application, PushReciver receiver) {
        BrinotiaPushManager.getInstance().setPushRevicer(receiver);
        BrinotiaPushManager.getInstance().initPushSDK(application);
    }
}
