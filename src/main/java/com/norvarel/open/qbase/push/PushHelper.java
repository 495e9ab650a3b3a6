package com.norvarel.open.qbase.push;

import android.content.Context;

import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.utils.BroadcastUtils;

public class PushHelper {

    /**
     * Binds the logged-in user to this device's push guid on the push server.
     */
    public static void bindUser(Context context, String userId) {
        UserInfoModel.getInstance().setMember_id(userId);
        BroadcastUtils.sendUpdateUserInfoBroadcast(context);
    }
}
