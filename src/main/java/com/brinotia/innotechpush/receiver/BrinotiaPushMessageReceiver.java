/*
 * Turns each PushMessage of the own channel into a BrinotiaMessage, then hands pass-through
 * messages and clicks to the PushReciver set on BrinotiaPushManager. When no receiver is set, the
 * message is only logged and dropped.
 */
package com.brinotia.innotechpush.receiver;

import android.content.Context;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.bean.BrinotiaMessage;
import com.brinotia.innotechpush.sdk.PushMessage;
import com.brinotia.innotechpush.sdk.PushMessageReceiver;
import com.brinotia.innotechpush.utils.LogUtils;

/**
 * Receives the own channel's broadcasts and hands their messages to the app's PushReciver.
 */
public class BrinotiaPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, PushMessage message) {
        if (BrinotiaPushManager.getPushReciver() != null) {
            // The app sees the same fields whatever channel brought the message; appId and
            // pass_through are not carried over.
            BrinotiaPushManager.getPushReciver().onReceivePassThroughMessage(context, toBrinotiaMessage(message));
        } else {
            // The logged text says that the push listener has not been set yet.
            LogUtils.e(context, "推送监听尚未设置");
        }
    }

    /**
     * The SDK has shown the message already; a tap on it comes back as a click.
     */
    @Override
    public void onNotificationMessageArrived(Context context, PushMessage message) {
        // Only logged; the app's PushReciver is not called for notifications that are shown.
        LogUtils.e(context, "push notification shown:" + message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, PushMessage message) {
        if (BrinotiaPushManager.getPushReciver() != null) {
            BrinotiaPushManager.getPushReciver().onNotificationMessageClicked(context, toBrinotiaMessage(message));
        } else {
            LogUtils.e(context, "推送监听尚未设置");
        }
    }

    /**
     * Copies the fields one by one. A field missing from the server's JSON arrives here as an
     * empty string, and custom may be null.
     */
    private static BrinotiaMessage toBrinotiaMessage(PushMessage message) {
        BrinotiaMessage brinotiaMessage = new BrinotiaMessage();
        brinotiaMessage.setMessageId(message.getMessageId());
        brinotiaMessage.setTitle(message.getTitle());
        brinotiaMessage.setContent(message.getContent());
        brinotiaMessage.setCustom(message.getCustom());
        return brinotiaMessage;
    }
}
