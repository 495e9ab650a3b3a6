// Stands in for the game's package server as the Cocos game page of the main screen downloads it:
// the game package of a game app in the version asked for, as a zip.
package com.norvarel.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CocosFragmentRoutes {

    /** ?app_id=..&version=..: a zip with the game's game.json and main.js; 400 without both. */
    public static final String PACKAGE = "/cocos-fragment/package";

    private CocosFragmentRoutes() {
    }

    public static void install(StubServer server) {
        server.route(PACKAGE, request -> {
            String appId = request.param("app_id");
            String version = request.param("version");
            if (appId == null || appId.isEmpty() || version == null || version.isEmpty()) {
                return StubServer.json(400, "{\"message\":\"app_id and version are required\"}");
            }
            byte[] zip = zip("{\"appId\":\"" + appId + "\",\"version\":\"" + version + "\"}",
                    "console.log('" + appId + " " + version + "');");
            return StubServer.stream("application/zip", out -> out.write(zip));
        });
    }

    private static byte[] zip(String gameJson, String mainJs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("game.json"));
            zip.write(gameJson.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("main.js"));
            zip.write(mainJs.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
