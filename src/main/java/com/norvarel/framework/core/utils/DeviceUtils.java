package com.norvarel.framework.core.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facts about the device sent with requests and reports.
 */
public class DeviceUtils {

    private static final String KEY_DEVICE_CODE = "device_code";

    /**
     * A code for this installation on this device: made once, then kept in the preferences.
     */
    public static synchronized String getDeviceCode(Context context) {
        String code = PreferenceUtil.getString(context, KEY_DEVICE_CODE, "");
        if (TextUtils.isEmpty(code)) {
            code = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtil.putString(context, KEY_DEVICE_CODE, code);
        }
        return code;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManu() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
