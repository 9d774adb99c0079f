/*
 * Turns rotation-vector sensor readings into a 4x4 rotation matrix, remaps it for the current
 * screen rotation and hands it to the photosphere renderer. start registers the median-filtered
 * wrapper listener, not this object, with the sensor manager at game rate, and stop unregisters
 * it; sensorNotification reads the wrapper's latest values.
 */
package net.melvirix.android.explorrando.photosphere;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;

public class RotationSensorListener implements SensorsListener {
    private final PhotosphereRenderer photosphereRenderer;
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;

    /**
     * Built with this object and 3; this wrapper is the listener that gets registered, so its
     * getValues supplies the readings.
     */
    private final MedianFilteredSensorListener rotationListener = new MedianFilteredSensorListener(this, 3);
    /**
     * Sixteen entries, so getRotationMatrixFromVector fills a 4x4 matrix; the same array is reused
     * on every notification.
     */
    private final float[] rotationMat = new float[16];

    private final Display display;

    public RotationSensorListener(PhotosphereRenderer photosphereRenderer, Display display,
                                  SensorManager sensorManager, Sensor rotationSensor) {
        this.display = display;
        this.sensorManager = sensorManager;
        this.rotationSensor = rotationSensor;
        this.photosphereRenderer = photosphereRenderer;
    }

    @Override
    public void sensorNotification(Sensor s) {
        // Skips the update until the wrapper has values to give.
        if (rotationListener.getValues() != null) {
            SensorManager.getRotationMatrixFromVector(rotationMat, rotationListener.getValues());
            SensorsFactory.adjustScreenAxis(display, rotationMat);
            photosphereRenderer.setRotationMatrix(rotationMat);
        }
    }

    @Override
    public void start() {
        if (rotationSensor != null && sensorManager != null)
            sensorManager.registerListener(rotationListener, rotationSensor,
                    SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void stop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(rotationListener);
    }
}
