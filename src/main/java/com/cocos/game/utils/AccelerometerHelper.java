/*
 * Streams device acceleration with gravity removed to JNI.pushAccelerometer. One static listener
 * keeps a running gravity estimate. start registers that listener with the SensorManager at a
 * chosen interval, and stop unregisters it. The running flag and the stored interval let
 * startDefault register again only when nothing is active, and every caller shares this one
 * registration.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cocos.game.JNI;

public final class AccelerometerHelper {

    public static boolean running = false;
    /**
     * The last interval passed to start, in milliseconds. startDefault reuses it, so it is 200
     * until start is first called.
     */
    public static int intervalMs = 200;
    private static int delayMicros;

    private static final SensorEventListener accelerometerListener = new SensorEventListener() {

        // This estimate carries over between events and across stop and start, because the
        // listener object is created once.
        private float gravity[] = new float[3];
        private float linearAcceleration[] = new float[3];

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low-pass filter to isolate gravity.
                final float alpha = 0.8f;
                // Each axis keeps 80% of the old estimate and adds 20% of the new reading.
                // Starting from 0, a first z reading of 9.8 gives gravity 1.96 and linear
                // acceleration 7.84, so the output settles only after several events.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                // Remove the gravity contribution with the high pass filter.
                linearAcceleration[0] = event.values[0] - gravity[0];
                linearAcceleration[1] = event.values[1] - gravity[1];
                linearAcceleration[2] = event.values[2] - gravity[2];
                JNI.pushAccelerometer(linearAcceleration[0], linearAcceleration[1], linearAcceleration[2]);
            }
        }
    };

    public static void start(Activity activity, int _intervalMs) {
        try {
            SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                running = true;
                intervalMs = _intervalMs;
                // The sensor API takes a sampling period in microseconds, so 200 ms becomes
                // 200000.
                delayMicros = _intervalMs * 1000;
                mSensorManager.registerListener(accelerometerListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delayMicros);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDefault(Activity activity) {
        if (!running) {
            start(activity, intervalMs);
        }
    }

    public static void stop(final Activity activity, final boolean _running) {
        try {
            SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                // Passing true unregisters the listener but leaves running set, so a later
                // startDefault does nothing. Passing false lets startDefault register again.
                running = _running;
                mSensorManager.unregisterListener(accelerometerListener);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
