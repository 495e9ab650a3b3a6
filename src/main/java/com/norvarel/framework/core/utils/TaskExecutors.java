/*
 * Provides one shared executor whose single daemon thread runs tasks strictly in queue order, so
 * tasks handed to it never overlap.
 */
package com.norvarel.framework.core.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs small tasks off the calling thread, one after another, in the order they were queued.
 */
public class TaskExecutors {

    private static final TaskExecutors INSTANCE = new TaskExecutors();

    private final Executor executor;

    private TaskExecutors() {
        // One thread and an unbounded queue give the FIFO order; a task that blocks delays every
        // task queued behind it.
        ThreadPoolExecutor serial = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "task-executor");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The thread ends after 30 idle seconds; the next task starts a fresh one.
        serial.allowCoreThreadTimeOut(true);
        executor = serial;
    }

    public static TaskExecutors get() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }
}
