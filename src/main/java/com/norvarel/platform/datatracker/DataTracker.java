/*
 * Batches analytics events in memory and posts them to a log server from one background thread.
 * Builders fill an event map and hand it to enqueue, which stamps it and adds it to the shared
 * PENDING list under LOCK. scheduleFlush then asks the sender thread to run flush after a delay,
 * and flush empties PENDING into a batch and posts it with the common fields. Nothing is sent
 * before init, because init supplies the context that common() reads.
 */
package com.norvarel.platform.datatracker;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.AppUtils;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.core.utils.NameValueUtils.NameValuePair;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.http.napi.HttpRequest;
import com.norvarel.framework.http.napi.Method;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;
import com.norvarel.platform.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends the app's events to the log server as HTTP POSTs through {@link HttpManager}:
 * form fields "common" (JSON object: app and device) and "data" (JSON array of events).
 * <p>
 * {@code track()} queues an event; the queue is sent {@link #FLUSH_DELAY_MS} after its first event
 * or as soon as it holds {@link #BATCH_SIZE} events. {@code trackImmediate()} sends the queue with
 * the event at once. Events tracked before {@link #init(Application)} wait for it.
 */
public class DataTracker {

    private static final String TAG = "DataTracker";

    /** The log server; debug builds use the test log server. */
    static final String LOG_SERVER_URL = "https://ddd.collector.example/report";
    static final String TEST_LOG_SERVER_URL = "https://test-logserver.analytics.example/report";

    static final int BATCH_SIZE = 20;
    static final long FLUSH_DELAY_MS = 10000;

    /**
     * LOCK guards PENDING, context, coldApplicationSwitch and flushScheduled; COMMON_PARAMS is a
     * concurrent map and is read without it.
     */
    private static final Object LOCK = new Object();
    private static final List<Map<String, Object>> PENDING = new ArrayList<>();
    /**
     * A single daemon thread runs flushes one after another in scheduling order, and it does not
     * keep the process alive on its own.
     */
    private static final ScheduledExecutorService SENDER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "data-tracker");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Being a ConcurrentHashMap, it throws NullPointerException on a null key or value, so
     * putCommonParam needs both to be non-null.
     */
    private static final Map<String, String> COMMON_PARAMS = new ConcurrentHashMap<>();
    /**
     * Null until init; while it is null, enqueue only queues events and schedules nothing.
     */
    private static Context context;
    private static boolean coldApplicationSwitch;
    /**
     * True from scheduling a flush until that flush starts; it keeps a run of track() calls from
     * scheduling a new delayed flush each time.
     */
    private static boolean flushScheduled;

    /**
     * Chooses the cold-start mode before {@link #init(Application)}: when on, init does not send the
     * events queued before it at once; they go with the first regular flush, off the start-up path.
     */
    public static void setColdApplicationSwitch(boolean on) {
        synchronized (LOCK) {
            coldApplicationSwitch = on;
        }
    }

    public static void init(Application application) {
        synchronized (LOCK) {
            context = application.getApplicationContext();
            // Only a non-empty queue needs a flush here; events tracked later schedule their own
            // through enqueue.
            if (!PENDING.isEmpty()) {
                if (coldApplicationSwitch) {
                    scheduleFlush(FLUSH_DELAY_MS);
                } else {
                    scheduleFlush(0);
                }
            }
        }
    }

    /**
     * Adds a field that every later batch carries in "common" (e.g. the device's identifiers once
     * they are known).
     */
    public static void putCommonParam(String key, String value) {
        COMMON_PARAMS.put(key, value);
    }

    public static CmdEvent newCmdEvent() {
        return new CmdEvent();
    }

    public static InnoEvent newInnoEvent() {
        return new InnoEvent();
    }

    private static void enqueue(Map<String, Object> event, boolean immediate) {
        // The timestamp is taken when the event is tracked, not when the batch is sent.
        event.put("time", System.currentTimeMillis());
        synchronized (LOCK) {
            PENDING.add(event);
            if (context == null) {
                return;
            }
            // Example: with 19 events waiting and a delayed flush pending, the 20th event reaches
            // BATCH_SIZE and schedules an immediate flush; the earlier delayed run later finds the
            // queue empty or holding only newer events.
            if (immediate || PENDING.size() >= BATCH_SIZE) {
                scheduleFlush(0);
            } else if (!flushScheduled) {
                scheduleFlush(FLUSH_DELAY_MS);
            }
        }
    }

    /** Called with LOCK held. */
    private static void scheduleFlush(long delayMs) {
        flushScheduled = true;
        SENDER.schedule(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Copies and clears the queue under LOCK, then builds and sends the request outside it, so
     * tracking threads never wait on JSON encoding or the network.
     */
    private static void flush() {
        List<Map<String, Object>> batch;
        synchronized (LOCK) {
            // Cleared first, so any event tracked after this point schedules a fresh flush instead
            // of relying on this one.
            flushScheduled = false;
            if (PENDING.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("common", JSONUtils.toJSON(common())));
        params.add(new NameValuePair("data", JSONUtils.toJSON(batch)));
        // The batch has already left PENDING, so the callbacks below can only log its size;
        // nothing is queued again on failure or cancellation.
        final int count = batch.size();
        String url = App.isDebug() ? TEST_LOG_SERVER_URL : LOG_SERVER_URL;
        HttpManager.get().requestByMethod(Method.Post, url, null, params, new HttpCallbackHandler() {
            @Override
            public void onSuccess(HttpRequest request, int statusCode, Object body) {
                Logger.debug(TAG, "sent " + count + " events");
            }

            @Override
            public void onFailed(HttpRequest request, String errorMsg, Throwable errorThrowable) {
                Logger.error(TAG, "sending " + count + " events failed: " + errorMsg);
            }

            @Override
            public void onCancel(HttpRequest request) {
                Logger.error(TAG, "sending " + count + " events cancelled");
            }
        });
    }

    /**
     * Built anew for each batch from the context set in init. putAll comes last, so a common param
     * such as "os" replaces the built-in value of the same name.
     */
    private static Map<String, Object> common() {
        Map<String, Object> common = new LinkedHashMap<>();
        common.put("package", context.getPackageName());
        common.put("version_code", AppUtils.getVersionCode());
        common.put("version_name", AppUtils.getVersionName());
        common.put("dtu", AppUtils.getDtu(context));
        common.put("device_code", DeviceUtils.getDeviceCode(context));
        common.put("os", "android");
        common.put("os_version", DeviceUtils.getOsVersion());
        common.put("device_model", DeviceUtils.getDeviceModel());
        common.put("device_brand", DeviceUtils.getDeviceBrand());
        common.put("sdk_int", Build.VERSION.SDK_INT);
        common.putAll(COMMON_PARAMS);
        return common;
    }

    /**
     * A command event: {@code newCmdEvent().topic(t).cmd(12001).action("open").map(m).trackImmediate()}.
     */
    public static class CmdEvent {
        /**
         * Kept in insertion order; "type" is always the first key.
         */
        private final Map<String, Object> event = new LinkedHashMap<>();

        CmdEvent() {
            event.put("type", "cmd");
        }

        public CmdEvent topic(String topic) {
            event.put("topic", topic);
            return this;
        }

        public CmdEvent cmd(int cmd) {
            event.put("cmd", cmd);
            return this;
        }

        public CmdEvent action(String action) {
            event.put("action", action);
            return this;
        }

        public CmdEvent map(Map<String, ?> data) {
            // The map is copied, so changes to the caller's map after this call do not reach the
            // event; null is stored as null.
            event.put("data", data == null ? null : new LinkedHashMap<String, Object>(data));
            return this;
        }

        /**
         * The queued event is this builder's own map, so the builder should not be changed or
         * tracked again afterwards.
         */
        public void track() {
            enqueue(event, false);
        }

        public void trackImmediate() {
            enqueue(event, true);
        }
    }

    /**
     * A page event: {@code newInnoEvent().topic(t).platform("android").page(p).event(e).extendInfo(m).track()}.
     */
    public static class InnoEvent {
        private final Map<String, Object> event = new LinkedHashMap<>();

        InnoEvent() {
            event.put("type", "inno");
        }

        public InnoEvent topic(String topic) {
            event.put("topic", topic);
            return this;
        }

        public InnoEvent platform(String platform) {
            event.put("platform", platform);
            return this;
        }

        public InnoEvent page(String page) {
            event.put("page", page);
            return this;
        }

        public InnoEvent event(String name) {
            event.put("event", name);
            return this;
        }

        /**
         * Copied the same way as CmdEvent.map, with null stored as null.
         */
        public InnoEvent extendInfo(Map<String, ?> info) {
            event.put("extend_info", info == null ? null : new LinkedHashMap<String, Object>(info));
            return this;
        }

        /**
         * InnoEvent has no immediate variant: the event is only sent by a flush that the batch
         * size, the delay or another event's trackImmediate triggers.
         */
        public void track() {
            enqueue(event, false);
        }
    }
}
