/*
 * Listens to the accelerometer between onResume and onPause and calls the registered
 * OnShakeListener when a shake is detected. onResume registers this object with the sensor
 * service, so the caller must pair it with onPause to unregister.
 */
package com.talvifen.doorapp.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇检测：加速度超过阈值时回调，两次回调至少间隔1秒
 */
public class ShakeUtils implements SensorEventListener {

    /**
     * Compared against each axis separately, in m/s². Gravity alone is about 9.8 on the vertical
     * axis, so a device at rest stays below this value.
     */
    private static final float SHAKE_THRESHOLD = 15f;
    private static final long SHAKE_INTERVAL = 1000;

    private SensorManager mSensorManager;
    private OnShakeListener mOnShakeListener;
    /**
     * Starts at 0, so the first shake always passes the interval check.
     */
    private long mLastShakeTime;

    public ShakeUtils(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        mOnShakeListener = onShakeListener;
    }

    public void onResume() {
        // A device with no accelerometer or no sensor service never registers the listener, so no
        // shakes are reported.
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onPause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float[] values = event.values;
        long now = System.currentTimeMillis();
        // Any single axis beyond 15 counts. For example, values (3, 16.2, 9) trigger, but a second
        // spike 800 ms later is ignored because 800 is not over 1000.
        if ((Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
                || Math.abs(values[2]) > SHAKE_THRESHOLD) && now - mLastShakeTime > SHAKE_INTERVAL) {
            mLastShakeTime = now;
            if (mOnShakeListener != null) {
                mOnShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
