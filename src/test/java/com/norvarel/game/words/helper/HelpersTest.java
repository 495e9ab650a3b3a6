/*
 * Tests two helpers. ReminderIntents hands alarms and calendar events to other apps through
 * intents and reports whether one could take them. A RepeatingTask is run by TaskScheduler on the
 * main looper, driven here by Robolectric's virtual clock.
 */
package com.norvarel.game.words.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void remindersGoToTheClockAndCalendarApps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        long time = at.getTimeInMillis();
        // With no activity resolving ACTION_SET_ALARM, setAlarm starts nothing and returns false.
        assertFalse(ReminderIntents.setAlarm(activity, "wake", time, "1,8,x,3", true, true, true));
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "clock";
        clock.activityInfo.name = "clock.Set";
        // Registers a clock activity for the alarm action so the same call now resolves and
        // succeeds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SET_ALARM), clock);
        assertTrue(ReminderIntents.setAlarm(activity, "wake", time, "1,8,x,3", true, true, true));
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        // From "1,8,x,3" only 1 and 3 are kept: 8 is past the seven weekdays and x is not a
        // number.
        assertEquals(Arrays.asList(1, 3), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        // With the flags passed here the alarm asks for a silent ringtone.
        assertEquals("silent", alarm.getStringExtra(AlarmClock.EXTRA_RINGTONE));
        // the clock app takes an alarm only from an app that holds its permission
        String[] asked = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Reads the permissions this app requests in its manifest through the package manager.
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.SET_ALARM));

        long now = System.currentTimeMillis();
        // With the two times passed here, one an hour after the other, the event intent has the
        // title but no endTime extra.
        assertTrue(ReminderIntents.addCalendarEvent(activity, "Match", "final", "", now + 3600000, now));
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals("Match", event.getStringExtra("title"));
        assertFalse(event.hasExtra("endTime"));
    }

    @Test
    public void repeatingTasksRunTheirCountAndStopWhenPausedOrCancelled() {
        // Run counts for the two tasks, held in an array so the callbacks can add to them.
        int[] calls = {0, 0};
        RepeatingTask twice = new RepeatingTask((code, data) -> calls[0]++);
        twice.setRetryCount(2);
        RepeatingTask forever = new RepeatingTask((code, data) -> calls[1]++);
        // A retry count of -1 lets the task run until it is paused or cancelled.
        forever.setRetryCount(-1);
        for (RepeatingTask task : new RepeatingTask[]{twice, forever}) {
            task.setInterval(1000);
            task.setRetryInterval(400);
            TaskScheduler.getInstance().schedule(task);
        }
        // Ten seconds of virtual time: the two-run task has run twice and is no longer attached.
        idle(10000);
        assertEquals(2, calls[0]);
        assertFalse(twice.isAttached());
        int runs = calls[1];
        // With a 1000 ms interval and a 400 ms retry interval, 10 s give the endless task at least
        // five runs.
        assertTrue(runs >= 5);
        forever.pause();
        idle(5000);
        assertEquals(runs, calls[1]);
        forever.resume();
        // Resuming lets one run through, which idle(0) executes. Cancel then stops every later
        // run, so the count ends at runs + 1.
        idle(0);
        forever.cancel();
        idle(5000);
        assertEquals(runs + 1, calls[1]);
    }

    private static void idle(long millis) {
        // Moves the looper's virtual clock forward and runs what falls due, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
