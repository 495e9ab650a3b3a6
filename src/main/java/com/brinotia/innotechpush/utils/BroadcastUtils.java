package com.brinotia.innotechpush.utils;

import android.content.Context;
import android.content.Intent;

import com.brinotia.innotechpush.config.PushConstant;

public class BroadcastUtils {

    /**
     * Tells the push service, inside this app only, that UserInfoModel changed, so it sends the user
     * info to the push server.
     */
    public static void sendUpdateUserInfoBroadcast(Context context) {
        Intent intent = new Intent(PushConstant.ACTION_UPDATE_USER_INFO);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
