package com.brinotia.innotechpush;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.config.PushConstant;
import com.brinotia.innotechpush.utils.LogUtils;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.http.napi.HttpRequest;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the push SDK to the push server.
 */
public class BrinotiaPushMethod {

    private static final String TAG = "brinotia_push";

    /**
     * Reports message events (e.g. [{"msg_ids":[id],"type":9004}] for a click) to the server's click
     * statistics.
     */
    public static void clientMsgNotifyCS(Context context, JSONArray msgs) {
        request(context, PushConstant.URL_CLIENT_MSG_NOTIFY_CS, msgParams(context, msgs));
    }

    /**
     * Reports message events to the server's message records.
     */
    public static void clientMsgNotify(Context context, JSONArray msgs) {
        request(context, PushConstant.URL_CLIENT_MSG_NOTIFY, msgParams(context, msgs));
    }

    /**
     * Sends UserInfoModel to the server, which binds the user and the vendor token to the guid. Without a
     * guid there is nothing to bind yet; the guid's arrival sends it again.
     */
    public static void updateUserInfo(Context context) {
        UserInfoModel user = UserInfoModel.getInstance();
        if (TextUtils.isEmpty(user.getGuid())) {
            LogUtils.e(context, "updateUserInfo: no guid yet");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(PushConstant.getAppId(context)));
        params.put("guid", user.getGuid());
        params.put("member_id", user.getMember_id());
        params.put("channel", user.getChannel());
        params.put("device_token1", user.getDevice_token1());
        params.put("package", context.getPackageName());
        request(context, PushConstant.URL_UPDATE_USER_INFO, params);
    }

    private static Map<String, String> msgParams(Context context, JSONArray msgs) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", String.valueOf(PushConstant.getAppId(context)));
        params.put("guid", UserInfoModel.getInstance().getGuid());
        params.put("data", msgs.toString());
        return params;
    }

    private static void request(final Context context, final String url, Map<String, String> params) {
        HttpManager.get().request(url, params, TAG, new HttpCallbackHandler() {
            @Override
            public void onSuccess(@Nullable HttpRequest request, int statusCode, Object body) {
                LogUtils.e(context, url + " " + statusCode + " " + body);
            }

            @Override
            public void onFailed(@Nullable HttpRequest request, String errorMsg, Throwable errorThrowable) {
                LogUtils.e(context, url + " failed: " + errorMsg);
            }

            @Override
            public void onCancel(@Nullable HttpRequest request) {
                LogUtils.e(context, url + " cancelled");
            }
        });
    }
}
