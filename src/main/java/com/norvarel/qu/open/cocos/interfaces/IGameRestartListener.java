package com.norvarel.qu.open.cocos.interfaces;

/**
 * Called when the user asks to retry after a launch error.
 */
public interface IGameRestartListener {
    void restart();
}
