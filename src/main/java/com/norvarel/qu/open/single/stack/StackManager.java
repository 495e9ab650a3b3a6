package com.norvarel.qu.open.single.stack;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The game pages open one over another ("tasks"), oldest first. Closing a game page returns to
 * the page below it when there is one.
 */
public class StackManager {

    public interface Listener {
        /**
         * The back key was passed to the game page.
         */
        void clickKey();
    }

    private static final List<Task> TASKS = new ArrayList<>();

    private static class Task {
        final Class<?> pageClass;
        final WeakReference<Activity> activity;

        Task(Class<?> pageClass, Activity activity) {
            this.pageClass = pageClass;
            this.activity = new WeakReference<>(activity);
        }

        boolean isAlive() {
            Activity a = activity.get();
            return a != null && !a.isFinishing();
        }
    }

    /**
     * Puts a page (an activity, or a fragment of the activity) on top of the stack.
     */
    public static synchronized void addTask(Class<?> pageClass, Activity activity) {
        TASKS.add(new Task(pageClass, activity));
    }

    /**
     * Removes the pages of that class.
     */
    public static synchronized void recycleTask(Class<?> pageClass) {
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            if (TASKS.get(i).pageClass == pageClass) {
                TASKS.remove(i);
            }
        }
    }

    /**
     * Closes the activity and shows the nearest page below it that is still open; false, with
     * nothing done, when there is none.
     */
    public static synchronized boolean goBack(Activity activity) {
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            Task task = TASKS.get(i);
            Activity below = task.activity.get();
            if (below != null && below != activity && task.isAlive()) {
                Intent intent = new Intent(activity, below.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Back on a game page. A back key on a game that has loaded goes to the game (the listener
     * is told) and is consumed; otherwise it is {@link #goBack(Activity)}.
     */
    public static boolean goBack(Activity activity, boolean fromKey, boolean notLoaded, Listener listener) {
        if (fromKey && !notLoaded && listener != null) {
            listener.clickKey();
            return true;
        }
        return goBack(activity);
    }

    /**
     * The stack as text, oldest first, for logs.
     */
    public static synchronized String getInfo() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < TASKS.size(); i++) {
            Task task = TASKS.get(i);
            Activity a = task.activity.get();
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(task.pageClass.getSimpleName()).append('@')
                    .append(a == null ? "gone" : a.getClass().getSimpleName());
        }
        return sb.append(']').toString();
    }
}
