// Stands in for the game's servers in tests and the start command: one StubServer on loopback
// with the routes of every area installed.
package com.norvarel.stub.server;

import java.io.IOException;

public final class GameServer {

    private GameServer() {
    }

    /** Starts the stand-in with all routes; norvarel.server then points the app at it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        LogServerRoutes.install(server);
        PushRoutes.install(server);
        WebRoutes.install(server);
        CocosRoutes.install(server);
        MainRoutes.install(server);
        GameRoutes.install(server);
        SwitchRoutes.install(server);
        UserLabelRoutes.install(server);
        return server.start();
    }
}
