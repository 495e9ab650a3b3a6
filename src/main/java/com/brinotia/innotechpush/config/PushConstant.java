package com.brinotia.innotechpush.config;

import android.content.Context;
import android.text.TextUtils;

import com.brinotia.innotechpush.utils.CommonUtils;

public class PushConstant {

    /** The app's push app id, an integer meta-data entry in the manifest. */
    public static final String META_APP_ID = "BRINOTIA_APPID";

    /** The push server; HttpManager.resolveUrl points it elsewhere when the server setting is given. */
    public static final String SERVER_URL = "https://push.brinotia.example";
    /** The own channel's long connection: one JSON command per line. */
    public static final String URL_SOCKET = SERVER_URL + "/push/socket";
    public static final String URL_UPDATE_USER_INFO = SERVER_URL + "/push/user/update";
    public static final String URL_CLIENT_MSG_NOTIFY = SERVER_URL + "/push/client/msg/notify";
    public static final String URL_CLIENT_MSG_NOTIFY_CS = SERVER_URL + "/push/client/msg/notify_cs";

    // Broadcasts of the own channel, handled by PushMessageReceiver.
    public static final String ACTION_RECEIVE_MESSAGE = "com.brinotia.push.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_CLICK = "com.brinotia.push.MESSAGE_CLICK";
    public static final String ACTION_ERROR = "com.brinotia.push.ERROR";
    public static final String ACTION_RECEIVE_GUID = "com.brinotia.sdk.push.RECEIVE_GUID";
    /** Inside the app: UserInfoModel changed and goes to the push server. */
    public static final String ACTION_UPDATE_USER_INFO = "com.brinotia.push.UPDATE_USER_INFO";

    public static final String EXTRA_PUSH_MESSAGE = "PushMessage";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_GUID = "guid";
    /** The channel type of messages that come through the own connection. */
    public static final String TYPE_SOCKET = "socket";

    /**
     * The app's push app id from the manifest, or 0 when it is not set.
     */
    public static Integer getAppId(Context context) {
        String appId = CommonUtils.getMetaDataString(context, META_APP_ID);
        return TextUtils.isEmpty(appId) ? 0 : Integer.valueOf(appId);
    }
}
