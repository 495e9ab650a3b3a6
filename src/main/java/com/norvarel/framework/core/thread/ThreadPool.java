/*
 * Runs background tasks on one lazily created pool of two to four daemon threads; getInstance
 * builds it on first use, guarded by volatile double-checked locking.
 */
package com.norvarel.framework.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for background work (start-up tasks and the like).
 */
public class ThreadPool {

    /**
     * Processor count clamped to 2..4: one core gives 2, three give 3, eight give 4.
     */
    private static final int POOL_SIZE = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private static volatile ThreadPool instance;

    private final ExecutorService executor;

    private ThreadPool() {
        // Core and maximum sizes are equal and the queue has no bound, so the pool never grows
        // past POOL_SIZE threads and extra tasks wait their turn.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "thread-pool-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even core threads end after 30 idle seconds, so a quiet app holds no pool threads.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    public static ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
