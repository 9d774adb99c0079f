/*
 * Start, stop and per-sensor notification contract shared by the photosphere's orientation
 * listeners.
 */
package net.melvirix.android.explorrando.photosphere;

import android.hardware.Sensor;

public interface SensorsListener {
    void start();
    void stop();

    void sensorNotification(Sensor s);
}
