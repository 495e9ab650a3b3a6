// Stand-in for the Getui SDK's AssistUtils (com.igexin.assist.util), which no registry serves here:
// startGetuiService starts the app's declared subclass of com.igexin.sdk.PushService.
package com.igexin.assist.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.igexin.sdk.PushService;

public class AssistUtils {

    /**
     * Looks up the services the app declares and starts the first one that extends PushService;
     * does nothing when the app declares none.
     */
    public static void startGetuiService(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (info.services == null) {
            return;
        }
        for (ServiceInfo service : info.services) {
            Class<?> cls;
            try {
                cls = Class.forName(service.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (PushService.class.isAssignableFrom(cls)) {
                context.startService(new Intent().setClassName(context, service.name));
                return;
            }
        }
    }
}
