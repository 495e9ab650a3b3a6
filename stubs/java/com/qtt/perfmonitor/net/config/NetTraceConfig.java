// Stand-in for the QTT perf-monitor SDK's NetTraceConfig, not served by any registry: the network
// tracing settings handed to NetDataCollector.
package com.qtt.perfmonitor.net.config;

import com.qtt.perfmonitor.IPerfConfig;

public class NetTraceConfig {
    final IPerfConfig perfConfig;
    final boolean enabled;

    public NetTraceConfig(IPerfConfig perfConfig, boolean enabled) {
        this.perfConfig = perfConfig;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
