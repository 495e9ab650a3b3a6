package com.cocos.game.utils;

/**
 * A task released from the queue. It goes through the queue again when it runs, so a task
 * released just before another pause is kept again rather than run.
 */
public final class PendingTaskRunnable implements Runnable {

    private final PendingTaskQueue queue;
    private final Runnable task;

    public PendingTaskRunnable(PendingTaskQueue queue, Runnable task) {
        this.queue = queue;
        this.task = task;
    }

    @Override
    public void run() {
        queue.post(task);
    }
}
