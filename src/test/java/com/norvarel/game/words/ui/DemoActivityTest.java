/*
 * Drives DemoActivity against the test game server by typing an app id and a test address, then
 * clicking open. Without a stored token the server's answer leads to LoginActivity. After signing
 * in and coming back, the same click opens WebViewActivity, stores a token and finishes the demo
 * screen. An empty id is rejected with a toast, and no game-detail request is made. The server is
 * started once per class and settled after each test, and its request log is then cleared so the
 * next test's request checks start empty.
 */
package com.norvarel.game.words.ui;

import static com.norvarel.game.words.AppCase.idleUntil;
import static com.norvarel.game.words.launcher.Flows.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.norvarel.game.words.R;
import com.norvarel.game.words.launcher.Flows;
import com.norvarel.game.words.token.TokenStore;
import com.norvarel.open.biz.login.ui.LoginActivity;
import com.norvarel.qu.open.Const;
import com.norvarel.stub.server.GameRoutes;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.WebRoutes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    /**
     * Shared by all tests of the class; started before the first and stopped after the last.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void settle() throws InterruptedException {
        // Settling comes before clearing, so requests still under way at the end of a test are not
        // left to show up in the next test's log.
        Flows.settle(server);
        server.clearRequests();
    }

    /**
     * Fills both fields and clicks open; an empty id is passed as an empty string to hit the id
     * check.
     */
    private static void open(DemoActivity demo, String appId, String testUrl) {
        ((EditText) demo.findViewById(R.id.et_app_id)).setText(appId);
        ((EditText) demo.findViewById(R.id.et_test_url)).setText(testUrl);
        demo.findViewById(R.id.btn_open).performClick();
    }

    @Test
    public void enteredIdOpensTheGameOnTheTestAddressAfterSigningIn() throws Exception {
        ActivityController<DemoActivity> demo = Robolectric.buildActivity(DemoActivity.class).setup();
        // the test address takes the place of the game page's address, keeping its query
        String testUrl = server.baseUrl() + WebRoutes.PATH;
        open(demo.get(), GameRoutes.WEB_GAME, testUrl);

        Intent login = nextScreen(); // not signed in: the server's 10001 asks to sign in
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The demo screen leaves the foreground while the sign-in screen runs and is brought back
        // by restart and resume afterwards, as the system would do around a started activity.
        demo.pause().stop();
        ActivityController<LoginActivity> signIn = Robolectric.buildActivity(LoginActivity.class, login).setup();
        signIn.get().findViewById(R.id.btn_open_login).performClick();
        // Signing in completes asynchronously, so the test waits, with 10000 as the limit, until
        // LoginActivity finishes itself.
        idleUntil(10000, () -> signIn.get().isFinishing());
        demo.restart().resume();

        // The second click, now with a token stored, opens the game instead of the sign-in.
        open(demo.get(), GameRoutes.WEB_GAME, testUrl);
        Intent game = nextScreen();
        assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
        // The expected address comes from WebRoutes.pageUrl for the same game id on this server.
        assertEquals(WebRoutes.pageUrl(server, GameRoutes.WEB_GAME), game.getStringExtra(Const.WEBVIEW_URL));
        // The sign-in must have left a non-empty token in TokenStore for the app.
        assertFalse(TextUtils.isEmpty(TokenStore.loadToken(RuntimeEnvironment.getApplication())));
        assertTrue(demo.get().isFinishing());
    }

    @Test
    public void emptyIdAsksForOne() throws Exception {
        ActivityController<DemoActivity> demo = Robolectric.buildActivity(DemoActivity.class).setup();
        open(demo.get(), "", "");
        assertEquals("请输入游戏APP_ID", ShadowToast.getTextOfLatestToast());
        // Settling before the check gives any request the click started time to be logged, so an
        // empty list means none was made.
        Flows.settle(server);
        assertTrue(server.requests(GameRoutes.GAME_DETAIL).isEmpty());
    }
}
