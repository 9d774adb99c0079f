package net.melvirix.android.explorrando.photosphere;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;

/**
 * Gyroscope rotation is integrated step by step and pulled slowly toward the compass matrix, 98%
 * gyro and 2% compass for each sample.
 */
public class GyroscopeAccelerometerCompassListener implements SensorsListener {
	
	private long timestamp;

	// Listeners
	private final MedianFilteredSensorListener gyroscopeListener = new MedianFilteredSensorListener(this, 3);
	private final MedianFilteredSensorListener accelerationListener = new MedianFilteredSensorListener(this, 7);
	private final MedianFilteredSensorListener orientationListener = new MedianFilteredSensorListener(this, 15);

	// Sensors
	private final Sensor accelerationSensor;
	private final Sensor orientationSensor;
	private final Sensor gyroscopeSensor;
	private final SensorManager sensorManager;

	private final Display display;

	private final float[] compassRotationMat = new float[16];

	private float[] previousMat = new float[16];
	
	private boolean isCompassMatrixInitialized = false;

	private final PhotosphereRenderer photosphereRenderer;

	public GyroscopeAccelerometerCompassListener(final PhotosphereRenderer photosphereRenderer, final Display display,
			final SensorManager sensormanager, final Sensor accelerometer, final Sensor magnetic, final Sensor gyroscope) {
		Matrix.setIdentityM(previousMat, 0);
		timestamp = 0;

		this.display = display;
		sensorManager = sensormanager;
		accelerationSensor = accelerometer;
		orientationSensor = magnetic;
		gyroscopeSensor = gyroscope;
		this.photosphereRenderer = photosphereRenderer;
	}
	
	/*******************************************
	 * Utilities Functions
	 *******************************************/
	private static float[] complementaryFilter(float[] gyroMat, float w1, float[] compassMat, float w2) {
		for (int i = 0, l = gyroMat.length; i < l; i++) {
			gyroMat[i] = gyroMat[i] * w1 + compassMat[i] * w2;
		}
		return gyroMat;
	}

	// /////////////////////////////////////////////
	private void gyroscopeSensorNotification() {
		float[] deltaRotationVector = new float[3];
		// Before the first compass fix there is no matrix to blend with, so the event is skipped.
		if (isCompassMatrixInitialized && (photosphereRenderer != null) && (gyroscopeListener.getValues() != null) && (accelerationListener.getValues() != null)) {
			// This time step's delta rotation to be multiplied by the current rotation
			// after computing it from the gyro sample data.
			long gyroscopeCurrentTimestamp = gyroscopeListener.getTimestamp();
			// Converts the event timestamp delta from nanoseconds to seconds; for 10 ms between
			// events, 10,000,000 ns * 1e-9 / 2 gives 0.005, which is half the elapsed time.
			final float epsilon = 0.000000001f;
			// Axis of the rotation sample, not normalized yet.
			if (gyroscopeCurrentTimestamp != 0 && gyroscopeCurrentTimestamp > timestamp) {
				// This array is the median listener's own output buffer, so the scaling below also
				// rewrites its stored values.
				deltaRotationVector = gyroscopeListener.getValues();
				// Calculate the angular speed of the sample
				// The first event has no previous one to measure from, so it adds no rotation.
				float omegaMagnitude = timestamp == 0 ? 0f : 1f * (gyroscopeCurrentTimestamp - timestamp) * epsilon / 2;
	
				// Integrate around this axis with the angular speed by the timestep
				// in order to get a delta rotation from this sample over the timestep
				// We will convert this axis-angle representation of the delta rotation
				// into a quaternion before turning it into the rotation matrix.
	
				deltaRotationVector[0] = 1f * deltaRotationVector[0] * omegaMagnitude;
				deltaRotationVector[1] = 1f * deltaRotationVector[1] * omegaMagnitude;
				deltaRotationVector[2] = 1f * deltaRotationVector[2] * omegaMagnitude;
				timestamp = gyroscopeCurrentTimestamp;
			} 
			else {
				return;
			}
		} else {
			return;
		}
		// Concatenate the delta rotation we computed with the
		// current rotation in order to get the updated rotation.
		float[] deltaMat = new float[16];
		SensorManager.getRotationMatrixFromVector(deltaMat, deltaRotationVector);
		// Compute gyroscope current rotation matrix.
		final float[] nextMat = new float[16];
		android.opengl.Matrix.multiplyMM(nextMat,0,deltaMat,0, previousMat, 0);

		// Blend the gyroscope matrix with the compass matrix.
		final float freq = 0.98f;
		// The blend result stays as the state for the next step, so the compass correction builds
		// up over many samples.
		complementaryFilter(nextMat, freq, compassRotationMat, 0.02f);
		// get back to the next matrix as current Matrix
		previousMat = nextMat;

		// Update the photosphere in his new middle point
		final float[] mat = new float[nextMat.length];
		// The copy is rotated for the screen axis so that previousMat keeps the unrotated device
		// frame.
		System.arraycopy(nextMat, 0, mat, 0, nextMat.length);

		// Adjust screen orientation
		SensorsFactory.adjustScreenAxis(display, mat);

		photosphereRenderer.setRotationMatrix(mat);
	}

	private void magneticSensorNotification() {
		if ((accelerationListener.getValues() != null) && (orientationListener.getValues() != null)) {
			// The compass matrix is refreshed only on magnetometer events; accelerometer events do
			// not trigger a refresh.
			if (SensorManager.getRotationMatrix(compassRotationMat, null, accelerationListener.getValues(), orientationListener.getValues())) {
				isCompassMatrixInitialized = true;
			}
		}
	}

	/**
	 * Sensor changed notification !
	 */
	@Override
	public void sensorNotification(Sensor sensor) {
		final int sensorType = sensor.getType();
		if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticSensorNotification();
		} else if (sensorType == Sensor.TYPE_GYROSCOPE) {
			gyroscopeSensorNotification();
		}
	}

	/**
	 * start listening motions
	 */
	@Override
	public void start() {
		// A restart measures its first step from nothing, like the very first start.
		timestamp = 0;
		if (orientationSensor != null) {
			sensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		if (accelerationSensor != null) {
			sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		if (gyroscopeSensor != null) {
			// The gyroscope runs at the fastest rate because each event adds one integration step.
			sensorManager.registerListener(gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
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
			sensorManager.unregisterListener(gyroscopeListener);
		}
	}
}
