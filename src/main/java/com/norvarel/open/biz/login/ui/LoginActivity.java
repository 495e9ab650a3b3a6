/*
 * Shows one button whose label depends on the sign-in type passed in the intent, and on a click
 * asks LoginManager to sign in with that type. The button stays disabled while a request runs and
 * is enabled again on failure or cancel. Only a complete answer with a token stores the user and
 * ends the screen.
 */
package com.norvarel.open.biz.login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norvarel.game.words.R;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.LoginManager;
import com.norvarel.open.biz.login.callback.RequestCallback;
import com.norvarel.open.biz.login.repository.LoginResult;
import com.norvarel.open.qbase.account.LoginEvent;
import com.norvarel.open.qbase.account.UserSession;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the interactive sign-in (the WeChat or phone sign-in screens of the login SDK): one
 * button signs in through the login server with the screen's sign-in type. On success the user is
 * stored, LoginEvent is posted and the screen closes; on failure it stays with a message.
 */
public class LoginActivity extends Activity {
    static final String EXTRA_LOGIN_TYPE = "login_type";
    static final String TYPE_DEFAULT = "default_login";
    private static final String TYPE_WECHAT = "wechat_login";

    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_login);
        loginButton = findViewById(R.id.btn_open_login);
        loginButton.setText(TYPE_WECHAT.equals(loginType()) ? R.string.open_login_wechat : R.string.open_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private String loginType() {
        // A missing or empty extra falls back to TYPE_DEFAULT, so signIn always sends some type.
        String type = getIntent().getStringExtra(EXTRA_LOGIN_TYPE);
        return TextUtils.isEmpty(type) ? TYPE_DEFAULT : type;
    }

    private void signIn() {
        // Disabled so a second tap cannot start a second request while this one is out.
        loginButton.setEnabled(false);
        LoginManager.getInstance().signIn(this, loginType(), new RequestCallback<LoginResult<UserModel>>() {
            @Override
            public void onSuccess(LoginResult<UserModel> result) {
                // The manager passes unparsed or refused answers to onSuccess too, so each case is
                // checked here; e.g. code 0 with an empty token is still a failure.
                if (result == null || result.code != 0 || result.data == null || TextUtils.isEmpty(result.data.getToken())) {
                    onSignInFailed();
                    return;
                }
                // The user is stored before the event goes out, so subscribers that read
                // UserSession see the new user.
                UserSession.setUser(result.data);
                EventBus.getDefault().post(new LoginEvent());
                finish();
            }

            @Override
            public void onFailed(Throwable e) {
                onSignInFailed();
            }

            @Override
            public void onCancel() {
                // A cancel re-enables the button without showing a message.
                loginButton.setEnabled(true);
            }
        });
    }

    private void onSignInFailed() {
        loginButton.setEnabled(true);
        Toast.makeText(this, R.string.open_login_failed, Toast.LENGTH_SHORT).show();
    }
}
