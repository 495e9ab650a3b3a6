/*
 * Callback that receives true on becoming visible and false on becoming hidden.
 */
package com.norvarel.game.words.listeners;

/**
 * 可见性变化回调
 */
public interface VisibilityListener {
    public void onVisibilityChanged(boolean visible);
}
