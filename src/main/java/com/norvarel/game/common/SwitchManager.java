/*
 * Resolves feature switches and per-feature config values for a key prefix, through a lazily
 * created singleton. Each lookup first consults the SwitchModel handed in by setSwitchModel and
 * otherwise asks the SwitchConfigCallback service found through ServiceLocator. A static
 * PendingValue is released whenever a model is set or the switch listener reports load or failure,
 * letting callers wait for config before reading. setKeyPrefix must run before lookups that rely
 * on the prefix, and it also fills the key list that joinFeatureKeys reports.
 */
package com.norvarel.game.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.game.common.model.SwitchModel;
import com.norvarel.game.common.tracking.PendingValue;
import com.norvarel.open.qbase.abswitch.SwitchConfigCallback;
import com.norvarel.open.qbase.abswitch.SwitchListener;
import com.norvarel.open.qbase.abswitch.model.AppConfigModel;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能开关
 */
public class SwitchManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile SwitchManager instance;
    private static PendingValue<Void> loadedNotifier = new PendingValue<>();
    private SwitchModel switchModel = null;
    private String keyPrefix = "";
    private List<String> enabledFeatureKeys = new ArrayList<>();

    private SwitchManager() {
    }

    public static SwitchManager getInstance() {
        if (instance == null) {
            synchronized (SwitchManager.class) {
                if (instance == null) {
                    instance = new SwitchManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call appends all twelve keys again, so calling it twice leaves the keys of both
     * prefixes in the list; with prefix "w_" the first entry is "w_use_custom_switch_api".
     */
    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
        this.enabledFeatureKeys.add(this.keyPrefix + "use_custom_switch_api");
        this.enabledFeatureKeys.add(this.keyPrefix + "open_privacy_protect");
        this.enabledFeatureKeys.add(this.keyPrefix + "open_login_wechat");
        this.enabledFeatureKeys.add(this.keyPrefix + "gapp_logon_hide_iphone");
        this.enabledFeatureKeys.add(this.keyPrefix + "open_teen_protect");
        this.enabledFeatureKeys.add(this.keyPrefix + "open_service_auth");
        this.enabledFeatureKeys.add(this.keyPrefix + "open_screen_prefetch");
        this.enabledFeatureKeys.add(this.keyPrefix + "cold_start_report");
        this.enabledFeatureKeys.add(this.keyPrefix + "cold_start_version");
        this.enabledFeatureKeys.add(this.keyPrefix + "cold_start_shell_async");
        this.enabledFeatureKeys.add(this.keyPrefix + "cold_start_inno_async");
        // Only this key is added without the prefix.
        this.enabledFeatureKeys.add("mid_qruntime_bridge_report");

    }

    public String getKeyPrefix() {
        return this.keyPrefix;
    }

    public boolean isEnabled(String feature){
        return isFeatureEnabled(feature, false, true);
    }

    public boolean isEnabledOrDefault(String feature, boolean defaultValue){
        return isFeatureEnabled(feature, defaultValue, true);
    }

    /**
     * With appendPrefix set and prefix "w_", "foo" is looked up as "w_foo".
     */
    public boolean isFeatureEnabled(String feature, boolean defaultValue,   boolean appendPrefix) {
        if(appendPrefix){
            feature = keyPrefix + feature;
        }

        boolean result = defaultValue;
        if(switchModel != null && switchModel.features != null) {
            SwitchModel.Feature f = switchModel.features.get(feature);
            // Once a model with a features map is set, a key missing from it yields false, not
            // defaultValue; enable is a string and only "1" counts as on.
            result = f != null && "1".equals(f.enable);

        }else{
            SwitchConfigCallback config = ServiceLocator.getService(SwitchConfigCallback.class);
            FeaturesItemModel model = config.getFeature(feature);
            // The service path returns true only for enable == 1 and otherwise falls back to
            // defaultValue.
            result = model != null && model.enable == 1 ? true : defaultValue;
        }
        return result;
    }

    public String getConfigValue(String feature, String key, String defaultValue) {
        return getConfigValueOrDefault(feature, key, defaultValue, true);
    }

    public String getConfigValueOrDefault(String feature, String key, String defaultValue, boolean appendPrefix) {
        if(appendPrefix){
            feature = keyPrefix + feature;
        }
        String result = defaultValue;
        // A value found in the model returns at once; otherwise the service is consulted even when
        // a model is present, and defaultValue survives only if both miss. getAsString expects a
        // primitive JSON value.
        if(switchModel != null && switchModel.features != null) {
            SwitchModel.Feature f = switchModel.features.get(feature);
            if(f != null){
                JsonObject config = f.config;
                if(config != null){
                    JsonElement value = config.get(key);
                    if(value != null){
                        return value.getAsString();
                    }
                }
            }
        }
        SwitchConfigCallback config = ServiceLocator.getService(SwitchConfigCallback.class);
        FeaturesItemModel model = config.getFeature(feature);
        if (model != null) {
            JsonObject featureConfig = model.getConfig();
            if (featureConfig != null) {
                JsonElement value = featureConfig.get(key);
                if (value != null) {
                    result = value.getAsString();
                }
            }
        }
        return result;



    }


    /**
     * Joins in insertion order with commas and no trailing separator: ["a","b"] gives "a,b", and
     * an empty list gives "".
     */
    public String joinFeatureKeys() {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < enabledFeatureKeys.size(); i++){
            builder.append(enabledFeatureKeys.get(i));
            if(i < enabledFeatureKeys.size() - 1){
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public void setSwitchModel(SwitchModel switchModel) {
        // The model is stored before dispatch so anything woken by the notifier already sees it.
        this.switchModel = switchModel;
        loadedNotifier.setValue(null);
        loadedNotifier.dispatch();
    }

    private SwitchListener switchListener = new SwitchListener() {
        @Override
        public void onConfigLoaded(AppConfigModel appConfigModel) {
            loadedNotifier.setValue(null);
            loadedNotifier.dispatch();
        }

        // Failure also releases the waiters; they read the cached or default values.
        @Override
        public void onConfigFailed() {
            loadedNotifier.setValue(null);
            loadedNotifier.dispatch();
        }
    };

    public static PendingValue<Void> getLoadedNotifier() {
        return loadedNotifier;
    }

    public SwitchListener getSwitchListener() {
        return switchListener;
    }
}
