/*
 * Names the orientation source. Its one constant builds an OrientationSensor bound to the activity
 * and leaves the manager, listener and calibration for the caller to fill.
 */
package app.common.sensor.level;

import android.app.Activity;

/** The sensor the orientation is taken from (preference "preference_sensor"). */
public enum SensorType {
    ACCELEROMETER;

    public OrientationSensor createSensor(Activity activity) {
        OrientationSensor sensor = new OrientationSensor();
        sensor.activity = activity;
        return sensor;
    }
}
