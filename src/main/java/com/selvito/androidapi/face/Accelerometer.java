package com.selvito.androidapi.face;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows how the phone is held. getDirection gives the orientation code the trackers take: the
 * number of quarter turns counter-clockwise that bring a back camera frame upright.
 */
public class Accelerometer implements SensorEventListener {

	/**
	 * Until the sensor reports, the phone is taken as held upright.
	 */
	private static volatile int direction = 3;

	private SensorManager sensorManager;
	private boolean started = false;

	public Accelerometer(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		if (started) return;
		started = sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		if (!started) return;
		sensorManager.unregisterListener(this);
		started = false;
	}

	/**
	 * 3 upright, 0 turned to the left (top at the left), 1 upside down, 2 turned to the right.
	 */
	public static int getDirection() {
		return direction;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		// Lying flat (gravity mostly on z) keeps the last direction.
		if (Math.abs(x) < 3 && Math.abs(y) < 3) return;
		if (Math.abs(x) > Math.abs(y)) {
			direction = x > 0 ? 0 : 2;
		} else {
			direction = y > 0 ? 3 : 1;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
