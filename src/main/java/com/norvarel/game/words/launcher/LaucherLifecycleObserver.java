/*
 * Keeps one shared observer whose background flag turns true on ON_STOP and back to false on
 * ON_START. ON_START also runs each registered start callback in the order they were added.
 */
package com.norvarel.game.words.launcher;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the launcher screen's lifecycle: it is in the background between ON_STOP and the next
 * ON_START, and every ON_START runs the registered callbacks.
 */
public class LaucherLifecycleObserver implements LifecycleObserver {

    private static final LaucherLifecycleObserver instance = new LaucherLifecycleObserver();

    private final List<OnStartCallback> callbacks = new ArrayList<>();
    private boolean background = false;

    public static LaucherLifecycleObserver getInstance() {
        return instance;
    }

    public void addOnStartCallback(OnStartCallback callback) {
        // Duplicates are kept, so a callback added twice runs twice per start, and remove drops
        // only one occurrence.
        callbacks.add(callback);
    }

    public void removeOnStartCallback(OnStartCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isBackground() {
        return background;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        background = false;
        // Iterating a copy lets a callback add or remove callbacks, itself included, without a
        // ConcurrentModificationException; such changes take effect from the next ON_START.
        for (OnStartCallback callback : new ArrayList<>(callbacks)) {
            callback.onStart();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        background = true;
    }

    public interface OnStartCallback {
        void onStart();
    }
}
