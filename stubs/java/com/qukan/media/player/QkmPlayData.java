// Stand-in for the QKM player SDK's QkmPlayData, not served by any registry: what one playback
// has done so far, as QkmPlayerView records it.
package com.qukan.media.player;

public class QkmPlayData {
    String url;
    long duration;
    long position;
    int bufferingCount;
    int seekCount;
    int errorCode;
    boolean completed;

    @Override
    public String toString() {
        return "{\"url\":\"" + url + "\",\"duration\":" + duration + ",\"position\":" + position
                + ",\"buffering_count\":" + bufferingCount + ",\"seek_count\":" + seekCount
                + ",\"error_code\":" + errorCode + ",\"completed\":" + completed + "}";
    }
}
