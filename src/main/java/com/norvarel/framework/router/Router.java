/*
 * Keeps a process-wide table from route path to Activity class. initialize fills it from the
 * manifest activities that carry @Route, and the RouteRequest objects that build returns read it.
 * A navigation collects String extras, then go looks the path up under the class lock and starts
 * the Activity. build and with work before initialize, but go finds no route until a table has
 * been read.
 */
package com.norvarel.framework.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norvarel.framework.annotation.Route;
import com.norvarel.framework.core.common.App;
import com.norvarel.platform.log.Logger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens pages by path: {@code Router.build("/Game/MainActivity").with("k", "v").go(context)}.
 * <p>
 * A path is routed to the Activity that carries {@code @Route(path)}. The routes are read from the
 * activities the app declares in its manifest, where every module's activities are merged; each
 * {@link #initialize(Configuration)} adds its modules and keeps the routes already known, so
 * initialising from several modules loses none.
 */
public class Router {

    private static final String TAG = "Router";

    /**
     * Only logged; route lookup never reads it.
     */
    private static final Set<String> MODULES = new LinkedHashSet<>();
    private static final Map<String, Class<?>> ROUTES = new HashMap<>();

    public static void initialize(Configuration configuration) {
        // The manifest scan runs outside the lock and only the merge is synchronized. Because of
        // putAll, a later scan's class replaces an earlier one for the same path.
        Map<String, Class<?>> found = readRoutes(App.get());
        synchronized (Router.class) {
            MODULES.addAll(configuration.getModules());
            ROUTES.putAll(found);
            Logger.debug(TAG, "modules " + MODULES + ", routes " + ROUTES.keySet());
        }
    }

    public static IRouter build(String path) {
        return new RouteRequest(path);
    }

    /**
     * Uses the same Router.class lock that initialize merges under, so a lookup never sees a
     * half-merged map.
     */
    private static synchronized Class<?> find(String path) {
        return ROUTES.get(path);
    }

    private static Map<String, Class<?>> readRoutes(Context context) {
        Map<String, Class<?>> routes = new HashMap<>();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "cannot read the activities: " + e);
            return routes;
        }
        if (info.activities == null) {
            return routes;
        }
        for (ActivityInfo activity : info.activities) {
            Class<?> clazz;
            try {
                // Passing false loads the class without running its static initializers; only its
                // annotation is read.
                clazz = Class.forName(activity.name, false, Router.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                Logger.error(TAG, "activity class not loadable: " + activity.name + " " + e);
                continue;
            }
            Route route = clazz.getAnnotation(Route.class);
            if (route != null) {
                // If two activities declare the same path, the one later in info.activities wins.
                routes.put(route.value(), clazz);
            }
        }
        return routes;
    }

    private static final class RouteRequest implements IRouter {
        private final String path;
        private final Bundle extras = new Bundle();

        RouteRequest(String path) {
            this.path = path;
        }

        @Override
        public IRouter with(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        @Override
        public void go(Context context) {
            Class<?> target = find(path);
            if (target == null) {
                Logger.error(TAG, "no route for " + path);
                return;
            }
            Intent intent = new Intent(context, target);
            intent.putExtras(extras);
            // Starting an Activity from a non-Activity context, such as the application, needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
