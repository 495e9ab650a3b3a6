// Stands in for the log server that DataTracker posts the app's events to
// (ddd.collector.example, test-logserver.analytics.example): accepts each batch.
package com.norvarel.stub.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The log server's route: DataTracker posts form fields "common" (JSON object) and "data" (JSON
 * array of events) to {@link #PATH}; tests read them from {@code server.requests(PATH)}.
 */
public final class LogServerRoutes {

    public static final String PATH = "/report";

    private LogServerRoutes() {
    }

    public static void install(StubServer server) {
        server.route(PATH, request -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("code", 0);
            answer.put("message", "ok");
            return StubServer.json(answer);
        });
    }
}
