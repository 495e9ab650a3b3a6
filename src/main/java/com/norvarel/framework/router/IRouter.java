package com.norvarel.framework.router;

import android.content.Context;

/**
 * A navigation to one router path, built by {@link Router#build(String)}.
 */
public interface IRouter {
    /**
     * Adds a String extra to the intent that starts the target.
     */
    IRouter with(String key, String value);

    /**
     * Starts the Activity the path is routed to.
     */
    void go(Context context);
}
