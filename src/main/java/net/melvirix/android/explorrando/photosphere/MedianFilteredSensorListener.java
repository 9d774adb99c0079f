/*
 * Smooths sensor readings with a running median for each axis, taken over a fixed number of recent
 * samples. Each event records its timestamp, writes its values into a circular history, recomputes
 * the medians and then calls the parent listener, which reads them through getValues.
 */
package net.melvirix.android.explorrando.photosphere;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.Arrays;

public class MedianFilteredSensorListener implements SensorEventListener {

	// Data
	protected long timestamp;
	private float[] values;
	private float[][] valuesList;
	private float[] sortedArray;
	private int index;

	private int numberOfSamples;

	// Parent Listener
	protected SensorsListener parentListener;

	public MedianFilteredSensorListener(SensorsListener sensorslistener,
			int samples) {
		timestamp = index = 0;
		values = null;
		parentListener = sensorslistener;
		numberOfSamples = samples;
	}

	private void computeMedianValues() {
		for (int i = 0; i < valuesList.length; i++) {
			System.arraycopy(valuesList[i], 0, sortedArray, 0, numberOfSamples);
			Arrays.sort(sortedArray);
			// This picks the middle of the sorted window, for example index 3 with 7 samples.
			values[i] = sortedArray[numberOfSamples >> 1];
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Null until the first event arrives.
	 */
	public float[] getValues() {
		return values;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	protected final void onNewValue(float[] newValues) {
		// Sample history is only initialised on the first value
		if (values == null || values.length != newValues.length) {
			values = new float[newValues.length];
			valuesList = new float[newValues.length][];
			sortedArray = new float[numberOfSamples];
			for (int i = 0; i < newValues.length; i++) {
				valuesList[i] = new float[numberOfSamples];
				// Filling the window with the first reading makes the median equal that reading
				// until real samples replace it.
				Arrays.fill(valuesList[i], newValues[i]);
			}
		}

		for (int i = 0; i < newValues.length; i++) {
			valuesList[i][index] = newValues[i];
		}

		computeMedianValues();
		// The slot steps backwards with wraparound, so with 7 samples it goes from 0 to 6, then to
		// 5.
		index = (index + numberOfSamples - 1) % numberOfSamples;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float[] newValues = event.values;
		timestamp = event.timestamp;
		onNewValue(newValues);
		parentListener.sensorNotification(event.sensor);
	}
}
