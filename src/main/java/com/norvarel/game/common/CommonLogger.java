package com.norvarel.game.common;

import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.platform.log.Logger;

/**
 * App-level milestones (e.g. START_APP): logged and sent as an event.
 */
public class CommonLogger {
    private static final String TAG = "CommonLogger";

    public static void logEvent(String event) {
        Logger.info(TAG, event);
        DataTracker.newInnoEvent().platform("android").event(event).track();
    }
}
