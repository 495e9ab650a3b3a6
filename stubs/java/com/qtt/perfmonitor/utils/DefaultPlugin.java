// Stand-in for the QTT perf-monitor SDK's DefaultPlugin, not served by any registry: the plugin the
// app installs when network tracing is off; it adds nothing of its own.
package com.qtt.perfmonitor.utils;

public class DefaultPlugin {
}
