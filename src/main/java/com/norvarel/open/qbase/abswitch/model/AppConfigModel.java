package com.norvarel.open.qbase.abswitch.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The data of a flags answer: the features keyed by name, and the A/B test the device is in.
 */
public class AppConfigModel {
    @SerializedName("features")
    public JsonObject features;

    @SerializedName("ab_result")
    public AbResult abResult;

    public static class AbResult {
        @SerializedName("test_ids")
        public List<String> testIds;
    }
}
