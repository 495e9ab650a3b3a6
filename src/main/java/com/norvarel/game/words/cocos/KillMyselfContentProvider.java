package com.norvarel.game.words.cocos;

import android.os.Process;

/**
 * Lives in the process a restart replaces (authority "<package>.KillMyselfContentProvider"):
 * RestartAppActivity's call "restart" ends that process, so the launcher it starts next comes up
 * in a fresh one. It serves no data.
 */
public class KillMyselfContentProvider extends RestartCallProvider {

    @Override
    protected void restart() {
        Process.killProcess(Process.myPid());
    }
}
