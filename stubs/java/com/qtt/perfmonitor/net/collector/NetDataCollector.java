// Stand-in for the QTT perf-monitor SDK's NetDataCollector, not served by any registry. It keeps
// the tracing settings; the app's HTTP layer has no hook into it, so it records no requests.
package com.qtt.perfmonitor.net.collector;

import android.app.Application;
import android.util.Log;

import com.qtt.perfmonitor.Collector;
import com.qtt.perfmonitor.net.config.NetTraceConfig;

public class NetDataCollector extends Collector {
    private static NetDataCollector instance;
    private NetTraceConfig traceConfig;

    public static synchronized NetDataCollector getInstance() {
        if (instance == null) {
            instance = new NetDataCollector();
        }
        return instance;
    }

    public void setTraceConfig(NetTraceConfig traceConfig) {
        this.traceConfig = traceConfig;
    }

    @Override
    protected void attach(Application application) {
        Log.d("PerfMonitor", "net trace " + (traceConfig != null && traceConfig.isEnabled() ? "on" : "off"));
    }
}
