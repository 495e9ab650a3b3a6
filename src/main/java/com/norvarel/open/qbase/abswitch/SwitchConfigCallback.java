package com.norvarel.open.qbase.abswitch;

import com.google.gson.JsonObject;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;

import java.util.List;

/**
 * The service that holds the fetched A/B flags.
 */
public interface SwitchConfigCallback {
    FeaturesItemModel getFeature(String name);

    void updateFlags(JsonObject features);

    void setTestIds(List<String> testIds);
}
