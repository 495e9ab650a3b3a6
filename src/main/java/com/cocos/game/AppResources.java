package com.cocos.game;

import android.content.res.Resources;

/**
 * The resources the runtime's own views (the vConsole button) are looked up in, set once per
 * process by the first runGame: the app's, or the dynamic core's overlay.
 */
final class AppResources {

    static AppResources instance;

    Resources resources;
    String packageName;
    boolean usesCoreResources;
}
