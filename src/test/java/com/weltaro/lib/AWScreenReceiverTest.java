/*
 * Registers a listener on the single AWScreenReceiver and checks that isActive follows an
 * activity's start and stop. It then sends screen broadcasts at set gaps and checks isActive and
 * the order in which the listener hears them.
 */
package com.weltaro.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** A sandbox of its own (instrumentedPackages): the receiver is made once per process, at start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.weltaro.lib")
public class AWScreenReceiverTest {

    @Test
    public void activeFollowsTheActivitiesAndAScreenOffRightAfterTheLastStop() {
        AWScreenReceiver receiver = AWScreenReceiver.getInstance();
        StringBuilder heard = new StringBuilder();
        receiver.setListener(new AWScreenReceiver.ScreenListener() {
            public void onScreenOn() {
                heard.append("on ");
            }

            public void onScreenOff() {
                heard.append("off ");
            }

            public void onUserPresent() {
                heard.append("present ");
            }
        });
        // Inactive before any activity starts.
        assertFalse(receiver.isActive());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(receiver.isActive());
        screen.pause().stop();
        assertFalse(receiver.isActive());
        // A screen-off 600 ms after the last stop leaves the receiver active; a user-present right
        // after turns it off, and a screen-off 1000 ms later leaves it off.
        assertTrue(send(600, Intent.ACTION_SCREEN_OFF));
        assertFalse(send(0, Intent.ACTION_USER_PRESENT));
        assertFalse(send(1000, Intent.ACTION_SCREEN_OFF));
        send(0, Intent.ACTION_SCREEN_ON);
        // Each of the four broadcasts reaches the listener, in the order sent.
        assertEquals("off present off on ", heard.toString());
    }

    /** isActive() after the screen broadcast, sent the given time after the previous one. */
    private static boolean send(long afterMillis, String action) {
        // Moves the clock by afterMillis, sends the broadcast, then runs the main looper so that
        // it is delivered before isActive is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return AWScreenReceiver.getInstance().isActive();
    }
}
