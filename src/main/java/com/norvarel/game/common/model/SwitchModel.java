/*
 * Gson-mapped shape of the switch configuration that SwitchManager reads: a map from feature key
 * to its name, enable flag and JSON config.
 */
package com.norvarel.game.common.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class SwitchModel {

    /**
     * Starts as an empty map so a model built in code has no features rather than null.
     */
    @SerializedName("features")
    public Map<String, Feature> features = new HashMap<>();

    public class Feature {
        @SerializedName("name")
        public String name;

        /**
         * Kept as a string; SwitchManager treats only "1" as enabled.
         */
        @SerializedName("enable")
        public String enable;

        @SerializedName("config")
        public JsonObject config;

        @Override
        public String toString() {
            return "Feature{" +
                    "name='" + name + '\'' +
                    ", enable='" + enable + '\'' +
                    ", config=" + config +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "SwitchModel{" +
                "features=" + features +
                '}';
    }
}
