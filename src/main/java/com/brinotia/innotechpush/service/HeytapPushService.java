/*
 * Extends AppPushService so that each processMessage overload first runs the inherited handling
 * and then logs the message. The overloads taking a and e also try to start the Getui service
 * through AssistUtils.
 */
package com.brinotia.innotechpush.service;

import android.content.Context;

import com.heytap.mcssdk.AppPushService;
import com.heytap.mcssdk.d.a;
import com.heytap.mcssdk.d.b;
import com.heytap.mcssdk.d.e;
import com.igexin.assist.util.AssistUtils;
import com.brinotia.innotechpush.utils.LogUtils;

public class HeytapPushService extends AppPushService {

    @Override
    public void processMessage(Context context, b commandMessage) {
        super.processMessage(context, commandMessage);
        LogUtils.e(context, "commandMessage" + commandMessage);
    }

    @Override
    public void processMessage(Context context, a appMessage) {
        super.processMessage(context, appMessage);
        // If starting the service fails, the Throwable is caught and ignored, so the log line
        // below still runs.
        try {
            //注册推送服务
            AssistUtils.startGetuiService(context);
        } catch (Throwable t) {

        }
        LogUtils.e(context, "appMessage" + appMessage);
    }

    @Override
    public void processMessage(Context context, e sptDataMessage) {
        // Only this overload passes the application context to the superclass instead of the
        // context it was given.
        super.processMessage(context.getApplicationContext(), sptDataMessage);
        LogUtils.e(context, "sptDataMessage" + sptDataMessage);
        try {
            //注册推送服务
            AssistUtils.startGetuiService(context);
        } catch (Throwable t) {

        }
    }
}
