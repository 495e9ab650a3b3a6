/*
 * Acts as a base receiver for push broadcasts. It checks that the message belongs to this app and
 * then routes it to one of three overridable hooks, which are empty by default. Received messages
 * go to the pass-through or arrived hook according to their pass_through value, and click
 * broadcasts go to the clicked hook. A GUID broadcast is forwarded to the listener held by
 * BrinotiaPushManager whatever the message checks decide.
 */
package com.brinotia.innotechpush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.config.PushConstant;
import com.brinotia.innotechpush.utils.LogUtils;
import com.brinotia.innotechpush.utils.Utils;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.e(context, "pushmessagereceiver" + " process" + Utils.getProcessName(context, android.os.Process.myPid()));
        Integer myAppId = PushConstant.getAppId(context);
        PushMessage pushMessage = (PushMessage) intent
                .getSerializableExtra("PushMessage");
        // The null check runs first because of the short-circuit. A missing PushMessage extra, or
        // one for a different app id, skips every message hook.
        if (pushMessage != null && pushMessage.getAppId() == myAppId.intValue()) {
            if (intent.getAction().equals("com.brinotia.push.RECEIVE_MESSAGE")) {
                // Broadcasts whose type extra is getui reach no hook.
                if (!"getui".equals(intent.getStringExtra("type"))) {
                    // 判断透传
                    if (pushMessage.getPass_through() == 2) {
                        onReceivePassThroughMessage(context, pushMessage);
                    } else if (pushMessage.getPass_through() == 1) {
                        onReceivePassThroughMessage(context, pushMessage);
                    } else {
                        onNotificationMessageArrived(context, pushMessage);
                    }
                }
            } else if (intent.getAction().equals("com.brinotia.push.MESSAGE_CLICK")) {
                onNotificationMessageClicked(context, pushMessage);
            } else if (intent.getAction().equals("com.brinotia.push.ERROR")) {
            }
        }

        // This check sits outside the app-id filter, so the GUID reaches the listener even when
        // the PushMessage extra is absent or belongs to another app.
        if ("com.brinotia.sdk.push.RECEIVE_GUID".equals(intent.getAction())) {
            if (BrinotiaPushManager.getPushReciver() != null) {
                BrinotiaPushManager.getPushReciver().onReceiveGuid(context, intent.getStringExtra("guid"));
            } else {
                LogUtils.e(context, "推送监听尚未设置");
            }
        }
    }

    /**
     * 透传消息
     */
    public void onReceivePassThroughMessage(Context context, PushMessage message) {

    }

    /**
     * 展示到了通知栏后处理方法
     */
    public void onNotificationMessageArrived(Context context, PushMessage message) {

    }

    /**
     * 消息点击
     */
    public void onNotificationMessageClicked(Context context, PushMessage message) {

    }
}
