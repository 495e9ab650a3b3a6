/*
 * Extends PushService so that each processMessage overload runs the inherited handling and then
 * logs the message. The overloads taking a and e also try to start the Getui service through
 * AssistUtils.
 */
package com.brinotia.innotechpush.service;

import android.content.Context;

import com.heytap.mcssdk.PushService;
import com.heytap.mcssdk.d.a;
import com.heytap.mcssdk.d.b;
import com.heytap.mcssdk.d.e;
import com.igexin.assist.util.AssistUtils;
import com.brinotia.innotechpush.utils.LogUtils;

public class OppoPushService extends PushService {

    @Override
    public void processMessage(Context context, b commandMessage) {
        super.processMessage(context, commandMessage);
        // The thread name and id are added to the log, so it shows which thread delivered this
        // callback.
        LogUtils.e(context, "commandMessage" + commandMessage + Thread.currentThread().toString() + Thread.currentThread().getId());
    }

    @Override
    public void processMessage(Context context, a appMessage) {
        super.processMessage(context, appMessage);
        // Any Throwable from starting the service is swallowed, so a failure there does not stop
        // the appMessage log line.
        try {
            //注册推送服务
            AssistUtils.startGetuiService(context);
        } catch (Throwable t) {

        }
        LogUtils.e(context, "appMessage" + appMessage);

    }

    @Override
    public void processMessage(Context context, e sptDataMessage) {
        // Only this overload passes the application context to the superclass, while the given
        // context is still used for logging and starting the service.
        super.processMessage(context.getApplicationContext(), sptDataMessage);
        LogUtils.e(context, "sptDataMessage" + sptDataMessage);
        try {
            //注册推送服务
            AssistUtils.startGetuiService(context);
        } catch (Throwable t) {

        }
    }
}
