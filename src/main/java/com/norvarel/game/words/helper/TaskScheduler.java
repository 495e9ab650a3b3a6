/*
 * Main-looper Handler that maps task ids to RepeatingTask objects and turns each message whose
 * what is an id into a tick of that task. schedule registers and starts a task; unschedule
 * detaches it, drops it and clears its queued messages.
 */
package com.norvarel.game.words.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

/**
 * 计划任务调度器
 */
public class TaskScheduler extends Handler {

    private static class InstanceHolder {
        private static TaskScheduler instance = new TaskScheduler(Looper.getMainLooper());
    }

    private HashMap<Integer, RepeatingTask> tasks;

    public TaskScheduler(Looper looper) {
        super(looper);
        this.tasks = new HashMap<>();
    }

    @Override
    public void handleMessage(Message msg) {
        int id = msg.what;
        // Messages whose id is no longer scheduled are ignored.
        if (tasks.containsKey(id)) {
            RepeatingTask task = tasks.get(id);
            if (task != null)
                task.tick();
        }
    }

    /**
     * 加入计划
     */
    public void schedule(RepeatingTask task) {
        if (task != null) {
            tasks.put(task.getId(), task);
            task.attach(this);
        }
    }

    /**
     * 取消计划
     */
    public void unschedule(RepeatingTask task) {
        if (task != null) {
            task.detach();
            tasks.remove(task.getId());
            removeMessages(task.getId());
        }
    }

    /**
     * 获取实例
     */
    public static TaskScheduler getInstance() {
        return InstanceHolder.instance;
    }

}
