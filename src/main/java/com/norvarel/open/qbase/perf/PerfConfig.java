package com.norvarel.open.qbase.perf;

import com.qtt.perfmonitor.IPerfConfig;

/**
 * The host's settings for the perf monitor. Samples are taken only with a positive sample
 * interval and a log server to send them to.
 */
public class PerfConfig implements IPerfConfig {
    private final String appId;
    private final String channelId;
    private final int sampleInterval;
    private final String logServerHost;

    public PerfConfig(String appId, String channelId, int sampleInterval, String logServerHost) {
        this.appId = appId;
        this.channelId = channelId;
        this.sampleInterval = sampleInterval;
        this.logServerHost = logServerHost;
    }

    @Override
    public int getSampleInterval() {
        return sampleInterval;
    }

    private boolean canSample() {
        return sampleInterval > 0 && logServerHost != null && !logServerHost.isEmpty();
    }

    public boolean isTraceCollectEnabled() {
        return canSample();
    }

    public boolean isMemoryCollectEnabled() {
        return canSample();
    }

    public boolean isCpuCollectEnabled() {
        return canSample();
    }
}
