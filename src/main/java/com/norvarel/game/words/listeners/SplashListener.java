/*
 * Callback for the host screen to hide its splash view.
 */
package com.norvarel.game.words.listeners;

/**
 * 隐藏启动页回调
 */
public interface SplashListener {
    public void hideSplashView();
}
