package com.norvarel.framework.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norvarel.framework.core.common.App;

/**
 * Facts about the installed app: its version and its distribution channel ("dtu").
 */
public class AppUtils {

    /** Name of the manifest meta-data that holds the distribution channel. */
    private static final String META_DTU = "dtu";

    public static int getVersionCode() {
        PackageInfo info = packageInfo(App.get());
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo(App.get());
        return info == null ? "" : info.versionName;
    }

    /**
     * The distribution channel from the application's meta-data "dtu", or "" when the app
     * declares none.
     */
    public static String getDtu(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null && metaData.get(META_DTU) != null) {
                return String.valueOf(metaData.get(META_DTU));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
