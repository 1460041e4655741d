package app.download.location;

import app.common.sensor.level.LocationResult;

/** Listener for handling location change events. */
public interface LocationResultListener {
	/** Called when location data updates.
	 * @param result Event object with all updated location data.
	 * @param latitude The latitude coordinate for the current location.
	 * @param longitude The longitude coordinate forn the current location.
	 */
	public void onLocationUpdate(LocationResult result, float latitude, float longitude);

	/** Called when the hardware availability of a location update type changes.
	 * @param expectLocationUpdates A value indicating some location update mechanism is available.
	 */
	public void onAvailabilityChanged(boolean expectLocationUpdates);
}
