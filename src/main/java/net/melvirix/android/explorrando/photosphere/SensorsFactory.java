/*
 * Picks the photosphere's sensor listener from the sensors the device has, and supplies the
 * screen-axis remapping those listeners apply to their rotation matrices. getSensorsListener looks
 * up the sensor manager, the default sensors and the default display. It prefers the
 * rotation-vector sensor, then gyroscope plus accelerometer plus compass, then accelerometer plus
 * compass, and throws when even those two are missing.
 */
package net.melvirix.android.explorrando.photosphere;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorsFactory {

    /**
     * Rewrites rotationMatrix in place so its axes follow the current screen rotation; at
     * ROTATION_0 it is left untouched.
     */
    public static void adjustScreenAxis(Display display, float[] rotationMatrix) {

        final int screenRotation = display.getRotation();

        if (screenRotation != Surface.ROTATION_0) {
            // remapCoordinateSystem may not write into its input array, so the result goes to a
            // scratch array of the same length and is then copied back.
            final float[] temp = new float[rotationMatrix.length];
            int inX;
            int inY;

            switch (screenRotation) {
                case Surface.ROTATION_90:
                    inX = SensorManager.AXIS_Y;
                    inY = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    inX = SensorManager.AXIS_MINUS_X;
                    inY = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    inX = SensorManager.AXIS_MINUS_Y;
                    inY = SensorManager.AXIS_X;
                    break;
                // Any other rotation value gets the same mapping as ROTATION_270.
                default:
                    inX = SensorManager.AXIS_MINUS_Y;
                    inY = SensorManager.AXIS_X;
            }
            SensorManager.remapCoordinateSystem(rotationMatrix, inX, inY, temp);
            System.arraycopy(temp, 0, rotationMatrix, 0, rotationMatrix.length);
        }
    }

    /**
     * Throws a checked Exception instead of returning null when the sensor service is absent or is
     * not a SensorManager, so callers never get a null manager.
     */
    private static SensorManager getSensorManager(final Context context) throws java.lang.Exception {
        Object sensorObject = context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorObject == null || !(sensorObject instanceof SensorManager)) {
            throw new Exception("No sensor manager");
        }
        return (SensorManager) sensorObject;
    }

    public static SensorsListener getSensorsListener(final Context context, PhotosphereRenderer renderer) throws Exception {
        SensorManager sensorManager = getSensorManager(context);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation vector wins even when all three other sensors exist; the gyroscope only
        // matters once both the accelerometer and the compass are present.
        if (rotation != null)
            return new RotationSensorListener(renderer, display, sensorManager, rotation);
        else if (accelerometer != null && magnetometer != null)
            if (gyroscope != null)
                return new GyroscopeAccelerometerCompassListener(renderer, display, sensorManager, accelerometer, magnetometer, gyroscope);
            else
                return new AccelerometerCompassListener(renderer, display, sensorManager, accelerometer, magnetometer);
        else
            throw new Exception("Photosphere module requires at least a compass and an accelerometer.");

    }

}
