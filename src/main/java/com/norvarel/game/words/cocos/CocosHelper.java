/*
 * Static helpers for the game process. After init, it tracks live activities through lifecycle
 * callbacks and listens for app visibility changes. It builds the intent that opens
 * CocosGameActivity, with user and game extras, and reports launch and restart events through
 * CmdEventReporter. init must run first for getActivities to return anything.
 */
package com.norvarel.game.words.cocos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norvarel.game.common.tracking.CmdEventReporter;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.CocosGameActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.cocos.request.model.GToken;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CocosHelper {
    private static Application application;
    private static volatile boolean running = false;
    private static String processName = null;
    private static boolean exitOnInvisible = false;
    /**
     * Weak keys let activities that are garbage-collected drop out even if onActivityDestroyed
     * never runs; only the keys matter, not the values.
     */
    private static final WeakHashMap<Activity, Object> activities = new WeakHashMap<>();

    /**
     * Meant to run once; each call registers another set of lifecycle callbacks and replaces the
     * visibility callback.
     */
    public static void init(final Application application, String processName) {

        AppVisibilityTracker.init(application);
        CocosHelper.processName = processName;
        CocosHelper.application = application;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Recorded at creation and removed on destroy, so the map holds activities from
                // creation until destruction.
                activities.put(activity, "");
                Log.d("Test1", activity.getClass()
                        .getName() + ": onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("Test1", activity.getClass()
                        .getName() + ": onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("Test1", activity.getClass()
                        .getName() + ": onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("Test1", activity.getClass()
                        .getName() + ": onActivityStopped");

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("Test1", activity.getClass()
                        .getName() + "：onActivityDestroyed");
                activities.remove(activity);
            }
        });

        AppVisibilityTracker.setCallback(new AppVisibilityTracker.Callback() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (!visible) {
                    // Going invisible only logs a warning, and only when both running and
                    // exitOnInvisible are true.
                    if (running && exitOnInvisible) {
                        Log.w("CocosHelper", "Process " + CocosHelper.processName + " is Invisible, exit current process!");
                    }
                }
            }
        });
    }


    /**
     * Copies the keys into a new list so the caller can change it without affecting the map; order
     * follows the map's iteration and is not creation order.
     */
    public static List<Activity> getActivities() {
        List<Activity> activityList = new LinkedList<>();
        activityList.addAll(activities.keySet());
        return activityList;
    }


    /**
     * Reports the restart event first, then asks the package's restart provider to run "restart".
     * Exceptions thrown by the call are not caught here.
     */
    public static void restartApp(Context context) {
        Log.d("CocosHelper", "RestartApp!");
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("platform", "gapp");
        CmdEventReporter.reportCmd(12001, "restart_app", params);

        Uri uri = Uri.parse("content://" + context.getPackageName() + ".restartAppProvider");
        context.getContentResolver().call(uri, "restart", "", null);
    }

    /**
     * gameInfo must be non-null, since its id and token are read before the null check below.
     * user_id is added only for a signed-in user with a non-empty id.
     */
    public static void putGameExtras(Intent intent, GameInfoNew gameInfo) {

        intent.putExtra("app_id", "YOUR_APP_ID");
        intent.putExtra("platform", "gapp");
        if (UserSession.getUser() != null) {
            UserModel user = UserSession.getUser();
            if (user != null) {
                String userId = user.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    intent.putExtra("user_id", userId);
                }
            }
        }
        intent.putExtra("gtoken", new GToken(gameInfo.getGameId(), gameInfo.token));

        // Clears the core info description on the caller's own detail object before it is
        // attached, so the change is also seen outside this method.
        if (gameInfo != null && gameInfo.detail != null) {
            if (gameInfo.detail.getCocosCoreInfo() != null) {
                if (!TextUtils.isEmpty(gameInfo.detail.getCocosCoreInfo().desc)) {
                    gameInfo.detail.getCocosCoreInfo().desc = "";
                }
            }
        }
        intent.putExtra("gameinfo", gameInfo.detail);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting the intent from a non-Activity context. The open
     * event is reported when the intent is built, even if it is never started.
     */
    public static Intent createGameIntent(Context context, GameInfoNew gameInfo) {

        Intent intent = new Intent(context, CocosGameActivity.class);

        CocosHelper.putGameExtras(intent, gameInfo);
        intent.putExtra("full_screen", "1");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("platform", "gapp");
        params.put("target", "CocosGameActivity");
        CmdEventReporter.reportCmd(12001, "open_game_activity", params);

        return intent;
    }
}
