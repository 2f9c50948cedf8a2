/*
 * Collects fixes from the network, passive and GPS providers, keeps the best one so far in
 * SensorData.location and sends a local broadcast each time that value is replaced. The
 * constructor, normally reached through getInstance, checks location permission and registers this
 * listener with every enabled provider. Only after that does it record itself as the shared
 * instance. isBetterLocation compares each fix that reaches onLocationChanged with the stored one.
 * A winning fix overwrites the shared field and sends GPS_UPDATED, which carries no extras, so
 * receivers read the position from SensorData.
 */
package nz.tormetec.android.geologicalinspector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class LocationService implements LocationListener {
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Stays null until a constructor call finds a permission granted, because only that path
     * assigns it.
     */
    private static LocationService mLocationService = null;

    public static final String GPS_UPDATED = "nz.tormetec.android.geologicalinspector.SensorService.GPS_UPDATE";

    LocalBroadcastManager broadcaster;

    private final String TAG = "LocationService";

    /**
     * If neither fine nor coarse permission is granted, nothing is registered and the shared
     * instance stays null, so the next getInstance call builds and tries a new object.
     */
    public LocationService(Context con){
        if(mLocationService == null) {
            Log.d(TAG, " LocationService Created!");
            LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "No Permission!");
            } else {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // A minimum time and distance of zero asks for every update the provider
                    // produces. Disabled providers are skipped here, and onProviderEnabled only
                    // logs, so they are not picked up later.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
                broadcaster = LocalBroadcastManager.getInstance(con);
                mLocationService = this;
            }
        }
    }
    private long lastErrorMessageTimestamp = -1;

    public static LocationService getInstance(Context con) {
        if(mLocationService == null){
            mLocationService = new LocationService(con);
        }
        return mLocationService ;
    }
    @Override
    public void onLocationChanged(Location location) {
        String msg = "Location update: " + location.getLatitude() + " " + location.getLongitude() + " " + location.getAltitude() + " @ Accuracy of " + location.getAccuracy();
        Log.d(TAG, msg);
        // A null stored location is accepted outright. Otherwise the new fix must win the time and
        // accuracy comparison before it replaces the shared value.
        if (isBetterLocation(location, SensorData.location)) {
            SensorData.location = location;
            Log.d(TAG, "Better than current Location... Updated");
            sendResult();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(TAG, "Peovider Enabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {

    }
    /**
     * For example, suppose the stored fix is 10 m accurate and the new one comes 30 s later at 15
     * m accuracy. The delta is 5, so the fix is less accurate but newer and within 200 m, and it
     * wins only if both come from the same provider. Any fix more than two minutes newer wins
     * whatever its accuracy.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean rtn = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            rtn = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer) {
                rtn = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                rtn = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The int cast truncates toward zero, so 10.9 m against 10.0 m gives 0. A fix less
                // than 1 m worse therefore counts as neither more nor less accurate, and a newer
                // one is accepted.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    rtn = true;
                } else if (isNewer && !isLessAccurate) {
                    rtn = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    rtn = true;
                }
            }
        }

        return rtn;
    }

    /**
     * Two null providers count as the same, but null against a non-null provider does not.
     */
    private boolean isSameProvider(String   provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    /**
     * Uses the broadcaster assigned on the permitted constructor path. onLocationChanged calls
     * this only after a fix has been stored.
     */
    public void sendResult() {
        Intent intent = new Intent(GPS_UPDATED);
        broadcaster.sendBroadcast(intent);
    }
}
