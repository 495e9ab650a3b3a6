package com.norvarel.qu.open.cocos.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * One native-to-JS call. toString() gives the JSON object that is passed as the argument of
 * window._handleMessageFromNative: {"method": name, "callbackId": id, "data": "<JSON array of args>"}.
 */
public class CallInfo {
    private final String method;
    private final int callbackId;
    private final String data;

    public CallInfo(String method, int callbackId, Object[] args) {
        this.method = method;
        this.callbackId = callbackId;
        // Callers pass null for a call without arguments; it is sent as an empty array.
        this.data = new JSONArray(args == null ? Arrays.asList() : Arrays.asList(args)).toString();
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("method", method);
            object.put("callbackId", callbackId);
            object.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
