package com.norvarel.open.qbase.sparkreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norvarel.game.words.LogServer;
import com.norvarel.game.words.Loopers;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A sandbox of its own (instrumentedPackages), so the process starts cold as the report expects. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvarel.open.qbase.sparkreport")
public class ColdStartReportTest {

    private static final String[] STEPS = {
            "attach_base_context", "multi_dex", "between_attach_and_create", "cold_start_report_util_init",
            "data_tracker", "oa_id", "user_info", "inno_sdk", "player", "router", "share",
            "qruntime_fast_init", "cpc", "perf", "shell_ad", "fast_login"};

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void firstScreenSendsTheStartStepsToTheLogServer() throws Exception {
        Loopers.awaitFlags();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Loopers.idleUntil("the cold-start report", 25000,
                () -> !LogServer.events(server, "event", "allspark_cold_start").isEmpty());
        List<JsonObject> reports = LogServer.events(server, "event", "allspark_cold_start");
        assertEquals(1, reports.size());
        JsonObject report = reports.get(0);
        assertEquals("mid_allspark", report.get("topic").getAsString());
        assertEquals("cold_start_application", report.get("page").getAsString());
        JsonObject info = report.getAsJsonObject("extend_info");
        assertTrue(info.get("launch_time").getAsLong() > 0);
        for (String step : STEPS) {
            assertTrue(step, info.get(step).getAsLong() >= 0);
        }
        assertEquals("v0", info.get("cold_start_version").getAsString());
        assertEquals("YOUR_APP_ID", info.get("native_id").getAsString());
    }
}
