package com.norvarel.open.qbase.sparkreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvarel.game.words.LogServer;
import com.norvarel.game.words.Loopers;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.SwitchRoutes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A sandbox of its own (instrumentedPackages), so the process starts cold as the report expects. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.norvarel.open.qbase.sparkreport", "com.norvarel.open.qbase.config"})
public class ColdStartCountsTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        // the business expects one entry of its own besides the async ones; none ever arrives
        server.route(SwitchRoutes.PATH, request -> StubServer.json("{\"code\":0,\"data\":{\"features\":{"
                + "\"cold_start_report\":{\"enable\":1,\"config\":"
                + "{\"strategy\":\"REPORT_AFTER_ACTIVITY_ON_START\",\"expectedCount\":1}}}}}"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void noReportWhileTheExpectedCountsAreMissing() throws Exception {
        Loopers.awaitFlags();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Thread.sleep(4000);
        DataTracker.newCmdEvent().cmd(1).trackImmediate();
        Loopers.idleUntil("the log server post", 10000, () -> !LogServer.events(server, "cmd", "1").isEmpty());
        assertTrue(ColdStartReporter.isStarted());
        assertEquals(0, LogServer.events(server, "event", "allspark_cold_start").size());
    }
}
