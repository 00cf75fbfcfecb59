/*
 * Restores Everou scanning and check-in alarms from stored data, for use when alarms and services
 * have been lost, as happens across a device restart. The first block enables Bluetooth and starts
 * Everou through App if a logged-in user has an API key and both location permissions are granted.
 * The second block re-creates future IN and OUT alarms from the "working_dates" and
 * "working_dates_out" lists saved by CheckInAlertHelper.createAlerts, using the same id derivation
 * so that later cancellation still matches.
 */
package es.ellarix.gymup.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.io.SharedPreferencesHelper;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnBootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Both conditions must hold; an empty or missing API key means Everou is not used, and
            // an exception here is swallowed without affecting the alarm restore below.
            if (SharedPreferencesHelper.autoLoginAvailable() && !TextUtils.isEmpty(SharedPreferencesHelper.getUser().everouApiKey)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    // Bluetooth is switched on only when an adapter exists and is off.
                    mBluetoothAdapter.enable();
                }
                // Everou is started only when both fine and background location are granted.
                boolean tienePermiso = checkLocationPermission(context);
                if (tienePermiso) {
                    App app = App.getInstance();
                    app.initEverou(context);
                }
            }
        } catch (Exception e) {
        }

        // A separate try means a failure while starting Everou never prevents the alarms from
        // being restored.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences.contains("working_dates")) {
                // Each entry is a date string, as CheckInAlertHelper.createAlerts stores it.
                JSONArray entriesIn = new JSONArray(preferences.getString("working_dates", "[]"));
                for (int i = 0; i < entriesIn.length(); i++) {
                    String item = entriesIn.getString(i);
                    try {
                        Date dateTime = CheckInAlertHelper.parseDate(item);
                        // Same future check and seconds-based id as createAlerts, so each
                        // re-created alarm reuses its earlier request code and replaces rather
                        // than duplicates it.
                        if ((dateTime.getTime() + CheckInAlertHelper.REMINDER_IN_INTERVAL) >= System.currentTimeMillis()) {
                            CheckInAlertHelper.craeteAlarmIn(context, Long.valueOf((dateTime.getTime() + CheckInAlertHelper.REMINDER_IN_INTERVAL) / 1000).intValue(), item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (preferences.contains("working_dates_out")) {
                JSONArray entriesOut = new JSONArray(preferences.getString("working_dates_out", "[]"));
                // No list is cleared first; createAlarm cancels the matching PendingIntent before
                // setting each alarm.
                for (int i = 0; i < entriesOut.length(); i++) {
                    String item = entriesOut.getString(i);
                    try {
                        Date dateTime = CheckInAlertHelper.parseDate(item);

                        // Create alarms out
                        if ((dateTime.getTime() + CheckInAlertHelper.REMINDER_OUT_INTERVAL) >= System.currentTimeMillis()) {
                            CheckInAlertHelper.createAlarm(context, Long.valueOf((dateTime.getTime() + CheckInAlertHelper.REMINDER_OUT_INTERVAL) / 1000).intValue(), item, CheckInAlertHelper.TYPE_OUT, CheckInAlertHelper.REMINDER_OUT_INTERVAL);
                        }
                        // The second OUT reminder, 180 seconds later, is restored on its own, so
                        // it comes back even when the first has passed.
                        if ((dateTime.getTime() + CheckInAlertHelper.REMINDER_OUT2_INTERVAL) >= System.currentTimeMillis()) {
                            CheckInAlertHelper.createAlarm(context, Long.valueOf((dateTime.getTime() + CheckInAlertHelper.REMINDER_OUT2_INTERVAL) / 1000).intValue(), item, CheckInAlertHelper.TYPE_OUT, CheckInAlertHelper.REMINDER_OUT2_INTERVAL);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when both ACCESS_FINE_LOCATION and ACCESS_BACKGROUND_LOCATION are granted.
     */
    boolean checkLocationPermission(Context context) {
        String[] permisos = new String[2];
        permisos[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
        permisos[1] = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        int result = ContextCompat.checkSelfPermission(context, permisos[0]);
        int result1 = ContextCompat.checkSelfPermission(context, permisos[1]);
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }
}
