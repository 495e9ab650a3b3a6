/*
 * Base Application that initialises routing, keeps its instance for static access, and tracks live
 * activities so the newest one still alive can be fetched. Process checks read the process name
 * from /proc/<pid>/cmdline once and cache it in processName, which isMainProcess and
 * isCocosProcess share. Subclasses can supply their own bridge by overriding createGameAppBridge.
 */
package com.norvarel.game.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvarel.framework.router.Configuration;
import com.norvarel.framework.router.Router;
import com.norvarel.open.qbase.MultiDexApplication;
import com.norvarel.open.qbase.qapp.QAppBridge;
import com.norvarel.platform.datatracker.lifecycle.ActivityLifecycleCallbacksAdapter;
import com.norvarel.qu.open.QApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Stack;

public abstract class BaseApplication extends MultiDexApplication {

    private static BaseApplication instance;
    protected static boolean debug = false;
    private String processName = null;
    private Stack<Activity> activityStack;

    @Override
    protected QAppBridge createQAppConfig() {
        return createGameAppBridge();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before instance is assigned, so getInstance still returns null during router setup.
        initRouter();

        instance = this;
        activityStack = new Stack<>();
        // Activities are pushed on creation and removed on destruction, so the stack's last
        // element is the newest activity not yet destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                activityStack.push(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                activityStack.remove(activity);
            }
        });

        QApp.setPackageNameForInno("com.norvarel.game.words");
    }

    protected GameAppBridge createGameAppBridge() {
        return new GameAppBridge();
    }

    public Activity getStackTopActivity() {
        // Returns null before onCreate or when no activity is alive.
        if (activityStack != null && activityStack.size() > 0) {
            return activityStack.get(activityStack.size() - 1);
        }
        return null;
    }

    @Override
    protected boolean isPerfEnabled() {
        // debug defaults to false and is a protected static, so performance tracking stays off
        // unless a subclass sets it.
        return isDebug();
    }

    @Override
    protected boolean isMainProcess() {
        String packageName = getPackageName();
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessName(android.os.Process.myPid());
        }
        // A name that could not be read counts as the main process; otherwise the full name must
        // equal the package name, so "pkg:remote" is not main.
        return processName == null || processName.equals(packageName);
    }

    // True when the current process name contains "cocos".
    protected boolean isCocosProcess() {
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessName(android.os.Process.myPid());
        }
        if (TextUtils.isEmpty(processName)) {
            return false;
        } else {
            return processName.contains("cocos");
        }
    }

    private void initRouter() {
        //初始化路由服务
        Router.initialize(new Configuration.Builder()
                .registerModules("app")
                .build());
    }


    public static BaseApplication getInstance() {
        return instance;
    }

    public static boolean isDebug() {
        return debug;
    }

    protected static String getProcessName(int pid) {
        String processName = null;
        BufferedReader reader = null;

        String result;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // cmdline separates arguments with NUL characters and has no newline, so readLine
            // returns the whole content; trim strips the trailing NULs because they are below
            // U+0020.
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }

            result = processName;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

        }

        return result;
    }
}
