// Stand-in for the HMS Push SDK's HmsMessageService (com.huawei.hms.push), which no registry serves here.
// HMS Core starts the app's subclass with the action MESSAGING_EVENT; this stand-in reads the event from the
// intent and calls onNewToken or onMessageReceived on the subclass.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    /** "new_token" with the extra EXTRA_TOKEN, or "received_message" with the extra EXTRA_MESSAGE_DATA. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MESSAGE_DATA = "message_data";
    public static final String TYPE_NEW_TOKEN = "new_token";
    public static final String TYPE_RECEIVED_MESSAGE = "received_message";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
            if (TYPE_NEW_TOKEN.equals(type)) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else if (TYPE_RECEIVED_MESSAGE.equals(type)) {
                onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_MESSAGE_DATA)));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when HMS Core hands the app a new push token.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called when a data message arrives.
     */
    public void onMessageReceived(RemoteMessage message) {
    }
}
