/*
 * Sorts each accelerometer sample by its largest axis, turns it into pitch and roll, and reports
 * them to one listener. The listener gets the angles minus that side's stored offsets.
 * Registration with the sensor manager happens outside this class.
 */
package app.common.sensor.level;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Collections;
import java.util.List;

import app.download.location.LocationResultListener;

/**
 * Turns accelerometer readings into the side facing up with its pitch and roll in degrees, less
 * the calibration stored for that side, and hands them to the listener. The activity registers it
 * with the sensor manager and fills the fields.
 */
public class OrientationSensor implements SensorEventListener {
    public Boolean supported = null;
    public Activity activity;
    public SensorManager sensorManager;
    public boolean calibrating = false;
    /**
     * Both offset arrays have one slot per LocationResult and are indexed by ordinal. They start
     * at zero, so a side that was never calibrated reports raw angles.
     */
    public float[] calibratedPitch = new float[LocationResult.values().length];
    public float[] calibratedRoll = new float[LocationResult.values().length];
    public boolean registered = false;
    public LocationResultListener listener;

    public List<Integer> getRequiredSensors() {
        return Collections.singletonList(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Pitch tilts the y axis against z and roll tilts x against z. Flat on a table (x=0, y=0,
        // z=9.8) gives 0 and 0. Standing with y=9.8 and z=0 gives a pitch of 90.
        float pitch = (float) Math.toDegrees(Math.atan2(y, z));
        float roll = (float) Math.toDegrees(Math.atan2(x, z));
        LocationResult axis;
        // Ties favour LANDING first and then the y axis. With |z| equal to |y|, the result is
        // LANDING; with |y| equal to |x|, it is TOP or BOTTOM.
        if (Math.abs(z) >= Math.abs(x) && Math.abs(z) >= Math.abs(y)) {
            axis = LocationResult.LANDING;
        } else if (Math.abs(y) >= Math.abs(x)) {
            axis = y > 0 ? LocationResult.TOP : LocationResult.BOTTOM;
        } else {
            axis = x > 0 ? LocationResult.LEFT : LocationResult.RIGHT;
        }
        // With no listener set, the sample is dropped, but the angles are still computed.
        if (listener != null) {
            listener.onLocationUpdate(axis, pitch - calibratedPitch[axis.ordinal()], roll - calibratedRoll[axis.ordinal()]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
