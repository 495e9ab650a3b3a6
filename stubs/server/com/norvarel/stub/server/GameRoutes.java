// Stands in for the login server (login.example: silent, guest and sign-in login, logout) and the
// game server (game-api.example: game info, game detail, start model) in tests and the start command.
package com.norvarel.stub.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The login and game routes, over one account table. A login hands out a token, which stays live
 * until the user logs out; a guest is the same user for each login from one device. Requests answer by token: a
 * token never handed out gets {@link #USER_NOT_EXIST}, an expired or missing one
 * {@link #TOKEN_FAILED} (the app's model.ErrorCode values). A guest is given the web game, a
 * signed-in user the Cocos game: the game pages are {@link WebRoutes}' and the Cocos core, package
 * and game sdk script {@link CocosRoutes}'. Two settings (system properties, read at install) change
 * the answers: {@link #MAIN_SETTING} "true" makes the start model show the main screen with
 * {@link MainRoutes}' tabs, {@link #COCOS_SETTING} "true" gives a guest the Cocos game too.
 */
public final class GameRoutes {

    public static final String SILENT = "/v1/login/silent";
    public static final String GUEST = "/v1/login/guest";
    public static final String SIGN_IN = "/v1/login/signin";
    public static final String LOGOUT = "/v1/logout";
    public static final String GAME_INFO = "/game/info";
    public static final String GAME_DETAIL = "/game/detail";
    public static final String GAME_START = "/game/start";

    public static final int TOKEN_FAILED = 10001;
    public static final int USER_NOT_EXIST = 10002;
    public static final int UNKNOWN_APP = 10003;
    public static final int GAME_NOT_FOUND = 10004;

    /** The app key SplashAdManager asks the start model for. */
    public static final String APP_KEY = "a3PGtdyNu5r7";
    public static final String WEB_GAME = "words_web";
    public static final String COCOS_GAME = "words_cocos";
    /** Above 1.1.0: the Cocos screen gives the game its custom commands. */
    public static final String COCOS_CORE_VERSION = "1.3.8";
    public static final String COCOS_GAME_VERSION = "1.0.0";
    public static final String MAIN_SETTING = "start.main";
    public static final String COCOS_SETTING = "start.cocos";

    private static final class User {
        final String userId;
        final boolean signedIn;
        String token;

        User(String userId, boolean signedIn) {
            this.userId = userId;
            this.signedIn = signedIn;
        }
    }

    private GameRoutes() {
    }

    public static void install(final StubServer server) {
        final Map<String, User> guests = new HashMap<>();
        final Map<String, User> live = new HashMap<>();
        final Map<String, User> expired = new HashMap<>();
        final AtomicInteger ids = new AtomicInteger();
        final boolean showMain = Boolean.getBoolean(MAIN_SETTING);
        final boolean guestCocos = Boolean.getBoolean(COCOS_SETTING);

        server.route(SILENT, request -> {
            synchronized (live) {
                User user = live.get(request.param("token"));
                if (user == null) {
                    return refuseToken(request.param("token"), expired);
                }
                return ok(userJson(login(user, live, ids)));
            }
        });
        server.route(GUEST, request -> {
            synchronized (live) {
                String device = request.param("device_code");
                User user = guests.get(device);
                if (user == null) {
                    user = new User("guest" + ids.incrementAndGet(), false);
                    guests.put(device, user);
                }
                return ok(userJson(login(user, live, ids)));
            }
        });
        server.route(SIGN_IN, request -> {
            synchronized (live) {
                User user = new User(request.param("login_type") + ids.incrementAndGet(), true);
                return ok(userJson(login(user, live, ids)));
            }
        });
        server.route(LOGOUT, request -> {
            synchronized (live) {
                User user = live.remove(request.param("token"));
                if (user == null) {
                    return refuse(TOKEN_FAILED);
                }
                expired.put(user.token, user);
                user.token = null;
                return ok(null);
            }
        });
        server.route(GAME_INFO, request -> {
            synchronized (live) {
                User user = live.get(request.param("token"));
                if (user == null) {
                    return refuseToken(request.param("token"), expired);
                }
                boolean cocos = user.signedIn || guestCocos;
                String gameId = cocos ? COCOS_GAME : WEB_GAME;
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("game_id", gameId);
                info.put("token", gameToken(gameId, user));
                info.put("game", entity(server, gameId, user));
                if (cocos) {
                    info.put("detail", cocosDetail(server));
                }
                return ok(info);
            }
        });
        server.route(GAME_DETAIL, request -> {
            synchronized (live) {
                User user = live.get(request.param("access_token"));
                if (user == null) {
                    return refuseToken(request.param("access_token"), expired);
                }
                String gameId = request.param("app_id");
                if (!WEB_GAME.equals(gameId) && !COCOS_GAME.equals(gameId)) {
                    return refuse(GAME_NOT_FOUND);
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("token", gameToken(gameId, user));
                result.put("game", entity(server, gameId, user));
                return ok(result);
            }
        });
        // The start model: the game opens straight in its own screen (show_main false), or with start.main
        // the main screen with its tabs; no splash ad.
        server.route(GAME_START, request -> {
            if (!APP_KEY.equals(request.param("app_key"))) {
                return refuse(UNKNOWN_APP);
            }
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("app_id", WEB_GAME);
            config.put("splash_ad_id", "");
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("show_main", showMain);
            if (showMain) {
                model.put("home_tabs", MainRoutes.homeTabs(server));
            }
            model.put("config", config);
            return ok(model);
        });
    }

    /** Gives a user without a live token a new one; a user logged in keeps the one it has. */
    private static User login(User user, Map<String, User> live, AtomicInteger ids) {
        if (user.token == null) {
            user.token = "tk" + ids.incrementAndGet() + "_" + user.userId;
            live.put(user.token, user);
        }
        return user;
    }

    private static Map<String, Object> userJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user_id", user.userId);
        json.put("token", user.token);
        return json;
    }

    private static String gameToken(String gameId, User user) {
        return "gt_" + gameId + "_" + user.userId;
    }

    private static Map<String, Object> entity(StubServer server, String gameId, User user) {
        Map<String, Object> game = new LinkedHashMap<>();
        game.put("token", gameToken(gameId, user));
        game.put("url", WebRoutes.pageUrl(server, gameId));
        return game;
    }

    private static Map<String, Object> cocosDetail(StubServer server) throws IOException {
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("app_id", COCOS_GAME);
        app.put("version", COCOS_GAME_VERSION);
        app.put("url", server.baseUrl() + CocosRoutes.GAME + "?app_id=" + COCOS_GAME + "&version=" + COCOS_GAME_VERSION);
        app.put("hash", CocosRoutes.md5(CocosRoutes.gamePackage(COCOS_GAME, COCOS_GAME_VERSION)));
        Map<String, Object> core = new LinkedHashMap<>();
        core.put("version", COCOS_CORE_VERSION);
        core.put("url", server.baseUrl() + CocosRoutes.CORE + "?version=" + COCOS_CORE_VERSION);
        core.put("hash", CocosRoutes.md5(CocosRoutes.coreZip(COCOS_CORE_VERSION)));
        Map<String, Object> jump = new LinkedHashMap<>();
        jump.put("url", WebRoutes.pageUrl(server, COCOS_GAME));
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("game_app_info", app);
        detail.put("cocos_core_info", core);
        detail.put("jump_game_info", jump);
        detail.put("js_sdk_url", server.baseUrl() + CocosRoutes.SDK);
        return detail;
    }

    private static StubServer.Response ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("message", "ok");
        answer.put("data", data);
        return StubServer.json(answer);
    }

    /** No token or an expired one: log in again; a token never handed out: no such user. */
    private static StubServer.Response refuseToken(String token, Map<String, User> expired) {
        return refuse(token == null || token.isEmpty() || expired.containsKey(token) ? TOKEN_FAILED : USER_NOT_EXIST);
    }

    private static StubServer.Response refuse(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", code == TOKEN_FAILED ? "token expired" : code == USER_NOT_EXIST ? "no such user"
                : code == GAME_NOT_FOUND ? "no such game" : "unknown app");
        return StubServer.json(answer);
    }
}
