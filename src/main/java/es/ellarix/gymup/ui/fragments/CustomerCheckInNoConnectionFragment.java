/*
 * Dialog fragment shown when a customer is out of range to check in or out, letting them retry a
 * proximity check or report an incident. A retry runs proximityCheck, which stops early if
 * developer settings are on. It then needs the SSID check for the business and coarse location
 * permission, and reads the cached user profiles to see whether this business needs geolocation.
 * Depending on that flag it either asks the host activity for a location or completes directly.
 * Location results come back through the MyLocationListener callbacks, where updateLocation either
 * completes the check or counts a failure; the third failure opens the help dialog, whose
 * callbacks reset the counter.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextLocationHelper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives location results through MyLocationListener; only updateLocation and
 * updateLocationFailed act on them.
 */
public class CustomerCheckInNoConnectionFragment extends BaseDialogFragment implements MyLocationListener {

    /*
    **********************************************************************
      Attributes
    **********************************************************************
     */
    private String status;
    /**
     * Selects the customer profile whose check_geolocation flag is read, and is passed to the SSID
     * and location checks.
     */
    private int businessId;
    /**
     * Set once location permission is granted, and cleared when a check completes or fails.
     */
    private boolean punchingIn;
    private boolean mobility = false;
    /**
     * Most recent location handed to updateLocation, null after a failure.
     */
    private Location mLastLocation;
    /**
     * Failed checks since the last reset; reaching 3 opens the help dialog.
     */
    private int mNumRetries = 0;
    /**
     * Whether the location permission has been requested from this fragment
     */
    private boolean mLocationPermissionRequested;

    /**
     * Values go into both the fields and the arguments bundle; onCreateView reads the bundle
     * again, so they survive a system recreation, where only the no-argument constructor runs.
     */
    public static CustomerCheckInNoConnectionFragment newInstance(String status, int businessId) {
        CustomerCheckInNoConnectionFragment fragment = new CustomerCheckInNoConnectionFragment();
        fragment.status = status;
        fragment.businessId = businessId;
        Bundle args = new Bundle();
        args.putString("status", status);
        args.putInt("business_id", businessId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no status argument, OUT makes the title ask for check-in.
     */
    public CustomerCheckInNoConnectionFragment() {
        status = "OUT";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing keys fall back to the current field values.
        if (getArguments() != null) {
            status = getArguments().getString("status", status);
            businessId = getArguments().getInt("business_id", businessId);
        }
        View view = inflater.inflate(R.layout.fragment_customer_checkin_no_connection, container, false);

        Button btRetry = (Button) view.findViewById(R.id.bt_customer_checkin_no_connection_retry);
        btRetry.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // Progress is shown before the check; every exit path of proximityCheck or updateLocation
        // hides it again.
        btRetry.setOnClickListener(view1 -> {
            showProgressDialog(true);
            proximityCheck();

        });
        // The cast requires the host activity to be a MainActivity.
        view.findViewById(R.id.bt_customer_checkin_no_connection_delay).setOnClickListener(view1 -> ((MainActivity) getActivity()).onReportCheckinIncident());
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> dismiss());
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> dismiss());

        // A status of IN selects the check-out title; any other value, null included, selects the
        // check-in title.
        if ("IN".equals(status)) {
            ((TextView) view.findViewById(R.id.tv_customer_checkin_no_connection_title)).setText(R.string.out_of_range_check_out);
        } else {
            ((TextView) view.findViewById(R.id.tv_customer_checkin_no_connection_title)).setText(R.string.out_of_range_check_in);
        }

        return view;
    }

    /**
     * Runs the chain of checks for one retry; each branch ends by hiding progress, completing,
     * starting a location request or reporting a failure.
     */
    private void proximityCheck() {

        // The developer settings dialog has been shown, so the retry stops here.
        if (notifyDeveloperSettingsEnabled()) {
            showProgressDialog(false);
            return;
        }

        // If the SSID check for this business fails, the path is treated as a failed location
        // through updateLocationFailed.
        if (ContextLocationHelper.customerCheckSsid(getContext(), businessId) && !ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
            if (ContextCompat.checkSelfPermission(getActivity(),
                    locationPermissions[0])
                    != PackageManager.PERMISSION_GRANTED) {
                // This returns false both before the first request and after a permanent denial,
                // so the system prompt is shown while this fragment has made no request yet, or
                // after an earlier refusal. Otherwise the user is sent to the app settings screen.
                if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(locationPermissions[0])) {
                    mLocationPermissionRequested = true;
                    // The permission is requested through the activity, so request code 1000 comes
                    // back to the activity's onRequestPermissionsResult, not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(), locationPermissions, 1000);
                } else {
                    ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                            // If the settings screen cannot be started, the exception is swallowed
                            // and the dialog simply closes.
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            } catch (Exception e) {
                                // ignore
                            }
                        }

                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                        }

                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)), new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
                }
                // Permission is still missing, so progress is hidden and the check ends without a
                // result.
                showProgressDialog(false);
                return;
            }
            punchingIn = true;
            boolean hasToCheck = false;
            try {
                // Defaults to an empty object, so with no stored profiles
                // getJSONObject("customer") throws and hasToCheck stays false.
                String sUserProfiles = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_profiles", "{}");
                JSONObject joProfiles = new JSONObject(sUserProfiles);
                JSONArray jaCustomerProfiles = joProfiles.getJSONObject("customer").getJSONArray("customer_profiles");
                // Any matching profile with check_geolocation true sets the flag; later matches
                // never clear it.
                for (int i = 0; i < jaCustomerProfiles.length(); i++) {
                    JSONObject joCustomerProfile = jaCustomerProfiles.getJSONObject(i);
                    if (joCustomerProfile.getInt("business_id") == businessId) {
                        if (joCustomerProfile.getJSONObject("profile").getJSONObject("customer").getBoolean("check_geolocation")) {
                            hasToCheck = true;
                        }
                    }
                }
            } catch (Exception e) {

            }

            // False when no matching profile requires geolocation, or when parsing failed before a
            // match was found; the check then succeeds without a location.
            if (hasToCheck) {
                // Check location
                showProgressDialog(true);
                ((BaseActivity) getActivity()).startLocation(true);
            } else {
                onCheckCompleted();
            }
        } else {
            // Reaches the same retry counting as a real location failure.
            updateLocationFailed("");
        }
    }

    /**
     * Passes null to updateLocation, so checkCustomerLocation decides the outcome for a missing
     * location and a failure is counted there.
     */
    @Override
    public void updateLocationFailed(String connectionResult) {
        updateLocation(null);
    }

    /**
     * Intentionally empty; only locations delivered to updateLocation are checked.
     */
    @Override
    public void updateLastLocation(Location location) {
    }

    @Override
    public void updateLocation(Location location) {
        if (location != null) {
            Bundle bundle = location.getExtras();
            // The mock flag comes from the location extras and is only logged; it does not change
            // the result.
            boolean isMock = bundle != null && bundle.getBoolean("mockLocation", false);
            Log.d("LOCATION ", location + " MOCK:" + isMock);
        }
        showProgressDialog(false);
        mLastLocation = location;
        // On success the check completes through MainActivity; otherwise the flags are cleared and
        // the failure is counted.
        if (checkCustomerLocation(mLastLocation, businessId)) {
            onCheckCompleted();
        } else {
            punchingIn = false;
            mobility = false;
            showProgressDialog(false);
            // Pre-increment, so failures one and two only hide progress and the third opens the
            // help dialog. Retry resets the counter to 0 and runs proximityCheck again; close only
            // resets it.
            if (++mNumRetries == 3) {
                CustomerCheckInNoConnectionHelpFragment.newInstance(new CustomerCheckInNoConnectionHelpFragment.CustomerCheckInNoConnectionHelpListener() {
                    @Override
                    public void onRetryClick(CustomerCheckInNoConnectionHelpFragment dialog) {
                        dialog.dismiss();
                        mNumRetries = 0;
                        proximityCheck();
                    }

                    @Override
                    public void onCloseClick(CustomerCheckInNoConnectionHelpFragment dialog) {
                        dialog.dismiss();
                        mNumRetries = 0;
                    }
                }).show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Reached when the location passes or no geolocation check is needed; clears the flags and
     * tells MainActivity the retry is finished.
     */
    public void onCheckCompleted() {
        punchingIn = false;
        mobility = false;
        ((MainActivity) getActivity()).onCustomerCheckInRetryClose();
    }

    /**
     * Returns true after showing a dialog that offers to open developer settings; callers must
     * stop their check when it does.
     */
    private boolean notifyDeveloperSettingsEnabled() {
        if (ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onOkClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                    try {
                        // Falls back to the general settings screen when the development settings
                        // screen cannot be opened.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                }

                @Override
                public void onCancelClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                }
            }, getString(R.string.developer_settings_title), new SpannableString(getString(R.string.developer_settings_text)), new SpannableString(getString(R.string.developer_settings_text2)), getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
            return true;
        } else {
            return false;
        }
    }
}
