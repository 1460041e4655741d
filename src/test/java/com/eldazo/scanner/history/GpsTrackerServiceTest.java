/*
 * Checks GpsTrackerService against Robolectric's location manager. With a location permission, it
 * returns the last known network fix and stays registered for updates until onDestroy. When the
 * network has no fix it falls back to GPS, and with no permission getLocation returns null. Each
 * test sets providers and permissions on the shadows before constructing a tracker, and builds a
 * new tracker after changing the permission.
 */
package com.eldazo.scanner.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.download.location.GpsTrackerService;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's location manager; the tracker uses the same service, so the providers
     * and fixes set here are what it sees.
     */
    private final ShadowLocationManager lm =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Only the latitude differs between fixes, so it shows which provider's fix was returned.
     */
    private static Location at(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(127.0);
        return l;
    }

    @Test
    public void returnsLastKnownNetworkLocationAndRegisters() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 37.5));

        GpsTrackerService tracker = new GpsTrackerService(app);
        assertEquals(37.5, tracker.getLocation().getLatitude(), 0.0);
        // The tracker registers itself as the network provider's listener, and onDestroy removes
        // it again.
        assertTrue(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(tracker));

        tracker.onDestroy();
        assertFalse(lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(tracker));
    }

    /** No fix from the network falls back to GPS; without permission nothing is read. */
    @Test
    public void fallsBackToGpsAndNeedsPermission() {
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 35.1));
        // Both providers are enabled and GPS has a fix, yet with no location permission granted
        // the result is null.
        assertNull(new GpsTrackerService(app).getLocation());

        // Coarse permission alone is enough; the network provider has no fix, so the GPS latitude
        // 35.1 comes back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(35.1, new GpsTrackerService(app).getLocation().getLatitude(), 0.0);
    }
}
