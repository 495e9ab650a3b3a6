package com.cocos.game.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the results for native while the game is paused. GameHandle sets paused in onPause and
 * clears it when the window gets the focus back, then hands pendingTasks to the GL thread.
 */
public final class PendingTaskQueue {

    private static final PendingTaskQueue instance = new PendingTaskQueue();

    public boolean paused;
    public final List<Runnable> pendingTasks = new ArrayList<>();

    public static PendingTaskQueue getInstance() {
        return instance;
    }

    /** Runs the task now, or keeps it for later while paused. */
    public void post(Runnable task) {
        if (paused) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }
}
