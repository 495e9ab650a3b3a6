package com.norvarel.open.qbase.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.utils.NameValueUtils.NameValuePair;
import com.norvarel.open.qbase.abswitch.SwitchConfigCallback;
import com.norvarel.open.qbase.abswitch.SwitchFlags;
import com.norvarel.open.qbase.abswitch.SwitchListener;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;
import com.norvarel.open.qbase.sparkreport.BizReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the base library. The host application gives its app id, channel and the listener
 * of the flags fetch with init() before its start chain runs. The cold-start settings are the A/B
 * flags saved by the last successful fetch (cold_start_report, cold_start_version,
 * cold_start_shell_async, cold_start_inno_async).
 */
public class AppConfig {
    private static final String SPARK_VERSION = "1.0.0";
    private static final String DEPARTMENT_ID = "game";
    private static final String TOPIC = "mid_ab_exposure";
    private static final String AUTO_RECYCLE = "1";

    private static String appId = "";
    private static String channelId = "";
    private static SwitchListener defaultListener;

    public static void init(String hostAppId, String hostChannelId, SwitchListener listener) {
        appId = hostAppId;
        channelId = hostChannelId;
        defaultListener = listener;
    }

    /**
     * Debug builds talk to the test servers.
     */
    public static boolean isTestEnv() {
        return App.isDebug();
    }

    public static String getAppId() {
        return appId;
    }

    public static SwitchListener getDefaultListener() {
        return defaultListener;
    }

    /**
     * Parameters every base-library request carries.
     */
    public static ArrayList<NameValuePair> getExtraParams() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("channel", channelId));
        return params;
    }

    public static String getDepartmentId() {
        return DEPARTMENT_ID;
    }

    public static String getBizAppName() {
        return App.get().getPackageName();
    }

    /**
     * The topic that A/B exposure reports go to.
     */
    public static String getTopic() {
        return TOPIC;
    }

    public static String getAutoRecycle() {
        return AUTO_RECYCLE;
    }

    /**
     * "v1" when the cold_start_version flag is on, else "v0" (the fully synchronous start).
     */
    public static String getColdStartVersion() {
        return SwitchFlags.isEnabled("cold_start_version") ? "v1" : "v0";
    }

    public static boolean isSparkReportEnabled() {
        return SwitchFlags.isEnabled("cold_start_report");
    }

    public static boolean isShellSdkInitAsync() {
        return SwitchFlags.isEnabled("cold_start_shell_async");
    }

    public static boolean isInnoSdkInitAsync() {
        return SwitchFlags.isEnabled("cold_start_inno_async");
    }

    /**
     * The report strategy given in the config of the cold_start_report flag
     * ({"strategy": "REPORT_AFTER_ACTIVITY_ON_START", "expectedCount": 2}), or null when it names
     * no strategy.
     */
    public static BizReportModel getBizReportModel() {
        FeaturesItemModel feature = ServiceLocator.getService(SwitchConfigCallback.class).getFeature("cold_start_report");
        JsonObject config = feature == null ? null : feature.getConfig();
        BizReportModel model = config == null ? null : new Gson().fromJson(config, BizReportModel.class);
        return model == null || model.strategy == null ? null : model;
    }

    public static Map<String, Object> getExtraReportInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("app_id", appId);
        info.put("channel", channelId);
        return info;
    }

    public static String getSparkVersion() {
        return SPARK_VERSION;
    }

    /**
     * The id of the host app the base library runs in.
     */
    public static String getNativeId() {
        return appId;
    }

    public static String getBuildType() {
        return App.isDebug() ? "debug" : "release";
    }
}
