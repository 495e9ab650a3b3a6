// Stands in for the push server (push.brinotia.example) of the push SDK: the own channel's long
// connection, the user binding with the device's vendor token, and the click reports.
package com.norvarel.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The push server's routes. {@link #SOCKET} holds each app's GET open and writes one JSON command a
 * line: a device that comes without a guid gets one first ({"cmd":"guid"}); then whatever a run
 * sends with {@link #sendMessage} or {@link #sendGuid}; an empty line every second keeps it open.
 * {@link #USER_UPDATE} binds a member and a vendor token to a guid this server gave out;
 * {@link #NOTIFY} and {@link #NOTIFY_CS} take click reports ([{"msg_ids":[..],"type":n}]).
 */
public final class PushRoutes {

    public static final String SOCKET = "/push/socket";
    public static final String USER_UPDATE = "/push/user/update";
    public static final String NOTIFY = "/push/client/msg/notify";
    public static final String NOTIFY_CS = "/push/client/msg/notify_cs";

    private static final Gson GSON = new Gson();
    private static final long HEARTBEAT_MS = 1000;

    /** One open own-channel connection. */
    private static final class Connection {
        final int appId;
        volatile String guid;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();

        Connection(int appId, String guid) {
            this.appId = appId;
            this.guid = guid;
        }
    }

    private static final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** guid -> app id, for every guid given out. */
    private static final Map<String, Integer> guids = new ConcurrentHashMap<>();
    /** guid -> the last binding the app sent. */
    private static final Map<String, Map<String, String>> bindings = new ConcurrentHashMap<>();
    private static int nextMessageId;

    private PushRoutes() {
    }

    public static void install(StubServer server) {
        connections.clear();
        guids.clear();
        bindings.clear();
        server.route(SOCKET, request -> {
            int appId = parseInt(request.param("app_id"));
            if (appId <= 0 || isEmpty(request.param("package"))) {
                return error(400, "app_id and package are required");
            }
            String guid = request.param("guid");
            Connection connection = new Connection(appId, isEmpty(guid) ? null : guid);
            if (connection.guid == null || !guids.containsKey(connection.guid)) {
                connection.guid = UUID.randomUUID().toString().replace("-", "");
                guids.put(connection.guid, appId);
                connection.out.add(command("guid", "guid", connection.guid));
            }
            return StubServer.stream("application/x-ndjson; charset=utf-8", stream -> hold(connection, stream));
        });
        server.route(USER_UPDATE, request -> {
            String guid = request.param("guid");
            Integer appId = guid == null ? null : guids.get(guid);
            if (appId == null || appId != parseInt(request.param("app_id"))) {
                return error(403, "unknown guid for this app");
            }
            Map<String, String> binding = new HashMap<>();
            for (String name : new String[]{"member_id", "channel", "device_token1", "package"}) {
                binding.put(name, request.param(name));
            }
            bindings.put(guid, binding);
            return ok(binding);
        });
        StubServer.Handler report = request -> {
            JsonArray data;
            try {
                data = JsonParser.parseString(String.valueOf(request.param("data"))).getAsJsonArray();
            } catch (RuntimeException e) {
                return error(400, "data is not a JSON array");
            }
            int count = 0;
            for (JsonElement event : data) {
                JsonObject object = event.getAsJsonObject();
                if (!object.has("type") || !object.has("msg_ids")) {
                    return error(400, "each report needs msg_ids and type");
                }
                count += object.getAsJsonArray("msg_ids").size();
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("count", count);
            return ok(answer);
        };
        server.route(NOTIFY, report);
        server.route(NOTIFY_CS, report);
    }

    /**
     * Sends a message to the device with this guid (to every open connection when guid is null); the
     * connection's app id and a new message_id are filled in where the message has none. Returns the
     * number of connections it was queued on.
     */
    public static int sendMessage(String guid, Map<String, Object> message) {
        int sent = 0;
        for (Connection connection : connections) {
            if (guid == null || guid.equals(connection.guid)) {
                JsonObject body = GSON.toJsonTree(message).getAsJsonObject();
                if (!body.has("app_id")) {
                    body.addProperty("app_id", connection.appId);
                }
                if (!body.has("message_id")) {
                    body.addProperty("message_id", String.valueOf(newMessageId()));
                }
                JsonObject command = new JsonObject();
                command.addProperty("cmd", "message");
                command.add("message", body);
                connection.out.add(command.toString());
                sent++;
            }
        }
        return sent;
    }

    /** Gives the device with oldGuid a new guid, sent on its open connection; false when it has none. */
    public static boolean sendGuid(String oldGuid, String newGuid) {
        for (Connection connection : connections) {
            if (oldGuid.equals(connection.guid)) {
                guids.put(newGuid, connection.appId);
                connection.guid = newGuid;
                connection.out.add(command("guid", "guid", newGuid));
                return true;
            }
        }
        return false;
    }

    /** The binding last sent for the guid (member_id, channel, device_token1, package), or null. */
    public static Map<String, String> binding(String guid) {
        return bindings.get(guid);
    }

    private static void hold(Connection connection, OutputStream stream) throws IOException {
        connections.add(connection);
        try {
            while (true) {
                String line = connection.out.poll(HEARTBEAT_MS, TimeUnit.MILLISECONDS);
                stream.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
        } catch (InterruptedException e) {
            // the server stops
        } finally {
            connections.remove(connection);
        }
    }

    private static synchronized int newMessageId() {
        return ++nextMessageId;
    }

    private static String command(String cmd, String name, String value) {
        JsonObject command = new JsonObject();
        command.addProperty("cmd", cmd);
        command.addProperty(name, value);
        return command.toString();
    }

    private static StubServer.Response ok(Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 0);
        answer.put("data", data);
        return StubServer.json(answer);
    }

    private static StubServer.Response error(int status, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", status);
        answer.put("message", message);
        return StubServer.json(status, answer);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
