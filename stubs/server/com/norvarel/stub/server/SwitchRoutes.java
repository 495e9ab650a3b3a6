// Stands in for the A/B switch server (switch.example, switch-test.example) that
// SwitchConfigLoader asks at start: GET /v1/getFlags answers ApiResponse2<AppConfigModel>, the
// flags it keeps for the requesting app.
package com.norvarel.stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The flags of the app {@link #APP_ID}, feature name to enable (1 on, 0 off). A request names the
 * app (app_id) and may name the features it wants (extra, comma-separated; all when absent). With
 * use_ab=1 each feature carries its experiment id ("exp_" + name) and ab_result lists the
 * experiments the answer took part in. Another app id is refused with code 1001.
 */
public final class SwitchRoutes {

    public static final String PATH = "/v1/getFlags";

    /** GameApplication's app id. */
    public static final String APP_ID = "YOUR_APP_ID";

    public static final Map<String, Integer> FLAGS;

    static {
        Map<String, Integer> flags = new LinkedHashMap<>();
        flags.put("open_privacy_protect", 1);
        flags.put("open_login_wechat", 0);
        flags.put("open_teen_protect", 0);
        flags.put("open_screen_prefetch", 0);
        flags.put("cold_start_report", 1);
        flags.put("cold_start_version", 0);
        flags.put("cold_start_shell_async", 0);
        flags.put("cold_start_inno_async", 0);
        flags.put("index_top_menu", 1);
        flags.put("common_by_dtu", 0);
        flags.put("flag_bubble_exchange", 1);
        FLAGS = Collections.unmodifiableMap(flags);
    }

    private SwitchRoutes() {
    }

    public static void install(StubServer server) {
        server.route(PATH, request -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            if (!APP_ID.equals(request.param("app_id"))) {
                answer.put("code", 1001);
                answer.put("message", "unknown app " + request.param("app_id"));
                return StubServer.json(answer);
            }
            String extra = request.param("extra");
            List<String> wanted = extra == null || extra.isEmpty() ? null : Arrays.asList(extra.split(","));
            boolean ab = "1".equals(request.param("use_ab"));
            Map<String, Object> features = new LinkedHashMap<>();
            List<String> testIds = new ArrayList<>();
            for (Map.Entry<String, Integer> flag : FLAGS.entrySet()) {
                if (wanted != null && !wanted.contains(flag.getKey())) {
                    continue;
                }
                Map<String, Object> feature = new LinkedHashMap<>();
                feature.put("name", flag.getKey());
                feature.put("enable", flag.getValue());
                if (ab) {
                    feature.put("use_exp_id", "exp_" + flag.getKey());
                    testIds.add("exp_" + flag.getKey());
                }
                features.put(flag.getKey(), feature);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("features", features);
            if (ab) {
                data.put("ab_result", Collections.singletonMap("test_ids", testIds));
            }
            answer.put("code", 0);
            answer.put("data", data);
            return StubServer.json(answer);
        });
    }
}
