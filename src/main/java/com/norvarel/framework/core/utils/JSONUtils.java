/*
 * Converts objects to and from JSON through one shared Gson instance, which Gson allows to be used
 * across threads.
 */
package com.norvarel.framework.core.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON conversion on Gson. Reading gives null for empty or unparsable text.
 */
public class JSONUtils {

    private static final String TAG = "JSONUtils";
    private static final Gson GSON = new Gson();

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toObj(String json, Class<T> clazz) {
        try {
            // Malformed JSON or text that doesn't fit the class raises JsonSyntaxException, a
            // JsonParseException, so it is logged and null is returned.
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            Log.w(TAG, "toObj failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes a Type so generic targets such as List<Foo> built with a TypeToken keep their element
     * type.
     */
    public static <T> T toObjByType(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "toObjByType failed: " + e.getMessage());
            return null;
        }
    }
}
