/*
 * Reads the device's last known location from the network or GPS provider as soon as it is
 * constructed, provided fine or coarse location permission is granted. It registers itself for
 * updates from the provider it uses, at most once a minute or every 10 metres. getLocation returns
 * the cached Location, which can be null when there is no permission, no enabled provider or no
 * fix. onDestroy unregisters those updates.
 */
package app.download.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class GpsTrackerService extends Service implements LocationListener {

    private final Context context;
    // 현재 GPS 사용유무
    boolean isGPSEnabled = false;
    // 네트워크 사용유무
    boolean isNetworkEnabled = false;
    // GPS 상태값
    boolean isGetLocation = false;
    Location location;

    // 최소 GPS 정보 업데이트 거리 10미터
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    // 최소 GPS 정보 업데이트 시간 밀리세컨이므로 1분
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    protected LocationManager locationManager;


    // 주어진 Context를 통해 시스템 LocationManager에 액세스를 얻으려고 시도합니다.
    public GpsTrackerService(Context context) {
        this.context = context;
        // Runs the lookup once during construction, so the context field must be assigned first
        // because getLocation reads it.
        getLocation();
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        try {
            // 위치 권한 확인
            boolean isGPSPermission = false;
            // Either permission is enough; the flag stays false only when both fine and coarse
            // location are denied.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isGPSPermission = false;
            } else {
                isGPSPermission = true;
            }

            if (isGPSPermission) {
                locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

                // GPS 정보 가져오기
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // 현재 네트워크 상태
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // isGetLocation reports that a provider is enabled, even when no fix is found.
                if (isGPSEnabled || isNetworkEnabled) {
                    this.isGetLocation = true;
                    // The network provider is tried first, and its last fix is read again after
                    // registering for updates.
                    if (isNetworkEnabled) { // 네트워크 정보로 부터 위치값 가져오기
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) { // 위치값이 null이 아닐 때만 셋팅
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                location.getLatitude();
                                location.getLongitude();
                            }
                        }
                    }
                }

                if (isGPSEnabled) {
                    // GPS is consulted only when the network provider yielded no location.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) { // 위치값이 null이 아닐 때만 셋팅
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                location.getLatitude();
                                location.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures such as a SecurityException are logged, and the method still returns
            // whatever location is cached.
            Log.e("GpsTrackerListener", ">>>>>>>>>>>>>>>>>>>>GPS ERROR: " + e.toString());
        }
        return location;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        // This is null when permission was missing, in which case no updates were ever requested.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
