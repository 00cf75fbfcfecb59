package es.ellarix.gymup.io;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.BaseActivity;

/**
 * Location for an activity, through the platform LocationManager: the activity (a
 * MyLocationListener) gets every fix on the main thread through updateLocation, failures through
 * updateLocationFailed, and the last known fix through updateLastLocation when the helper is
 * prepared in onStart. Each fix is also kept in DataStore.mLastLocation and carries the extra
 * "mockLocation" (true when it comes from a mock provider).
 */
public class GoogleLocationApiHelper implements LocationListener {

    /** Updates arrive at most this often from each provider. */
    private static final long UPDATE_INTERVAL = 10 * 1000;

    private final BaseActivity mActivity;
    private final LocationManager mLocationManager;
    private boolean mRequestingUpdates = false;

    public GoogleLocationApiHelper(BaseActivity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The location-settings check: true when the device's location is switched on.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Called from onStart. The last known fix, if any, is reported at once.
     */
    public void prepareGoogleLocationApiClient() {
        Location location = getLastKnownLocation();
        if (location != null) {
            DataStore.getInstance().mLastLocation = location;
            mActivity.updateLastLocation(location);
        }
    }

    /**
     * Called from onStop: no fixes arrive until location is started again.
     */
    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mRequestingUpdates = false;
    }

    /**
     * The newest fix any provider still holds, or null (also without location permission).
     */
    public Location getLastKnownLocation() {
        if (mLocationManager == null || !hasLocationPermission()) {
            return null;
        }
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        if (best != null) {
            markMock(best);
        }
        return best;
    }

    /**
     * Starts location updates after checking the permission and that location is switched on;
     * either missing is reported through updateLocationFailed. Running updates are kept unless
     * rebind is set, which registers them again.
     */
    public void startLocation(boolean rebind) {
        if (mLocationManager == null || !hasLocationPermission() || !locationServicesEnabled(mActivity)) {
            mActivity.updateLocationFailed(mActivity.getString(R.string.error_get_location));
            return;
        }
        if (rebind || !mRequestingUpdates) {
            requestLocation();
        }
    }

    /**
     * (Re)registers for updates from every enabled provider that the granted permission allows.
     */
    public void requestLocation() {
        if (mLocationManager == null) {
            mActivity.updateLocationFailed(mActivity.getString(R.string.error_get_location));
            return;
        }
        mLocationManager.removeUpdates(this);
        mRequestingUpdates = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
                    mRequestingUpdates = true;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Provider missing on this device, or not allowed with coarse location only.
            }
        }
        if (!mRequestingUpdates) {
            mActivity.updateLocationFailed(mActivity.getString(R.string.error_get_location));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        markMock(location);
        DataStore.getInstance().mLastLocation = location;
        mActivity.updateLocation(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void markMock(Location location) {
        Bundle extras = location.getExtras() != null ? location.getExtras() : new Bundle();
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
        extras.putBoolean("mockLocation", mock);
        location.setExtras(extras);
    }
}
