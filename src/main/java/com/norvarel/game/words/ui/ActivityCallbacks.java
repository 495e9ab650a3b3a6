package com.norvarel.game.words.ui;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Events a host activity passes on to the page fragment it shows.
 */
public interface ActivityCallbacks {

    /**
     * True when the page used the key.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * The host received a new intent for the page.
     */
    void handleIntent(Intent intent);

    /**
     * The page was shown (true) or hidden (false) in its host.
     */
    void onVisibilityChanged(boolean visible);
}
