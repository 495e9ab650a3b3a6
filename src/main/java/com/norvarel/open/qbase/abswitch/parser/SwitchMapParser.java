package com.norvarel.open.qbase.abswitch.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;

import java.util.Map;

/**
 * Parses the features JSON saved by the last fetch. Text that is not a JSON object gives null.
 */
public class SwitchMapParser {
    private final String root;

    public SwitchMapParser(String root) {
        this.root = root;
    }

    public Map<String, FeaturesItemModel> parse() {
        try {
            JsonElement element = JsonParser.parseString(root);
            if (!element.isJsonObject()) {
                return null;
            }
            return new SwitchJsonParser(element.getAsJsonObject()).parse();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
