// Stand-in for the QTT perf-monitor SDK's TraceCollector, not served by any registry. start() takes
// a sample every sample interval on a daemon timer: the heap in use when memory sampling is on,
// and the process's CPU time when CPU sampling is on, and logs it.
package com.qtt.perfmonitor.trace;

import android.os.Process;
import android.util.Log;

import com.qtt.perfmonitor.Collector;
import com.qtt.perfmonitor.trace.config.TraceConfig;

import java.util.Timer;
import java.util.TimerTask;

public class TraceCollector extends Collector {
    private final TraceConfig config;
    private Timer timer;

    public TraceCollector(TraceConfig config) {
        this.config = config;
    }

    public synchronized void start() {
        int interval = config.getSampleInterval();
        if (timer != null || interval <= 0
                || !(config.isTraceEnabled() || config.isMemoryEnabled() || config.isCpuEnabled())) {
            return;
        }
        timer = new Timer("perf-trace", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, interval, interval);
    }

    private void sample() {
        StringBuilder sb = new StringBuilder("sample");
        if (config.isMemoryEnabled()) {
            Runtime runtime = Runtime.getRuntime();
            sb.append(" heap=").append(runtime.totalMemory() - runtime.freeMemory());
        }
        if (config.isCpuEnabled()) {
            sb.append(" cpu_ms=").append(Process.getElapsedCpuTime());
        }
        Log.d("PerfMonitor", sb.toString());
    }
}
