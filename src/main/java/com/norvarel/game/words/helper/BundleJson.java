/*
 * Turns a JSON object string into a Bundle of string values and wraps it in JsonArgs, which reads
 * typed parameters by name with defaults for missing or unparseable values. Text that does not
 * parse as a JSON object gives an empty Bundle instead of an exception.
 */
package com.norvarel.game.words.helper;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析Json对象、输出Bundle对象
 */
public class BundleJson {

    /**
     * Keeps the original JSON text, returned by toString, beside the parsed Bundle.
     */
    public static class JsonArgs {
        private String json;
        private Bundle bundle;

        private JsonArgs(String json) {
            this.json = json;
            this.bundle = toBundle(json);
        }

        /**
         * 获取参数值(长整型)
         */
        public long getLong(String name) {
            try {
                // A missing key becomes "0" and returns 0; a value such as "12x" fails parsing and
                // also returns 0.
                return Long.parseLong(getString(name, "0"));
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * 获取参数值(布尔型)
         */
        public boolean getBoolean(String name) {
            try {
                String ret = getString(name, "false");
                // Only exactly "1" or "true" count as true; "TRUE", "yes" or a missing key give
                // false.
                return ("1".equals(ret) || "true".equals(ret));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 获取参数值(字符串)
         */
        public String getText(String name) {
            return getString(name, "");
        }

        /**
         * 获取参数值(字符串)
         */
        public String getString(String name, String def) {
            // Concatenating with "" turns whatever the Bundle holds for the key into a string.
            return (bundle != null && bundle.containsKey(name)) ? "" + bundle.get(name) : def;
        }

        @Override
        public String toString() {
            return json;
        }
    }

    /**
     * 通过Bundle,传递字符串参数
     */
    public static JsonArgs parse(String str) {
        return new JsonArgs(str);
    }

    /**
     * 字符串转换为Bundle对象
     */
    public static Bundle toBundle(String str) {
        Bundle bundle;
        try {
            JSONObject json = new JSONObject(str);
            bundle = jsonToBundle(json);
        } catch (JSONException e) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * JSON对象转Bundle对象
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> itor = json.keys(); itor.hasNext();) {
            String key = itor.next();
            // getString stringifies non-string values, so numbers are stored as their digits and
            // nested objects or arrays as their JSON text.
            String val = json.getString(key);
            bundle.putString(key, val);
        }
        return bundle;
    }
}
