// Stand-in for the QTT perf-monitor SDK (not served by any registry): the base of the collectors
// that PerfMonitor.Builder takes. PerfMonitor.init attaches each one to the application.
package com.qtt.perfmonitor;

import android.app.Application;

public abstract class Collector {
    protected void attach(Application application) {
    }
}
