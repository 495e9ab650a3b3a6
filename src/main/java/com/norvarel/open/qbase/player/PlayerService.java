package com.norvarel.open.qbase.player;

/**
 * The shared video player setup; init() may be called many times.
 */
public interface PlayerService {
    void init();
}
