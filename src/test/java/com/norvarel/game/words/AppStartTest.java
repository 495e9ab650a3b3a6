/*
 * Tests what the app sets up at start, against the stub server from AppCase: the flag chain and
 * how it keeps flags when a load fails or is refused, the usage-time event sent when the app is
 * left, and the path router. It also covers the service registry and how the user session is
 * stored and restored. Tests that depend on fetched flags first wait for them through awaitFlags.
 * Session and routes are shared in the JVM, so tests that change them set them back.
 */
package com.norvarel.game.words;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.router.Router;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.common.provider.VideoPlayerProvider;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.abswitch.SwitchConfigCallback;
import com.norvarel.open.qbase.abswitch.SwitchConfigLoader;
import com.norvarel.open.qbase.abswitch.SwitchListener;
import com.norvarel.open.qbase.abswitch.model.AppConfigModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.player.VideoPlayerService;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.SwitchRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppCase {

    @Test
    public void startRunsTheChainAndTakesTheFlagsFromTheServer() throws Exception {
        // The application Robolectric created must be the very instance the app class hands out.
        assertSame(RuntimeEnvironment.getApplication(), GameApplication.getInstance());
        awaitFlags();
        // Each flag the server route serves with value 1 must be enabled, and a flag with any
        // other value disabled.
        for (Map.Entry<String, Integer> flag : SwitchRoutes.FLAGS.entrySet()) {
            assertEquals(flag.getKey(), flag.getValue() == 1, SwitchManager.getInstance().isEnabled(flag.getKey()));
        }
        boolean[] released = {false};
        // Once flags are loaded, the notifier must run the callback at once; released is an array
        // so the lambda can write to it.
        SwitchManager.getLoadedNotifier().whenReady(value -> released[0] = true);
        assertTrue(released[0]);
    }

    @Test
    public void failedOrRefusedFlagLoadKeepsTheFlagsHeld() throws Exception {
        awaitFlags();
        String[] result = new String[1];
        SwitchListener listener = new SwitchListener() {
            public void onConfigLoaded(AppConfigModel config) {
                result[0] = "loaded " + config;
            }

            public void onConfigFailed() {
                result[0] = "failed";
            }
        };
        try {
            // A 500 answer must reach the listener as onConfigFailed.
            server.route(SwitchRoutes.PATH, request -> StubServer.json(500, "{}"));
            SwitchConfigLoader.fetchFlags(RuntimeEnvironment.getApplication(), "", listener);
            idleUntil(10000, () -> "failed".equals(result[0]));
            // A successful answer whose code is not 0 reaches the listener as a load with a null
            // config, recorded as "loaded null".
            server.route(SwitchRoutes.PATH, request -> StubServer.json("{\"code\":1001}"));
            SwitchConfigLoader.fetchFlags(RuntimeEnvironment.getApplication(), "", listener);
            idleUntil(10000, () -> "loaded null".equals(result[0]));
        } finally {
            // Puts the default routes back even when an assertion fails, so later tests get the
            // normal flags.
            SwitchRoutes.install(server);
        }
        // open_privacy_protect stays enabled after both bad loads, so the flags fetched earlier
        // are kept.
        assertTrue(SwitchManager.getInstance().isEnabled("open_privacy_protect"));
    }

    @Test
    public void leavingTheAppAfterSwitchingPagesReportsTheTimeItWasUsed() throws Exception {
        long from = System.currentTimeMillis();
        // The first page is paused before the second is set up, as when one page opens another,
        // and stopped after it. The app stays in front until the second is stopped too.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup().pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        second.pause().stop(); // home
        DataTracker.newCmdEvent().cmd(22007).trackImmediate(); // sends the queued events with it
        // Once 22007 is at the log server, the queued use event sent with it is there as well.
        idleUntil(10000, () -> !events("cmd", "22007").isEmpty());
        boolean reported = false;
        for (JsonObject use : events("event", "per_use_long")) {
            // Only a per_use_long event ending at or after the test's start counts, so use events
            // left in the log by earlier tests can't make it pass.
            reported |= use.getAsJsonObject("extend_info").get("end_time").getAsLong() >= from;
        }
        assertTrue(reported);
    }

    @Test
    public void routerOpensTheScreenRoutedToAPath() {
        Application app = RuntimeEnvironment.getApplication();
        // The route path must start the activity mapped to it and carry the extra along; an
        // unknown path starts nothing.
        Router.build("/Game/MainActivity").with("tabFlag", "task").go(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("task", started.getStringExtra("tabFlag"));
        Router.build("/Game/None").go(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceRegistryServesTheImplementationsRegisteredAtStart() {
        // Two lookups of one interface give one instance, and an interface with nothing registered
        // throws IllegalStateException.
        assertSame(ServiceLocator.getService(SwitchConfigCallback.class), ServiceLocator.getService(SwitchConfigCallback.class));
        assertTrue(ServiceLocator.getService(VideoPlayerService.class) instanceof VideoPlayerProvider);
        assertThrows(IllegalStateException.class, () -> ServiceLocator.getService(Runnable.class));
    }

    @Test
    public void userSessionIsRestoredFromWhatTheLastSessionSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // The saved user is read back by init, which fills token and user id.
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"tok-1\",\"user_id\":\"u-1\"}", UserModel.class));
        UserSession.init(app);
        assertEquals("tok-1", UserSession.getToken());
        assertEquals("u-1", UserSession.getUserId());
        // Setting null clears what was saved; init then leaves the session logged out with the
        // EMPTY user instead of null.
        UserSession.setUser(null);
        UserSession.init(app);
        assertFalse(UserSession.isLoggedIn());
        assertSame(UserModel.EMPTY, UserSession.getUser());
    }

    @Test
    public void aProfileUpdateWithoutTokenKeepsTheSession() {
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"tok-1\",\"user_id\":\"u-1\"}", UserModel.class));
        // The second model has no token: the session keeps the earlier token while taking the new
        // vip field.
        UserSession.setUser(JSONUtils.toObj("{\"user_id\":\"u-1\",\"is_vip\":true}", UserModel.class));
        assertTrue(UserSession.isLoggedIn());
        assertTrue(UserSession.getUser().isVip());
        assertEquals("tok-1", UserSession.getToken());
        // Clears the user so the session doesn't carry into later tests.
        UserSession.setUser(null);
    }
}
