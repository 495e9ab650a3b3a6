/*
 * Turns vivo push callbacks into this SDK's events. A clicked notification is copied into a
 * BrinotiaMessage and handed to the listener held by BrinotiaPushManager. When its parameter map
 * carries a brinotia_task_id, the click is then reported through both BrinotiaPushMethod calls. A
 * registration id is only written to the client log.
 */
package com.brinotia.innotechpush.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.BrinotiaPushMethod;
import com.brinotia.innotechpush.bean.BrinotiaMessage;
import com.brinotia.innotechpush.db.DbUtils;
import com.brinotia.innotechpush.utils.LogUtils;
import com.vivo.push.e.b;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*****自定义集成OpenClientPushMessageReceiver*********/
public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, b upsMessage) {
        LogUtils.e(context, "vivo onNotificationMessageClicked UPSNotificationMessage:" + upsMessage);
        String taskId = "";
        BrinotiaMessage message = new BrinotiaMessage();
        // Appending an empty string turns whatever f() returns into its string form, so
        // setMessageId always receives text.
        message.setMessageId(upsMessage.f() + "");
        message.setTitle(upsMessage.q());
        message.setContent(upsMessage.i());
        // Custom JSON is set only for a non-empty map. With a null or empty map, taskId stays
        // empty and the click report below is skipped.
        Map<String, String> map = upsMessage.t();
        if (map != null && map.size() > 0) {
            message.setCustom(new JSONObject(map).toString());
            taskId = map.get("brinotia_task_id");
        }
        LogUtils.e(context, "vivo onNotificationMessageClicked getSkipContent:" + upsMessage.o());
        LogUtils.e(context, "vivo onNotificationMessageClicked getParams:" + upsMessage.t());
        // The listener is looked up again for the call. Without one the click is only logged, but
        // it is still reported below.
        if (BrinotiaPushManager.getPushReciver() != null) {
            BrinotiaPushManager.getPushReciver().onNotificationMessageClicked(context, message);
        } else {
            LogUtils.e(context, "推送监听尚未设置");
        }
        try {
            // 保存服务器点击数据
            if (!TextUtils.isEmpty(taskId)) {
                // Builds a one-element payload. For example, taskId "42" gives
                // [{"msg_ids":["42"],"type":9004}], and both report methods are sent this same
                // array.
                JSONObject clickReport = new JSONObject();
                JSONArray msg_ids = new JSONArray();
                msg_ids.put(taskId);
                clickReport.put("msg_ids", msg_ids);
                clickReport.put("type", 9004);
                JSONArray array = new JSONArray();
                array.put(clickReport);
                BrinotiaPushMethod.clientMsgNotifyCS(context, array);
                BrinotiaPushMethod.clientMsgNotify(context, array);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        DbUtils.addClientLog(context, 605, "vivo onReceiveRegId regId:" + regId);
    }
}
