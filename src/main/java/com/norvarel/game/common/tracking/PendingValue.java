/*
 * setValue may come before or after dispatch. A queued callback gets the value held at dispatch
 * time, and a later callback gets the value held when it registers.
 */
package com.norvarel.game.common.tracking;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that becomes ready once: callbacks registered before dispatch() wait for it, later ones
 * get it at once. Callbacks always run on the main thread.
 */
public class PendingValue<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback<T>> waiting = new ArrayList<>();
    private T value;
    private boolean dispatched;

    public synchronized void setValue(T value) {
        this.value = value;
    }

    public void dispatch() {
        final List<Callback<T>> ready;
        final T current;
        // The queue is copied and cleared under the lock, but callbacks run outside it. A callback
        // can therefore call back into this object without deadlock, and none is delivered twice.
        synchronized (this) {
            dispatched = true;
            current = value;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback<T> callback : ready) {
            deliver(callback, current);
        }
    }

    public void whenReady(Callback<T> callback) {
        final T current;
        synchronized (this) {
            // The flag check and the queueing happen in one locked step, so no callback slips
            // between dispatch's drain and its flag and gets lost.
            if (!dispatched) {
                waiting.add(callback);
                return;
            }
            current = value;
        }
        deliver(callback, current);
    }

    private void deliver(final Callback<T> callback, final T current) {
        // On the main thread the callback runs before the caller returns; from any other thread it
        // is posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(current);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(current);
                }
            });
        }
    }

    public interface Callback<T> {
        void onResult(T value);
    }
}
