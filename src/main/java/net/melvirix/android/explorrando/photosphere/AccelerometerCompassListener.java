/*
 * Turns accelerometer and magnetometer readings into a device rotation matrix for the photosphere
 * renderer. Each sensor feeds its own median-filtered listener, which calls back
 * sensorNotification after every event. Once both listeners have values, the matrix is rebuilt,
 * adapted to the screen axes and passed to the renderer. start registers the listeners and stop
 * unregisters them.
 */
package net.melvirix.android.explorrando.photosphere;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;

public class AccelerometerCompassListener implements SensorsListener {
	// Listeners
	private final MedianFilteredSensorListener accelerationListener = new MedianFilteredSensorListener(this, 7);
	private final MedianFilteredSensorListener orientationListener = new MedianFilteredSensorListener(this, 7);

	// Sensors
	private final Sensor accelerationSensor;
	private final Sensor orientationSensor;
	private final SensorManager sensorManager;

	private final Display display;

	/**
	 * This 4x4 matrix is reused for every update, and the renderer copies its contents instead of
	 * keeping the array.
	 */
	private final float[] rotationMat = new float[16];

	private final PhotosphereRenderer photosphereRenderer;

	public AccelerometerCompassListener(final PhotosphereRenderer photosphereRenderer, final Display display, final SensorManager sensormanager,
			final Sensor accelerometer, final Sensor magnetic) {
		this.display = display;
		sensorManager = sensormanager;
		accelerationSensor = accelerometer;
		orientationSensor = magnetic;
		this.photosphereRenderer = photosphereRenderer;
	}

	/**
	 * Sensor changed notification !
	 */
	@Override
	public void sensorNotification(final Sensor sensor) {
		if ((photosphereRenderer != null) && (accelerationListener.getValues() != null) && (orientationListener.getValues() != null)) {
			// getRotationMatrix returns false when the readings give no valid orientation, and
			// then the renderer keeps its last matrix.
			if (SensorManager.getRotationMatrix(rotationMat, null, accelerationListener.getValues(), orientationListener.getValues())) {
				SensorsFactory.adjustScreenAxis(display, rotationMat);
				photosphereRenderer.setRotationMatrix(rotationMat);
			}
		}
	}

	/**
	 * start listening motions
	 */
	@Override
	public void start() {
		if (orientationSensor != null) {
			sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		if (accelerationSensor != null) {
			sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * stop listening motions
	 */
	@Override
	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(orientationListener);
			sensorManager.unregisterListener(accelerationListener);
		}
	}
}
