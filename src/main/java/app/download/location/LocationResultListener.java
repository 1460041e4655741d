package app.download.location;

import app.common.sensor.level.LocationResult;

/** Listener for the orientation sensor's readings. */
public interface LocationResultListener {
	/** Called on each sensor reading.
	 * @param axis The side of the device facing up.
	 * @param pitch The pitch in degrees, less the calibration stored for that side.
	 * @param roll The roll in degrees, less the calibration stored for that side.
	 */
	public void onLocationUpdate(LocationResult axis, float pitch, float roll);

	/** Called when the availability of the orientation sensor changes.
	 * @param available Whether a sensor for the readings is available.
	 */
	public void onAvailabilityChanged(boolean available);
}
