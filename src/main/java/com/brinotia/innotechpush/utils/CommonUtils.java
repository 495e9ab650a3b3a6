package com.brinotia.innotechpush.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brinotia.innotechpush.BrinotiaPushManager;

public class CommonUtils {

    private static final String CHANNEL_ID = "brinotia_push";
    private static int notificationId;

    /**
     * Whether the given service is declared in the app's manifest and not disabled.
     */
    public static boolean isCanRunService(Context context, String serviceClassName) {
        PackageManager pm = context.getPackageManager();
        ComponentName component = new ComponentName(context, serviceClassName);
        try {
            pm.getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * The value of an application meta-data entry as text, or null when it is not set.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Shows a push notification with BrinotiaPushManager.pushIcon (the app's icon until one is set);
     * an empty title shows the app's name. A tap sends contentIntent.
     */
    public static void showNotification(Context context, String title, String content, PendingIntent contentIntent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = BrinotiaPushManager.pushIcon != 0 ? BrinotiaPushManager.pushIcon : context.getApplicationInfo().icon;
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(nextNotificationId(), notification);
    }

    /**
     * A new id for each notification, so one message does not replace another.
     */
    public static synchronized int nextNotificationId() {
        return ++notificationId;
    }
}
