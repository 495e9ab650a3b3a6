/*
 * Demo screen where the user types a game app id and test URL, which are kept in the "games_demo"
 * properties, and opens that game. Pressing open loads the game detail with the session token and
 * the user's teen-mode flag. On success the returned token is saved, and WebViewActivity or
 * X5WebViewActivity starts with the game URL, then this screen finishes. Failures clear the stored
 * token, and a token failure also resets the user and shows login. A paused flag stops late
 * callbacks from navigating after the screen has left the foreground.
 */
package com.norvarel.game.words.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norvarel.framework.core.common.App;
import com.norvarel.game.common.tracking.RuntimeConfig;
import com.norvarel.game.words.R;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.model.ErrorCode;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.GameDetailCallback;
import com.norvarel.game.words.request.GameInfoRequest;
import com.norvarel.game.words.request.model.GameEntityModel;
import com.norvarel.game.words.request.model.GameRequestResult;
import com.norvarel.game.words.token.TokenStore;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.ui.LoginRouter;
import com.norvarel.open.qbase.account.LoginEvent;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.utils.PropertyUtil;
import com.norvarel.qu.open.single.utils.QueryUtil;
import com.ss.android.common.applog.b;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DemoActivity extends BaseActivity {

    /**
     * True from onPause until onResume. openGameWebView and showLogin check it, so callbacks that
     * arrive in the background start no screens.
     */
    private boolean paused = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //如果不是从桌面直接启动的主页面（isTaskRoot == false),
        //检查它的启动属性是否满足 包含 CATEGORY_LAUNCHER && action = ACTION_MAIN 如果满足表示该应用已启动
        //需要finish掉新启的这个起始页面
        if (!isTaskRoot()) {
            // A second copy started as launcher MAIN in a task that already has a root finishes
            // before any view or EventBus setup. onDestroy therefore checks registration before
            // unregistering.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // lightStatus false selects dark status text over the white tint on API 23 and above.
        initSystemBar(this,R.color.colorSystemBarBg,R.color.q_white_ff,false);
        setContentView(R.layout.activity_demo);
        EventBus.getDefault().register(this);

        // Values saved by an earlier open fill the fields. A missing app id falls back to a fixed
        // string, and a missing URL to empty text.
        String appId = PropertyUtil.getProperty(this, "games_demo", "app_id");
        String gameUrl = PropertyUtil.getProperty(this, "games_demo", "test_url");

        EditText etAppId = findViewById(R.id.et_app_id);

        if (!TextUtils.isEmpty(appId)) {
            etAppId.setText(appId);
        } else {
            etAppId.setText("YOUR_GAME_APP_ID");
        }

        EditText etGameUrl = findViewById(R.id.et_test_url);
        if (!TextUtils.isEmpty(gameUrl)) {
            etGameUrl.setText(gameUrl);
        } else {
            etGameUrl.setText("");
        }


        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The fields are read again at click time, so edits made after onCreate are used.
                String appId = ((EditText) findViewById(R.id.et_app_id)).getText().toString();
                String gameUrl = ((EditText) findViewById(R.id.et_test_url)).getText().toString();
                if (!TextUtils.isEmpty(appId)) {
                    loadGameInfo(UserSession.getToken(),
                            appId, gameUrl);
                    // Saved as soon as the request starts, before its result, so ids that fail are
                    // remembered as well.
                    PropertyUtil.setProperty(DemoActivity.this, "games_demo", "app_id", appId);
                    PropertyUtil.setProperty(DemoActivity.this, "games_demo", "test_url", gameUrl);
                } else {
                    Toast.makeText(DemoActivity.this, "请输入游戏APP_ID", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override protected BasePresenter createPresenter() {
        return null;
    }

    @Override protected void setupViews() {

    }

    private void loadGameInfo(String accessToken,
                              String appId,
                              final String gameUrl) {
        UserModel user = UserSession.getUser();
        // With no user in the session, teen mode counts as off.
        boolean teenModeOpen = user != null && user.isTeenModeOpen();
        GameInfoRequest.loadGameDetail(this, accessToken, appId, teenModeOpen, new GameDetailCallback() {
            @Override public void onSuccess(GameRequestResult result, GameEntityModel gameModel) {
                // A null result or model counts as failure: the token is cleared and a toast is
                // shown.
                if (result != null && gameModel != null) {
                    TokenStore.saveToken(DemoActivity.this, result.token);
                    openGameWebView(gameModel, gameUrl);
                } else {
                    TokenStore.clearToken(DemoActivity.this);
                    Toast.makeText(DemoActivity.this, "获取游戏信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void onError(GameApiException e) {
                TokenStore.clearToken(DemoActivity.this);
                // Only the TOKEN_FAILED code logs the user out. Other errors only clear the stored
                // token, with no message.
                if (e != null && e.code == ErrorCode.TOKEN_FAILED.value()) {
                    UserSession.setUser(UserModel.EMPTY);
                    b.a((String) null);
                    showLogin();
                }
            }

            @Override public void onCancel() {
                TokenStore.clearToken(DemoActivity.this);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override protected void onPause() {
        super.onPause();
        paused = true;
    }


    /**
     * With an empty baseUrl the game URL is returned unchanged. Otherwise baseUrl keeps the game
     * URL's query: game URL A?x=1 with base B gives B?x=1, and A without '?' gives plain B.
     */
    private String replaceBaseUrl(String gameUrl, String baseUrl) {
        String result = gameUrl;
        if (!TextUtils.isEmpty(baseUrl)) {
            int questionMarkIndex = gameUrl.indexOf("?");
            if (questionMarkIndex == -1) {
                result = baseUrl;
            } else {
                result = baseUrl + "?" + gameUrl.substring(questionMarkIndex + 1);
            }
        }
        return result;
    }

    private void openGameWebView(GameEntityModel gameModel, String baseUrl) {
        if (paused) {//如果界面已经paused,不要跳转了
            return;
        }
        // Without a game URL nothing opens, and this screen stays.
        if (gameModel == null || TextUtils.isEmpty(gameModel.url)) {
            return;
        }
        // Extras come from the original game URL's query, not the replaced one. X5 is used only
        // when the GAME_RUNTIME config is "x5", in any case, and the build is not debug.
        Bundle extras = QueryUtil.parse(gameModel.url).getBundle();
        //配置为x5且非debug包时使用X5 WebView
        Class targetWebViewClass = "x5".equals(RuntimeConfig.getValue(this, "GAME_RUNTIME").toLowerCase()) && !App.isDebug()
                ? X5WebViewActivity.class : WebViewActivity.class;
        Intent jumpIntent = new Intent(this, targetWebViewClass);
        jumpIntent.putExtra(Const.WEBVIEW_URL, replaceBaseUrl(gameModel.url, baseUrl));
        jumpIntent.putExtra("show_bar", "false");
        jumpIntent.putExtra("full_screen", "1");
        jumpIntent.putExtra("mode", "single");
        jumpIntent.putExtra("disable_stack", "true");
        jumpIntent.putExtra("show_loading", "false");
        //需要把拿到的extras放进去
        if (extras != null) {
            // Added after the fixed extras, so a query parameter with the same key, such as
            // show_bar, replaces the fixed value.
            jumpIntent.putExtras(extras);
        }
        startActivity(jumpIntent);
        // Finishing after the start keeps the demo screen out of the back stack.
        finish();
    }

    private void showLogin() {
        if (paused) {
            return;
        }
        LoginRouter.showLogin(this);
    }

    @Override protected void onDestroy() {
        // Guarded because the early-finish path in onCreate never registers.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(LoginEvent loginEvent) {

    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

}
