/*
 * Handles HMS push callbacks. A new token is stored on the shared UserInfoModel singleton with
 * channel huawei, announced through an update broadcast, and written to the client log database.
 * It is then rebroadcast to this app's own package with an HW_ prefix. Each incoming message
 * starts the Getui service and is wrapped in a BrinotiaMessage. That message goes to the receiver
 * held by BrinotiaPushManager, or only a log line is written when no receiver is set.
 */
package com.brinotia.innotechpush.service;

import android.content.Intent;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.igexin.assist.util.AssistUtils;
import com.brinotia.innotechpush.BrinotiaPushManager;
import com.brinotia.innotechpush.bean.BrinotiaMessage;
import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.db.DbUtils;
import com.brinotia.innotechpush.utils.BroadcastUtils;
import com.brinotia.innotechpush.utils.LogUtils;
import com.brinotia.innotechpush.utils.Utils;

public class HuaweiMessageService extends HmsMessageService {

    public HuaweiMessageService() {

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The channel and token are written to the singleton before the update broadcast is sent
        // below.
        UserInfoModel.getInstance().setChannel("huawei");
        UserInfoModel.getInstance().setDevice_token1(token);
        BroadcastUtils.sendUpdateUserInfoBroadcast(getApplicationContext());
        LogUtils.e(getApplicationContext(), LogUtils.TAG_HUAWEI + "HuaweiPushRevicer onToken: end" + token);

        // 601 is the code this token event is stored under in the client log.
        DbUtils.addClientLog(getApplicationContext(), 601, "HuaweiPushRevicer onToken: end" + token);
        Intent intent = new Intent();
        intent.setAction("com.brinotia.push.getui.third_party.register");
        // setPackage limits delivery to components of this app, so other installed apps do not
        // receive the token.
        intent.setPackage(getApplicationContext().getPackageName());
        // A token abc is sent in the extra as HW_abc.
        intent.putExtra("token", "HW_" + token);
        LogUtils.e(getApplicationContext(), "send huawei token:" + token);
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // The log includes the name of the process handling the message, looked up from this
        // process's pid.
        LogUtils.e(getApplicationContext(), LogUtils.TAG_HUAWEI + "onNotificationMessageArrived() -> ，"
                + Utils.getProcessName(getApplication(), android.os.Process.myPid()));
        //注册推送服务
        AssistUtils.startGetuiService(getApplicationContext());
        //透传消息的回调方法
        if (BrinotiaPushManager.getPushReciver() != null) {
            BrinotiaPushManager.getPushReciver().onReceivePassThroughMessage(getApplicationContext(), getCreateMessge(message));
        } else {
            LogUtils.e(getApplicationContext(), "推送监听尚未设置");
        }
    }

    /**
     * Only the data payload of the RemoteMessage is copied into the new message, and no other
     * fields are carried over.
     */
    private BrinotiaMessage getCreateMessge(RemoteMessage message) {
        BrinotiaMessage brinotiaMessage = new BrinotiaMessage();
        brinotiaMessage.setContent(message.getData());
        return brinotiaMessage;
    }
}
