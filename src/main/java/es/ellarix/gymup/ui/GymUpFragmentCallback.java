/*
 * Declares callbacks for a location update, a location failure message, a network-connected notice
 * and key presses; onKeyDown also returns a boolean.
 */
package es.ellarix.gymup.ui;

import android.location.Location;
import android.view.KeyEvent;

public interface GymUpFragmentCallback {

    void updateLocation(Location location);
    void updateLocationFailed(String message);
    void onNetworkConnected();
    boolean onKeyDown(int keyCode, KeyEvent event);
}
