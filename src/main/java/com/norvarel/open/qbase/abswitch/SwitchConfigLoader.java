/*
 * Asks the switch service for feature flags and A/B test ids and passes them to the registered
 * SwitchConfigCallback service. The fetchFlags overloads fill in an empty extra string and the
 * default listener. A single GET request then carries query parameters built from app, session and
 * device values. A parsed response with code 0 and data updates the callback's flags and test ids,
 * then persists the SwitchFlags values, and the listener hears the result. Network failure and
 * cancellation both end in onConfigFailed.
 */
package com.norvarel.open.qbase.abswitch;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.inno.innosdk.pb.InnoMain;
import com.norvarel.framework.core.utils.AppUtils;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.core.utils.NameValueUtils.NameValuePair;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.http.napi.HttpRequest;
import com.norvarel.framework.http.napi.Method;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;
import com.norvarel.open.qbase.abswitch.model.AppConfigModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.http.ApiResponse2;
import com.norvarel.open.qbase.config.AppConfig;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SwitchConfigLoader {
    /**
     * The test or production host is picked once, when the class is initialized, so a later change
     * of environment does not change the URL.
     */
    private static final String HOST = AppConfig.isTestEnv() ? "https://switch-test.example/"
            : "https://switch.example/";
    private final static String FLAGS_URL = HOST + "v1/getFlags";

    /**
     * Fetches the flags at start for the default listener.
     */
    public static void load(Context context) {
        fetchFlags(context);
    }

    /**
     * fetch flags from net
     */
    public static void fetchFlags(Context context) {
        // An empty extra string means buildParams adds no "extra" parameter.
        fetchFlags(context, "");
    }

    public static void fetchFlags(Context context, String extraParams) {
        // The default listener is read from AppConfig on each call, so whichever listener is set
        // at the moment of the fetch receives the result.
        fetchFlags(context, extraParams, AppConfig.getDefaultListener());
    }

    /**
     * The listener gets null config when the body fails to parse or code is not 0, but still
     * through onConfigLoaded.
     */
    public static void fetchFlags(Context context, final String extraParams, final SwitchListener listener) {
        List<NameValuePair> params = buildParams(context, extraParams);
        HttpManager.get().requestByMethod(Method.Get, FLAGS_URL, null, params, new HttpCallbackHandler() {
            @Override
            public void onSuccess(@Nullable HttpRequest request, int statusCode, Object body) {
                // The body is cast to String, so the raw response text is what gets parsed.
                handleSuccess(request, statusCode, (String) body);
            }

            public void handleSuccess(@Nullable HttpRequest request, int statusCode, String responseEntity) {
                // Generic type arguments are erased at runtime, so this hand-built
                // ParameterizedType describes ApiResponse2<AppConfigModel>. That lets JSONUtils
                // know the type of the data field.
                Type type = new ParameterizedType() {
                    @Override
                    public Type[] getActualTypeArguments() {
                        return new Class[]{AppConfigModel.class};
                    }

                    @Override
                    public Type getRawType() {
                        return ApiResponse2.class;
                    }

                    @Override
                    public Type getOwnerType() {
                        return null;
                    }
                };
                ApiResponse2<AppConfigModel> response = JSONUtils.toObjByType(responseEntity, type);
                AppConfigModel config = null;
                // All three checks must pass before anything is stored. Otherwise config stays
                // null and no flags, test ids or preferences change.
                if (response != null && response.code == 0 && response.data != null) {
                    config = response.data;
                    // Flags are pushed to the callback before saveFlags runs, because saveFlags
                    // reads each value back through SwitchFlags.isEnabled and so persists the
                    // freshly fetched state.
                    SwitchConfigCallback callback = ServiceLocator.getService(SwitchConfigCallback.class);
                    if (response.data.features != null) {
                        callback.updateFlags(response.data.features);
                    }

                    // Test ids are stored only when abResult is present, so a response without it
                    // keeps the previous ids.
                    if (response.data.abResult != null) {
                        callback.setTestIds(response.data.abResult.testIds);
                    }
                    //保存一下当前AB实验的结果
                    SwitchFlags.saveFlags();
                }
                if (listener != null) {
                    listener.onConfigLoaded(config);
                }
            }


            @Override
            public void onFailed(@Nullable HttpRequest request, String errorMsg, Throwable errorThrowable) {
                // Failure and cancellation are not told apart: the listener gets onConfigFailed
                // for both, with no error detail.
                if (listener != null) {
                    listener.onConfigFailed();
                }
            }

            @Override
            public void onCancel(@Nullable HttpRequest request) {
                if (listener != null) {
                    listener.onConfigFailed();
                }
            }
        });
    }

    private static List<NameValuePair> buildParams(Context context, String extraParams) {
        List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
        // Without a context no parameters are sent at all, not even app_id or token, because
        // several lookups below need the context.
        if (context == null) {
            return nameValues;
        }

        // Host-app parameters go first and the fixed keys are appended after them, so a repeated
        // name appears twice in the list rather than being replaced.
        ArrayList<NameValuePair> extraValues = AppConfig.getExtraParams();
        if (extraValues != null) {
            nameValues.addAll(extraValues);
        }

        // The token is read from UserSession at call time, so it is empty while no user is logged
        // in.
        nameValues.add(new NameValuePair("app_id", AppConfig.getAppId()));
        nameValues.add(new NameValuePair("token", UserSession.getToken()));
        nameValues.add(new NameValuePair("os", "android"));

        nameValues.add(new NameValuePair("tkid", InnoMain.loadInfo(context)));
        nameValues.add(new NameValuePair("tuid", InnoMain.loadTuid(context)));

        nameValues.add(new NameValuePair("version", AppUtils.getVersionCode() + ""));
        nameValues.add(new NameValuePair("version_name", AppUtils.getVersionName() + ""));
        nameValues.add(new NameValuePair("device_code", DeviceUtils.getDeviceCode(context)));
        nameValues.add(new NameValuePair("dtu", AppUtils.getDtu(context)));
        nameValues.add(new NameValuePair("department_id", AppConfig.getDepartmentId()));
        nameValues.add(new NameValuePair("biz_app_name", AppConfig.getBizAppName()));

        nameValues.add(new NameValuePair("os_version", DeviceUtils.getOsVersion()));
        nameValues.add(new NameValuePair("device_model", DeviceUtils.getDeviceModel()));
        nameValues.add(new NameValuePair("device_manu", DeviceUtils.getDeviceManu()));
        nameValues.add(new NameValuePair("device_brand", DeviceUtils.getDeviceBrand()));

        nameValues.add(new NameValuePair("android_id", DeviceUtils.getAndroidId(context)));

        // A null or empty extraParams leaves the key out entirely.
        if (!TextUtils.isEmpty(extraParams)) {
            nameValues.add(new NameValuePair("extra", extraParams));
        }
        // add flag for ab test
        nameValues.add(new NameValuePair("use_ab", "1"));
        return nameValues;
    }

}
