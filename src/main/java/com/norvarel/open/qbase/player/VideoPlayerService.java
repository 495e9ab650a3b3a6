package com.norvarel.open.qbase.player;

/**
 * What the host app says about its video player.
 */
public interface VideoPlayerService {
    String getPlayerName();

    String getPlayerDesc();

    boolean isPlayerEnabled();
}
