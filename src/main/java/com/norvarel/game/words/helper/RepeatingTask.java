/*
 * Drives a callback through a TaskScheduler. attach posts a message with the task's id, and each
 * tick fires the callback if at least interval milliseconds have passed since the last success. It
 * then reposts itself after retryInterval or leaves the scheduler. retryCount counts the remaining
 * callbacks; with the defaults (interval 90000, retry 30000, count 1) the task fires once and then
 * unschedules itself.
 */
package com.norvarel.game.words.helper;

import android.os.SystemClock;

import com.norvarel.game.words.listeners.ResultCallback;

/**
 * 定时任务
 */
public class RepeatingTask {
    /**
     * Source of ids, which the scheduler uses both as map key and as message what.
     */
    private static int instanceCount = 0;

    private int id;
    private TaskScheduler handler;
    private boolean active;
    private long initialDelay;
    private long interval;
    private long retryInterval;
    private long lastSuccessTime;
    private int retryCount;
    private ResultCallback<String> callback;

    public RepeatingTask(ResultCallback<String> callback) {
        this.id = instanceCount++;
        this.initialDelay = 0;
        this.interval = 90000;
        this.retryInterval = 30000;
        this.lastSuccessTime = 0;
        this.retryCount = 1;
        this.active = true;
        this.callback = callback;
    }

    public void tick() {
        if (active) {
            // With lastSuccessTime 0, the first check passes once elapsedRealtime has reached
            // interval. After that, ticks about 30000 apart under a 90000 interval fire the
            // callback roughly every third tick.
            if (callback != null && SystemClock.elapsedRealtime() - lastSuccessTime >= interval) {
                callback.onResult(0, "success");
                // A negative count is never decremented and never equals 0, so such a task repeats
                // until cancelled.
                if (retryCount > 0)
                    retryCount--;
                lastSuccessTime = SystemClock.elapsedRealtime();
            }

            // Rescheduling happens even when the callback did not fire, so ticks keep polling
            // until the count reaches 0.
            if (isAttached()) {
                if (getRetryCount() != 0) {
                    handler.sendEmptyMessageDelayed(id, getRetryInterval());
                } else {
                    handler.unschedule(this);
                }
            }
        }
    }

    /**
     * 标记为成功
     */
    public void markSuccess() {
        // Fires the callback outside the schedule and restarts the interval, without touching
        // retryCount.
        if (callback != null) {
            callback.onResult(0, "success");
            lastSuccessTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 初始延时执行
     */
    public void setInitialDelay(long delay) {
        this.initialDelay = delay;
    }

    /**
     * 两次回调的最小间隔
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * 设置剩余回调次数, 为0时取消计划
     */
    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    /**
     * 获取剩余回调次数
     */
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public int getId() {
        return id;
    }

    /**
     * 获取重试间隔
     */
    public long getRetryInterval() {
        return retryInterval;
    }

    /**
     * 设置重试间隔
     */
    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * 加入计划中
     */
    public void attach(TaskScheduler sch) {
        this.handler = sch;
        // Posting needs active, so a task paused before attaching stays silent until resume.
        if (isAttached() && active)
            this.handler.sendEmptyMessageDelayed(id, initialDelay);
    }

    /**
     * 取消
     */
    public void detach() {
        // Leaves queued messages in place; unschedule removes them after calling this.
        active = false;
        handler = null;
    }

    /**
     * 是否已加入计划中
     */
    public boolean isAttached() {
        return handler != null;
    }

    /**
     * 恢复
     */
    public void resume() {
        // Posts an immediate tick instead of waiting for the next delay; that tick still fires the
        // callback only if interval has passed.
        active = true;
        if (isAttached())
            handler.sendEmptyMessage(id);
    }

    /**
     * 暂停
     */
    public void pause() {
        active = false;
        if (isAttached())
            handler.removeMessages(id);
    }

    /**
     * 取消计划
     */
    public void cancel() {
        if (isAttached())
            handler.unschedule(this);
    }
}
