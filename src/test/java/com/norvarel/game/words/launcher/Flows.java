package com.norvarel.game.words.launcher;

import static com.norvarel.game.words.AppCase.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.LoginManager;
import com.norvarel.open.biz.login.callback.RequestCallback;
import com.norvarel.open.biz.login.repository.LoginResult;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.stub.server.GameRoutes;
import com.norvarel.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;

/** Steps the flow tests share: waiting for network answers, started screens, logins. */
public final class Flows {

    private Flows() {
    }

    /**
     * Lets the requests still under way finish (until the server has been quiet for a moment), so
     * their answers do not reach the next test's app.
     */
    public static void settle(StubServer server) throws InterruptedException {
        int seen = -1;
        for (int i = 0; i < 50 && seen != server.requests().size(); i++) {
            seen = server.requests().size();
            for (int j = 0; j < 10; j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    /** The next screen the app starts (the system's permission prompt is skipped). */
    public static Intent nextScreen() throws InterruptedException {
        final Intent[] found = new Intent[1];
        idleUntil(10000, () -> {
            // the check runs once more after the wait: a screen found is not replaced by the next one
            Intent intent = found[0] != null ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the permission prompt the activity opened, as the user would. */
    public static void answerPermission(android.app.Activity activity, boolean allow) {
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's button answers through the looper
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Signs in through the login server, as the sign-in screen does, and keeps the user. */
    public static void signIn() throws InterruptedException {
        LoginManager.getInstance().signIn(RuntimeEnvironment.getApplication(), "wechat_login",
                new RequestCallback<LoginResult<UserModel>>() {
                    @Override
                    public void onSuccess(LoginResult<UserModel> result) {
                        UserSession.setUser(result.data);
                    }

                    @Override
                    public void onFailed(Throwable e) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        idleUntil(10000, UserSession::isLoggedIn);
    }

    /** Ends the session on the server (e.g. logged out elsewhere); the app still holds the token. */
    public static void endSession(StubServer server, String token) throws Exception {
        new URL(server.baseUrl() + GameRoutes.LOGOUT + "?token=" + token).openStream().close();
    }
}
