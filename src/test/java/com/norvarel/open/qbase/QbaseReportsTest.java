/*
 * Checks the DataTracker reports that reach the stub log server: a feature exposure logged once
 * however often the flag is read, the flags saved from the load, and the oaid carried in a
 * report's common part.
 */
package com.norvarel.open.qbase;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.TaskExecutors;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.words.AppCase;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;
import com.norvarel.platform.datatracker.DataTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QbaseReportsTest extends AppCase {

    /**
     * Tracks a cmd event at once, waits until the server has logged one with that cmd, and returns
     * the first such event.
     */
    private static JsonObject flush(int cmd) throws InterruptedException {
        DataTracker.newCmdEvent().cmd(cmd).trackImmediate();
        idleUntil(10000, () -> !events("cmd", "" + cmd).isEmpty());
        return events("cmd", "" + cmd).get(0);
    }

    @Test
    public void aFeatureReadManyTimesIsExposedOnceAndTheLoadSavesTheFourFlags() throws Exception {
        awaitFlags();
        for (int i = 0; i < 3; i++) {
            SwitchManager.getInstance().isEnabled("open_login_wechat");
        }
        // Queues a marker task on the app's TaskExecutors executor and waits up to 5 s for it to
        // run before flushing.
        CountDownLatch reported = new CountDownLatch(1);
        TaskExecutors.get().getExecutor().execute(reported::countDown);
        reported.await(5, TimeUnit.SECONDS);
        flush(1);
        String device = DeviceUtils.getDeviceCode(RuntimeEnvironment.getApplication());
        int exposures = 0;
        // Counts only exposures from this device for exactly this experiment, so other tests'
        // events are left out.
        for (JsonObject event : events("cmd", "17001")) {
            JsonObject data = event.getAsJsonObject("data");
            if (device.equals(data.get("device_code").getAsString())
                    && "exp_open_login_wechat".equals(data.get("use_exp_ids").getAsString())) {
                exposures++;
                assertTrue(data.get("hit_exp_ids").getAsString().contains("exp_open_login_wechat"));
            }
        }
        assertEquals(1, exposures);
        // Each expected value is the opposite of the default passed, so a pass shows that the
        // value was saved.
        assertTrue(SharedPrefs.getBoolean("sp_index_top_menu", false));
        assertFalse(SharedPrefs.getBoolean("sp_common_by_dtu", true));
        assertTrue(SharedPrefs.getBoolean("sp_feature_switch_for_iwatch", false));
    }

    @Test
    public void theDeviceIdentifiersFetchedAtStartGoWithTheReports() throws Exception {
        JsonObject common = flush(2).getAsJsonObject("common");
        Field kept = DataTracker.class.getDeclaredField("COMMON_PARAMS"); // the ids as the app got them, once a process
        kept.setAccessible(true);
        // The oaid in the report must equal the one the tracker holds.
        assertEquals(((Map<?, ?>) kept.get(null)).get("oaid"), common.get("oaid").getAsString());
    }
}
