// Stand-in for the QTT perf-monitor SDK's PerfMonitor, not served by any registry: only the members
// this app calls. init attaches every collector to the application; install keeps the plugins.
package com.qtt.perfmonitor;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PerfMonitor {
    private static PerfMonitor instance;
    private static final List<Object> plugins = new ArrayList<>();

    private final Application application;
    private final List<Collector> collectors;

    private PerfMonitor(Application application, List<Collector> collectors) {
        this.application = application;
        this.collectors = collectors;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void init(PerfMonitor monitor) {
        instance = monitor;
        for (Collector collector : monitor.collectors) {
            collector.attach(monitor.application);
        }
    }

    public static synchronized void install(Object plugin) {
        plugins.add(plugin);
    }

    public static class Builder {
        private final Application application;
        private final List<Collector> collectors = new ArrayList<>();

        public Builder(Context context) {
            this.application = (Application) context.getApplicationContext();
        }

        public Builder addCollector(Collector collector) {
            collectors.add(collector);
            return this;
        }

        public PerfMonitor build() {
            return new PerfMonitor(application, new ArrayList<>(collectors));
        }
    }
}
