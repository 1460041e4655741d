/*
 * Holds the fallback sensor name, which matches the only SensorType constant's name.
 */
package app.common.sensor.level;

/** Default of the preference "preference_sensor": the name of a SensorType. */
public class SensorDefaults {
    public static final String DEFAULT_SENSOR = "ACCELEROMETER";
}
