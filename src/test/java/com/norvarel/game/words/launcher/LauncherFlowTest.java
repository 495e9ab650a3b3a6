/*
 * Tests the launcher flow against the stub game server: the privacy consent dialog, the phone
 * permission, guest, silent or user login, game info and the screen opened next. The class shares
 * one server with the privacy flag forced on. Each test starts from a cleared request log. Each
 * launcher a test starts is kept so the after-hook can destroy it and let pending requests settle,
 * keeping answers out of the next test. start waits for this app's flags, firstStart walks a new
 * user through consent and permission, and startedBefore sets up the state an earlier start
 * leaves.
 */
package com.norvarel.game.words.launcher;

import static com.norvarel.game.words.AppCase.idleUntil;
import static com.norvarel.game.words.launcher.Flows.answerPermission;
import static com.norvarel.game.words.launcher.Flows.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.google.gson.Gson;
import com.norvarel.game.words.R;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.game.words.ui.CocosGameActivity;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.ui.LoginActivity;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;
import com.norvarel.qu.open.single.utils.PropertyUtil;
import com.norvarel.stub.server.GameRoutes;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.WebRoutes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest {
    /**
     * Shared by all tests of the class; its request log is cleared before each test.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        // the privacy switch on, whatever the default flags say
        server.route("/v1/getFlags", request -> StubServer.json(
                "{\"code\":0,\"data\":{\"features\":{\"open_privacy_protect\":{\"enable\":1}}}}"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Every launcher started through start, so closeLaunchers can destroy those still alive.
     */
    private static final List<ActivityController<LauncherActivity>> launchers = new ArrayList<>();

    @Before
    public void clearLog() {
        server.clearRequests();
    }

    @After
    public void closeLaunchers() throws InterruptedException {
        for (ActivityController<LauncherActivity> launcher : launchers) {
            // A test may have destroyed its launcher already, so only live ones are destroyed.
            if (!launcher.get().isDestroyed()) {
                launcher.destroy();
            }
        }
        launchers.clear();
        // Waits until the request count stops changing, so answers to this test's requests arrive
        // before the next test.
        Flows.settle(server);
    }

    private static ActivityController<LauncherActivity> start() throws InterruptedException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static ActivityController<LauncherActivity> start(Intent intent) throws InterruptedException {
        // in one JVM the switches' loaded signal stays given from an earlier app: wait for this
        // app's flags, as a launcher in a new process does
        idleUntil(10000, () -> !TextUtils.isEmpty(SharedPrefs.getString("key_switch_root")));
        // setup runs the launcher through create, start and resume.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        launchers.add(launcher);
        return launcher;
    }

    private static AlertDialog privacyDialog() throws InterruptedException {
        // The dialog shows asynchronously, so it is polled for up to 10 s and the latest alert
        // dialog is taken as the privacy dialog.
        idleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertWebGame(Intent game) {
        assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
        // The URL extra must be the web game page under this server's base URL.
        assertEquals(WebRoutes.pageUrl(server, GameRoutes.WEB_GAME), game.getStringExtra(Const.WEBVIEW_URL));
    }

    /** A first start as a new user makes it: agree, allow the phone permission; the game opens. */
    private ActivityController<LauncherActivity> firstStart() throws InterruptedException {
        ActivityController<LauncherActivity> controller = start();
        // The positive button agrees; the permission request that follows is then granted.
        privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPermission(controller.get(), true);
        assertWebGame(nextScreen());
        // The launcher must be finishing once the game is started.
        assertTrue(controller.get().isFinishing());
        return controller;
    }

    /** Consent and the permission given on an earlier start. */
    private static void startedBefore() {
        // Stores the consent property and grants READ_PHONE_STATE, so the launcher meets neither
        // the dialog nor the prompt.
        PropertyUtil.setProperty(RuntimeEnvironment.getApplication(), "system", "privacy", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void firstStartAgreeingLogsInAsGuestAndOpensTheWebGame() throws Exception {
        firstStart();
        // A new user gets exactly one silent and one guest login request, and the game info
        // request carries the token the session now holds.
        assertEquals(1, server.requests(GameRoutes.SILENT).size());
        assertEquals(1, server.requests(GameRoutes.GUEST).size());
        assertEquals(UserSession.getToken(), server.requests(GameRoutes.GAME_INFO).get(0).param("token"));
        // Agreeing stores the consent as "true".
        assertEquals("true", PropertyUtil.getProperty(RuntimeEnvironment.getApplication(), "system", "privacy"));
    }

    @Test
    public void disagreeingClosesTheApp() throws Exception {
        ActivityController<LauncherActivity> controller = start();
        privacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the work the negative button queued on the looper run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Refusing stores no consent and makes no guest login.
        assertNull(PropertyUtil.getProperty(RuntimeEnvironment.getApplication(), "system", "privacy"));
        assertTrue(server.requests(GameRoutes.GUEST).isEmpty());
    }

    @Test
    public void aLinkThatStartedTheAppOpensItsScreenOverTheGame() throws Exception {
        startedBefore();
        // as DeepLinkActivity hands on a link that arrives while the app is not running
        LauncherActivity launcher = start(new Intent().putExtra("tabName", "")
                .putExtra("schemaUri", "gappopen://com.norvarel.game.words/Game/MainActivity?tabFlag=task")).get();
        idleUntil(10000, launcher::isFinishing);
        // Intents come out most recent first, so the linked screen, taken first, was started after
        // the web game.
        Intent linked = shadowOf(launcher).getNextStartedActivity(); // the screen started last
        assertEquals(MainActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals("task", linked.getStringExtra("tabFlag"));
        assertWebGame(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void secondStartSkipsTheDialogAndOpensTheGame() throws Exception {
        // A full first start, after which the launcher is left and destroyed as when the app is
        // closed.
        firstStart().pause().stop().destroy();
        // Kept to show that the second start opens no new dialog.
        AlertDialog firstDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clears the log so only the second start's requests are checked.
        server.clearRequests();

        ActivityController<LauncherActivity> second = start();
        assertWebGame(nextScreen());
        assertSame(firstDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(second.get().isFinishing());
        // A user saved by the first start means no guest login.
        assertTrue(server.requests(GameRoutes.GUEST).isEmpty());
    }

    @Test
    public void refusedGameInfoShowsTheErrorCodeAndRetryLoadsAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first game info request is refused with 503; every later one gets a game with this
        // server's web page.
        server.route(GameRoutes.GAME_INFO, request -> calls.incrementAndGet() == 1
                ? StubServer.json(503, "{\"code\":503,\"message\":\"busy\"}")
                : StubServer.json("{\"code\":0,\"data\":{\"token\":\"gt1\",\"game\":{\"token\":\"gt1\",\"url\":\""
                + WebRoutes.pageUrl(server, GameRoutes.WEB_GAME) + "\"}}}"));
        try {
            ActivityController<LauncherActivity> controller = start();
            LauncherActivity launcher = controller.get();
            privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The phone permission is denied to show that login goes on anyway.
            answerPermission(launcher, false); // login goes on without it

            idleUntil(10000, () -> launcher.findViewById(R.id.error_tv) != null);
            TextView error = launcher.findViewById(R.id.error_tv);
            // The error view shows the network error text followed by the app's error code line.
            assertEquals(launcher.getString(R.string.net_error_text) + "\n(错误码:-11)", error.getText().toString());
            assertFalse(launcher.isFinishing());

            // Retry asks for the game info again; the second answer opens the game, so the route
            // was called twice.
            launcher.findViewById(R.id.retry_tv).performClick();
            assertWebGame(nextScreen());
            assertEquals(2, calls.get());
            assertTrue(launcher.isFinishing());
        } finally {
            // Restores the default routes even when an assertion fails.
            GameRoutes.install(server);
        }
    }

    @Test
    public void expiredSessionLogsInAgainAndOpensTheGame() throws Exception {
        startedBefore();
        // Signs in through the login server, then ends that token on the server while the app
        // still holds it.
        Flows.signIn();
        String expired = UserSession.getToken();
        Flows.endSession(server, expired);

        start();
        assertWebGame(nextScreen()); // the new guest's game
        // The first game info request still carries the old token, and the refusal leads to a
        // guest login with a new token.
        assertEquals(expired, server.requests(GameRoutes.GAME_INFO).get(0).param("token"));
        assertNotEquals(expired, UserSession.getToken());
        assertFalse(server.requests(GameRoutes.GUEST).isEmpty());
    }

    @Test
    public void unknownUserSignsInAndOpensTheCocosGame() throws Exception {
        startedBefore();
        // A user the server doesn't know: the launcher opens the sign-in screen and the session is
        // logged out.
        UserSession.setUser(new Gson().fromJson("{\"token\":\"tk_gone\",\"user_id\":\"gone\"}", UserModel.class));
        ActivityController<LauncherActivity> launcher = start();
        Intent login = nextScreen();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(UserSession.isLoggedIn());
        // the launcher asks for the game on its start and on its flags: every refusal, and the sign-in
        // screen it opens, is in before the sign-in
        Flows.settle(server);
        // Clears leftover started intents so nextScreen after sign-in finds the game and not an
        // earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The launcher goes to the background while sign-in runs, and is restarted and resumed
        // afterwards, as when coming back from the sign-in screen.
        launcher.pause().stop();
        ActivityController<LoginActivity> signIn = Robolectric.buildActivity(LoginActivity.class, login).setup();
        // Clicking the login button signs in through the stub server, and the sign-in screen then
        // finishes.
        signIn.get().findViewById(R.id.btn_open_login).performClick();
        idleUntil(10000, () -> signIn.get().isFinishing());
        launcher.restart().resume();

        Intent game = nextScreen();
        assertEquals(CocosGameActivity.class.getName(), game.getComponent().getClassName());
        // The Cocos game intent carries a parcelable game info whose engine version and app id
        // match the server's Cocos routes.
        CocosGameInfo info = game.getParcelableExtra("gameinfo");
        assertEquals(GameRoutes.COCOS_CORE_VERSION, info.getCocosCoreInfo().version);
        assertEquals(GameRoutes.COCOS_GAME, info.getGameAppInfo().appId);
        // After this flow the push manager's icon field holds the app's launcher icon.
        assertEquals(R.mipmap.app_launcher_icon, BrinotiaPushManager.pushIcon);
    }
}
