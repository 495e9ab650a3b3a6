package com.norvarel.game.words;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;

import java.util.function.BooleanSupplier;

/** Waits for answers that arrive on the main looper (HTTP runs on worker threads). */
public final class Loopers {

    private Loopers() {
    }

    public static void idleUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The flags fetched by this start have been applied (the base library saved them). */
    public static void awaitFlags() throws InterruptedException {
        idleUntil("the flags", 10000, () -> !SharedPrefs.getString("key_switch_root").isEmpty());
    }
}
