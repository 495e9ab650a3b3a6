package com.cocos.game.content;

/**
 * Keeps the package name of the plugin that hosts the runtime (null when the app itself does).
 */
public final class PluginContentHelper {

    private static String pluginPackageName;

    public static void setPluginPackageName(String packageName) {
        pluginPackageName = packageName;
    }
}
