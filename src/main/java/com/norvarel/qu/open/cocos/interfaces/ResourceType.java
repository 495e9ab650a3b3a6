package com.norvarel.qu.open.cocos.interfaces;

/**
 * The two resources a launch checks, downloads and installs.
 */
public enum ResourceType {
    COCOS_CORE,
    GAME_PACKAGE
}
