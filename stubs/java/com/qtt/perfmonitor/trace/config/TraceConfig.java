// Stand-in for the QTT perf-monitor SDK's TraceConfig, not served by any registry: which samples
// TraceCollector takes, and how often (the host config's sample interval).
package com.qtt.perfmonitor.trace.config;

import com.qtt.perfmonitor.IPerfConfig;

public class TraceConfig {
    IPerfConfig perfConfig;
    boolean traceEnabled;
    boolean memoryEnabled;
    boolean cpuEnabled;
    boolean netTraceEnabled;

    public int getSampleInterval() {
        return perfConfig == null ? 0 : perfConfig.getSampleInterval();
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public boolean isCpuEnabled() {
        return cpuEnabled;
    }

    public static class Builder {
        private final TraceConfig config = new TraceConfig();

        public Builder perfConfig(IPerfConfig perfConfig) {
            config.perfConfig = perfConfig;
            return this;
        }

        public Builder traceEnabled(boolean enabled) {
            config.traceEnabled = enabled;
            return this;
        }

        public Builder memoryEnabled(boolean enabled) {
            config.memoryEnabled = enabled;
            return this;
        }

        public Builder cpuEnabled(boolean enabled) {
            config.cpuEnabled = enabled;
            return this;
        }

        public Builder netTraceEnabled(boolean enabled) {
            config.netTraceEnabled = enabled;
            return this;
        }

        public TraceConfig build() {
            return config;
        }
    }
}
