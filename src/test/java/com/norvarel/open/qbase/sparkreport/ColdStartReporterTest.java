/*
 * Three cold starts, each in its own nested Robolectric class run by Enclosed, launch
 * LauncherActivity after the flags load and read the allspark_cold_start events the log server
 * received. Default flags give one report with every start step. A config expecting one more
 * business entry keeps the report back. The version flag makes the report wait for
 * qruntime_late_init.
 */
package com.norvarel.open.qbase.sparkreport;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.norvarel.game.words.AppCase;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.SwitchRoutes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Each case has a sandbox of its own (instrumentedPackages), so its process starts cold. */
@RunWith(Enclosed.class)
public class ColdStartReporterTest {

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norvarel.open.qbase.sparkreport")
    public static class FirstScreen extends AppCase {
        @Test
        public void sendsTheStartStepsToTheLogServer() throws Exception {
            awaitFlags();
            Robolectric.buildActivity(LauncherActivity.class).setup();
            // Waits up to 25000 for the report; the next assert then requires exactly one.
            idleUntil(25000, () -> !events("event", "allspark_cold_start").isEmpty());
            List<JsonObject> reports = events("event", "allspark_cold_start");
            assertEquals(1, reports.size());
            JsonObject info = reports.get(0).getAsJsonObject("extend_info");
            assertTrue(info.get("launch_time").getAsLong() > 0);
            // Each named step must be present and non-negative; the step name is the failure
            // message, and a missing key fails on the null from info.get.
            for (String step : new String[]{"attach_base_context", "multi_dex", "between_attach_and_create",
                    "cold_start_report_util_init", "data_tracker", "oa_id", "user_info", "inno_sdk", "player",
                    "router", "share", "qruntime_fast_init", "cpc", "perf", "shell_ad", "fast_login"}) {
                assertTrue(step, info.get(step).getAsLong() >= 0);
            }
            // With no cold_start_version flag routed, the report says v0.
            assertEquals("v0", info.get("cold_start_version").getAsString());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = {"com.norvarel.open.qbase.sparkreport", "com.norvarel.open.qbase.config"})
    public static class MissingCounts extends AppCase {
        // Set before the class's tests run, so the flags the app loads already carry this config.
        @BeforeClass
        public static void expectABusinessEntry() {
            // one business entry is expected besides the async ones; none comes
            server.route(SwitchRoutes.PATH, request -> StubServer.json("{\"code\":0,\"data\":{\"features\":{"
                    + "\"cold_start_report\":{\"enable\":1,\"config\":"
                    + "{\"strategy\":\"REPORT_AFTER_ACTIVITY_ON_START\",\"expectedCount\":1}}}}}"));
        }

        @Test
        public void noReportWhileTheExpectedCountsAreMissing() throws Exception {
            awaitFlags();
            Robolectric.buildActivity(LauncherActivity.class).setup();
            // Four real seconds for the report to come if it would, then a cmd event is flushed
            // and awaited so that anything sent earlier has had time to arrive.
            Thread.sleep(4000);
            DataTracker.newCmdEvent().cmd(1).trackImmediate();
            idleUntil(10000, () -> !events("cmd", "1").isEmpty());
            // The reporter started, yet no report was sent.
            assertTrue(ColdStartReporter.isStarted());
            assertEquals(0, events("event", "allspark_cold_start").size());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = {"com.norvarel.open.qbase.sparkreport", "com.norvarel.open.qbase.account"})
    public static class LateAsyncInit extends AppCase {
        @BeforeClass
        public static void versionOne() {
            server.route(SwitchRoutes.PATH, request -> StubServer.json("{\"code\":0,\"data\":{\"features\":{"
                    + "\"cold_start_report\":{\"enable\":1},\"cold_start_version\":{\"enable\":1}}}}"));
        }

        @Test
        public void reportsOnceAnAsyncInitFinishesAfterTheFirstCheck() throws Exception {
            awaitFlags();
            // the settings a start with these flags saved reads: v1 awaits qruntime_late_init
            ColdStartReporter.initConfig();
            Robolectric.buildActivity(LauncherActivity.class).setup();
            // The async param comes 3 s after launch, after the reporter's first check.
            Thread.sleep(3000);
            ColdStartReporter.putAsyncParam("qruntime_late_init", "3000");
            idleUntil(25000, () -> !events("event", "allspark_cold_start").isEmpty());
            JsonObject info = events("event", "allspark_cold_start").get(0).getAsJsonObject("extend_info");
            // The value passed in is reported as the same string.
            assertEquals("3000", info.get("qruntime_late_init").getAsString());
        }
    }
}
