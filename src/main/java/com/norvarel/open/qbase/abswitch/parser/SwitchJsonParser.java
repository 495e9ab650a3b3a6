package com.norvarel.open.qbase.abswitch.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the features object of a flags answer ({"name": {"enable": 1, ...}, ...}) into models keyed
 * by feature name. A model without a name takes its key; an entry that is not an object is
 * skipped.
 */
public class SwitchJsonParser {
    private final JsonObject features;

    public SwitchJsonParser(JsonObject features) {
        this.features = features;
    }

    public Map<String, FeaturesItemModel> parse() {
        Map<String, FeaturesItemModel> result = new HashMap<>();
        Gson gson = new Gson();
        for (Map.Entry<String, JsonElement> entry : features.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            FeaturesItemModel model = gson.fromJson(entry.getValue(), FeaturesItemModel.class);
            if (model.name == null) {
                model.name = entry.getKey();
            }
            result.put(entry.getKey(), model);
        }
        return result;
    }
}
