// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver (com.vivo.push.sdk), which no registry
// serves here. The vivo push system broadcasts com.vivo.pushclient.action.RECEIVE to the app's subclass;
// this stand-in reads the event from the intent and calls onReceiveRegId or onNotificationMessageClicked.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.push.e.b;

import java.util.HashMap;
import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    /** "reg_id" with EXTRA_REG_ID, or "notification_clicked" with the message extras below. */
    public static final String EXTRA_COMMAND = "command";
    public static final String COMMAND_REG_ID = "reg_id";
    public static final String COMMAND_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_SKIP_CONTENT = "skip_content";
    /** A Bundle of String values: the message's custom params. */
    public static final String EXTRA_PARAMS = "params";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_REG_ID.equals(command)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if (COMMAND_NOTIFICATION_CLICKED.equals(command)) {
            Map<String, String> params = new HashMap<>();
            Bundle bundle = intent.getBundleExtra(EXTRA_PARAMS);
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    params.put(key, bundle.getString(key));
                }
            }
            onNotificationMessageClicked(context, new b(intent.getLongExtra(EXTRA_MSG_ID, 0),
                    intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_SKIP_CONTENT), params));
        }
    }

    public abstract void onNotificationMessageClicked(Context context, b upsMessage);

    public abstract void onReceiveRegId(Context context, String regId);
}
