// Stands in for the game server's user-label questionnaire (ConfigRequest.getUserLabel and
// submitUserLabel): serves the questions and records each user's answers.
package com.norvarel.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * "/user_label/exercise" answers the questions in the Exercise / Topic / Answer shape, with
 * answer_flag set once the user (known by the request's token) has answered; "/user_label/answer"
 * takes the form field "answers" (a JSON list of chosen {subject, answer}) and records it when it
 * holds exactly one offered option of every question. A request without a token is refused with
 * code 10001 (token failed), answers that do not fit the questions with code 10010.
 */
public final class UserLabelRoutes {

    public static final String EXERCISE = "/user_label/exercise";
    public static final String ANSWER = "/user_label/answer";
    public static final int CODE_TOKEN_FAILED = GameRoutes.TOKEN_FAILED;
    public static final int CODE_BAD_ANSWERS = 10010;

    /** The questions: type 1 is the sex question, whose answer "1" means man. */
    static final List<Map<String, Object>> TOPICS = Arrays.asList(
            topic(1, "你的性别", "男", "1", "女", "2"),
            topic(2, "你的年龄", "18岁以下", "age_1", "18-30岁", "age_2", "30岁以上", "age_3"),
            topic(2, "你喜欢的游戏", "消除", "like_1", "答题", "like_2", "养成", "like_3"));

    private UserLabelRoutes() {
    }

    public static void install(StubServer server) {
        final Map<String, List<Map<String, String>>> answers = new ConcurrentHashMap<>();
        server.route(EXERCISE, request -> {
            String token = request.param("token");
            if (token == null || token.isEmpty()) {
                return answer(CODE_TOKEN_FAILED, "token failed", null);
            }
            Map<String, Object> exercise = new HashMap<>();
            exercise.put("title", "选择你的兴趣");
            exercise.put("student_flag", false);
            exercise.put("answer_flag", answers.containsKey(token));
            exercise.put("topic_list", TOPICS);
            return answer(0, "ok", exercise);
        });
        server.route(ANSWER, request -> {
            String token = request.param("token");
            if (token == null || token.isEmpty()) {
                return answer(CODE_TOKEN_FAILED, "token failed", null);
            }
            List<Map<String, String>> chosen;
            try {
                chosen = new Gson().fromJson(request.param("answers"),
                        new TypeToken<List<Map<String, String>>>() { }.getType());
            } catch (JsonParseException e) {
                chosen = null;
            }
            if (chosen == null || !fitsTopics(chosen)) {
                return answer(CODE_BAD_ANSWERS, "answers do not fit the questions", null);
            }
            answers.put(token, chosen);
            return answer(0, "ok", null);
        });
    }

    /** One chosen option per question, each an option that question offers. */
    private static boolean fitsTopics(List<Map<String, String>> chosen) {
        if (chosen.size() != TOPICS.size()) {
            return false;
        }
        for (Map<String, Object> topic : TOPICS) {
            int found = 0;
            for (Object option : (List<?>) topic.get("subject_list")) {
                if (chosen.contains(option)) {
                    found++;
                }
            }
            if (found != 1) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> topic(int type, String title, String... options) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < options.length; i += 2) {
            Map<String, String> option = new HashMap<>();
            option.put("subject", options[i]);
            option.put("answer", options[i + 1]);
            list.add(option);
        }
        Map<String, Object> topic = new HashMap<>();
        topic.put("type", type);
        topic.put("title", title);
        topic.put("subject_list", list);
        return topic;
    }

    private static StubServer.Response answer(int code, String message, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("data", data);
        return StubServer.json(body);
    }
}
