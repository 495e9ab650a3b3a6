/*
 * Collects cold-start timings in static state and sends them as one tracking event once
 * asynchronous work has reported in. Each recordColdStart call after the first stores the time
 * since the previous call under the next step name. putAsyncParam adds timings from async tasks
 * and bumps a counter. initConfig decides how many async results to wait for. startReport then
 * stamps an end time and starts a daemon timer whose ReportTask checks every two seconds whether
 * the counts match. When they do, the timer is cancelled and reportColdStart merges build info,
 * async values, business values and extra fields into the event.
 */
package com.norvarel.open.qbase.sparkreport;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norvarel.framework.core.utils.ProcessUtils;
import com.norvarel.open.qbase.config.AppConfig;
import com.norvarel.platform.datatracker.DataTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 冷启动步骤上报
 */
public class ColdStartReporter {

    public static boolean isStarted() {
        return started;
    }

    private static void setStarted(boolean hasStarted) {
        started = hasStarted;
    }

    /**
     * Names for the timed steps, in call order: the n-th interval recorded by recordColdStart goes
     * under the n-th name, and intervals past these sixteen are dropped.
     */
    private static final String[] STEP_NAMES = {
            "attach_base_context", "multi_dex", "between_attach_and_create",
            "cold_start_report_util_init", "data_tracker", "oa_id", "user_info",
            "inno_sdk", "player", "router", "share",
            "qruntime_fast_init", "cpc", "perf", "shell_ad",
            "fast_login"
    };

    /**
     * Index of the next unused step name; it is also shown in the debug log.
     */
    private static int stepIndex = 0;
    /**
     * Time of the previous recordColdStart call; zero means none has happened yet, which makes the
     * next call record the launch time instead of an interval.
     */
    private static long lastTimeMillis;

    /**
     * Values sent with the event, built up across recordColdStart, startReport and
     * reportColdStart.
     */
    private static final HashMap<String, Object> reportParams = new HashMap<>();
    private static final ConcurrentHashMap<String, Object> asyncParams = new ConcurrentHashMap<>();

    /**
     * Number of putAsyncParam calls so far, compared with the size of asyncTasks to decide when to
     * report.
     */
    private static AtomicInteger asyncCount = new AtomicInteger(0);
    private static final HashMap<String, Object> bizLogMap = new HashMap<>();

    private static String coldStartVersion;

    /**
     * Sets how many async results the report waits for: v0 adds none, while v1 and any other
     * version add the late runtime init, and each enabled async SDK flag adds one more. Each call
     * appends again, so a second call raises the count the report waits for.
     */
    public static void initConfig() {
        coldStartVersion = AppConfig.getColdStartVersion();
        switch (coldStartVersion) {
            case "v0":
                break;
            case "v1":
                asyncTasks.add("qruntime_late_init");
                break;
            default:
                asyncTasks.add("qruntime_late_init");
                break;

        }
        if (AppConfig.isShellSdkInitAsync()) {
            asyncTasks.add("shell_ad_init_async");
        }

        if (AppConfig.isInnoSdkInitAsync()) {
            asyncTasks.add("inno_sdk_async");
        }
    }

    public static boolean isVersionZero() {
        // Reads the version lazily when initConfig has not run yet.
        if (TextUtils.isEmpty(coldStartVersion)) {
            coldStartVersion = AppConfig.getColdStartVersion();
        }
        return "v0".equals(coldStartVersion);
    }

    public static boolean isVersionOne() {
        if (TextUtils.isEmpty(coldStartVersion)) {
            coldStartVersion = AppConfig.getColdStartVersion();
        }
        return "v1".equals(coldStartVersion);
    }

    public static void recordColdStart() {
        // The first call stores its own time as launch_time; each later call stores the gap since
        // the previous call. For example, calls at 1000 and 1250 ms give launch_time "1000", then
        // attach_base_context "250".
        long currentTime = System.currentTimeMillis();
        long interval = lastTimeMillis == 0 ? 0 : currentTime - lastTimeMillis;
        if (lastTimeMillis != 0) {
            recordStep(interval + "");
        } else {
            recordLaunchTime(currentTime);
        }
        lastTimeMillis = currentTime;
        Log.d("cold start " + stepIndex, " ---- " + lastTimeMillis + " --- " + interval);
    }

    // 记录异步task耗时
    public static void putAsyncParam(String key, String value) {
        // Every call counts toward the wait, even one that overwrites an existing key, so a task
        // that reports twice is counted twice.
        asyncParams.put(key, value);
        asyncCount.incrementAndGet();
    }

    private static Timer reportTimer;
    private static List<String> asyncTasks = new ArrayList<>();

    private static boolean started = false;

    // 开始上报
    public static void startReport(Context context) {
        // Marked started even when reporting is disabled and no timer is created.
        setStarted(true);
        if (AppConfig.isSparkReportEnabled()) {
            reportParams.put("end_time", System.currentTimeMillis() + "");
            Log.d("sparkReport", "asyncCount: " + asyncCount.get() + " count: " + stepIndex + "version:" + AppConfig.getColdStartVersion());
            // A daemon timer, so it does not keep the process alive.
            reportTimer = new Timer(true);
            TimerTask reportTask = new ReportTask(context);
            // Runs the check 2 seconds later and every 2 seconds after, until the counts match and
            // the report is sent.
            reportTimer.schedule(reportTask, 2000, 2000);
        }
    }

    /**
     * Timer job that picks the wait rule from the business model and sends the report once its
     * counts line up.
     */
    public static class ReportTask extends TimerTask {
        private Context context;

        public ReportTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Log.d("ReportTask", "bizLogMap: " + bizLogMap.size());
            BizReportModel model = AppConfig.getBizReportModel();
            // No model means REPORT_AUTO; REPORT_UNTIL_ASYNC_FINISH also falls through to the
            // plain async check.
            BizReportModel.ReportStrategy strategy = model == null ? BizReportModel.ReportStrategy.REPORT_AUTO : model.strategy;
            switch (strategy) {
                case REPORT_AUTO:
                    checkAsync();
                    break;
                case REPORT_AFTER_ACTIVITY_ON_START:
                    checkAsyncWithModel(model);
                    break;
                default:
                    checkAsync();
                    break;
            }
        }

        private void checkAsyncWithModel(BizReportModel model) {
            int extraCount = model == null ? 0 : model.expectedCount;
            // For example, a model expecting 2 with 3 async tasks waits until business entries
            // plus async results reach 5. The test is equality, so a total that passes 5 never
            // matches and the timer keeps firing.
            int expectedCount = extraCount + asyncTasks.size();
            //业务另外声明了自己需要上报的计数，另算上异步初始化的计数
            if (bizLogMap.size() + asyncCount.get() == expectedCount) {
                reportTimer.cancel();
                reportColdStart(context);
            }
        }

        private void checkAsync() {
            // Only async results count here. With v0 and both SDK flags off the target is zero, so
            // the first check reports at once if nothing has called putAsyncParam.
            if (asyncCount.get() == asyncTasks.size()) {
                reportTimer.cancel();
                reportColdStart(context);
            }
        }
    }

    private static void recordStep(String timeCost) {
        // Stops at the last name so extra calls do not index past the array.
        if (stepIndex > STEP_NAMES.length - 1) {
            return;
        }
        reportParams.put(STEP_NAMES[stepIndex++], timeCost);
    }


    private static void recordLaunchTime(long start) {
        reportParams.put("launch_time", start + "");
    }

    private static void reportColdStart(Context context) {
        reportParams.put("spark_version", AppConfig.getSparkVersion());
        reportParams.put("process", ProcessUtils.getProcessName(context));
        reportParams.put("cold_start_version", AppConfig.getColdStartVersion());
        reportParams.put("is_shell_sdk_init_async", AppConfig.isShellSdkInitAsync() + "");
        reportParams.put("is_inno_sdk_init_async", AppConfig.isInnoSdkInitAsync() + "");
        reportParams.put("native_id", AppConfig.getNativeId());
        reportParams.put("build_type", AppConfig.getBuildType());
        // Merged in this order, so a business value replaces an async value of the same key and an
        // extra-info value replaces both.
        reportParams.putAll(asyncParams);
        if (!bizLogMap.isEmpty()) {
            reportParams.putAll(bizLogMap);
        }

        Map<String, Object> extraParams = AppConfig.getExtraReportInfo();
        if (extraParams != null) {
            reportParams.putAll(extraParams);
        }

        // Sends all collected values as the extension data of a single event.
        DataTracker.newInnoEvent().topic("mid_allspark")
                .platform("android").page("cold_start_application").event("allspark_cold_start")
                .extendInfo(reportParams).track();
    }
}
