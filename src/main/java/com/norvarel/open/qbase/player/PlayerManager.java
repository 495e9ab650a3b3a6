package com.norvarel.open.qbase.player;

import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.platform.log.Logger;

/**
 * The PlayerService of the base library. init() runs once: it reads the host's VideoPlayerService
 * and logs which player the app uses.
 */
@QkServiceDeclare(api = PlayerService.class, singleton = true)
public class PlayerManager implements PlayerService {
    private static final String TAG = "PlayerManager";
    private boolean initialized;

    /**
     * The one instance is the one the service registry holds for PlayerService.
     */
    public static PlayerManager getInstance() {
        return (PlayerManager) ServiceLocator.getService(PlayerService.class);
    }

    @Override
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        VideoPlayerService videoPlayer = ServiceLocator.getService(VideoPlayerService.class);
        Logger.info(TAG, "player '" + videoPlayer.getPlayerName() + "' (" + videoPlayer.getPlayerDesc()
                + ") enabled=" + videoPlayer.isPlayerEnabled());
    }
}
