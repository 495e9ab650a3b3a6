/*
 * Holds the current feature switches in a static map and serves them by name as the singleton
 * SwitchConfigCallback service. On construction it fills the map from the JSON last saved in
 * SharedPrefs. updateFlags saves and merges each newly fetched set, and setTestIds keeps the
 * joined test ids. Every getFeature queues a background task that reports exposure and marks the
 * name as read. updateFlags and loadFromCache skip marked names, so a switch value already seen in
 * this process does not change under its caller.
 */
package com.norvarel.open.qbase.abswitch;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.framework.core.utils.StringUtils;
import com.norvarel.framework.core.utils.TaskExecutors;
import com.norvarel.open.qbase.abswitch.parser.SwitchJsonParser;
import com.norvarel.open.qbase.abswitch.parser.SwitchMapParser;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实验开关的功能点逻辑实现
 */
@QkServiceDeclare(api = SwitchConfigCallback.class, singleton = true)
public class SwitchManagerImpl implements SwitchConfigCallback {

    private final List<String> overriddenKeys = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static, so it is shared by every instance. Entries are only added or replaced, never
     * removed, so a feature missing from a new response keeps its previous value.
     */
    private static final Map<String, FeaturesItemModel> FEATURES_CACHE = new ConcurrentHashMap<String, FeaturesItemModel>();
    private final SwitchExposureTracker exposureTracker = new SwitchExposureTracker();
    private String testIds;

    public SwitchManagerImpl() {
        overriddenKeys.clear();
        loadFromCache();
    }

    private void loadFromCache() {
        // Cached test ids are restored only when saved switch JSON also exists.
        String root = SharedPrefs.getString("key_switch_root");
        String cacheTestIds = SharedPrefs.getString("key_switch_test_ids");
        if (!TextUtils.isEmpty(root)) {
            Map<String, FeaturesItemModel> memberFeatures = new SwitchMapParser(root).parse();
            if (null != memberFeatures) {
                for (String featureName : overriddenKeys) {
                    memberFeatures.remove(featureName);
                }
                FEATURES_CACHE.putAll(memberFeatures);
            }
            this.testIds = cacheTestIds;
        }
    }

    @Override
    public void setTestIds(List<String> testIds) {
        if (null != testIds && !testIds.isEmpty()) {
            // For example, ["12","34"] becomes "12,34". A null or empty list leaves both memory
            // and preferences unchanged.
            this.testIds = StringUtils.join(",", testIds.toArray());
            SharedPrefs.putString("key_switch_test_ids", this.testIds);
        }
    }

    @Override
    public void updateFlags(JsonObject json) {
        if (null != json) {
            if (null != exposureTracker) {
                // Clearing the exposure record lets each feature be reported again after new flags
                // arrive.
                exposureTracker.reset();
            }
            // The raw JSON is saved before parsing, so loadFromCache on the next start rebuilds
            // the map from it.
            SharedPrefs.putString("key_switch_root", json.toString());
            Map<String, FeaturesItemModel> memberFeatures = new SwitchJsonParser(json).parse();
            for (int i = 0; i < overriddenKeys.size(); i++) {
                memberFeatures.remove(overriddenKeys.get(i));
            }
            if (null != memberFeatures) {
                FEATURES_CACHE.putAll(memberFeatures);
            }
        }
    }

    @Override
    public FeaturesItemModel getFeature(String name) {
        // Null or empty names return null without scheduling a report.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        FeaturesItemModel featuresItemModel = FEATURES_CACHE.get(name);
        reportFeature(featuresItemModel, name);
        return featuresItemModel;
    }

    private void reportFeature(final FeaturesItemModel model, final String name) {
        TaskExecutors.get().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Only names found in the cache are marked, so a missing name can still pick up a
                // value from a later update. testIds is read when the task runs, not when
                // getFeature was called.
                if (model != null && !overriddenKeys.contains(name)) {
                    overriddenKeys.add(name);
                }
                exposureTracker.reportExposure(model, testIds);
            }
        });
    }

}
