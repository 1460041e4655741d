/*
 * Five sides that OrientationSensor chooses between by the dominant accelerometer axis.
 */
package app.common.sensor.level;

/** The side of the device facing up, as the orientation sensor reports it. */
public enum LocationResult {
    LANDING, TOP, BOTTOM, LEFT, RIGHT
}
