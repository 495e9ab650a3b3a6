/*
 * Runs a Cocos game inside a fragment that also hosts a WebView, and relays lifecycle, permission
 * and result callbacks to the game. onCreate reads the app id, platform, user id, WebView URL and
 * optional token and game info from the activity's intent. onStart gets a login token, then
 * initialises the Cocos runtime once and hands it to a GameLaunchManager that reports back through
 * the RuntimeLaunchListener callbacks here. Those callbacks update the loading view and report
 * events, and onLaunchSuccess starts runGame. runGame and exitGame read packageBundle and
 * coreInfo, which onGetGameInfoSuccess sets, so it must run first; sendEvent then passes numbered
 * messages to the game's script.
 */
package com.norvarel.game.words.ui.runtime_cocos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cocos.game.CocosGame;
import com.cocos.game.CocosGameHandle;
import com.cocos.game.CocosGameRuntime;
import com.norvarel.bridge.function.ad.CpcAdReportEntity;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.ActivityUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.common.tracking.CmdEventReporter;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.IH5LocaleBridge;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.QAppWebView;
import com.norvarel.qu.open.cocos.GameCustomCommand;
import com.norvarel.qu.open.cocos.RuntimeGameEnv;
import com.norvarel.qu.open.cocos.data.CallInfo;
import com.norvarel.qu.open.cocos.data.GameAppInfo;
import com.norvarel.qu.open.cocos.data.RuntimeCoreInfo;
import com.norvarel.qu.open.cocos.interfaces.ICocosContext;
import com.norvarel.qu.open.cocos.interfaces.IGameLoadingView;
import com.norvarel.qu.open.cocos.interfaces.IGameRestartListener;
import com.norvarel.qu.open.cocos.interfaces.ResourceType;
import com.norvarel.qu.open.cocos.interfaces.RuntimeLaunchListener;
import com.norvarel.qu.open.cocos.manager.GameLaunchManager;
import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;
import com.norvarel.qu.open.cocos.request.model.GToken;
import com.norvarel.qu.open.cocos.request.model.JumpGameInfo;
import com.norvarel.qu.open.cocos.view.CocosBridgeContainerLayout;
import com.norvarel.qu.open.cocos.view.GameLoadingViewFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosRuntimeFragment extends QRuntimeCocosFragment implements ICocosContext, RuntimeLaunchListener {

    static final String TAG = "CocosRuntimeFragment";
    /**
     * onPause reads this: 2 brings the WebView to the front and 1 the game layout; any other
     * value, such as the initial 0, leaves the order alone.
     */
    private int frontView = 0;
    /**
     * Holds the loading view and, once the handle exists, the game view; getView returns it.
     */
    private CocosBridgeContainerLayout bridgeContainer;
    private QAppWebView webView2;// WebView 对象
    /**
     * Built in onViewCreated; every launch callback writes its tips, progress and error views
     * here, so callbacks arriving before onViewCreated would find it null.
     */
    private IGameLoadingView loadingView2;
    /**
     * Set when the runtime creates the game handle and cleared after a successful exit; the
     * lifecycle forwards and sendEvent check it for null first.
     */
    private CocosGameHandle gameHandle; // Cocos 游戏的 handle
    private RelativeLayout gameLayout;

    private GameLaunchManager launchManager;
    private String appId;
    private String platform;
    /**
     * JSON built from the jump URL in onGetGameInfoSuccess; stays null when there is no jump URL,
     * and runGame then leaves it out.
     */
    private String appLaunchOptions;
    private String customJsEntry;

    private GameAppInfo gameAppInfo;
    private RuntimeCoreInfo coreInfo;

    /**
     * Created in onCreate only when both app id and platform are present; installed on the game
     * handle in onGameHandleCreated.
     */
    private GameCustomCommand customCommand;

    /**
     * Holds the game package app id, version, URL and hash; runGame and exitGame read the app id
     * and version back by key.
     */
    private Bundle packageBundle;
    /**
     * Guards runtime initialisation in onStart.
     */
    protected boolean initialized = false;

    /**
     * Read from the intent when present, otherwise null; both are passed as they are to the
     * GameLaunchManager.
     */
    private GToken gToken = null;
    private CocosGameInfo gameInfo = null;

    /**
     * Gives each CallInfo an increasing id, starting at 1; only changed inside the synchronized
     * sendEvent.
     */
    private int callCounter = 0;

    private CocosGameRuntime runtime;
    /**
     * Empty unless the intent carries a user id; passed to every initRuntime call.
     */
    private String userId = "";

    /**
     * Read from the intent; onGetGameInfoSuccess may replace an empty value with the jump URL.
     */
    private String webviewUrl;

    /**
     * Stays null if the activity is not alive here, in which case the launch options get the text
     * "null" for packageName.
     */
    private String packageName = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Extras are read here rather than from fragment arguments, so they come from the hosting
        // activity's intent.
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (ActivityUtils.isActivityAlive(activity)) {
            packageName = activity.getPackageName();
        }

        Intent intent = getActivityIntent();
        Bundle bundle = intent.getExtras();
        // With no extras, app id, platform and custom command stay unset, and only the error is
        // logged.
        if (bundle == null) {
            Logger.error(TAG, "CocosRuntimeActivity onCreate extras == null");
        } else {
            String appId = bundle.getString("app_id", "");
            String platform = bundle.getString("platform", "");
            // The WebView URL is stored before the app id and platform check, so it is kept even
            // when that check fails.
            webviewUrl = bundle.getString(Const.WEBVIEW_URL, "");
            // Both values are required; a missing one leaves every field beyond webviewUrl at its
            // default.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(platform)) {
                this.appId = appId;
                this.platform = platform;
                this.userId = bundle.getString("user_id", "");

                if (intent.hasExtra("gtoken")) {
                    gToken = intent.getParcelableExtra("gtoken");
                }

                if (intent.hasExtra("gameinfo")) {
                    gameInfo = intent.getParcelableExtra("gameinfo");
                }

                customCommand = new GameCustomCommand(this);

                Map params = new HashMap<>();
                // Appending "" turns a null URL into the text "null" instead of storing null.
                params.put("url", webviewUrl + "");
                CmdEventReporter.reportCollect("CocosRuntimeFragment_open", params);
            } else {
                Logger.error(TAG, "CocosRuntimeActivity extras info error");
            }
        }


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // bindGameViews must run before initLoadingView, because the loading view is added to the
        // bridge container it sets.
        super.onViewCreated(view, savedInstanceState);

        bindGameViews();

        initLoadingView();
    }

    private void bindGameViews() {
        //获取 WebView 对象
        webView2 = getWebView();
        // Clearing the background and making it transparent lets the views behind the WebView show
        // through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView2.setBackground(null);
        }
        webView2.setBackgroundColor(Color.TRANSPARENT);
        // The container must be a CocosBridgeContainerLayout; any other view makes this cast
        // throw.
        bridgeContainer = (CocosBridgeContainerLayout) getCocosGameView();

        gameLayout = getCocosGameLayout();

        // Calls coming from the container are forwarded to sendEvent, which adds the call id and
        // runs them as script in the game.
        bridgeContainer.setHandler(new CocosBridgeContainerLayout.CallJSHandler() {
            @Override
            public void callHandler(String eventName, Object[] datas) {
                sendEvent(eventName, datas);
            }
        });
    }

    public static Bundle buildPackageBundle(GameAppInfo info) {
        // Keys used here must match the ones runGame and exitGame read back.
        Bundle bundle = new Bundle();
        bundle.putString("rt_game_package_app_id", info.appId);
        bundle.putString("rt_game_package_version", info.version);
        bundle.putString("rt_game_package_url", info.url);
        bundle.putString("rt_game_package_hash", info.hash);
        return bundle;
    }

    private void runGame() {
        // Does nothing when the activity is gone, so no hook runs and no handle is created.
        if (ActivityUtils.isActivityAlive(getActivity())) {
            beforeRunGame();

            Bundle bundle = new Bundle();
            // The package version comes from the bundle built in onGetGameInfoSuccess; runGame
            // needs that to have run already.
            bundle.putString("rt_run_opt_version", packageBundle.getString("rt_game_package_version"));
            bundle.putBoolean("rt_run_debug_show_debug_view", App.debug);
            bundle.putInt("rt_run_debug_skipped_frame_warning_limit", 0);

            if (!TextUtils.isEmpty(appLaunchOptions)) {
                bundle.putString("rt_run_opt_app_launch_options", appLaunchOptions);
            }
            // A dynamic core takes its version, description and key from coreInfo; otherwise a
            // fixed version "1.0.0" with an empty description is sent.
            if (runtime.isCoreDynamic()) {
                bundle.putString("rt_run_opt_core_version", coreInfo.version);
                bundle.putString("rt_run_opt_core_version_desc", coreInfo.desc);
                bundle.putString("rt_run_opt_core_secret_key", coreInfo.key);
            } else {
                bundle.putString("rt_run_opt_core_version", "1.0.0");
                bundle.putString("rt_run_opt_core_version_desc", "");
            }
            bundle.putBoolean("rt_run_opt_enable_third_script", true);
            bundle.putBoolean("rt_run_debug_enable_debugger", App.debug);
            bundle.putBoolean("rt_run_debug_enable_debugger_waiting", true);
            bundle.putBoolean("rt_run_debug_enable_vconsole", App.debug);
            bundle.putBoolean("rt_run_debug_show_debug_view", App.debug);
            bundle.putBoolean("enable_vconsole", true);

            if (!TextUtils.isEmpty(customJsEntry)) {
                bundle.putString("rt_run_opt_custom_js_entry", customJsEntry);
            }

            // The game is run under the package app id, with an empty string if the bundle lacks
            // it.
            runtime.runGame(getActivity(), packageBundle.getString("rt_game_package_app_id", ""), bundle, new CocosGameRuntime.GameRunListener() {
                @Override
                public void onGameHandleCreated(CocosGameHandle handle) {
                    // The game view is added to the container after the loading view, so the
                    // loading view is brought to the front again to stay on top until onSuccess
                    // hides it.
                    loadingView2.setTipText("初始化游戏环境");
                    gameHandle = handle;
                    RelativeLayout relativeLayout = (RelativeLayout) gameHandle.getGameView();
                    bridgeContainer.addView(relativeLayout);

                    loadingView2.getView().bringToFront();

                    if (runtime.isCoreDynamic() && runtime.isCoreDynamic() && coreInfo.version.compareTo("1.2.1") > 0) {
                    }
                    // The version test uses String.compareTo, which compares character by
                    // character: a dynamic core at "1.2.0" gets the command listener, while
                    // "1.1.0" does not.
                    if (!runtime.isCoreDynamic() || runtime.isCoreDynamic() && coreInfo.version.compareTo("1.1.0") > 0) {
                        gameHandle.setCustomCommandListener(customCommand);
                    }

                    // 运行两分钟后上报一次平均帧率
                    gameHandle.setGameDrawFrameListener(new CocosGameHandle.GameDrawFrameListener() {
                        // Both fields start when the listener is created, so the window is
                        // measured from handle creation.
                        private int frameCount = 0;
                        private long startTime = SystemClock.elapsedRealtime();

                        @Override
                        public void onDrawFrame() {
                            // After two minutes the average is reported once and the listener
                            // removes itself. The elapsed milliseconds are divided by 1000 as a
                            // long first: 7200 frames over 120500 ms give 7200 / 120 = 60.0. The
                            // frame that crosses the limit is not counted.
                            if (SystemClock.elapsedRealtime() - startTime >= 2 * 60 * 1000) {
                                Map<String, Object> params = new HashMap<>();
                                params.put("fps", frameCount * 1f / ((SystemClock.elapsedRealtime() - startTime) / 1000));
                                gameHandle.setGameDrawFrameListener(null);
                                CmdEventReporter.reportCollect("fps", params);
                            } else {
                                frameCount++;
                            }
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    Logger.info(TAG, "runGame onSuccess!");
                    // The loading view is hidden before onGameReady runs, so the hook sees the
                    // game visible.
                    loadingView2.getView().setVisibility(View.GONE);
                    onGameReady();
                    CmdEventReporter.reportCollect("game_handle_success", null);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.error(TAG, "runGame onFailure:" + throwable);
                    String msg = throwable.toString();
                    // Failures whose text contains "runGame.isRunning" are passed over: no hook
                    // call, tip or report.
                    if (TextUtils.isEmpty(msg) || (!msg.contains("runGame.isRunning"))) {
                        onGameError(throwable);
                        String errorMsg = String.format("启动游戏失败!(%s)", throwable.getMessage());
                        loadingView2.setTipText(errorMsg);
                        Map params = new HashMap<>();
                        params.put("url", webviewUrl + "");
                        params.put("err", throwable + "");
                        params.put("err_msg", formatStackTrace(throwable) + "");
                        CmdEventReporter.reportCollect("game_handle_failure", params);
                    }
                }
            });
        }
    }

    /**
     * Registered on the runtime once initialisation succeeds. An empty result exits, as does JSON
     * with no "win" value, such as "{}"; a result like {"win":1} keeps the game running, and text
     * that is not JSON is only logged.
     */
    CocosGameRuntime.GameQueryExitListener queryExitListener = new CocosGameRuntime.GameQueryExitListener() {
        @Override
        public void onQueryExit(String gameId, String result) {
            if (TextUtils.isEmpty(result)) {
                exitGame();
            } else {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.opt("win") == null) {
                        exitGame();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        QApp app = QApp.get();
        // Without the app or its locale bridge nothing is initialised; only an error is logged.
        if (app != null && app.getLocaleBridge() != null) {
            IH5LocaleBridge localePlugin = app.getLocaleBridge();
            final String token = localePlugin.getToken(getActivity());
            // An empty token starts login and skips initialisation; a later onStart checks the
            // token again.
            if (TextUtils.isEmpty(token)) {
                //去登陆
                localePlugin.login(getActivity());
            } else {
                // The runtime is initialised at most once per fragment instance. Later onStart
                // calls skip this block, even if the earlier initialisation failed; its error
                // view retries it.
                if (!initialized) {
                    initialized = true;
                    // The hook runs only before this first call, not before retries from the error
                    // view.
                    beforeInitRuntime();
                    CocosGame.initRuntime(getActivity(), userId, RuntimeGameEnv.buildRuntimeOptions(getActivity()), new CocosGameRuntime.RuntimeInitializeListener() {
                        @Override
                        public void onSuccess(CocosGameRuntime runtime) {
                            Logger.debug(TAG, "initRuntime onSuccess");
                            Log.i(TAG, "Core Version Desc " + runtime.getVersionDesc());
                            // The runtime is stored before the launch manager is built, because
                            // launch callbacks such as onLaunchSuccess lead to runGame, which uses
                            // it.
                            CocosRuntimeFragment.this.runtime = runtime;
                            // This fragment is the launch listener, so the manager's progress
                            // reaches the check, download and install callbacks below.
                            launchManager = new GameLaunchManager(getActivity(), appId, platform, token, gToken, gameInfo, runtime, CocosRuntimeFragment.this);
                            launchManager.launch();

                            CocosRuntimeFragment.this.runtime.setGameQueryExitListener(queryExitListener);
                            CmdEventReporter.reportCollect("init_success", null);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Logger.error(TAG, "initRuntime onFailure: " + throwable.getMessage());
                            // Inside the lambda, this is the initialise listener, so a retry that
                            // succeeds goes through the same onSuccess above.
                            loadingView2.showError(String.format(Locale.US, "初始化失败!(%s)", throwable.getMessage()),
                                    () -> CocosGame.initRuntime(getActivity(), userId, RuntimeGameEnv.buildRuntimeOptions(getActivity()), this));
                            Map params = new HashMap<>();
                            params.put("url", webviewUrl + "");
                            params.put("err", throwable + "");
                            params.put("err_msg", formatStackTrace(throwable) + "");
                            CmdEventReporter.reportCollect("init_failure", params);
                        }
                    });
                }
            }
        } else {
            Logger.error(TAG, "CocosRuntimeActivity QApp local bridge is null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The game and WebView are paused independently; pauseTimers stops JavaScript timers for
        // all WebViews in the process, and onResume restarts them.
        if (gameHandle != null) {
            gameHandle.onPause();
        }
        if (webView2 != null) {
            webView2.onPause();
            webView2.pauseTimers();
        }

        // The reordering only happens when both views exist.
        if (webView2 != null && gameLayout != null) {
            if (frontView == 2) {

                webView2.bringToFront();
            } else if (frontView == 1) {

                gameLayout.bringToFront();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause, so each resume undoes the pause on both the game and the WebView.
        if (gameHandle != null) {
            gameHandle.onResume();
        }
        if (webView2 != null) {
            webView2.onResume();
            webView2.resumeTimers();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (gameHandle != null) {
            gameHandle.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gameHandle != null) {
            gameHandle.onStop();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handle is destroyed before the optional process exit, so the game gets its destroy
        // call first.
        if (gameHandle != null) {

            gameHandle.onDestroy();
        }

        // System.exit ends the whole process, not only this screen; it runs only when a subclass
        // returns true from shouldKillProcess.
        if (shouldKillProcess()) {
            System.exit(0);
        }
    }

    /**
     * Subclasses override this to end the process after destroy; the default keeps it alive.
     */
    protected boolean shouldKillProcess() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only these request codes are passed to the game handle. This dereferences gameHandle
        // without a null check, so it depends on the game having been created.
        if (65501 == requestCode || 65503 == requestCode || 65505 == requestCode) {
            gameHandle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are passed to the game handle; other results are left for
        // the rest of the app.
        if (65502 == requestCode || 65504 == requestCode) {
            gameHandle.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initLoadingView() {
        // The loading view is added as the container's first child, before any game view exists.
        loadingView2 = new GameLoadingViewFactory(getActivity()).build();
        bridgeContainer.addView(loadingView2.getView());
    }

    ///////////////////////////////////////////////////////////////////////////
    // RuntimeLunchListener 启动过程监听
    ///////////////////////////////////////////////////////////////////////////

    public void exitGame() {
        // Ignored before the runtime and game handle both exist, and again after a successful exit
        // clears the handle.
        if (runtime != null && gameHandle != null) {
            runtime.exitGame(packageBundle.getString("rt_game_package_app_id", ""), new CocosGameRuntime.GameExitListener() {
                @Override
                public void onSuccess() {
                    // Clearing the handle stops the lifecycle forwards and sendEvent from reaching
                    // the exited game before the activity finishes.
                    gameHandle = null;

                    // Exit Activity
                    if (ActivityUtils.isActivityAlive(getActivity())) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // On failure the game handle and the activity are left as they were.
                    Log.e(TAG, "exitGame onFailure:", throwable);
                }
            });
        }
    }

    @Override
    public void onLaunchStart() {
        loadingView2.setTipText("开始");
    }

    @Override
    public void onLaunchSuccess() {
        // Starting the game here depends on packageBundle and coreInfo having been set by
        // onGetGameInfoSuccess.
        runGame();
    }

    @Override
    public void onGetGameInfoSuccess(GToken gToken, CocosGameInfo gameInfo) {
        // Uses the gameInfo parameter, not the field read from the intent; the gToken parameter is
        // not stored.
        this.gameAppInfo = gameInfo.getGameAppInfo();
        packageBundle = buildPackageBundle(gameAppInfo);
        coreInfo = gameInfo.getCocosCoreInfo();

        loadingView2.setGameInfo(gameAppInfo);
        JumpGameInfo jumpGameInfo = gameInfo.getJumpGameInfo();

        // Launch options are built only when the jump URL is not empty; otherwise appLaunchOptions
        // keeps its earlier value.
        if (jumpGameInfo != null && !TextUtils.isEmpty(jumpGameInfo.getUrl())) {
            try {
                // A malformed jump URL or WebView URL logs the stack trace and leaves
                // appLaunchOptions unset, but success is still reported below.
                URL jumpUrl = new URL(jumpGameInfo.getUrl());
                // If no webview_url came with the intent, the jump URL is used, and its query is not
                // added a second time.
                if (TextUtils.isEmpty(webviewUrl)) {
                    webviewUrl = jumpGameInfo.getUrl();
                }
                URL targetUrl = new URL(webviewUrl);
                String query = jumpUrl.getQuery();
                // Extra is null when the two URLs are the same, including when webviewUrl was just
                // copied from the jump URL.
                String extra = webviewUrl.equals(jumpGameInfo.getUrl()) ? null : targetUrl.getQuery();
                // href appends the webview query to the full jump URL with "&" ("?" when it has no
                // query); a missing query adds nothing.
                String href = extra == null ? jumpGameInfo.getUrl() : jumpGameInfo.getUrl() + (query == null ? "?" : "&") + extra;
                // search is built as "?" + jump query + "&" + webview query. For example, "a=1"
                // and "b=2" give "?a=1&b=2"; with neither it is empty.
                String joined = query == null ? extra : extra == null ? query : query + "&" + extra;
                String search = joined == null ? "" : "?" + joined;
                Map<String, String> params = new HashMap<>();
                params.put("href", href);
                params.put("packageName", "" + packageName);
                params.put("search", search);
                // Host, path and protocol always come from the jump URL; the protocol gets a
                // trailing colon, for example "https:".
                params.put("host", jumpUrl.getHost());
                params.put("pathname", jumpUrl.getPath());
                params.put("protocol", jumpUrl.getProtocol() + ":");
                appLaunchOptions = JSONUtils.toJSON(params);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        CmdEventReporter.reportCollect("get_game_success", null);
    }

    @Override
    public void onGetGameInfoFailed(Throwable throwable) {
        // Restart runs the same launch manager again from the start.
        loadingView2.showError("获取游戏信息失败", new IGameRestartListener() {
            @Override
            public void restart() {
                launchManager.launch();
            }
        });
        Map params = new HashMap<>();
        params.put("url", "" + webviewUrl);
        params.put("err", "" + throwable);
        params.put("err_msg", "" + formatStackTrace(throwable));
        CmdEventReporter.reportCollect("get_game_failed", params);
    }

    @Override
    public void onGetGameInfoCancel() {

    }

    @Override
    public void onDownloadJsSuccess(String response) {
        // The path of the downloaded script is passed to runGame as the custom JS entry when it is
        // not empty.
        this.customJsEntry = response;
    }

    @Override
    public void onDownloadJsFail() {
        // Restart relaunches through the launch manager, which may fetch the script again.
        loadingView2.showError("加载game sdk 失败", new IGameRestartListener() {
            @Override
            public void restart() {
                launchManager.launch();
            }
        });
        CmdEventReporter.reportCollect("download_js_fail", null);
    }

    @Override
    public void onCheckStart(ResourceType type) {
        // Types other than the core and the game package leave the tip unchanged.
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("检查Core版本号");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("检查游戏版本");
        }
    }

    @Override
    public void onCheckSuccess(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("检查Core结果:已安装");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("检查游戏结果:已安装");
        }
        Map<String, Object> params = new HashMap<>();
        // Any type that is not the core is reported as "game_pack".
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("check_success", params);
    }

    @Override
    public void onCheckFailure(ResourceType type, Throwable throwable) {
        if (type == ResourceType.COCOS_CORE) {
            String errorMsg = String.format(Locale.US, "检查Core版本号失败!(%s)", throwable);
        } else if (type == ResourceType.GAME_PACKAGE) {
            String errorMsg = String.format(Locale.US, "检查游戏版本错误!(%s)", throwable);
        }

        // Only this report records the check failure; it uses the same type mapping as the success
        // events.
        Map params = new HashMap<>();
        params.put("err", "" + throwable);
        params.put("err_msg", "" + formatStackTrace(throwable));
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("check_failure", params);
    }

    @Override
    public void onInstallStart(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("安装Core包");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("安装游戏包");
        }
    }

    @Override
    public void onInstallSuccess(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("安装Core包完成");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("安装游戏包完成!");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("install_success", params);
    }

    @Override
    public void onInstallFailure(ResourceType type, Throwable throwable) {
        if (type == ResourceType.COCOS_CORE) {
            // The core message shows only the exception message, while the game package message
            // below shows the whole throwable with its class name.
            String errorMsg = String.format(Locale.US, "Core包安装失败!(%s)", throwable.getMessage());
            // Restart runs the launch manager again from the start.
            loadingView2.showError(errorMsg, new IGameRestartListener() {
                @Override
                public void restart() {
                    launchManager.launch();
                }
            });
        } else if (type == ResourceType.GAME_PACKAGE) {
            String errorMsg = String.format(Locale.US, "游戏包安装失败!(%s)", throwable);
            loadingView2.showError(errorMsg, new IGameRestartListener() {
                @Override
                public void restart() {
                    launchManager.launch();
                }
            });
        }
        Map params = new HashMap<>();
        params.put("err", "" + throwable);
        params.put("err_msg", "" + formatStackTrace(throwable));
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("install_failure", params);
    }

    @Override
    public void onDownloadStart(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("下载Core包");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("下载游戏包");
        }
    }

    @Override
    public void onDownloadProgress(ResourceType type, long bytesReceived, long totalBytes) {
        // Both resource types drive the same progress display with the raw byte counts.
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.updateProgress(bytesReceived, totalBytes);
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.updateProgress(bytesReceived, totalBytes);
        }
    }

    @Override
    public void onDownloadRetry(ResourceType type, int retryTimes) {
        // The retry count is not shown; only the type picks the tip.
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("重新下载Core包");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("重新下载游戏包");
        }
    }

    @Override
    public void onDownloadSuccess(ResourceType type, String localPath) {
        if (type == ResourceType.COCOS_CORE) {
            loadingView2.setTipText("下载Core包完成");
        } else if (type == ResourceType.GAME_PACKAGE) {
            loadingView2.setTipText("下载游戏包完成");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("download_success", params);
    }

    @Override
    public void onDownloadFailure(ResourceType type, Throwable throwable) {
        if (type == ResourceType.COCOS_CORE) {
            // Restart runs the launch manager again from the start.
            String errorMsg = String.format(Locale.US, "Core包下载失败!(%s)", throwable);
            loadingView2.showError(errorMsg, new IGameRestartListener() {
                @Override
                public void restart() {

                    launchManager.launch();
                }
            });
        } else if (type == ResourceType.GAME_PACKAGE) {
            String errorMsg = String.format(Locale.US, "游戏包下载失败!(%s)", throwable);
            loadingView2.showError(errorMsg, new IGameRestartListener() {
                @Override
                public void restart() {
                    launchManager.launch();
                }
            });
        }
        Map params = new HashMap<>();
        params.put("err", "" + throwable);
        params.put("err_msg", "" + formatStackTrace(throwable));
        params.put("type", type == ResourceType.COCOS_CORE ? "cocos_core" : "game_pack");
        CmdEventReporter.reportCollect("download_failure", params);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ICocosContext
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View getView() {
        // Callers of getView get the bridge container holding the game and loading views; it is
        // null before onViewCreated.
        return bridgeContainer;
    }

    @Override
    public void onVideoComplete() {
        Logger.info(TAG, "onVideoComplete");
        // The event is sent with no data.
        sendEvent("onCompleteShowCPCVideoAD", null);
    }

    @Override
    public void onExitWhenVideoNotComplete() {

        Logger.info(TAG, "onExitWhenVideoNotComplete");
        sendEvent("onExitWhenVideoNotComplete", null);
    }

    @Override
    public void onAdLoadResult(int result, int adStatus) {
        // The game receives the result as a one-element array holding the JSON payload; the same
        // values go to the tracker with the app id and platform.
        String payload = JSONUtils.toJSON(new CpcAdReportEntity.AdShowResult(result, adStatus));
        Logger.info(TAG, "onAdLoadResult --- " + payload);
        sendEvent("onAdLoadResult", new String[]{payload});
        Map params = new HashMap<>();
        params.put("url", webviewUrl + "");
        params.put("type", result + "");
        params.put("result", adStatus + "");
        params.put("app_id", appId + "");
        params.put("platform", platform + "");
        DataTracker.newCmdEvent().topic("qukan_client_collect_v2").cmd(12001).map(params).action("ad_load").trackImmediate();
    }

    @Override
    public synchronized <T> void sendEvent(String eventName, T... datas) {
        // Synchronisation keeps ids unique across threads. The counter rises even when there is no
        // game handle, so ids the game receives can skip numbers.
        CallInfo callInfo = new CallInfo(eventName, ++callCounter, datas);
        Logger.info(TAG, "callHandler --- " + callInfo.toString());
        if (gameHandle != null) {
            // The message is run as script that calls window._handleMessageFromNative with the
            // CallInfo text; no result callback is set.
            gameHandle.runScript(String.format("window._handleMessageFromNative(%s)", callInfo.toString()), null);
        }
    }


    /**
     * Builds one "\nFile:…, Line: …, MethodName:…" line per stack frame; an empty stack gives
     * "empty_error".
     */
    private static String formatStackTrace(Throwable throwable) {
        try {
            String mStackTraceMsg = "";
            StackTraceElement[] elements = throwable.getStackTrace();
            if (elements != null && elements.length > 0) {
                for (StackTraceElement element : elements) {
                    mStackTraceMsg += "\nFile:" + element.getFileName() + ", Line: " + element.getLineNumber() + ", MethodName:" + element.getMethodName();
                }
            } else {
                mStackTraceMsg = "empty_error";
            }
            return mStackTraceMsg;
        } catch (Throwable t) {
            return "Opps!";
        }
    }

    /**
     * Hook for subclasses, called in onStart just before the first runtime initialisation.
     */
    protected void beforeInitRuntime() {

    }

    /**
     * Hook for subclasses, called before the run options bundle is built.
     */
    protected void beforeRunGame() {

    }

    /**
     * Hook for subclasses, called after the loading view is hidden once the game has started.
     */
    protected void onGameReady() {

    }

    /**
     * Hook for subclasses, called for start failures other than "runGame.isRunning", before the
     * error tip is shown.
     */
    protected void onGameError(Throwable throwable) {

    }


    protected String getAppId() {
        // Null until onCreate finds both the app id and the platform in the extras.
        return appId;
    }

    protected String getPlatform() {
        return platform;
    }

}
