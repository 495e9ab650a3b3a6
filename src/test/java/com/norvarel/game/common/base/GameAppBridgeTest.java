/*
 * Tests the app-level bridge taken from QApp: login starts LoginActivity, the token and app info
 * come from the app, encryption gives Base64 output, and logout follows the sign-in server's
 * verdict. The test signs users in by setting UserSession directly, and logout is routed to a stub
 * server from AppCase.
 */
package com.norvarel.game.common.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;
import android.view.View;

import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.words.AppCase;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.ui.LoginActivity;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.qapp.QAppBridge;
import com.norvarel.qu.open.QApp;
import com.norvarel.stub.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameAppBridgeTest extends AppCase {

    private static QAppBridge bridge() {
        return (QAppBridge) QApp.get().getLocaleBridge();
    }

    /**
     * A bridge call context whose web view is a plain View.
     */
    private static HybridContext page() {
        HybridContext page = new HybridContext();
        page.mWebView = new View(RuntimeEnvironment.getApplication());
        return page;
    }

    private static void signIn(String token) {
        // The user JSON carries the token and user_id u1.
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"" + token + "\",\"user_id\":\"u1\"}", UserModel.class));
    }

    @Test
    public void loginTokenAppInfoAndEncryptionAreTheApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bridge().login(app);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        signIn("tok-7");
        assertEquals("tok-7", bridge().getToken(app));
        assertEquals("gapp", bridge().getAppInfo(page()).id);
        UserSession.setUser(null);
        String[] encrypted = new String[1];
        bridge().doQDataEncrypt(page(), new JSONObject("{\"score\":42}"), data -> encrypted[0] = data.encrypt);
        // Encryption works with nobody signed in, and its result decodes as non-empty Base64.
        assertTrue(Base64.decode(encrypted[0], Base64.NO_WRAP).length > 0);
    }

    @Test
    public void logoutAnswersWithTheSignInServersVerdict() throws Exception {
        // Only tok-9 gets code 0; any other token gets 1002, which the bridge answers with 1 and
        // leaves the user signed in.
        server.route("/v1/logout", request -> StubServer.json(
                "tok-9".equals(request.param("token")) ? "{\"code\":0}" : "{\"code\":1002}"));
        signIn("tok-8");
        assertEquals(1, logout());
        assertTrue(UserSession.isLoggedIn());
        signIn("tok-9");
        assertEquals(0, logout());
        assertFalse(UserSession.isLoggedIn());
        // When nobody is signed in, logout answers 1 and shows the not-signed-in toast.
        assertEquals(1, logout());
        assertEquals("用户账号尚未登录", ShadowToast.getTextOfLatestToast());
    }

    private static int logout() throws InterruptedException {
        // -1 marks that no answer has arrived yet; the test idles up to 10000 until the callback
        // replaces it.
        int[] code = {-1};
        bridge().logout(page(), info -> code[0] = info.code);
        idleUntil(10000, () -> code[0] != -1);
        return code[0];
    }
}
