/*
 * Holds static helpers for the OPPO channel. One checks that both OPPO_APP_KEY and OPPO_APP_SECRET
 * meta-data entries are set, one clears the launcher badge through a content provider call, and
 * one hands unregistration to the heytap mcssdk.
 */
package com.brinotia.innotechpush.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.heytap.mcssdk.a_2;
import com.brinotia.innotechpush.utils.CommonUtils;
import com.brinotia.innotechpush.utils.LogUtils;

public class OppoSDK {

    public OppoSDK(Context context) {
        String appKey = CommonUtils.getMetaDataString(context, "OPPO_APP_KEY");
        String appSecret = CommonUtils.getMetaDataString(context, "OPPO_APP_SECRET");
    }

    /**
     * 判断是否渠道是否可用(配置文件中是否配置了appKey和appSecret)
     */
    public static boolean hasId(Context context) {
        String appid = CommonUtils.getMetaDataString(context, "OPPO_APP_KEY");
        String apiKey = CommonUtils.getMetaDataString(context, "OPPO_APP_SECRET");
        // The result is false when either value is null or empty, so a key without a secret leaves
        // the channel unavailable.
        return !(TextUtils.isEmpty(appid) || TextUtils.isEmpty(apiKey));
    }

    /**
     * 获取角标重置角标
     */
    public static void setAppBadgeCount(Context context) {
        try {
            // The count is fixed at 0, so this call always clears the badge and never sets a
            // number.
            int count = 0;
            Bundle extra = new Bundle();
            extra.putInt("app_badge_count", count);
            Uri contentUri = Uri.parse("content://com.android.badge/badge");
            // Any exception from the provider call is caught and logged and is not passed to the
            // caller.
            context.getContentResolver().call(contentUri, "setAppBadgeCount", null, extra);
        } catch (Exception e) {
            LogUtils.e(context, "Write unread number FAILED!!! e = " + e);
        }
    }

    public static void unRegister() {
        a_2.a().f();
    }

}
