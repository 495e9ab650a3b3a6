/*
 * Hosts a game page in a fragment and drives it from launch parameters. onViewCreated finds the
 * menu, drag, loading, error and game-container views, then calls loadGame. loadGame reads
 * parameters through getParam and getBoolParam, builds a new web view with a GameBridge, sets up
 * the menu buttons and starts a timeout that calls onGameReady. onGameReady marks the game as
 * loaded, hides the loading view and shows the menu on the chosen side. Close buttons and the back
 * key ask StackManager first and close the game only when it declines; subclasses implement
 * sendEvent to report the user's clicks.
 */
package com.norvarel.game.words.ui.runtime_cocos;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.model.ApiRequest;
import com.norvarel.bridge.base.model.ApiResponse;
import com.norvarel.framework.core.callback.ResultCallback;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.words.R;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.ui.runtime.QWebFragment;
import com.norvarel.qu.open.IH5LocaleBridge;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.QAppWebView;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.qu.open.single.dialog.MoreDialog;
import com.norvarel.qu.open.single.download.DownManager;
import com.norvarel.qu.open.single.model.GameConfigModel;
import com.norvarel.qu.open.single.model.GameDescriptionModel;
import com.norvarel.qu.open.single.stack.StackManager;
import com.norvarel.qu.open.single.utils.PropertyUtil;
import com.norvarel.qu.open.single.utils.ScreenAdapterUtil;
import com.norvarel.qu.open.view.DragViewGroup;
import com.norvarel.qu.open.view.FrameImageView;
import com.norvarel.qu.open.view.GameErrorView;
import com.norvarel.qu.open.view.GameLoadingView;
import com.norvarel.qu.open.view.ProgressViewCircle;

import java.io.File;

public abstract class QRuntimeCocosFragment extends QWebFragment {
    private RelativeLayout coinToast;
    private View closeButton;
    private View closeButtonLeft;
    private View moreButton;
    private View moreButtonLeft;
    private TextView coinText;
    private CountDownTimer countDownTimer = null;
    /**
     * Reads a property scoped to the current task by prefixing "task_" to taskId, so taskId "42"
     * with key "description" reads under "task_42"; before loadGame runs, taskId is "" and the
     * scope is just "task_".
     */
    protected String getTaskProperty(String key) {
        return PropertyUtil.getProperty(App.get(), "task_" + taskId, key);
    }

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    protected Intent getActivityIntent() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getIntent();
    }

    private long startTime = 0;

    private GameLoadingView loadingView = null;
    private DragViewGroup dragMenuView;
    private FrameImageView dragLogo;
    private ProgressViewCircle dragProgress;
    private TextView dragText;
    private TextView coinTitleText;
    private GameErrorView errorView = null;
    private boolean fullScreen = false;
    private View menuView;
    private View menuViewLeft;
    private GameConfigModel gameConfig = null;
    /**
     * Reset to false at the start of every loadGame and set true in onGameReady; onKeyDown passes
     * its negation to StackManager.goBack.
     */
    private boolean gameLoaded = false;
    /**
     * Kept in a field so the next loadGame and onDestroy can remove the pending post before it
     * fires.
     */
    private Runnable loadingTimeoutTask = null;
    /**
     * When true, onDestroy skips StackManager.recycleTask for this class.
     */
    private boolean disableStack = false;
    private String taskId = "";
    /**
     * Sent as the payload of the drag-menu click event.
     */
    private String giftId = "";
    private RelativeLayout cocosGameLayout = null;
    private FrameLayout cocosGameView = null;
    /**
     * Replaced by a new instance on each loadGame, so a restart gets a new bridge as well.
     */
    private QAppWebView webView = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuView = view.findViewById(R.id.q_runtime_menu);
        menuViewLeft = view.findViewById(R.id.q_runtime_menu_l);
        dragMenuView = view.findViewById(R.id.q_runtime_menu_drag);
        dragLogo = view.findViewById(R.id.q_runtime_menu_drag_logo);
        dragProgress = view.findViewById(R.id.q_runtime_menu_drag_progress);
        dragText = view.findViewById(R.id.q_runtime_menu_drag_text);
        coinTitleText = view.findViewById(R.id.game_loading_game_coin_title);
        coinText = view.findViewById(R.id.game_loading_game_coin_text);
        coinToast = view.findViewById(R.id.game_loading_game_coin_toast);
        closeButtonLeft = view.findViewById(R.id.q_runtime_menu_close_btn_l);
        closeButton = view.findViewById(R.id.q_runtime_menu_close_btn);
        moreButtonLeft = view.findViewById(R.id.q_runtime_menu_more_btn_l);
        moreButton = view.findViewById(R.id.q_runtime_menu_more_btn);
        loadingView = view.findViewById(R.id.game_loading_view);
        errorView = view.findViewById(R.id.game_error_view);
        cocosGameLayout = view.findViewById(R.id.cocos_game_view_layout);
        cocosGameView = view.findViewById(R.id.cocos_game_view);
        // Must run after every lookup above, because loadGame uses menuView, the buttons,
        // loadingView and errorView without null checks.
        loadGame();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.q_cocos_runtime_layout;
    }

    protected QAppWebView getWebView() {
        return webView;
    }

    protected FrameLayout getCocosGameView() {
        return cocosGameView;
    }

    protected RelativeLayout getCocosGameLayout() {
        return cocosGameLayout;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new id comes from getParam rather than from the intent argument. If the current id
        // is "a" and the new one is "b", the mismatch is logged, the id is switched and the game
        // reloads; an equal id leaves the running game untouched.
        String newTaskId = getParam("task_id");
        if (taskId == null || !taskId.equals(newTaskId)) {
            Log.e("QRuntime", String.format("打开页面错乱了，%s和%s不匹配,自动重新刷新页面，当前栈信息：%s", taskId, newTaskId, StackManager.getInfo()));
            taskId = newTaskId;
            loadGame();
        }
    }


    /**
     * Can run twice per load, once from the page or the no-loading path and again from the
     * timeout; both runs apply the same state. show_menu "1" shows the right menu, "2" the left
     * one, and any other value hides both.
     */
    public void onGameReady(Object data) {
        gameLoaded = true;
        if (loadingView != null) {
            loadingView.hide();
        }
        if ("1".equals(getParam("show_menu"))) {
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }
        if ("2".equals(getParam("show_menu"))) {
            menuViewLeft.setVisibility(View.VISIBLE);
        } else {
            menuViewLeft.setVisibility(View.GONE);
        }

    }


    /**
     * Parses the task's description JSON and returns if it does not parse. It sets the label on
     * the recent-tasks entry (API 21+) and on the loading view, then downloads the icon, taking it
     * from the cache when present, and applies it to both places.
     */
    private void applyDescription(String text) {
        final GameDescriptionModel description = JSONUtils.toObj(text, GameDescriptionModel.class);
        if (description == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity.setTaskDescription(new ActivityManager.TaskDescription(description.getLabel()));
        }
        if (loadingView != null) {
            loadingView.setInfo(null, null, description.getLabel());
            loadingView.setLabels(description.getLoadings());
        }
        // Stops before the download when there is no icon or the fragment is detached.
        if (TextUtils.isEmpty(description.getIcon()) || activity == null) {
            return;
        }
        DownManager.with(activity, description.getIcon())
                .useCache(true)
                .useUpdate(false)
                .onSuccess(new DownManager.OnSuccessListener() {
                    @Override
                    public void onSuccess(File file, boolean isCache) {
                        // Any failure while decoding or applying the icon is swallowed, so the
                        // label-only state set earlier stays.
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            if (loadingView != null) {
                                loadingView.setInfo(description.getIcon(), bitmap, description.getLabel());
                            }
                            // Fetched again because the download can finish after the fragment has
                            // detached.
                            FragmentActivity activity = getActivity();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                                getActivity().setTaskDescription(new ActivityManager.TaskDescription(description.getLabel(), bitmap));
                            }
                        } catch (Exception e) {
                        }
                    }
                })
                .request();
    }

    @Override
    public void pageError(View view, String desc) {
        // Shows the error view only while the loading view is still visible, so a page error after
        // the game appears does not cover it.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE && errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void pageStart(View view, String url, Bitmap favicon) {
        // Each new page load clears any earlier error view.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getPageUrl() {
        return null;
    }

    @Override
    protected void loadGame() {
        // Until onGameReady runs again, the back key treats the game as still loading.
        gameLoaded = false;
        DialogUtils.applyImmersive(getActivity());
        taskId = getParam("task_id");
        disableStack = getBoolParam("disable_stack", false);

        // Runs before the activity check; applyDescription handles a null activity itself.
        applyDescription(getTaskProperty("description"));

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The bridge is registered under the name it reports, so page scripts reach it by that
        // name.
        webView = createWebView();
        GameBridge bridge = new GameBridge(activity, webView);
        webView.addJavascriptInterface(bridge, bridge.getBridgeName());
        // "1" forces full screen and "2" turns it on only without a notch. Any other value keeps
        // whatever fullScreen held before, which is false on the first load. onVisibilityChanged
        // reads the result.
        if ("1".equals(getParam("full_screen"))) {
            fullScreen = true;
        } else if ("2".equals(getParam("full_screen"))) {
            fullScreen = !ScreenAdapterUtil.hasNotchScreen(activity);
        }
        if (getBoolParam("show_bar", false)) {
            getBarView().setVisibility(View.VISIBLE);
        } else {
            getBarView().setVisibility(View.GONE);
        }
        if (getBoolParam("keep_screen", false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // While loading, the right menu stands in for both "1" and "2"; onGameReady moves it to
        // the left side for "2".
        menuViewLeft.setVisibility(View.GONE);
        if ("1".equals(getParam("show_menu")) || "2".equals(getParam("show_menu"))) {
            menuView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.GONE);
        }
        // Only the exact value "landscape" gives landscape; a missing or other value gives
        // portrait.
        if ("landscape".equals(getParam("orientation"))) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The event is sent before navigation. closeGame runs only when StackManager.goBack
        // returns false, meaning it did not handle the back step.
        closeButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("miniGameMenuCloseClick");
                if (!StackManager.goBack(getActivity())) {
                    closeGame();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("miniGameMenuCloseClick");
                if (!StackManager.goBack(getActivity())){
                    closeGame();
                }
            }
        });
        dragMenuView.setAdsorbEnable(true);
        // Drag-menu clicks only report the event with giftId; nothing else happens locally.
        dragMenuView.setOnDragClickListener(new DragViewGroup.OnDragClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent("miniGameGiftMenuClick", giftId);
            }
        });
        // Shared by both more buttons. Every click is reported with the item serialized to JSON. A
        // system "restart" item reruns loadGame, a system "kefu" item opens feedback, and other
        // items are only reported.
        final MoreDialog.Listener moreListener = new MoreDialog.Listener() {
            @Override
            public void onClick(View view, GameConfigModel.MoreModel model) {
                sendEvent("miniGameMenuClick", JSONUtils.toJSON(model));
                if ("system".equals(model.getType()) && "restart".equals(model.getEvent())) {
                    loadGame();
                } else if ("system".equals(model.getType()) && "kefu".equals(model.getEvent())) {
                    openFeedback();
                }
            }
        };

        moreButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets gameConfig as it stands when the button is clicked.
                new MoreDialog(getActivity(), gameConfig, moreListener).show();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MoreDialog(getActivity(), gameConfig, moreListener).show();
            }
        });

        // Milliseconds. A missing or non-numeric loading_timeout makes parseInt throw, so the
        // default of 10000 stays; "5000" gives 5 seconds.
        int loadingTimeout = 10000;
        try {
            loadingTimeout = Integer.parseInt(getParam("loading_timeout"));
        } catch (Exception e) {
        }
        // Forces onGameReady after the timeout even if the page never reports readiness, so the
        // loading view cannot stay up forever; if the page was already ready this runs a second
        // time and only re-applies the same visibility. A new load drops the previous load's one.
        loadingView.removeCallbacks(loadingTimeoutTask);
        loadingTimeoutTask = new Runnable() {
            @Override
            public void run() {
                onGameReady(null);
            }
        };
        loadingView.postDelayed(loadingTimeoutTask, loadingTimeout);
        // Without show_loading, the game is treated as ready at once, and the timeout later
        // repeats onGameReady.
        if (getBoolParam("show_loading", false)) {
            loadingView.show();
        } else {
            onGameReady(null);
        }
        // The refresh click is given an empty handler, so it has no effect.
        errorView.setListener(new GameErrorView.ErrorClickListener() {
            @Override
            public void onRefreshClick() {
            }
        });
    }

    /**
     * Opens a host web view on the feedback page through the locale bridge, passing a
     * HybridContext that carries the current game web view. The callback casts its result to
     * OpenNativePageInfo and hands it to a handler that does nothing.
     */
    private void openFeedback() {
        IH5LocaleBridge localeBridge = QApp.get().getLocaleBridge();
        HybridContext hybridContext = new HybridContext();
        hybridContext.mWebView = this.webView;
        ApiRequest.OpenHostWebViewItem webViewModel = new ApiRequest.OpenHostWebViewItem();
        webViewModel.url = "https://feedback.example/inapp/feedback/index.html?channel=game&auth=YOUR_AUTH_TOKEN";

        localeBridge.openHostWebview(hybridContext, webViewModel, new ResultCallback() {
            @Override
            public void action(Object o) {
                handleResult((ApiResponse.OpenNativePageInfo) o);
            }

            public void handleResult(ApiResponse.OpenNativePageInfo openNativePageInfo) {

            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Immersive mode is reapplied each time the fragment becomes visible, but only when
        // loadGame set fullScreen.
        if (isVisible && fullScreen) {
            DialogUtils.applyImmersive(getActivity());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For a back key press, StackManager.goBack is told whether the game is still loading and
        // reports the press through the listener. A true result consumes the key; otherwise the
        // key falls through to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (StackManager.goBack(getActivity(), true, !gameLoaded, new StackManager.Listener() {
                @Override
                public void clickKey() {
                    sendEvent("miniGameBackClick");
                }
            })) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases this class's task from StackManager unless the launch disabled stack handling.
        if (!disableStack) {
            StackManager.recycleTask(getClass());
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Removing the pending timeout stops onGameReady from running on views of a destroyed
        // fragment.
        if (loadingView != null) {
            loadingView.removeCallbacks(loadingTimeoutTask);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() == null) {
            return;
        }
    }

    /**
     * Implemented by subclasses to deliver a named event; this class sends either no payload or a
     * single string payload.
     */
    public abstract <T> void sendEvent(String event, T... data);
}
