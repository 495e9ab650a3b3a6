/*
 * Hosts a Cocos game runtime inside an activity, with a WebView game board layered alongside the
 * game view, and reports each startup stage as tracking events. onCreate reads the app id,
 * platform, user id and optional token and game info from the intent, then shows a loading view.
 * onStart initializes the runtime once a login token exists and hands it to a GameLaunchManager.
 * That manager's listener callbacks fill in the package bundle, core info, launch options and JS
 * entry, and onLaunchSuccess then calls runGame, which needs those fields already set. The
 * resulting game handle receives lifecycle, permission and result forwarding, script calls reach
 * the game through callHandler, and onDestroy reports the final status and foreground time before
 * exiting the process by default.
 */
package com.norvarel.qu.open.cocos;

import android.app.Activity;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cocos.game.CocosGame;
import com.cocos.game.CocosGameHandle;
import com.cocos.game.CocosGameRuntime;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.words.R;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.IH5LocaleBridge;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.cocos.data.CallInfo;
import com.norvarel.qu.open.cocos.data.CocosRuntimeConfig;
import com.norvarel.qu.open.cocos.data.GameAppInfo;
import com.norvarel.qu.open.cocos.data.RuntimeCoreInfo;
import com.norvarel.qu.open.cocos.interfaces.ICocosContext;
import com.norvarel.qu.open.cocos.interfaces.IGameLoadingView;
import com.norvarel.qu.open.cocos.interfaces.ResourceType;
import com.norvarel.qu.open.cocos.interfaces.RuntimeLaunchListener;
import com.norvarel.qu.open.cocos.manager.GameLaunchManager;
import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;
import com.norvarel.qu.open.cocos.request.model.GToken;
import com.norvarel.qu.open.cocos.request.model.JumpGameInfo;
import com.norvarel.qu.open.cocos.view.CocosBridgeContainerLayout;
import com.norvarel.qu.open.cocos.view.GameLoadingViewFactory;
import com.norvarel.qu.open.single.activity.QRuntimeCocosActivity;
import com.norvarel.qu.open.web.qruntime.webview.QWebView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the context the launch code asks for (activity, context, container view) and as
 * the launch listener, so every launch callback updates the loading view and the shared loading
 * fields declared here.
 */
public class CocosRuntimeActivity extends QRuntimeCocosActivity implements ICocosContext, RuntimeLaunchListener {
    private static final String TAG = CocosRuntimeActivity.class.getSimpleName();

    /**
     * Records the last game-board request: HIDDEN after hideGameBoard, SHOWN after showGameBoard,
     * NONE until either is called; onPause reapplies the matching z-order.
     */
    private static final int COCOS_GAME_BOARD_HIDDEN = 1;
    private static final int COCOS_GAME_BOARD_SHOWN = 2;
    private static final int COCOS_GAME_BOARD_NONE = 0;

    /**
     * Starts at NONE, so onPause leaves the view order alone until the page asks to show or hide
     * the board.
     */
    private int mCocosGameBoardState = COCOS_GAME_BOARD_NONE;
    /**
     * Set in the initRuntime success callback and null until then, which makes exitActivity return
     * without doing anything.
     */
    private CocosGameRuntime mRuntime;
    private WeakReference<CocosRuntimeActivity> mActivity;
    /**
     * Container that holds the loading view and, once created, the game's own view; its JS handler
     * calls are routed into callHandler.
     */
    private CocosBridgeContainerLayout mCocosGameView;
    /**
     * Set when the runtime creates the game handle and cleared after a successful exit; lifecycle
     * forwarding and script calls are skipped while it is null.
     */
    private CocosGameHandle mGameHandle;
    private IGameLoadingView mLoadingView;
    private GameAppInfo mGameAppInfo;
    /**
     * Package options built by buildAppOptions in onGetGameInfoSuccess; runGame and exitActivity
     * read the app id and version keys back from it.
     */
    private Bundle mGameBundleInfo;
    /**
     * Core version, description and key, used by runGame and by the version check in
     * onGameHandleCreated when the runtime core is dynamic.
     */
    private RuntimeCoreInfo mRuntimeCoreInfo;
    private GameCustomCommand mCustomCommand;


    /**
     * Outcome codes reported as the status field in onDestroy; STATUS_UNKNOW remains when no stage
     * recorded an outcome.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_FAILED_RT = 2;
    private static final int STATUS_FAILED_GAME = 3;
    private static final int STATUS_FAILED_RT_DOWNLOAD = 4;
    private static final int STATUS_FAILED_GAME_DOWNLOAD = 5;
    private static final int STATUS_FAILED_INSTALL_RT = 6;
    private static final int STATUS_FAILED_INSTALL_GAME = 7;
    private static final int STATUS_FAILED_RT_CHECKED =8;
    private static final int STATUS_FAILED_GAME_CHECKED =9;
    private static final int STATUS_CANCEL = 0x1000;
    private static final int STATUS_UNKNOW = 0x2000;


    /**
     * Layout holding the game view; hideGameBoard and onPause bring it in front of the WebView.
     */
    private RelativeLayout mCocosGameViewLayout;
    private QWebView mWebView;
    /**
     * Filled by getConfig in onCreate, falling back to defaults; it supplies the cpk path
     * override, the debug flags and the JS SDK entry for runGame.
     */
    private CocosRuntimeConfig config;
    private GameLaunchManager mGameLaunchManager;
    private String appid;
    private String platform;
    /**
     * JS entry path from onDownloadJsSuccess; runGame uses it only when the config has no JS SDK
     * entry.
     */
    private String jsPath;
    /**
     * Launch-options JSON built in onGetGameInfoSuccess from the jump game URL; runGame passes it
     * only when non-empty. The exit query listener has a parameter with the same name that hides
     * this field inside it.
     */
    private String jsonParam;
    /**
     * URL from the intent; when empty, onGetGameInfoSuccess replaces it with the jump game URL.
     */
    private String webviewUrl;

    /**
     * Last recorded launch outcome; failure callbacks overwrite it, and the run success callback
     * sets STATUS_SUCCESS.
     */
    private int status = STATUS_UNKNOW;
    /**
     * Error text sent with a non-success status in onDestroy; it stays null for stages that set
     * status without a message.
     */
    private String errMsg = null;
    /**
     * Total foreground milliseconds, summed over resume and pause pairs and reported as the pv
     * duration.
     */
    private long resumeTime = 0;
    /**
     * elapsedRealtime at the latest onResume; onPause resets it to 0 so the same resume is never
     * counted twice.
     */
    private long onResumeTimestamp = 0;
    /**
     * Loading timestamps use -1 for unset, and onDestroy reports a span only when both ends are
     * positive and in order. The starts are set in onCreate, the finishes on check or install
     * outcomes.
     */
    private long rtStartLoadingTimeStamp = -1;
    private long rtFinishLoadingTimeStamp = -1;
    private long gameStartLoadingTimeStamp = -1;
    private long gameFinishLoadingTimeStamp = -1;

    /**
     * Guards initRuntime so onStart runs it once per activity; a retry from the error view calls
     * initRuntime directly without touching this flag.
     */
    protected boolean hasInit = false;
    private GToken gToken = null;
    private CocosGameInfo gameInfo = null;
    /**
     * Incremented before each callHandler call, so the first script call gets id 1 and ids do not
     * repeat within the activity.
     */
    private int callID = 0;
    private String usrId = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = new WeakReference<>(this);

        // Without extras, or without both app id and platform, onCreate returns before the config,
        // views and loading view are set up, and no open event is tracked.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Logger.error(TAG, "CocosRuntimeActivity onCreate extras == null");
            return;
        }
        String tempAppid = extras.getString("app_id", "");
        String tempPlatform = extras.getString("platform", "");
        webviewUrl = extras.getString("webview_url", "");
        if (TextUtils.isEmpty(tempAppid) || TextUtils.isEmpty(tempPlatform)) {
            Logger.error(TAG, "CocosRuntimeActivity extras info error");
            return;
        }
        appid = tempAppid;
        platform = tempPlatform;
        // User id defaults to empty and is passed to initRuntime in onStart.
        usrId = extras.getString("user_id", "");

        Intent intent = getIntent();

        // Token and game info are optional Parcelable extras handed on to GameLaunchManager; they
        // stay null when absent.
        if (intent.hasExtra("gtoken")) {
            gToken = intent.getParcelableExtra("gtoken");
        }
        if (intent.hasExtra("gameinfo")) {
            gameInfo = intent.getParcelableExtra("gameinfo");
        }
        // Config is read first because buildAppOptions and runGame depend on it; initView must
        // precede showLoadingView, which adds the loading view into the container that initView
        // looks up.
        config = getConfig();
        initView();
        showLoadingView();
        // The command handler is attached to the game handle later, in onGameHandleCreated, only
        // when the core version check passes.
        mCustomCommand = new GameCustomCommand(this);
        // Both start stamps use the same moment; every cost field in later events is milliseconds
        // since rtStartLoadingTimeStamp.
        rtStartLoadingTimeStamp = SystemClock.elapsedRealtime();
        gameStartLoadingTimeStamp = SystemClock.elapsedRealtime();


        // The "" + concatenation turns a null value into the text "null" instead of putting null
        // into the map.
        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+tempPlatform);

        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("open").trackImmediate();

    }

    private void initView() {
        // Clearing the WebView background leaves it transparent wherever the page draws nothing,
        // so views beneath it show through.
        mWebView = getQWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.setBackground(null);
        }
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mCocosGameView = (CocosBridgeContainerLayout) getCocosGameView();
        mCocosGameViewLayout = getCocosGameViewLayout();
        // JS handler calls raised by the container go to this activity's callHandler, which
        // forwards them into the game script.
        mCocosGameView.setHandler(new CocosBridgeContainerLayout.CallJSHandler() {
            @Override
            public void callHandler(String handlerName, Object[] args) {
                CocosRuntimeActivity.this.callHandler(handlerName, args);
            }
        });
    }

    /**
     * Builds the game package options; a configured cpk path replaces the package url and hash.
     */
    public Bundle buildAppOptions(GameAppInfo appInfo) {
        // The app id and version keys written here are read back in runGame and exitActivity, so
        // renaming a key means changing those reads too.
        Bundle bundle = new Bundle();
        bundle.putString("rt_game_package_app_id", appInfo.appId);
        bundle.putString("rt_game_package_version", appInfo.version);
        if (config != null && !TextUtils.isEmpty(config.cpkPath)) {
            bundle.putString("rt_game_package_url", config.cpkPath);
            bundle.putString("rt_game_package_hash", "");
        }else{
            bundle.putString("rt_game_package_url", appInfo.url);
            bundle.putString("rt_game_package_hash", appInfo.hash);
        }
        return bundle;
    }

    private CocosRuntimeConfig getConfig() {
        CocosRuntimeConfig config;

        // A missing intent or a missing "__cocos_runtime_config__" extra both fall back to
        // makeDefault, so a default config is still produced.
        if (getIntent() == null) {
            config = CocosRuntimeConfig.makeDefault();
        } else {
            config = getIntent().getParcelableExtra("__cocos_runtime_config__");
            if (config == null) {
                config = CocosRuntimeConfig.makeDefault();
            }
        }
        return config;
    }

    /**
     * Reads mGameBundleInfo, mRuntimeCoreInfo and mRuntime, so it relies on the runtime init and
     * onGetGameInfoSuccess having run before onLaunchSuccess calls it.
     */
    private void runGame() {
        Bundle runOptions = new Bundle();
        runOptions.putString("rt_run_opt_version", mGameBundleInfo.getString("rt_game_package_version"));
        // The same key is put again below with config.showDebugView; a Bundle keeps the later
        // value, so the config setting wins.
        runOptions.putBoolean("rt_run_debug_show_debug_view", App.debug);
        runOptions.putInt("rt_run_debug_skipped_frame_warning_limit", 0);

        if (!TextUtils.isEmpty(jsonParam)) runOptions.putString("rt_run_opt_app_launch_options", jsonParam);

        // A dynamic core runs with the version, description and key from the fetched core info; a
        // static core gets the fixed version "1.0.0", an empty description and no key.
        if (mRuntime.isCoreDynamic()) {
            runOptions.putString("rt_run_opt_core_version", mRuntimeCoreInfo.version);
            runOptions.putString("rt_run_opt_core_version_desc", mRuntimeCoreInfo.desc);
            runOptions.putString("rt_run_opt_core_secret_key", mRuntimeCoreInfo.key);
        } else {
            runOptions.putString("rt_run_opt_core_version", "1.0.0");
            runOptions.putString("rt_run_opt_core_version_desc", "");
        }
        runOptions.putBoolean("rt_run_opt_enable_third_script", true);
        runOptions.putBoolean("rt_run_debug_enable_debugger", config.enableDebugger);
        runOptions.putBoolean("rt_run_debug_enable_debugger_waiting", config.enableDebugWaitter);
        runOptions.putBoolean("rt_run_debug_enable_vconsole", config.enableVconsole);
        runOptions.putBoolean("rt_run_debug_show_debug_view", config.showDebugView);
        runOptions.putBoolean("enable_vconsole", true);
        // The entry is chosen in order: config.jsSDKEntry first, then the downloaded jsPath,
        // otherwise no custom entry key is set.
        if (!TextUtils.isEmpty(config.jsSDKEntry)) {
            runOptions.putString("rt_run_opt_custom_js_entry", config.jsSDKEntry);
        } else {
            if (!TextUtils.isEmpty(jsPath)) {
                runOptions.putString("rt_run_opt_custom_js_entry", jsPath);
            }
        }


        // The game id comes from the bundle built in buildAppOptions, defaulting to empty when the
        // key is absent.
        mRuntime.runGame(this, mGameBundleInfo.getString("rt_game_package_app_id", ""), runOptions, new CocosGameRuntime.GameRunListener() {
            @Override
            public void onGameHandleCreated(CocosGameHandle cocosGameHandle) {
                mLoadingView.setTipText("\u521d\u59cb\u5316\u6e38\u620f\u73af\u5883");
                mGameHandle = cocosGameHandle;
                RelativeLayout cocosView = (RelativeLayout) mGameHandle.getGameView();
                mCocosGameView.addView(cocosView);

                // The game view added above sits after the loading view in the container; bringing
                // the loading view forward keeps it on top until onSuccess sets it GONE.
                mLoadingView.getView().bringToFront();

                if (mRuntime.isCoreDynamic() && mRuntime.isCoreDynamic() && mRuntimeCoreInfo.version.compareTo("1.2.1") > 0) {

                }
                // Versions are compared as strings with String.compareTo, so "1.2.0" passes
                // because it sorts after "1.1.0", while "1.1.0" itself does not. A static core
                // always gets the custom command listener.
                if (!mRuntime.isCoreDynamic() || (mRuntime.isCoreDynamic() && (mRuntimeCoreInfo.version.compareTo("1.1.0") > 0))) {
                    mGameHandle.setCustomCommandListener(mCustomCommand);
                }
                // Counts frames for two minutes from the listener's creation, reports one fps
                // sample, then unregisters itself, so the sample is tracked once per game handle.
                mGameHandle.setGameDrawFrameListener(new CocosGameHandle.GameDrawFrameListener() {
                    private static final long FPS_SAMPLE_DURATION = 120000; // fps is sampled over two minutes
                    private int count = 0;
                    private long startTimeStamp = SystemClock.elapsedRealtime();

                    @Override
                    public void onDrawFrame() {
                        if ((SystemClock.elapsedRealtime() - startTimeStamp) >= FPS_SAMPLE_DURATION) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("appId", "" + mGameAppInfo.appId);
                            // The elapsed milliseconds are divided by 1000 as a long, giving whole
                            // seconds; for example 7,260 frames over 121,500 ms gives 7260 / 121 =
                            // 60.0.
                            params.put("fps", (count * 1.0F) / ((SystemClock.elapsedRealtime() - startTimeStamp) / 1000));
                            DataTracker.newCmdEvent()
                                    .topic("qukan_client_collect_v2")
                                    .cmd(12001)
                                    .map(params)
                                    .track();
                            // Removing the listener inside its own callback stops further
                            // sampling; the reporting frame itself is not counted.
                            mGameHandle.setGameDrawFrameListener(null);
                        } else {
                            count++;
                        }
                    }
                });

                Map<String, Object> params = new HashMap<>();
                params.put("url",""+webviewUrl);
                params.put("app_id", ""+appid);
                params.put("platform", ""+platform);
                params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
                DataTracker.newCmdEvent()
                        .topic("qukan_client_collect_v2")
                        .cmd(12001)
                        .map(params)
                        .action("game_handle_created").trackImmediate();

            }

            @Override
            public void onSuccess() {
                Logger.info(TAG, "runGame onSuccess!");
                // GONE hides the loading view but leaves it in the container; the subclass hook
                // onCocosGameRun runs after status becomes success.
                mLoadingView.getView().setVisibility(View.GONE);
                status = STATUS_SUCCESS;
                onCocosGameRun();


                Map<String, Object> params = new HashMap<>();
                params.put("url",""+webviewUrl);
                params.put("app_id", ""+appid);
                params.put("platform", ""+platform);
                params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
                DataTracker.newCmdEvent()
                        .topic("qukan_client_collect_v2")
                        .cmd(12001)
                        .map(params)
                        .action("game_handle_success").trackImmediate();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.error(TAG, "runGame onFailure:" + throwable);
                // The message stays in the loading view's tip; unlike the download and install
                // failures, no retry action is offered here.
                String tip = String.format("\u542f\u52a8\u6e38\u620f\u5931\u8d25!(%s)", throwable.getMessage());
                mLoadingView.setTipText(tip);

                status = STATUS_FAILED_GAME;
                onCocosGameRunFailed(throwable);

                Map<String, Object> params = new HashMap<>();
                params.put("url",""+webviewUrl);
                params.put("app_id", ""+appid);
                params.put("platform", ""+platform);
                params.put("err", ""+throwable);
                params.put("err_msg", ""+printThrowable(throwable));
                params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
                DataTracker.newCmdEvent()
                        .topic("qukan_client_collect_v2")
                        .cmd(12001)
                        .map(params)
                        .action("game_handle_failure").trackImmediate();
            }
        });

        // The hook runs once the run request has been handed to the runtime, without waiting for
        // the listener's outcome.
        onCocosRuntimeRun();
    }

    @Override
    public void onStart() {
        super.onStart();
        QApp app = QApp.get();

        // Without the app or its locale bridge nothing is initialized, and the loading view stays
        // as it is.
        if (app == null || app.getLocaleBridge() == null) {
            Logger.error(TAG, "CocosRuntimeActivity QApp local bridge is null");
            return;
        }
        IH5LocaleBridge localeBridge =  app.getLocaleBridge();

        // An empty token triggers login and leaves hasInit false, so a later onStart that finds a
        // token initializes the runtime; with a token, the init happens at most once.
        String token = localeBridge.getToken(this);
        if (TextUtils.isEmpty(token)) {
            localeBridge.login(this);
        } else if (!hasInit) {
            hasInit = true;
            CocosGame.initRuntime(this, usrId, RuntimeGameEnv.buildRuntimeOptions(this), new CocosGameRuntime.RuntimeInitializeListener() {
                @Override
                public void onSuccess(CocosGameRuntime runtime) {
                    Logger.debug(TAG, "initRuntime onSuccess");
                    mRuntime = runtime;
                    // The token read above is handed to GameLaunchManager, with this activity as
                    // both its context and its listener; its onLaunchSuccess callback leads into
                    // runGame.
                    mGameLaunchManager = new GameLaunchManager(CocosRuntimeActivity.this, appid, platform, token, gToken, gameInfo, mRuntime, CocosRuntimeActivity.this);
                    mGameLaunchManager.launch();
                    // Lets the game ask to leave; mGameQueryExitListener decides whether the
                    // activity exits.
                    mRuntime.setGameQueryExitListener(mGameQueryExitListener);

                    Map<String, Object> params = new HashMap<>();
                    params.put("url",""+webviewUrl);
                    params.put("app_id", ""+appid);
                    params.put("platform", ""+platform);
                    params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
                    DataTracker.newCmdEvent()
                            .topic("qukan_client_collect_v2")
                            .cmd(12001)
                            .map(params)
                            .action("init_success").trackImmediate();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.error(TAG, "initRuntime onFailure: " + throwable.getMessage());
                    status = STATUS_FAILED_RT;
                    // The retry passes this same listener, so a retried init reports through these
                    // onSuccess and onFailure methods again; hasInit stays true, so onStart does
                    // not start another init.
                    mLoadingView.showError(String.format(Locale.US, "\u521d\u59cb\u5316\u5931\u8d25!(%s)", throwable.getMessage()),
                            () -> CocosGame.initRuntime(CocosRuntimeActivity.this, usrId, RuntimeGameEnv.buildRuntimeOptions(CocosRuntimeActivity.this), this));

                    Map<String, Object> params = new HashMap<>();
                    params.put("url",""+webviewUrl);
                    params.put("err", ""+throwable);
                    params.put("err_msg", ""+printThrowable(throwable));
                    params.put("app_id", ""+appid);
                    params.put("platform", ""+platform);
                    params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
                    DataTracker.newCmdEvent()
                            .topic("qukan_client_collect_v2")
                            .cmd(12001)
                            .map(params)
                            .action("init_failure").trackImmediate();
                }
            });

            // The hook runs once initRuntime has been requested, without waiting for its listener.
            onCocosRuntimeInit();
        }

    }

    // Hooks for subclasses, called at the stages of runtime and game startup
    protected void onCocosRuntimeInit() {

    }

    protected void onCocosRuntimeRun() {

    }

    /**
     * Called from the run success callback after the loading view is hidden and status is set to
     * STATUS_SUCCESS.
     */
    protected void onCocosGameRun() {


    }

    /**
     * Called from the run failure callback after status becomes STATUS_FAILED_GAME, with the same
     * throwable.
     */
    protected void onCocosGameRunFailed(Throwable throwable) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGameHandle != null) mGameHandle.onPause();
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
        // Reapplies the last board request: the WebView goes in front when the board was shown,
        // the game layout when it was hidden; NONE leaves the order unchanged.
        if (mWebView != null && mCocosGameViewLayout != null) {
            if (mCocosGameBoardState == COCOS_GAME_BOARD_SHOWN) {
                mWebView.bringToFront();
            } else if (mCocosGameBoardState == COCOS_GAME_BOARD_HIDDEN) {
                mCocosGameViewLayout.bringToFront();
            }
        }

        // Adds the time since the matching onResume; for example, resumed at 10,000 ms and paused
        // at 70,000 ms adds 60,000. The reset to 0 means a second pause adds nothing.
        if (onResumeTimestamp > 0) {
            resumeTime += SystemClock.elapsedRealtime() - onResumeTimestamp;
            onResumeTimestamp = 0;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGameHandle != null) mGameHandle.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
        onResumeTimestamp = SystemClock.elapsedRealtime();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mGameHandle != null)
            mGameHandle.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGameHandle != null) mGameHandle.onStop();
    }

    @Override
    protected void onDestroy() {

        // Reports the final status once, adding errMsg only for a non-success status; a null
        // errMsg is sent as the text "null".
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "" + appid);
        params.put("status", status);

        if (status != STATUS_SUCCESS) {
            params.put("err", "" + errMsg);
        }

        // A span is sent only when both stamps are set and ordered; for example, start 5,000 and
        // finish 8,200 give rt_loading 3,200, while the -1 defaults keep unfinished stages out.
        if (rtFinishLoadingTimeStamp > 0 && rtStartLoadingTimeStamp > 0 && (rtFinishLoadingTimeStamp >= rtStartLoadingTimeStamp)) {
            params.put("rt_loading", rtFinishLoadingTimeStamp - rtStartLoadingTimeStamp);
        }
        if (gameFinishLoadingTimeStamp > 0 && gameStartLoadingTimeStamp > 0 && gameFinishLoadingTimeStamp >= gameStartLoadingTimeStamp) {
            params.put("game_loading", gameFinishLoadingTimeStamp - gameStartLoadingTimeStamp);
        }
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .action("status")
                .map(params)
                .trackImmediate();

        // The pv event is skipped when no foreground time was accumulated.
        if (resumeTime > 0) {
            Map<String, Object> pvData = new HashMap<>();
            pvData.put("appId", "" + appid);
            pvData.put("duration", resumeTime);
            DataTracker.newCmdEvent()
                    .topic("qukan_client_collect_v2")
                    .cmd(12001)
                    .action("pv")
                    .map(pvData)
                    .trackImmediate();
        }

        // Tracking happens before super.onDestroy and the process exit; since
        // exitProcessWhenFinished returns true unless overridden, System.exit(0) ends the process
        // after the game handle is destroyed.
        super.onDestroy();
        if (mGameHandle != null) mGameHandle.onDestroy();
        if (exitProcessWhenFinished()) System.exit(0);

    }

    @Override
    public void finish() {
        super.finish();
        // DaemonService is started after every finish call, including the one from a successful
        // exitActivity.
        Intent intent = new Intent(this, DaemonService.class);
        startService(intent);
    }

    /**
     * Subclasses override this to return false when the process should stay alive after onDestroy.
     */
    protected boolean exitProcessWhenFinished() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the listed request codes are forwarded to the game handle; other codes are not
        // passed on, and super is not called.
        if (65501 == requestCode || 65503 == requestCode || 65505 == requestCode) {
            mGameHandle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As with permissions, only the listed request codes reach the game handle, and super is
        // not called.
        if (65502 == requestCode || 65504 == requestCode) {
            mGameHandle.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showLoadingView() {
        // The loading view comes from the factory and is placed in the game container, so initView
        // must have set mCocosGameView first.
        GameLoadingViewFactory factory = new GameLoadingViewFactory(this);
        mLoadingView = factory.build();
        mCocosGameView.addView(mLoadingView.getView());
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            View view = mLoadingView.getView();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }


    public void exitActivity() {
        // Does nothing until both the runtime and the game handle exist.
        if (mRuntime == null) {
            return;
        }
        if (mGameHandle == null) {
            return;
        }

        // The exit uses the same package app id the game was run with.
        mRuntime.exitGame(mGameBundleInfo.getString("rt_game_package_app_id", ""), new CocosGameRuntime.GameExitListener() {
            @Override
            public void onSuccess() {
                // Clearing the handle before finish makes later lifecycle callbacks skip
                // forwarding to the exited game.
                mGameHandle = null;
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed exit is only logged, and the activity stays open.
                Log.e(TAG, "exitGame onFailure:", throwable);
            }
        });

    }

    @Override
    public void onLaunchStart() {
        mLoadingView.setTipText("\u5f00\u59cb");
    }

    @Override
    public void onLaunchSuccess() {
        // Launch success goes straight to runGame, so the fields set by onGetGameInfoSuccess and
        // onDownloadJsSuccess must already be in place.
        runGame();
    }

    @Override
    public void onGetGameInfoSuccess(GToken gToken, CocosGameInfo cocosGameInfo) {
        // Sets the package bundle and core info that runGame reads; the gToken parameter is not
        // used here.
        mGameAppInfo = cocosGameInfo.getGameAppInfo();
        mGameBundleInfo = buildAppOptions(mGameAppInfo);
        mRuntimeCoreInfo = cocosGameInfo.getCocosCoreInfo();
        mLoadingView.setGameInfo(mGameAppInfo);
        JumpGameInfo jumpGameInfo = cocosGameInfo.getJumpGameInfo();

        // Launch options are built in a location-like shape (href, search, host, pathname,
        // protocol) from the jump URL, but only when one is given.
        if (jumpGameInfo != null && !TextUtils.isEmpty(jumpGameInfo.getUrl())) {
            try {
                URL url = new URL(jumpGameInfo.getUrl());
                // An empty webviewUrl is replaced before parsing, so urlWeb is never built from an
                // empty string.
                if (TextUtils.isEmpty(webviewUrl)) {
                    webviewUrl = jumpGameInfo.getUrl();
                }
                URL urlWeb = new URL(webviewUrl);
                String query = url.getQuery();
                // With a webview URL whose query is b=2 and a jump URL whose query is a=1, extra
                // is "b=2", href is the jump URL plus "&b=2", and search is "?a=1&b=2". With no
                // webview URL both are the jump URL, extra is null and search is "?a=1".
                String extra = webviewUrl.equals(jumpGameInfo.getUrl()) ? null : urlWeb.getQuery();
                String href = extra == null ? jumpGameInfo.getUrl() : jumpGameInfo.getUrl() + (query == null ? "?" : "&") + extra;
                String joined = query == null ? extra : extra == null ? query : query + "&" + extra;
                String search = joined == null ? "" : "?" + joined;


                Map<String, Object> params = new HashMap<>();
                params.put("href", href);
                params.put("packageName", "" + this.getPackageName());
                params.put("search", search);
                params.put("host", url.getHost());
                params.put("pathname", url.getPath());
                // The protocol gets a trailing colon, so "https" becomes "https:".
                params.put("protocol", url.getProtocol() + ":");

                jsonParam = JSONUtils.toJSON(params);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("get_game_success").trackImmediate();
    }


    @Override
    public void onGetGameInfoFailed(Throwable throwable) {
        // The error view's retry restarts the whole launch through the same manager.
        mLoadingView.showError("\u83b7\u53d6\u6e38\u620f\u4fe1\u606f\u5931\u8d25", () -> mGameLaunchManager.launch());
        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("err", ""+throwable);
        params.put("err_msg", ""+printThrowable(throwable));
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("get_game_failed").trackImmediate();

    }

    @Override
    public void onGetGameInfoCancel() {
    }

    @Override
    public void onDownloadJsSuccess(String jsPath) {
        // Stored for runGame, which uses it only when the config has no JS SDK entry.
        this.jsPath = jsPath;
    }

    @Override
    public void onDownloadJsFail() {
        // Offers a relaunch and records STATUS_FAILED_GAME_DOWNLOAD with its message for the
        // onDestroy report.
        mLoadingView.showError("\u52a0\u8f7dgame sdk \u5931\u8d25", () -> mGameLaunchManager.launch());
        status = STATUS_FAILED_GAME_DOWNLOAD;
        errMsg = "\u52a0\u8f7dgame sdk \u5931\u8d25";
        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("download_js_fail").trackImmediate();

    }

    @Override
    public void onCheckStart(ResourceType type) {
        // Only the two known resource types change the tip; any other type leaves it as it is.
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u68c0\u67e5Core\u7248\u672c\u53f7");
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u68c0\u67e5\u6e38\u620f\u7248\u672c");
        }
    }

    @Override
    public void onCheckSuccess(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u68c0\u67e5Core\u7ed3\u679c:\u5df2\u5b89\u88c5");
            // An already installed core ends runtime loading at check time; an installed game
            // package likewise ends game loading.
            rtFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u68c0\u67e5\u6e38\u620f\u7ed3\u679c:\u5df2\u5b89\u88c5");
            gameFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        // Any type other than COCOS_CORE is labeled "game_pack" in the event.
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("check_success").trackImmediate();

    }

    @Override
    public void onCheckFailure(ResourceType type, Throwable throwable) {
        // A failed check records status and errMsg for onDestroy but shows no error view.
        if (type == ResourceType.COCOS_CORE) {
            String errorStr = String.format(Locale.US, "\u68c0\u67e5Core\u7248\u672c\u53f7\u5931\u8d25!(%s)", throwable);
            status = STATUS_FAILED_RT_CHECKED ;
            errMsg = errorStr;
        } else if (type == ResourceType.GAME_PACKAGE) {
            String errorStr = String.format(Locale.US, "\u68c0\u67e5\u6e38\u620f\u7248\u672c\u9519\u8bef!(%s)", throwable);
            status = STATUS_FAILED_GAME_CHECKED;
            errMsg = errorStr;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("err", ""+throwable);
        params.put("err_msg", ""+printThrowable(throwable));
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("check_failure").trackImmediate();


    }

    @Override
    public void onInstallStart(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u5b89\u88c5Core\u5305");
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u5b89\u88c5\u6e38\u620f\u5305");
        }

    }

    @Override
    public void onInstallSuccess(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u5b89\u88c5Core\u5305\u5b8c\u6210");
            // Install success stamps the finish time again, overwriting any stamp taken at check
            // time.
            rtFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u5b89\u88c5\u6e38\u620f\u5305\u5b8c\u6210!");
            gameFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("install_success").trackImmediate();
    }

    @Override
    public void onInstallFailure(ResourceType type, Throwable throwable) {
         if (type == ResourceType.COCOS_CORE) {
             String tip = String.format(Locale.US, "Core\u5305\u5b89\u88c5\u5931\u8d25!(%s)", throwable.getMessage());
             mLoadingView.showError(tip, () -> mGameLaunchManager.launch());
             status = STATUS_FAILED_INSTALL_RT;
             errMsg = tip;
             // Failed installs also stamp the finish time, so onDestroy can still report how long
             // loading ran before the failure; the error view offers a full relaunch.
             rtFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
         } else if (type == ResourceType.GAME_PACKAGE) {
             String tip = String.format(Locale.US, "\u6e38\u620f\u5305\u5b89\u88c5\u5931\u8d25!(%s)", throwable);
             mLoadingView.showError(tip, () -> mGameLaunchManager.launch());
             status = STATUS_FAILED_INSTALL_GAME;
             errMsg = tip;
             gameFinishLoadingTimeStamp = SystemClock.elapsedRealtime();
         }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("err", ""+throwable);
        params.put("err_msg", ""+printThrowable(throwable));
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("install_failure").trackImmediate();

    }

    @Override
    public void onDownloadStart(ResourceType type) {
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u4e0b\u8f7dCore\u5305");
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u4e0b\u8f7d\u6e38\u620f\u5305");
        }
    }

    @Override
    public void onDownloadProgress(ResourceType type, long current, long total) {
        if (type == ResourceType.COCOS_CORE) {
            // Both resource types drive the same progress display; other types are ignored.
            mLoadingView.updateProgress(current, total);
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.updateProgress(current, total);
        }
    }

    @Override
    public void onDownloadRetry(ResourceType type, int retryTimes) {
        // Only the tip text changes per type; retryTimes is not shown.
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u91cd\u65b0\u4e0b\u8f7dCore\u5305");
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u91cd\u65b0\u4e0b\u8f7d\u6e38\u620f\u5305");
        }
    }

    @Override
    public void onDownloadSuccess(ResourceType type, String filePath) {
        if (type == ResourceType.COCOS_CORE) {
            mLoadingView.setTipText("\u4e0b\u8f7dCore\u5305\u5b8c\u6210");
        } else if (type == ResourceType.GAME_PACKAGE) {
            mLoadingView.setTipText("\u4e0b\u8f7d\u6e38\u620f\u5305\u5b8c\u6210");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("download_success").trackImmediate();
    }

    @Override
    public void onDownloadFailure(ResourceType type, Throwable throwable) {
        if (type == ResourceType.COCOS_CORE) {
            // A download failure of either type offers a relaunch and records its status and
            // message for onDestroy.
            String tip = String.format(Locale.US, "Core\u5305\u4e0b\u8f7d\u5931\u8d25!(%s)", throwable);
            mLoadingView.showError(tip, () -> mGameLaunchManager.launch());
            status = STATUS_FAILED_RT_DOWNLOAD;
            errMsg = tip;
        } else if (type == ResourceType.GAME_PACKAGE) {
            String tip = String.format(Locale.US, "\u6e38\u620f\u5305\u4e0b\u8f7d\u5931\u8d25!(%s)", throwable);
            mLoadingView.showError(tip, () -> mGameLaunchManager.launch());
            status = STATUS_FAILED_GAME_DOWNLOAD ;
            errMsg = tip;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url",""+webviewUrl);
        params.put("err", ""+throwable);
        params.put("err_msg", ""+printThrowable(throwable));
        params.put("app_id", ""+appid);
        params.put("platform", ""+platform);
        params.put("cost", ""+(SystemClock.elapsedRealtime() - rtStartLoadingTimeStamp));
        params.put("type",(type == ResourceType.COCOS_CORE) ? "cocos_core" : "game_pack");
        DataTracker.newCmdEvent()
                .topic("qukan_client_collect_v2")
                .cmd(12001)
                .map(params)
                .action("download_failure").trackImmediate();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public View getView() {
        // Returns the container that holds the loading and game views, not the WebView or the
        // outer game layout.
        return mCocosGameView;
    }

    public boolean createGameBoard(String url) {
        // Returns false without a URL or a WebView.
        if (TextUtils.isEmpty(url) || mWebView == null) {
            return false;
        }
        mWebView.setVisibility(View.VISIBLE);
        // Loads only when the URL differs from the current one, so repeated calls keep the page;
        // z-order and mCocosGameBoardState are left unchanged.
        if (!TextUtils.equals(url, mWebView.getUrl())) {
            mWebView.loadUrl(url);
        }

        return true;
    }

    public boolean showGameBoard() {
        // The state is recorded before the WebView check; after bringing the WebView forward, the
        // page is told through an onGameBoardShown call with no arguments.
        mCocosGameBoardState = COCOS_GAME_BOARD_SHOWN;
        if (mWebView != null) {
            if (mWebView.getVisibility() != View.VISIBLE) {
                mWebView.setVisibility(View.VISIBLE);
            }
            mWebView.bringToFront();
            String[] args = new String[0];
            mWebView.callHandler("onGameBoardShown", args);
            return true;
        } else {
            return false;
        }

    }

    public boolean hideGameBoard() {
        // Hides the board by bringing the game layout forward rather than changing the WebView's
        // visibility, then tells the page through onGameBoardHidden.
        mCocosGameBoardState = COCOS_GAME_BOARD_HIDDEN;
        if (mCocosGameViewLayout != null && mWebView != null) {
            mCocosGameViewLayout.bringToFront();
            String[] args = new String[0];
            mWebView.callHandler("onGameBoardHidden", args);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onVideoComplete() {
        Logger.info(TAG, "onVideoComplete");
        // Ad video events are forwarded to the game script with no arguments.
        callHandler("onCompleteShowCPCVideoAD",null);
    }

    @Override
    public void onExitWhenVideoNotComplete() {
        Logger.info(TAG, "onExitWhenVideoNotComplete");
        callHandler("onExitWhenVideoNotComplete",null);
    }

    @Override
    public void onAdLoadResult(int success, int type) {

    }

    /**
     * Wraps the name, a new id and the args in a CallInfo and runs window._handleMessageFromNative
     * with its string form inside the game. Without a game handle the call is only logged.
     * synchronized keeps the id increments from interleaving between threads.
     */
    public synchronized <T> void callHandler(String functionName, Object[] args) {
        CallInfo callInfo = new CallInfo(functionName, ++callID, args);
        Logger.info(TAG, "callHandler --- " + callInfo.toString());
        if (mGameHandle != null) {
            mGameHandle.runScript(String.format("window._handleMessageFromNative(%s)", callInfo.toString()), null);
        }
    }

    /**
     * Closes the activity when the game's exit query has no JSON or the JSON has no "win" key;
     * otherwise the query is ignored, and invalid JSON is printed and ignored.
     */
    CocosGameRuntime.GameQueryExitListener mGameQueryExitListener = new CocosGameRuntime.GameQueryExitListener() {
        @Override
        public void onQueryExit(String gameId, String jsonParam) {
            try {
                if (TextUtils.isEmpty(jsonParam)) {
                    exitActivity();
                } else {
                    JSONObject jsonObject = new JSONObject(jsonParam);
                    // opt returns null only for a missing key; a JSON null value yields
                    // JSONObject.NULL, which is not null, so such a query does not exit.
                    if (jsonObject.opt("win") == null) {
                        exitActivity();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /** Formats the stack trace of the throwable for the tracking events. */
    protected static String printThrowable(Throwable throwable){
        try {
            // Two stack frames give two lines, each starting with a newline, such as
            // "\nFile:Foo.java, Line: 12, MethodName:bar". No frames gives "empty_error", and any
            // throwable raised while formatting, for example from a null argument, yields the
            // fixed fallback string.
            StackTraceElement[] elements = throwable.getStackTrace();
            if (elements != null && elements.length > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (StackTraceElement element : elements) {
                    stringBuilder.append("\nFile:")
                            .append(element.getFileName())
                            .append(", Line: ")
                            .append(element.getLineNumber())
                            .append(", MethodName:")
                            .append(element.getMethodName());
                }
                return stringBuilder.toString();
            } else {
                return "empty_error";
            }
        } catch (Throwable e) {

            return "Opps!";
        }
    }

    protected String getAppId() {
        // Null when onCreate returned early for missing extras.
        return appid;
    }

    protected String getPlatform() {
        return platform;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.cocos_activity_layout;
    }
}
