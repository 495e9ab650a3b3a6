/*
 * Computes a compass heading in degrees and passes it to JNI.pushCompassChange. start registers
 * one listener for both the accelerometer and the magnetometer at a 200 ms period. Each event
 * stores a copy of that sensor's values and posts a message, and the handler works out the heading
 * once both readings exist. stop unregisters both sensors, and running lets startIfStopped skip
 * registering twice.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.cocos.game.JNI;

public final class CompassHelper {

    public static boolean running = false;

    private static final SensorEventListener compassListener = new SensorEventListener() {

        private float[] rotationMatrix = new float[9];
        private float[] orientation = new float[3];
        private float[] gravity = null;
        private float[] geomagnetic = null;

        // Handler() binds to the Looper of the thread that first initializes CompassHelper, so the
        // heading is computed on that thread rather than inside the sensor callback.
        private Handler handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                if (gravity != null && geomagnetic != null) {
                    // When getRotationMatrix returns false, the readings give no usable rotation
                    // and no heading is sent.
                    if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                        SensorManager.getOrientation(rotationMatrix, orientation);
                        // orientation[0] is the azimuth in radians, from -π to π. Adding 360
                        // before the modulo maps it into 0–360, so -π/2 becomes -90 + 360 = 270.
                        float compassValue = (float) ((180 * orientation[0] / Math.PI + 360) % 360);
                        JNI.pushCompassChange(compassValue);
                    }
                }
            }
        };

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copied so the stored reading stays fixed even if the event's array is
                    // reused.
                    gravity = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = event.values.clone();
                    break;
                default:
            }
            // A message is posted for every event of either sensor, so headings come at roughly
            // the combined rate of both.
            handler.sendEmptyMessage(0);
        }
    };

    public static void start(final Activity activity) {
        try {
            SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                running = true;
                mSensorManager.registerListener(compassListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 200000);
                mSensorManager.registerListener(compassListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 200000);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startIfStopped(Activity activity) {
        if (!running) {
            start(activity);
        }
    }

    public static void stop(final Activity activity, final boolean _running) {
        try {
            SensorManager mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                running = _running;
                mSensorManager.unregisterListener(compassListener);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
