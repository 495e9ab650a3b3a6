// Stands in for the H5 game host: serves the game page that WebViewActivity / X5WebViewActivity
// load. The page's script calls the app's JS bridge and lists every call and every handler call
// the app makes into it, so a run in a real web view shows both directions.
package com.norvarel.stub.server;

import java.util.regex.Pattern;

/**
 * The game page's route: {@code GET PATH?game_id=ID} answers the page of game ID; a request
 * without a well-formed game_id gets 404.
 */
public final class WebRoutes {

    public static final String PATH = "/h5/game";

    private static final Pattern GAME_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private WebRoutes() {
    }

    /** The address of game gameId's page on this server, as game info gives it. */
    public static String pageUrl(StubServer server, String gameId) {
        return server.baseUrl() + PATH + "?game_id=" + gameId;
    }

    public static void install(StubServer server) {
        server.route(PATH, request -> {
            String gameId = request.param("game_id");
            if (gameId == null || !GAME_ID.matcher(gameId).matches()) {
                return new StubServer.Response(404, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><body><p>no such game</p></body></html>");
            }
            return new StubServer.Response(200, "text/html; charset=utf-8", page(gameId));
        });
    }

    private static String page(String gameId) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Game " + gameId + "</title></head>\n"
                + "<body><h1>Game " + gameId + "</h1>\n"
                + "<button onclick=\"callNative('splash.hideSplashView', {})\">hideSplashView</button>\n"
                + "<button onclick=\"callNative('ad.loadPanolinAd', {ad_type: 'banner'})\">banner</button>\n"
                + "<button onclick=\"callNative('ad.hidePanolinAd', {ad_type: 'banner'})\">hide banner</button>\n"
                + "<button onclick=\"callNative('ad.loadPanolinAd', {ad_type: 'encourage_video'})\">video</button>\n"
                + "<ol id=\"log\"></ol>\n"
                + "<script>\n"
                // every line of the log, in order; window.received holds the handler calls
                + "var received = [], seq = 0;\n"
                + "function record(line) {\n"
                + "  var li = document.createElement('li'); li.textContent = line;\n"
                + "  document.getElementById('log').appendChild(li);\n"
                + "}\n"
                // page -> app: window._dsbridge is the app's GameBridge
                + "function callNative(name, data) {\n"
                + "  var cb = '_game_cb' + (++seq);\n"
                + "  window[cb] = function (answer) { record('answer ' + name + ' ' + JSON.stringify(answer)); };\n"
                + "  if (!window._dsbridge) { record('no bridge for ' + name); return; }\n"
                + "  record('call ' + name + ' -> ' + window._dsbridge.call(name, JSON.stringify({data: data, _dscbstub: cb})));\n"
                + "}\n"
                // app -> page: callHandler runs window._handleMessageFromNative({method, callbackId, data})
                + "window._handleMessageFromNative = function (info) {\n"
                + "  received.push(info);\n"
                + "  record('handler ' + info.method + ' ' + info.data);\n"
                + "};\n"
                // the game is ready: the app may close its splash
                + "window.onload = function () { callNative('splash.hideSplashView', {}); };\n"
                + "</script></body></html>\n";
    }
}
