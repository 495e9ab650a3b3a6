// Stands in for the game server's main-screen requests (game-api.example): the red-dot config
// (dot/info), each user's dot states (dot/show), dot reports (dot/set), the exit popup's stay
// config (config/stay), and the pages of the main screen's tabs (tab/<type>).
package com.norvarel.stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The red dots: one node per tab type, the task tab's with two children. The game tab has a game
 * label, the video tab a video dot with text, the task and home tabs a task dot; the game and video
 * nodes are reported when their tab is left (report type 2). Every user (token) starts with all
 * dots ready; a report (dot/set) clears the reported dots of that user for good. A request without
 * a token is refused (code 10001), a report of an unknown id too (code 1).
 */
public final class MainRoutes {

    /** The tabs in the order the start model lists them. */
    public static final String[] TAB_TYPES = {"game", "home", "task", "video"};

    private MainRoutes() {
    }

    public static void install(StubServer server) {
        // each token's cleared dot ids
        Map<String, List<String>> cleared = new ConcurrentHashMap<>();
        server.route("/dot/info", request -> answer(request, dotTree(false)));
        server.route("/dot/show", request -> {
            List<Map<String, Object>> shown = new ArrayList<>();
            List<String> gone = cleared.getOrDefault(String.valueOf(request.param("token")), new ArrayList<>());
            for (Map<String, Object> node : flatten(dotTree(true))) {
                if (!gone.contains(node.get("id"))) {
                    shown.add(node);
                }
            }
            return answer(request, shown);
        });
        server.route("/dot/set", request -> {
            String ids = request.param("ids");
            if (isEmpty(request.param("token"))) {
                return error(GameRoutes.TOKEN_FAILED, "not logged in");
            }
            List<String> known = new ArrayList<>();
            for (Map<String, Object> node : flatten(dotTree(false))) {
                known.add((String) node.get("id"));
            }
            List<String> asked = ids == null ? new ArrayList<>() : Arrays.asList(ids.split(","));
            if (asked.isEmpty() || !known.containsAll(asked)) {
                return error(1, "unknown dot ids: " + ids);
            }
            cleared.computeIfAbsent(request.param("token"), t -> new CopyOnWriteArrayList<>()).addAll(asked);
            return answer(request, new HashMap<>());
        });
        server.route("/config/stay", request -> {
            Map<String, Object> stay = new HashMap<>();
            stay.put("title", "再玩一会儿");
            stay.put("message", "再玩3分钟可领100金币");
            return answer(request, stay);
        });
        for (String type : TAB_TYPES) {
            server.route("/tab/" + type, request -> new StubServer.Response(200, "text/html; charset=utf-8",
                    "<html><body><h1>" + type + "</h1></body></html>"));
        }
    }

    /**
     * The main screen's tabs of a start model ("home_tabs"), each page on this server.
     */
    public static Map<String, Object> homeTabs(StubServer server) {
        List<Map<String, Object>> tabs = new ArrayList<>();
        for (String type : TAB_TYPES) {
            Map<String, Object> tab = new LinkedHashMap<>();
            tab.put("type", type);
            tab.put("title", type.substring(0, 1).toUpperCase() + type.substring(1));
            tab.put("url", server.baseUrl() + "/tab/" + type);
            tabs.add(tab);
        }
        Map<String, Object> config = new HashMap<>();
        config.put("tabs", tabs);
        return config;
    }

    /**
     * The dot tree: with state, each node's ready flags and texts (the show answer), else its
     * config (type, report type, which dots it may show).
     */
    private static List<Map<String, Object>> dotTree(boolean state) {
        List<Map<String, Object>> task = new ArrayList<>();
        task.add(node("task_sign", 0, 0, false, true, null, null, state));
        task.add(node("task_daily", 0, 0, false, true, null, null, state));
        List<Map<String, Object>> tree = new ArrayList<>();
        tree.add(node("game", 0, 2, true, false, "Gift", null, state));
        tree.add(node("video", 1, 2, false, true, null, "+100", state));
        Map<String, Object> taskNode = node("task", 0, 0, false, true, null, null, state);
        if (!state) {
            taskNode.put("children", task);
        }
        tree.add(taskNode);
        tree.add(node("home", 0, 0, false, true, null, null, state));
        if (state) {
            tree.addAll(task);
        }
        return tree;
    }

    private static Map<String, Object> node(String id, int type, int reportType, boolean game, boolean dot,
                                            String gameText, String dotText, boolean state) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        if (state) {
            node.put("game_ready", game);
            node.put("dot_ready", dot);
            node.put("game_text", gameText);
            node.put("dot_text", dotText);
        } else {
            node.put("type", type);
            node.put("report_type", reportType);
            node.put("game_enabled", game);
            node.put("dot_enabled", dot);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> flatten(List<Map<String, Object>> nodes) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> node : nodes) {
            all.add(node);
            if (node.get("children") != null) {
                all.addAll(flatten((List<Map<String, Object>>) node.get("children")));
            }
        }
        return all;
    }

    private static StubServer.Response answer(StubServer.Request request, Object data) {
        if (isEmpty(request.param("token"))) {
            return error(GameRoutes.TOKEN_FAILED, "not logged in");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 0);
        answer.put("message", "ok");
        answer.put("data", data instanceof List ? wrap((List<?>) data) : data);
        return StubServer.json(answer);
    }

    private static Map<String, Object> wrap(List<?> dots) {
        Map<String, Object> data = new HashMap<>();
        data.put("dots", dots);
        return data;
    }

    private static StubServer.Response error(int code, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return StubServer.json(answer);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
