package com.cocos.game;

/**
 * Holds the id the runtime was initialized for, which the plugins are loaded under.
 */
final class PluginLoader {

    final String appId;

    PluginLoader(String appId) {
        this.appId = appId;
    }
}
