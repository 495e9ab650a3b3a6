package com.norvarel.game.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.router.Router;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.common.base.GameAppBridge;
import com.norvarel.game.common.provider.VideoPlayerProvider;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.abswitch.SwitchConfigCallback;
import com.norvarel.open.qbase.abswitch.SwitchConfigLoader;
import com.norvarel.open.qbase.abswitch.SwitchListener;
import com.norvarel.open.qbase.abswitch.model.AppConfigModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.player.VideoPlayerService;
import com.norvarel.qu.open.QApp;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.SwitchRoutes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
    public void startRunsTheChainAndTakesTheFlagsFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, GameApplication.getInstance());
        Loopers.awaitFlags();
        String deviceCode = DeviceUtils.getDeviceCode(app);
        StubServer.Request request = null;
        for (StubServer.Request r : server.requests(SwitchRoutes.PATH)) {
            if (deviceCode.equals(r.param("device_code"))) {
                request = r;
            }
        }
        assertEquals(SwitchRoutes.APP_ID, request.param("app_id"));
        assertEquals("1", request.param("use_ab"));
        for (Map.Entry<String, Integer> flag : SwitchRoutes.FLAGS.entrySet()) {
            assertEquals(flag.getKey(), flag.getValue() == 1, SwitchManager.getInstance().isEnabled(flag.getKey()));
        }
        boolean[] released = {false};
        SwitchManager.getLoadedNotifier().whenReady(value -> released[0] = true);
        assertTrue(released[0]);
        assertTrue(QApp.get().getLocaleBridge() instanceof GameAppBridge);
        assertEquals("com.norvarel.game.words", QApp.getPackageNameForInno());
    }

    @Test
    public void failedOrRefusedFlagLoadKeepsTheFlagsAlreadyHeld() throws Exception {
        Loopers.awaitFlags();
        try {
            server.route(SwitchRoutes.PATH, request -> StubServer.json(500, "{\"code\":500}"));
            Listener failed = load();
            assertTrue(failed.failed);
            server.route(SwitchRoutes.PATH, request -> StubServer.json("{\"code\":1001,\"message\":\"refused\"}"));
            Listener refused = load();
            assertFalse(refused.failed);
            assertNull(refused.config);
        } finally {
            SwitchRoutes.install(server);
        }
        assertTrue(SwitchManager.getInstance().isEnabled("open_privacy_protect"));
        assertTrue(SwitchManager.getInstance().isEnabled("cold_start_report"));
    }

    private static Listener load() throws InterruptedException {
        Listener listener = new Listener();
        SwitchConfigLoader.fetchFlags(RuntimeEnvironment.getApplication(), "", listener);
        Loopers.idleUntil("the flags answer", 10000, () -> listener.done);
        return listener;
    }

    private static class Listener implements SwitchListener {
        boolean done;
        boolean failed;
        AppConfigModel config;

        @Override
        public void onConfigLoaded(AppConfigModel appConfigModel) {
            config = appConfigModel;
            done = true;
        }

        @Override
        public void onConfigFailed() {
            failed = true;
            done = true;
        }
    }

    @Test
    public void routerOpensTheScreenRoutedToAPath() {
        Application app = RuntimeEnvironment.getApplication();
        Router.build("/Game/MainActivity").with("tabFlag", "task").go(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("task", started.getStringExtra("tabFlag"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Router.build("/Game/LaunchActivity").go(app);
        assertEquals("com.norvarel.game.words.launcher.LauncherActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Router.build("/Game/NoSuchActivity").go(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceRegistryServesTheImplementationsRegisteredAtStart() {
        SwitchConfigCallback flags = ServiceLocator.getService(SwitchConfigCallback.class);
        assertSame(flags, ServiceLocator.getService(SwitchConfigCallback.class));
        VideoPlayerService player = ServiceLocator.getService(VideoPlayerService.class);
        assertTrue(player instanceof VideoPlayerProvider);
        assertTrue(player.isPlayerEnabled());
        try {
            ServiceLocator.getService(Runnable.class);
            throw new AssertionError("an api without implementation was served");
        } catch (IllegalStateException expected) {
            // nothing registered for it
        }
    }

    @Test
    public void userSessionIsRestoredFromWhatTheLastSessionSaved() {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"tok-1\",\"user_id\":\"u-1\"}", UserModel.class));
        UserSession.init(app);
        assertTrue(UserSession.isLoggedIn());
        assertEquals("tok-1", UserSession.getToken());
        assertEquals("u-1", UserSession.getUserId());

        UserSession.setUser(null);
        UserSession.init(app);
        assertFalse(UserSession.isLoggedIn());
        assertSame(UserModel.EMPTY, UserSession.getUser());
        assertEquals("", UserSession.getToken());
    }
}
