/*
 * Registers a video player service whose name and description are empty strings and which reports
 * itself enabled.
 */
package com.norvarel.game.common.provider;

import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.open.qbase.player.VideoPlayerService;

@QkServiceDeclare(
        api = VideoPlayerService.class, singleton = true
)
public class VideoPlayerProvider implements VideoPlayerService {
    @Override
    public String getPlayerName() {
        return "";
    }

    @Override
    public String getPlayerDesc() {
        return "";
    }

    @Override
    public boolean isPlayerEnabled() {
        // No condition is checked, so callers always see the player as enabled.
        return true;
    }
}
