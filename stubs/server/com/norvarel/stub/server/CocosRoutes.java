// Stands in for the download host of the Cocos games: the runtime core, the game packages and the
// game sdk script that the game info (game_app_info.url, cocos_core_info.url, js_sdk_url) points
// at. The zips are made in the route from a few files, so their MD5 (the game info's hash) is
// known: md5(coreZip(version)), md5(gamePackage(appId, version)).
package com.norvarel.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * {@link #CORE} answers {@code ?version=V} with the core zip: script/_jsb-builtin.js,
 * script/_jsb-runtime.js, the app's assets/vConsole.html and, under lib/&lt;abi&gt;/, the engine's native stand-in libcocos2djs
 * (found on java.library.path). {@link #GAME} answers {@code ?app_id=A&version=V} with the game
 * package: main.js and project.json. {@link #SDK} answers with the game sdk script. A request
 * without its parameters gets 404.
 */
public final class CocosRoutes {

    public static final String CORE = "/cocos/core.zip";
    public static final String GAME = "/cocos/game.zip";
    public static final String SDK = "/cocos/game-sdk.js";

    private static final String[] ABIS = {"arm64-v8a", "armeabi-v7a", "x86", "x86_64"};

    private CocosRoutes() {
    }

    public static void install(StubServer server) {
        server.route(CORE, request -> {
            String version = request.param("version");
            return version == null || version.isEmpty() ? notFound("no core version")
                    : zip(coreZip(version));
        });
        server.route(GAME, request -> {
            String appId = request.param("app_id");
            String version = request.param("version");
            return appId == null || appId.isEmpty() || version == null || version.isEmpty()
                    ? notFound("no game package") : zip(gamePackage(appId, version));
        });
        server.route(SDK, request -> new StubServer.Response(200, "application/javascript",
                "window.gameSdk = {version: \"1.0\", platform: \"gapp\"};\n"));
    }

    public static byte[] coreZip(String version) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("script/_jsb-builtin.js", text("// jsb builtin, core " + version + "\n"));
        files.put("script/_jsb-runtime.js", text("// jsb runtime, core " + version + "\n"));
        files.put("assets/vConsole.html", Files.readAllBytes(Paths.get("src/main/assets/vConsole.html")));
        byte[] engine = Files.readAllBytes(engineLibrary().toPath());
        for (String abi : ABIS) {
            files.put("lib/" + abi + "/" + engineLibrary().getName(), engine);
        }
        return zipOf(files);
    }

    public static byte[] gamePackage(String appId, String version) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("main.js", text("console.log(\"" + appId + " " + version + " started\");\n"));
        files.put("project.json", text("{\"appId\":\"" + appId + "\",\"version\":\"" + version + "\"}\n"));
        return zipOf(files);
    }

    /** The MD5 of the bytes in lower-case hex, as the game info's hash gives it. */
    public static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File engineLibrary() throws IOException {
        String name = System.mapLibraryName("cocos2djs");
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (file.isFile()) {
                return file;
            }
        }
        throw new IOException(name + " is not on java.library.path");
    }

    private static byte[] zipOf(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                // A fixed time keeps the zip, and so its MD5, the same for the same files.
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static StubServer.Response zip(byte[] bytes) {
        return new StubServer.Response(200, "application/zip", bytes);
    }

    private static StubServer.Response notFound(String message) {
        return StubServer.json(404, "{\"code\":404,\"message\":\"" + message + "\"}");
    }
}
