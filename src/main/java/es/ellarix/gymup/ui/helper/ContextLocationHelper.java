/*
 * Decides whether the device's current Wi-Fi network allows a check-in by reading the JSON stored
 * under "user_profiles" in the default shared preferences and comparing its allowed SSID or BSSID
 * lists with the connected network. checkSsid covers the employee profiles and customerCheckSsid
 * covers the customer profile of one business. Both read the live network through getCurrentSsid
 * and getCurrentBssid and match with containsValue. A missing key, a wrong type or malformed JSON
 * ends in the empty catch and leaves the answer false.
 */
package es.ellarix.gymup.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextLocationHelper {


    /**
     * Returns true when any employee profile allows check-in. Once set, the flag stays true: the
     * break only leaves the inner loop over check-in entries, and later profiles never reset it.
     */
    public static boolean checkSsid(Context context) {

        boolean isValidSsid = false;

            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // With nothing stored, the default "{}" parses, but the "employee" lookup then
                // throws, so the method returns false.
                String stringSubscriptions = preferences.getString("user_profiles", "{}");
                JSONObject jsonSubcriptions = new JSONObject(stringSubscriptions);
                JSONArray employeeSubscription = jsonSubcriptions.getJSONObject("employee").getJSONArray("employee_profiles");

                for (int k = 0; k < employeeSubscription.length(); k++) {

                    JSONObject employeeProfile = employeeSubscription.getJSONObject(k).getJSONObject("profile");
                    // When both flags are set, only the BSSID list is consulted; the SSID list is
                    // read only when BSSID checking is off.
                    boolean check_bssid = employeeProfile.getJSONObject("employee").getBoolean("check_bssids");
                    boolean check_ssid = employeeProfile.getJSONObject("employee").getBoolean("check_ssids");

                    JSONArray employeeData = employeeProfile.getJSONArray("checkin_data");

                    for (int i = 0; i < employeeData.length(); i++) {

                        JSONObject checkinData = employeeData.getJSONObject(i);

                        if (check_bssid) {
                            JSONArray BSSIDs = checkinData.getJSONArray("bssid");
                            // Each element of the array is compared with the current BSSID.
                            // TextUtils.isEmpty also rejects a null BSSID.
                            if (!TextUtils.isEmpty(getCurrentBssid(context)) && containsValue(BSSIDs, getCurrentBssid(context))) {
                                isValidSsid = true;
                                break;
                            }
                        } else if (check_ssid) {
                            JSONArray SSIDs = checkinData.getJSONArray("ssid");
                            if (!TextUtils.isEmpty(getCurrentSsid(context)) && containsValue(SSIDs, getCurrentSsid(context))) {
                                isValidSsid = true;
                                break;
                            }
                        } else {
                            // With neither check enabled, a profile with at least one check-in
                            // entry passes whatever the network is; an empty checkin_data array
                            // adds nothing.
                            isValidSsid = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
        return isValidSsid;
    }

    /**
     * Finds the first customer profile whose business_id equals businessId and decides from that
     * profile alone; if no profile matches, the result is false.
     */
    public static boolean customerCheckSsid(Context context, int businessId) {

        boolean isValidSsid = false;

            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String stringSubscriptions = preferences.getString("user_profiles", "{}");
                JSONObject jsonSubcriptions = new JSONObject(stringSubscriptions);
                JSONArray customerSubscription = jsonSubcriptions.getJSONObject("customer").getJSONArray("customer_profiles");


                for (int i = 0; i < customerSubscription.length(); i++) {
                    JSONObject customerProfile = customerSubscription.getJSONObject(i);
                    int customerBusinessId = customerProfile.getInt("business_id");
                    if (customerBusinessId == businessId) {
                        customerProfile = customerProfile.getJSONObject("profile");
                        boolean check_bssid = customerProfile.getJSONObject("customer").getBoolean("check_bssids");
                        boolean check_ssid = customerProfile.getJSONObject("customer").getBoolean("check_ssids");


                        JSONArray checkinDataArray = customerProfile.getJSONArray("checkin_data");

                        // Only the first check-in entry decides the result
                        for (i = 0; i < checkinDataArray.length(); i++) {

                            JSONObject checkinData = checkinDataArray.getJSONObject(i);

                            // With both checks off, the entry passes without looking at the
                            // network; otherwise BSSID takes precedence over SSID, as in
                            // checkSsid.
                            if (!check_bssid && !check_ssid) {
                                isValidSsid = true;
                                break;
                            } else if (check_bssid) {
                                JSONArray BSSIDs = checkinData.getJSONArray("bssid");
                                if (!TextUtils.isEmpty(getCurrentBssid(context)) && containsValue(BSSIDs, getCurrentBssid(context))) {
                                    isValidSsid = true;
                                }
                                break;
                            } else if (check_ssid) {
                                JSONArray SSIDs = checkinData.getJSONArray("ssid");
                                if (!TextUtils.isEmpty(getCurrentSsid(context)) && containsValue(SSIDs, getCurrentSsid(context))) {
                                    isValidSsid = true;
                                }
                                break;
                            }

                        }
                        // Ends the search at the first matching business, so a later profile with
                        // the same business_id is never considered.
                        break;
                    }
                }
            } catch (Exception e) {

            }
        return isValidSsid;
    }


    /**
     * Returns "" when Wi-Fi is not connected or no connection info is available, which the
     * callers' isEmpty tests treat as no match.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = "";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                // The platform reports an SSID wrapped in double quotes when it decodes as text,
                // so "\"Gym\"" becomes Gym before it is compared with the stored plain names;
                // unquoted values pass through unchanged.
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return ssid;
    }

    public static String getCurrentBssid(Context context) {
        String bssid = "";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Unlike the SSID, the BSSID is compared exactly as returned, and containsValue
                // uses case-sensitive equals, so stored values must match its format and letter
                // case.
                bssid = wifiInfo.getBSSID();
            }
        }
        return bssid;
    }

    public static boolean isDeveloperSettingsON(Context context) {
        return false;
    }

    /**
     * Linear scan using equals. optString turns a non-string element into its text form, so a
     * number in the array compares by its text. Callers check that value is non-empty first, since
     * value.equals cannot run on null.
     */
    private static boolean containsValue(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }




}
