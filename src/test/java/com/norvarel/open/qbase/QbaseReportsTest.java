package com.norvarel.open.qbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.TaskExecutors;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.words.LogServer;
import com.norvarel.game.words.Loopers;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QbaseReportsTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JsonObject flush(int cmd) throws InterruptedException {
        DataTracker.newCmdEvent().cmd(cmd).trackImmediate();
        Loopers.idleUntil("the log server post", 10000, () -> !LogServer.events(server, "cmd", "" + cmd).isEmpty());
        return LogServer.events(server, "cmd", "" + cmd).get(0);
    }

    @Test
    public void aFeatureReadManyTimesIsExposedOnceAndTheLoadSavesTheFourFlags() throws Exception {
        Loopers.awaitFlags();
        for (int i = 0; i < 3; i++) {
            SwitchManager.getInstance().isEnabled("open_login_wechat");
        }
        CountDownLatch reported = new CountDownLatch(1);
        TaskExecutors.get().getExecutor().execute(reported::countDown);
        reported.await(5, TimeUnit.SECONDS);
        flush(1);
        String device = DeviceUtils.getDeviceCode(RuntimeEnvironment.getApplication());
        int exposures = 0;
        for (JsonObject event : LogServer.events(server, "cmd", "17001")) {
            JsonObject data = event.getAsJsonObject("data");
            if (device.equals(data.get("device_code").getAsString())
                    && "exp_open_login_wechat".equals(data.get("use_exp_ids").getAsString())) {
                exposures++;
                assertEquals("mid_ab_exposure", data.get("topic").getAsString());
                assertTrue(data.get("hit_exp_ids").getAsString().contains("exp_open_login_wechat"));
            }
        }
        assertEquals(1, exposures);
        assertTrue(SharedPrefs.getBoolean("sp_index_top_menu", false));
        assertFalse(SharedPrefs.getBoolean("sp_common_by_dtu", true));
        assertTrue(SharedPrefs.getBoolean("sp_flag_bubble_exchange", false));
        assertTrue(SharedPrefs.getBoolean("sp_feature_switch_for_iwatch", false));
    }

    @Test
    public void theDeviceIdentifiersFetchedAtStartGoWithTheReports() throws Exception {
        JsonObject common = flush(2).getAsJsonObject("common");
        String oaid = common.get("oaid").getAsString();
        assertTrue(oaid, oaid.matches("[0-9a-f-]{36}"));
        assertNotEquals(oaid, common.get("aaid").getAsString());
    }
}
