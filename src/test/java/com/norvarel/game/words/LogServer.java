package com.norvarel.game.words;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.stub.server.LogServerRoutes;
import com.norvarel.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The events this start's DataTracker posted to the log server's stand-in. */
public final class LogServer {

    private LogServer() {
    }

    /** Each event with the batch's "common" fields under "common". */
    public static List<JsonObject> events(StubServer server) {
        String device = DeviceUtils.getDeviceCode(RuntimeEnvironment.getApplication());
        List<JsonObject> events = new ArrayList<>();
        for (StubServer.Request post : server.requests(LogServerRoutes.PATH)) {
            JsonObject common = JsonParser.parseString(post.param("common")).getAsJsonObject();
            if (!device.equals(common.get("device_code").getAsString())) {
                continue;
            }
            for (JsonElement event : JsonParser.parseString(post.param("data")).getAsJsonArray()) {
                event.getAsJsonObject().add("common", common);
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    public static List<JsonObject> events(StubServer server, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events(server)) {
            if (event.has(field) && value.equals(event.get(field).getAsString())) {
                found.add(event);
            }
        }
        return found;
    }
}
