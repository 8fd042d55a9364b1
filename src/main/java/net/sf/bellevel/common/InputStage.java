package net.sf.bellevel.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import javax.microedition.khronos.opengles.GL11;

/**
 * Keeps the latest accelerometer reading; the SequenceView registers it as the accelerometer's
 * listener while it runs.
 */
public class InputStage extends Stage implements SensorEventListener {
	private final Float3 acceleration = new Float3();

	/**
	 * Copies the latest reading, in m/s^2 along the device's axes, into result.
	 */
	public synchronized Float3 getAcceleration(Float3 result) {
		return result.set(acceleration);
	}

	public synchronized void onSensorChanged(SensorEvent event) {
		acceleration.set(event.values[0], event.values[1], event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void execute(float time, float dt, GL11 gl) {
	}
}
