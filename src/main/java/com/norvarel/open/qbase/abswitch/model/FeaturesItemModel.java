package com.norvarel.open.qbase.abswitch.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One feature flag: enable == 1 means on; config holds its values.
 */
public class FeaturesItemModel {
    @SerializedName("name")
    public String name;

    @SerializedName("enable")
    public int enable;

    @SerializedName("use_exp_id")
    public String useExpId;

    @SerializedName("config")
    private JsonObject config;

    public JsonObject getConfig() {
        return config;
    }
}
