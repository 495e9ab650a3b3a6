/*
 * Sends command events on one fixed topic, each carrying a numeric command, an action and a
 * parameter map; reportCollect is the shortcut for the collect command.
 */
package com.norvarel.game.common.tracking;

import com.norvarel.platform.datatracker.DataTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Command events of the client-collect topic.
 */
public class CmdEventReporter {
    private static final String TOPIC = "qukan_client_collect_v2";
    private static final int CMD_COLLECT = 12001;

    public static void reportCmd(int cmd, String action, Map<String, Object> params) {
        // A null map becomes an empty one, so the tracker always gets a map.
        Map<String, Object> map = params == null ? new HashMap<String, Object>() : params;
        DataTracker.newCmdEvent()
                .topic(TOPIC)
                .cmd(cmd)
                .map(map)
                .action(action).track();
    }

    public static void reportCollect(String action, Map<String, Object> params) {
        reportCmd(CMD_COLLECT, action, params);
    }
}
