package com.weltaro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A sandbox of its own (instrumentedPackages): the receiver is made once per process, at start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.weltaro.lib")
public class AWScreenReceiverTest {

    @Test
    public void activeFollowsTheActivitiesAndAScreenOffRightAfterTheLastStop() {
        AWScreenReceiver receiver = AWScreenReceiver.getInstance();
        List<String> heard = new ArrayList<>();
        receiver.setListener(new AWScreenReceiver.ScreenListener() {
            @Override
            public void onScreenOn() {
                heard.add("on");
            }

            @Override
            public void onScreenOff() {
                heard.add("off");
            }

            @Override
            public void onUserPresent() {
                heard.add("present");
            }
        });
        assertFalse(receiver.isActive());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(receiver.isActive());
        screen.pause().stop();
        assertFalse(receiver.isActive());

        idle(Duration.ofMillis(600));
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(receiver.isActive());
        send(Intent.ACTION_USER_PRESENT);
        assertFalse(receiver.isActive());

        idle(Duration.ofMillis(1000));
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(receiver.isActive());
        send(Intent.ACTION_SCREEN_ON);
        assertEquals(Arrays.asList("off", "present", "off", "on"), heard);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void send(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
