/*
 * Hosts the game's main screen: a splash view runs first, then the tab controller and a user-label
 * check take over, and most tab work is delegated to TabsController. Back presses go to the tabs
 * first. After that, a daily-capped exit popup is shown, or a second press within two seconds
 * closes the screen. The popup count is kept in preferences as today's date string plus "_" and a
 * count. Games open in a web view activity for result, and returning from one switches to the
 * "task" tab. A static weak reference lets finishPage close the live instance from elsewhere.
 */
package com.norvarel.game.words.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norvarel.framework.annotation.Route;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.common.tracking.EventReporter;
import com.norvarel.game.common.tracking.RuntimeConfig;
import com.norvarel.game.words.R;
import com.norvarel.game.words.TeenModeGuard;
import com.norvarel.game.words.ad.PangolinAdConstants;
import com.norvarel.game.words.ad.PangolinAdManager;
import com.norvarel.game.words.dialog.ExitDialog;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.listeners.SplashListener;
import com.norvarel.game.words.main.bottom_tabs.BottomTabsView;
import com.norvarel.game.words.main.bottom_tabs.TabsController;
import com.norvarel.game.words.main.user_label.UserLabelController;
import com.norvarel.game.words.request.ApiCallback;
import com.norvarel.game.words.request.ApiResponse;
import com.norvarel.game.words.request.ConfigRequest;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.model.ExitPopupConfig;
import com.norvarel.game.words.helper.ActivityTracker;
import com.norvarel.game.words.ui.BaseActivity;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.game.words.ui.X5WebViewActivity;
import com.norvarel.game.words.view.ADSplashView;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.utils.QueryUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

@Route("/Game/MainActivity")
public class MainActivity extends BaseActivity implements SplashListener, TabsHost {
    /**
     * Weak so the static field does not keep a destroyed activity alive; set in onCreate and read
     * only by finishPage.
     */
    private static WeakReference<MainActivity> instance = null;
    /**
     * Set while the exit-config request is in flight or the popup is shown, so repeated back
     * presses neither start a second request nor stack dialogs.
     */
    private boolean exitPopupShowing = false;
    /**
     * Once false it stays false for this activity instance, because shouldInterceptExit only
     * rereads preferences while it is true.
     */
    private boolean exitInterceptEnabled = true;
    /**
     * Starts at 0, so the first press always gives a gap above 2000 ms and shows the toast instead
     * of finishing.
     */
    private long lastBackPressTime = 0;

    //splash
    private ADSplashView splashView;
    //main content
    private FrameLayout frameContent;
    private ConstraintLayout viewContent;
    private BottomTabsView bottomTabs;
    private TabsController tabsController;
    private UserLabelController userLabel;

    private boolean movedToBack = false;

    /**
     * Intent extra key that onNewIntent reads to jump straight to a tab.
     */
    public static final String TAB_FLAG = "tabFlag";

    /**
     * Tags every exit-popup event with the fixed app_id and popup_type "hijack"; act and eval name
     * the button or exposure being reported.
     */
    static void reportClickEvent(String act, String eval) {
        HashMap<String, Object> eve = new HashMap<>(4);
        eve.put("app_id", "YOUR_APP_ID");
        eve.put("popup_type", "hijack");
        EventReporter.track2("Game/RpDialog", act, eval, eve);
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the startup report marks the earliest point this screen is
        // being built.
        StartupReporter.reportEvent("Game/MainActivity", "view_page", "start");
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((TextUtils.equals("release", "debug")));
        }
        IntentFilter intentFilter = new IntentFilter();
        //根据AD_BANNER.getAction()来设置filter的action
        intentFilter.addAction(PangolinAdConstants.PangolinAdType.AD_BANNER.getAction());
        intentFilter.addAction(PangolinAdConstants.PangolinAdType.AD_ENCOURAGE_VIDEO.getAction());

        // The ad permission prompt is skipped for external launches and whenever the ad manager
        // has not been initialized yet.
        if (!DialogUtils.isExternalLaunch(getIntent()) && PangolinAdManager.isInitialized()) {
            PangolinAdManager.getAdManager().requestPermissionIfNecessary(getApplicationContext());
        }

        setContentView(R.layout.activity_main);
        // Must follow setContentView; before it, findViewById finds nothing and every view field
        // stays null.
        bindViews();

        //日志开关
        Logger.setDebug(true);

        //tab切换控制器初始化
        tabsController = new TabsController(this, bottomTabs);
        // The initial URL has to be set before init so the controller can use it while building
        // its first tab.
        tabsController.setInitialUrl(getIntent().getStringExtra(Const.WEBVIEW_URL));
        tabsController.init(savedInstanceState);

        //start splash
        splashView.start(new Runnable() {
            @Override
            public void run() {
                if (userLabel == null) {
                    userLabel = new UserLabelController(MainActivity.this, new ResultCallback<String>() {
                        @Override
                        public void onResult(int errorCode, String errMsg) {
                            TeenModeGuard.runAfterTeenCheck(MainActivity.this, null);
                        }
                    });
                    userLabel.start();
                }
                if (tabsController != null) {
                    tabsController.onSplashFinished();
                }
            }
        });
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void setupViews() {

    }

    private void bindViews() {
        frameContent = findViewById(R.id.frame_content);
        viewContent = findViewById(R.id.view_content);
        splashView = findViewById(R.id.ad_splash);
        bottomTabs = findViewById(R.id.btv_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tabsController != null) {
            tabsController.onResume();
        }
        ActivityTracker.onActivityResumed(this);
        com.ss.android.common.applog.b.a(this);
        EventReporter.trackPageShow("/Game/MainActivity", "");
        EventReporter.reportPageEvent(this, "PAGE_VIEW", "/Game/MainActivity", "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tabsController != null) {
            tabsController.onPause();
        }

        com.ss.android.common.applog.b.b(this);
        EventReporter.trackPageLeave("/Game/MainActivity", "");
        EventReporter.reportPageEvent(this, "leave", "/Game/MainActivity", "");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key-down goes to the tabs first here; if they consume it, onKeyDown never runs. If
        // not, the event goes on to super and onKeyDown asks handleBack again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (tabsController.handleBack()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true on every back-key path except those that call finish, so the key is consumed
        // and the default back behaviour does not also run.
        boolean isBack = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // While the splash is visible, or when the tabs handle back, nothing happens and the
            // key is still consumed.
            if (splashView.getVisibility() != View.VISIBLE && !tabsController.handleBack()) {
                if (!exitPopupShowing) {
                    // Intercept path: every outcome of the config request, including failure and
                    // cancel, still shows the popup, falling back to a null config.
                    if (shouldInterceptExit()) {
                        exitPopupShowing = true;
                        ConfigRequest.getStayConfig(this, new ApiCallback<ApiResponse<ExitPopupConfig>>() {
                            @Override
                            public void onSuccess(ApiResponse<ExitPopupConfig> result) {
                                if (result != null) {
                                    showExitDialog(result.data);
                                } else {
                                    showExitDialog(null);
                                }
                                // Cleared once the dialog has been requested; its show listener
                                // sets the flag true again, and the dismiss listener clears it.
                                exitPopupShowing = false;
                            }

                            @Override
                            public void onFailure(GameApiException e) {
                                showExitDialog(null);
                                exitPopupShowing = false;
                            }

                            @Override
                            public void onCancel() {
                                showExitDialog(null);
                                exitPopupShowing = false;
                            }
                        });
                    } else if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                        com.norvarel.framework.ui.toast.ToastUtils.show("再次点击关闭游戏");
                        lastBackPressTime = System.currentTimeMillis();
                    } else {
                        finish();
                        isBack = false;
                    }
                } else if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    com.norvarel.framework.ui.toast.ToastUtils.show("再次点击关闭游戏");
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                    isBack = false;
                }
            }
        } else {
            // Keys other than back keep their default handling.
            isBack = super.onKeyDown(keyCode, event);
        }
        return isBack;
    }

    /**
     * Reads the stored "<today>_<count>" value: with today present, the count after the last "_"
     * decides, e.g. a count of 3 turns interception off; a stale date, an empty value or a parse
     * failure leaves it on.
     */
    private boolean shouldInterceptExit() {
        if (exitInterceptEnabled) {
            String today = DialogUtils.getTodayString();
            String content = PreferenceUtil.getString(this, "exit_intercept_times", "");
            if (!TextUtils.isEmpty(content) && content.contains(today)) {
                try {
                    String[] strings = content.split("_");
                    int times = Integer.parseInt(strings[strings.length - 1]);
                    if (times >= 3) {
                        exitInterceptEnabled = false;
                    } else {
                        exitInterceptEnabled = true;
                    }
                } catch (Exception e) {
                    exitInterceptEnabled = true;
                }
            } else {
                exitInterceptEnabled = true;
            }
        }
        return exitInterceptEnabled;
    }

    /**
     * Builds the exit popup from the fetched config, or from null, and wires each button to report
     * its click before acting.
     */
    private void showExitDialog(ExitPopupConfig config) {
        final ExitDialog dialog = new ExitDialog(this);
        dialog.setConfig(config);
        dialog.setOnEarnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                reportClickEvent("makemoney", "click");
                // "Earn" leads the user into the task tab instead of leaving.
                switchTabByFlag("task");
            }
        });
        dialog.setOnLeaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissDialog(dialog);
                reportClickEvent("leave", "click");
                finish();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitPopupShowing = false;
            }
        });
        dialog.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClickEvent("close", "click");
                DialogUtils.dismissDialog(dialog);
            }
        });
        // Each time the popup is shown, today's counter goes up by one, e.g. "<today>_2" becomes
        // "<today>_3", which makes shouldInterceptExit return false next time; a different date or
        // an unreadable count restarts at 1.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                exitPopupShowing = true;
                reportClickEvent("hijack_popup", "exposure");
                String today = DialogUtils.getTodayString();
                String content = PreferenceUtil.getString(MainActivity.this, "exit_intercept_times", "");
                if (!TextUtils.isEmpty(content) && content.contains(today)) {
                    try {
                        String[] strings = content.split("_");
                        int times = Integer.parseInt(strings[strings.length - 1]);
                        content = today + "_" + (times + 1);
                        PreferenceUtil.putString(MainActivity.this, "exit_intercept_times", content);
                    } catch (Exception e) {
                        PreferenceUtil.putString(MainActivity.this, "exit_intercept_times", today + "_" + 1);
                    }
                } else {
                    PreferenceUtil.putString(MainActivity.this, "exit_intercept_times", today + "_" + 1);
                }
            }
        });
        dialog.showDialog(this);
    }

    /**
     * Opens the game URL in a full-screen web activity and copies the URL's query parameters into
     * the intent as extras; request code 10000 is what onActivityResult checks on return.
     */
    public void openGame(String url) {
        String gameUrl = buildGameUrl(url);
        Bundle bundle = QueryUtil.parse(url).getBundle();

        Class classType = WebViewActivity.class;
        // An unset GAME_RUNTIME reads as "", which opens WebViewActivity.
        String runtime = RuntimeConfig.getValue(this, "GAME_RUNTIME").toLowerCase();
        // The X5 activity is used only when GAME_RUNTIME is "x5" in any letter case and the app is
        // not a debug build.
        if ("x5".equals(runtime) && !App.isDebug()) {
            classType = X5WebViewActivity.class;
        }

        Intent intent = new Intent(this, classType);
        intent.putExtra(Const.WEBVIEW_URL, gameUrl);
        intent.putExtra("show_bar", true);
        intent.putExtra("full_screen", "1");
        intent.putExtra("mode", "home");
        intent.putExtra(Const.WEBVIEW_MODE, 2);
        intent.putExtra("show_loading", false);
        intent.putExtra("open_from", "tab");
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, 10000);
        // Passing 0 for both animations removes the transition, so the game appears in place of
        // the tabs.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A non-empty tab flag only switches tabs and keeps the current intent; otherwise the new
        // intent replaces it, so later getIntent calls see it, and the tabs controller handles it.
        if (!TextUtils.isEmpty(intent.getStringExtra(TAB_FLAG))) {
            switchTabByFlag(intent.getStringExtra(TAB_FLAG));
        } else {
            setIntent(intent);
            tabsController.onNewIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        tabsController.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the game activity, whatever its resultCode, lands on the "task" tab.
        if (requestCode == 10000) {
            tabsController.switchTab("task");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String buildGameUrl(String url) {
        String params = "";
        if (!TextUtils.isEmpty(params)) {
            int index = url.indexOf("?");
            if (index == -1) {
                url = "";
            } else {
                url = "?" + url.substring(index + 1);
            }
        }
        return url;
    }

    @Override
    public void setTabsVisibility(boolean visible) {
        tabsController.setTabsVisibility(visible);
    }

    @Override
    public boolean getTabsVisibility() {
        return tabsController.getTabsVisibility();
    }

    @Override
    public void switchTabByFlag(String tabFlag) {
        tabsController.switchTab(tabFlag);
    }

    /**
     * Does nothing when no instance was ever created or the referenced activity has already been
     * collected.
     */
    public static void finishPage() {
        if (instance != null) {
            MainActivity activity = instance.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void hideSplashView() {
        // Null check covers calls made before bindViews has run.
        if (splashView != null) {
            splashView.skip();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Startup durations are cleared so a later launch does not reuse this run's timings.
        StartupReporter.clearDurations();
        if (tabsController != null) {
            tabsController.onDestroy();
            if (tabsController.shouldExitProcess()) {
                //结束进程
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                });
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity, so holders of it do not keep
        // this screen alive.
        return getApplicationContext();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Records that the task went to the background before delegating to the platform.
        movedToBack = true;
        Log.d("Test1", "MainActiivty.moveTaskToBack");
        return super.moveTaskToBack(nonRoot);
    }
}
