package com.brinotia.innotechpush.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brinotia.innotechpush.bean.BrinotiaMessage;
import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.utils.BroadcastUtils;
import com.brinotia.innotechpush.utils.CommonUtils;
import com.brinotia.innotechpush.utils.LogUtils;
import com.norvarel.game.words.launcher.LauncherActivity;

/**
 * The app's push receiver, where every channel delivers: a clicked message opens the app at its
 * launcher, a pass-through message is shown as a notification, and the own channel's guid is kept for
 * the user binding.
 */
public class PushReciver {

    private static PushReciver pushReciver;

    public static synchronized PushReciver getPushReciver() {
        if (pushReciver == null) {
            pushReciver = new PushReciver();
        }
        return pushReciver;
    }

    public void onNotificationMessageClicked(Context context, BrinotiaMessage message) {
        LogUtils.e(context, "push clicked:" + message.getMessageId());
        context.startActivity(launcherIntent(context));
    }

    public void onReceivePassThroughMessage(Context context, BrinotiaMessage message) {
        LogUtils.e(context, "push pass-through:" + message.getMessageId());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, launcherIntent(context), flags);
        CommonUtils.showNotification(context, message.getTitle(), message.getContent(), open);
    }

    /**
     * Keeps the guid for the binding and sends the user info, so a user bound before the guid came
     * reaches the push server now.
     */
    public void onReceiveGuid(Context context, String guid) {
        LogUtils.e(context, "push guid:" + guid);
        UserInfoModel.getInstance().setGuid(guid);
        BroadcastUtils.sendUpdateUserInfoBroadcast(context);
    }

    private static Intent launcherIntent(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
