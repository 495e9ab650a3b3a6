/*
 * Hosts a Cocos runtime game, covers it with an ad splash view and reports lifecycle and
 * startup-timing events. A static flag records whether an instance was created earlier in this
 * process. After that, a new creation or a new intent calls CocosHelper.restartApp. When the
 * splash runs its callback, the user label is loaded once and then the teen-mode check runs. Back
 * must be pressed twice within 2 seconds and then moves the task to the background; finish() does
 * the same, so the activity is not finished through it.
 */
package com.norvarel.game.words.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.common.tracking.CmdEventReporter;
import com.norvarel.game.words.TeenModeGuard;
import com.norvarel.game.words.cocos.CocosHelper;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.listeners.SplashListener;
import com.norvarel.game.words.main.user_label.UserLabelController;
import com.norvarel.game.words.view.ADSplashView;
import com.norvarel.qu.open.cocos.CocosRuntimeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Cocos前端游戏的容器界面
 */
public class CocosGameActivity extends CocosRuntimeActivity implements SplashListener {

    /**
     * Time from elapsedRealtime of the last back press that showed the hint. It starts at 0, so
     * the first press shows the hint unless the device booted less than 2 seconds ago.
     */
    private long lastBackPressTime;

    private ADSplashView splashView;
    private UserLabelController userLabelLoader;

    /**
     * Reset on each onCreate and set by the first run of the splash callback, so the user-label
     * step runs at most once per creation.
     */
    public boolean isHandleAdClose = false;

    /**
     * Static, so it outlives activity instances within one process.
     */
    private static boolean wasCreated = false;

    public static boolean isCreated() {
        return wasCreated;
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isHandleAdClose = false;
        // True here means an earlier instance existed in this process, so the game is restarted
        // and the inherited hasInit flag is set.
        if (wasCreated) {
            CocosHelper.restartApp(this);
            hasInit = true;
        }


        initSplashView();
        // The report's isCreated value is read before wasCreated is set below, so it shows whether
        // an earlier instance existed. For example, it is "false" on the first creation.
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", "YOUR_GAME_APP_ID");
        params.put("platform", "gapp");
        params.put("activity", "CocosGameActivity");
        params.put("isCreated",""+CocosGameActivity.wasCreated);
        CmdEventReporter.reportCmd(12001, "cocos_game_activity_create", params);

        // Set only after the event above is sent. Later creations and new intents then see true.
        wasCreated = true;

        // "start" is the first startup stage. runtime_init, runtime_run, game_run and
        // game_run_fail are reported from the runtime hooks below.
        StartupReporter.reportCocosActivity(getAppId(), getPlatform(), "start");
    }

    /**
     * The event is reported before the restart check, and super.onNewIntent runs last, after any
     * restart.
     */
    @Override protected void onNewIntent(Intent intent) {

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", "YOUR_GAME_APP_ID");
        params.put("platform", "gapp");
        params.put("activity", "CocosGameActivity");
        params.put("isCreated",""+CocosGameActivity.wasCreated);
        CmdEventReporter.reportCmd(12001, "cocos_game_activity_newIntent", params);

        if (wasCreated) {
            CocosHelper.restartApp(this);
        }
        super.onNewIntent(intent);
    }

    private void initSplashView() {
        splashView = new ADSplashView(getApplicationContext());
        // The isHandleAdClose guard makes repeat runs of this callback do nothing until the next
        // onCreate resets it.
        splashView.start(new Runnable() {
            @Override public void run() {

                //保证只执行一次
                if (!isHandleAdClose) {
                    CocosGameActivity.this.isHandleAdClose = true;

                    // The label result's code and message are ignored: the teen-mode check runs
                    // whether the load worked or failed.
                    userLabelLoader = new UserLabelController(CocosGameActivity.this, new ResultCallback<String>() {
                        @Override public void onResult(int errCode, String errMsg) {
                            TeenModeGuard.runAfterTeenCheck(CocosGameActivity.this, null);
                        }
                    });
                    userLabelLoader.start();
                }
            }
        });
        // The splash is added to the decor view, so it lies on top of the whole window, the game
        // view included.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.addView(splashView);
    }

    @Override public void hideSplashView() {
        if (splashView != null) {
            splashView.skip();
        }
    }

    /**
     * 拦截返回键
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a BACK key-down is consumed; BACK key-up and all other keys go to super. For
        // example, a press at 10000 ms shows the hint and stores 10000. A press at 11500 (gap
        // 1500, not over 2000) backgrounds the task, while one at 12500 (gap 2500) shows the hint
        // again. The stored time changes only when the hint is shown.
        boolean result;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  //监控/拦截/屏蔽返回键
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - lastBackPressTime > 2000) {
                Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            } else {
                moveTaskToBack(true);
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * finish() is replaced by moving the task to the back, so callers that finish this activity
     * only hide it.
     */
    @Override public void finish() {
        moveTaskToBack(true);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", "YOUR_GAME_APP_ID");
        params.put("platform", "gapp");
        params.put("activity", "CocosGameActivity");
        CmdEventReporter.reportCmd(12001, "open_cocos_game_activity_onSaveInstanceState", params);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override protected boolean exitProcessWhenFinished() {
        return false;
    }

    /**
     * Both are elapsedRealtime stamps that stay 0 until their hooks run. A duration measured
     * before then equals the time since boot.
     */
    private long runtimeRunTime;
    private long initTime;

    @Override protected void onCocosRuntimeInit() {
        super.onCocosRuntimeInit();
        initTime = SystemClock.elapsedRealtime();
        StartupReporter.reportCocosActivity(getAppId(), getPlatform(), "runtime_init");
    }

    @Override protected void onCocosRuntimeRun() {
        super.onCocosRuntimeRun();
        runtimeRunTime = SystemClock.elapsedRealtime();
        // runtime_run is measured from runtime init. For example, init at 5000 ms and run at 5800
        // ms report 800 ms.
        StartupReporter.reportCocosActivityWithDuration(getAppId(), getPlatform(), "runtime_run", SystemClock.elapsedRealtime() - initTime);
    }

    @Override protected void onCocosGameRun() {
        super.onCocosGameRun();
        // game_run counts from the runtime run stamp, and game_run_from_init counts from init.
        // Each reads the clock separately, so the two can differ by the time between the calls.
        StartupReporter.reportCocosActivityWithDuration(getAppId(), getPlatform(), "game_run", SystemClock.elapsedRealtime() - runtimeRunTime);
        StartupReporter.reportCocosActivityWithDuration(getAppId(), getPlatform(), "game_run_from_init", SystemClock.elapsedRealtime() - initTime);

    }

    @Override protected void onCocosGameRunFailed(Throwable e) {
        super.onCocosGameRunFailed(e);
        // The message is the throwable's toString(), through string concatenation, so a null
        // throwable is sent as "null".
        StartupReporter.reportCocosActivityMessage(getAppId(), getPlatform(), "game_run_fail", e + "");
    }

}
