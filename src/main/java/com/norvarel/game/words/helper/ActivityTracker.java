/*
 * Reports app and page usage events through EventReporter from activity lifecycle callbacks
 * registered on the Application. A single process-wide instance keeps one ActivityRecord per live
 * activity, keyed by its hashCode. Each record times its page from shown to hidden and reports a
 * leave event. Separately, the tracker times the whole foreground session. The session runs from
 * the first resume after being in the background until the current activity stops without a page
 * switch, or until the last activity is destroyed, and is reported as a stay event. A start event
 * is reported once, on the first activity creation after register.
 */
package com.norvarel.game.words.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.HashMap;

import com.norvarel.game.common.tracking.EventReporter;

public class ActivityTracker {
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String PAGE_ID = "game_sjels";
    private static final String EVENT_APP_START = "app_start";
    private static final String EVENT_APP_USE_IN_LONG = "per_use_long";
    private static final String EVENT_APP_USE_TIME = "alive_time";

    /**
     * True from the resume that starts a session until its usage is reported; a resume while true
     * keeps the existing session start times.
     */
    private boolean foreground = false;
    /**
     * Set when one activity resumes over another while in foreground, and cleared by the older
     * activity's stop.
     */
    private boolean activitySwitched = false;
    /**
     * hashCode of the most recently resumed activity; only its stop can end the session.
     */
    private int currentActivityHash;
    /**
     * Session start on the monotonic clock, used for the duration; resumeWallTime is the
     * wall-clock start sent as start_time.
     */
    private long resumeElapsed = 0;
    private long resumeWallTime = 0;
    /**
     * Limits the app_start event to the first activity created after register on this instance.
     */
    private boolean startReported = false;
    /**
     * Set when the last tracked activity is destroyed, so the next resume always restarts session
     * timing.
     */
    private boolean resetPending = false;
    /**
     * Per-activity page records keyed by Activity.hashCode; entries are added lazily by recordFor
     * and removed on destroy.
     */
    private SparseArray<ActivityRecord> records = new SparseArray<>();

    /**
     * Holder class defers creating the singleton until getInstance is first called.
     */
    private static class InstanceHolder {
        private static ActivityTracker instance = new ActivityTracker();
    }

    public static ActivityTracker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Marks the activity as shown, as the registered callbacks do when it resumes; screens call it
     * from onResume, and a repeat changes nothing.
     */
    public static void onActivityResumed(Activity activity) {
        getInstance().recordFor(activity).setVisible(true);
    }

    /**
     * A null app is ignored; each call registers another set of callbacks on the Application.
     */
    public void register(Application app) {
        if (app != null) {
            app.registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {

                        @Override
                        public void onActivityCreated(Activity activity, Bundle bundle) {
                            // Creates the page record at creation, so the destroy count below also
                            // includes activities that were never resumed.
                            recordFor(activity);
                            if (!startReported) {
                                startReported = true;
                                HashMap<String, String> args = new HashMap<String, String>();
                                args.put("start_time", String.valueOf(System.currentTimeMillis()));
                                args.put("app_id", APP_ID);
                                EventReporter.track2(PAGE_ID, EVENT_APP_START, "exposure", args);
                            }
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {

                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            recordFor(activity).setVisible(true);

                            // Remembers whether the resumed activity replaces another one in the
                            // foreground, so a stop from switching pages is not counted as leaving
                            // the app.
                            activitySwitched = foreground && (activity.hashCode() != currentActivityHash);
                            currentActivityHash = activity.hashCode();

                            // Session start example: the app is in the background and activity A
                            // resumes at elapsed 5000, so resumeElapsed becomes 5000; if B then
                            // resumes over A, foreground is already true and the start stays 5000.
                            if (!foreground || resetPending) {
                                resetPending = false;
                                resumeElapsed = SystemClock.elapsedRealtime();
                                resumeWallTime = System.currentTimeMillis();
                                foreground = true;
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            if (activity != null) {
                                // Hiding the page reports its leave event with the time since it
                                // was last shown.
                                recordFor(activity).setVisible(false);
                            }
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            // Example: A resumes, then B resumes over it (activitySwitched true,
                            // current is B). A stops and takes the else branch, clearing the flag.
                            // When B later stops, it matches current and the session is reported.
                            if (currentActivityHash == activity.hashCode()) {

                                if (!activitySwitched) {
                                    long stopElapsed = SystemClock.elapsedRealtime();
                                    long stopWallTime = System.currentTimeMillis();
                                    // Measured on the monotonic clock, so wall-clock changes
                                    // during the session do not alter use_time.
                                    long elapsed = (stopElapsed - resumeElapsed);

                                    foreground = false;
                                    reportUsage(elapsed, resumeWallTime, stopWallTime);
                                }
                            } else {
                                // The previous activity's stop completes the switch.
                                activitySwitched = false;
                            }
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity,
                                                                Bundle bundle) {

                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Uses the same hashCode key that recordFor stores under.
                            records.remove(activity.hashCode());

                            // Ends the session here when the last activity goes away while still
                            // counted as foreground, that is when no stop has reported it yet.
                            if (records.size() == 0 && foreground) {
                                long stopElapsed = SystemClock.elapsedRealtime();
                                long stopWallTime = System.currentTimeMillis();
                                long elapsed = (stopElapsed - resumeElapsed);
                                foreground = false;
                                reportUsage(elapsed, resumeWallTime, stopWallTime);
                            }
                            resetPending = (records.size() == 0);
                        }
                    });
        }
    }

    /**
     * Sends the session as a stay event: use_time in milliseconds of elapsed realtime, start and
     * end as epoch milliseconds.
     */
    private void reportUsage(long elapsed, long startWall, long endWall) {
        HashMap<String, String> argMap = new HashMap<String, String>();
        argMap.put("app_id", APP_ID);
        argMap.put("use_time", String.valueOf(elapsed));
        argMap.put("start_time", String.valueOf(startWall));
        argMap.put("end_time", String.valueOf(endWall));
        EventReporter.track2(PAGE_ID, EVENT_APP_USE_IN_LONG, "stay", argMap);
    }

    /**
     * Returns the stored record for this activity, creating and storing one the first time it is
     * seen; activities with equal hashCodes share one record.
     */
    private ActivityRecord recordFor(Activity activity) {
        int key = activity.hashCode();
        ActivityRecord record;
        if (records.get(key) != null) {
            record = records.get(key);
        } else {
            record = new ActivityRecord(activity, key);
            records.put(key, record);
        }
        return record;
    }

    /**
     * Per-page timing state; visible starts false, so the first setVisible(true) starts the page
     * timer.
     */
    class ActivityRecord {

        int hash;
        long resumeElapsed;
        long resumeWall;
        boolean visible;
        String simpleName;
        String className;

        ActivityRecord(Activity activity, int hash) {
            this.hash = hash;
            this.simpleName = activity.getClass().getSimpleName();
            this.className = activity.getClass().getName();
        }

        /**
         * Only a change of state acts. Becoming visible stores both start times. Becoming hidden
         * reports a leave event under the activity's simple name, with page_path set to its full
         * class name.
         */
        public void setVisible(boolean visible) {
            if (this.visible != visible) {
                if (visible) {
                    resumeElapsed = SystemClock.elapsedRealtime();
                    resumeWall = System.currentTimeMillis();
                } else {
                    long currentWall = System.currentTimeMillis();
                    long currentElapsed = SystemClock.elapsedRealtime();
                    long elapsed = currentElapsed - resumeElapsed;
                    HashMap<String, String> argMap = new HashMap<String, String>();
                    argMap.put("app_id", APP_ID);
                    argMap.put("use_time", String.valueOf(elapsed));
                    argMap.put("show_time", String.valueOf(resumeWall));
                    argMap.put("hide_time", String.valueOf(currentWall));
                    argMap.put("page_path", className);
                    EventReporter.track2(simpleName, EVENT_APP_USE_TIME, "leave", argMap);
                    // Moves the start times to the hide moment; the next show overwrites them
                    // again.
                    resumeElapsed = currentElapsed;
                    resumeWall = currentWall;
                }
                this.visible = visible;
            }
        }
    }
}
