package es.ellarix.gymup.io;

import android.location.Location;

/**
 * Receives the results of GoogleLocationApiHelper. Fixes carry the boolean extra "mockLocation".
 */
public interface MyLocationListener {

    /** A new fix, or null when the caller passes on a failure as "no location". */
    void updateLocation(Location location);

    void updateLocationFailed(String message);

    /** The last fix known when the helper is (re)started; never null. */
    void updateLastLocation(Location location);
}
