/*
 * Sets up Robolectric tests that run the started app against a local stub game server. JUnit's
 * class hooks start the server before the first test of a subclass and stop it after the last. The
 * server and the requests it records are therefore shared by every test in that class. Tests wait
 * for asynchronous answers through idleUntil, which drives the main looper in a polling loop.
 * awaitFlags and events build on it and on the server's request log to check what this app start
 * fetched and reported.
 */
package com.norvarel.game.words;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.LogServerRoutes;
import com.norvarel.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Tests of the started app with the game server's stand-in running. */
public abstract class AppCase {

    /**
     * Shared by every test of a subclass: set in startServer before the first test and stopped in
     * stopServer after the last, so its request log holds the requests of earlier tests too.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Idles the main looper (HTTP answers arrive there) until the condition holds. */
    public static void idleUntil(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each idle, then sleeps 20 ms so HTTP answers made on other
        // threads can be posted. The loop ends as soon as the condition holds or the deadline
        // passes; with 10000 ms it runs at most about 500 rounds.
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is evaluated once more after the loop, so one that turns true on the last
        // idle still passes, and a timeout fails the test with "timed out" instead of returning
        // quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The flags this start fetched are applied. */
    public static void awaitFlags() throws InterruptedException {
        // A non-empty value under key_switch_root is taken as the sign that fetched flags were
        // stored; the wait is up to 10 s.
        idleUntil(10000, () -> !SharedPrefs.getString("key_switch_root").isEmpty());
    }

    /** This start's events at the log server with the field's value ("common" added to each). */
    public static List<JsonObject> events(String field, String value) {
        // Only events whose common block carries this device's code are kept, so posts from other
        // devices logged at the same server are left out.
        String device = DeviceUtils.getDeviceCode(RuntimeEnvironment.getApplication());
        List<JsonObject> events = new ArrayList<>();
        // Each post to the log path has a JSON object in its common parameter and a JSON array of
        // events in data; malformed text in either makes the parse throw.
        for (StubServer.Request post : server.requests(LogServerRoutes.PATH)) {
            JsonObject common = JsonParser.parseString(post.param("common")).getAsJsonObject();
            for (JsonElement element : JsonParser.parseString(post.param("data")).getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                // The post's one common object is attached to every event before filtering, so
                // each returned event carries its device data under "common".
                event.add("common", common);
                // An event is kept only if it has the field and the field's string value equals
                // value; for example, events("cmd", "22007") keeps events whose cmd reads 22007.
                if (device.equals(common.get("device_code").getAsString()) && event.has(field)
                        && value.equals(event.get(field).getAsString())) {
                    events.add(event);
                }
            }
        }
        return events;
    }
}
