// Stand-in for the QTT perf-monitor SDK (not served by any registry): the host's perf settings as
// the trace and net configs read them.
package com.qtt.perfmonitor;

public interface IPerfConfig {
    int getSampleInterval();
}
