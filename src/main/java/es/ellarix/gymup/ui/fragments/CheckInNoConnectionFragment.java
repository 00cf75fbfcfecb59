/*
 * Shows the dialog for a check-in or check-out that could not be confirmed, and lets the user
 * retry, report an incident or close it. A retry runs proximityCheck, which stops early if
 * developer settings are on, then needs checkSsid to pass and coarse location permission to be
 * granted, and may start a location fix through the host BaseActivity. Results arrive through the
 * MyLocationListener callbacks: a passing checkLocation hands off to MainActivity through
 * onCheckCompleted, and each failure bumps a retry counter. On the third failure a
 * CheckInNoConnectionHelpFragment opens, and both of its buttons reset the counter.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class CheckInNoConnectionFragment extends BaseDialogFragment implements MyLocationListener {

    /**
     * Set only by newInstance. "IN" makes the title speak of checking out,
     * "REPORTED_PUNCH_IN_OUT_INCIDENT" swaps the report button for the already-reported notice,
     * and any other value gives the check-in texts.
     */
    private String status = "OUT";

    private boolean mobility = false;
    /**
     * Counts failed checks since the last reset. The help dialog's retry and close callbacks put
     * it back to 0.
     */
    private int mNumRetries = 0;
    /**
     * The latest value passed to updateLocation, which is null after a failed or skipped location
     * fix.
     */
    private Location mLastLocation;
    /**
     * Set while a permission-granted check is running, and cleared on either completion or
     * failure.
     */
    private boolean punchingIn;
    // Whether the location permission has been requested from this fragment
    private boolean mLocationPermissionRequested;

    public CheckInNoConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * The status goes straight into the field rather than into fragment arguments.
     */
    public static CheckInNoConnectionFragment newInstance(String status) {
        CheckInNoConnectionFragment fragment = new CheckInNoConnectionFragment();
        fragment.status = status;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_checkin_no_connection, container, false);

        // Retry shows the progress dialog first, and proximityCheck hides it again on each path
        // that ends without a location request.
        Button mButton = view.findViewById(R.id.bt_checkin_no_connection_retry);
        mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mButton.setOnClickListener(v -> {
            showProgressDialog(true);
            proximityCheck();
        });
        view.findViewById(R.id.bt_checkin_no_connection_delay).setOnClickListener(v -> {
        });
        View button = view.findViewById(R.id.bt_checkin_no_connection_delay);
        // Reporting an incident is delegated to the host. The cast assumes the host is a
        // MainActivity.
        button.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.onReportCheckinIncident();
        });
        // Both the small and the big cancel views just dismiss this dialog.
        View button1 = view.findViewById(R.id.ibt_cancel);
        button1.setOnClickListener(v -> dismiss());
        View button2 = view.findViewById(R.id.iv_cancel_big);
        button2.setOnClickListener(v -> dismiss());

        // Once an incident has been reported, the report button and its text are hidden and the
        // reported notice is shown, so the user cannot report twice from here.
        if ("REPORTED_PUNCH_IN_OUT_INCIDENT".equals(status)){
            view.findViewById(R.id.la_checkin_no_connection_delay_reported).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bt_checkin_no_connection_delay).setVisibility(View.GONE);
            view.findViewById(R.id.tv_checkin_no_connection_delay).setVisibility(View.GONE);
        }else {
            view.findViewById(R.id.la_checkin_no_connection_delay_reported).setVisibility(View.GONE);
            view.findViewById(R.id.bt_checkin_no_connection_delay).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_checkin_no_connection_delay).setVisibility(View.VISIBLE);
        }

        // "IN" means the user is already checked in, so the failed action was a check-out.
        if ("IN".equals(status)){
            ((TextView)view.findViewById(R.id.tv_checkin_no_connection_title)).setText(R.string.out_of_range_check_out);
        }else {
            ((TextView)view.findViewById(R.id.tv_checkin_no_connection_title)).setText(R.string.out_of_range_check_in);
        }



        return view;
    }

    /**
     * Runs the checks in this order: developer settings, network SSID, permission, then the
     * optional geolocation.
     */
    private void proximityCheck() {
        // When developer settings are on, a dialog is shown instead of checking, and nothing is
        // counted as a failure.
        if (notifyDeveloperSettingsEnabled()) {
            showProgressDialog(false);
            return;
        }
        // If checkSsid fails, the code goes through updateLocationFailed, so it counts as a retry
        // just like a failed location fix.
        if (ContextLocationHelper.checkSsid(getContext()) && !ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
            if (ContextCompat.checkSelfPermission(getActivity(), perms[0]) == PackageManager.PERMISSION_GRANTED) {
                //Tenemos el permiso y continuamos
                punchingIn = true;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // With the "geolocation_check_in" preference off or missing, the check completes
                // without any location fix.
                if (pref.getBoolean("geolocation_check_in", false)) {
                    showProgressDialog(true);
                    ((BaseActivity)getActivity()).startLocation(true);
                } else{
                    onCheckCompleted();
                }
            } else {
                //NO tenemos permiso pero para preguntar normalmente
                showProgressDialog(false);
                // Asks for the permission on the first attempt, or again when Android says a
                // rationale should be shown. Otherwise the earlier denial is treated as final, and
                // the user is offered the app settings screen instead.
                if( !mLocationPermissionRequested || shouldShowRequestPermissionRationale( perms[0] ) ) {
                    mLocationPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), perms, 1000);
                }else {
                    //Hemos denegado el permiso y NO volver a mostrar lanzar el manual
                    ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                        try {
                            // Builds a package: URI from this app's package name to open its
                            // details page. Any failure to launch it is ignored.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        } catch (Exception e) {       // Impossible to show Application Info
                        }
                        }
                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                        }
                    }, getString(R.string.location_title),
                            new SpannableString(getString(R.string.request_location_text)),
                            new SpannableString(getString(R.string.request_location_text2)),
                            getString(R.string.ok), getString(R.string.cancel),
                            ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(),"dialog");
                }
            }
        } else {
            // An empty error string is passed, and updateLocationFailed ignores it anyway.
            updateLocationFailed("");
        }
    }
    //------------------------------------------------------------------------------------------------
    //Implementation for MyLocationListener
    //------------------------------------------------------------------------------------------------
    @Override
    public void updateLocation(Location loc) {
        // The mock flag is read from the "mockLocation" extra, defaults to false and is only
        // logged.
        if (loc != null) {
            Bundle extras = loc.getExtras();
            boolean isMock = false;
            if (extras != null) {
                isMock = extras.getBoolean("mockLocation", false);
            }
            Log.d("LOCATION ", loc + " MOCK:" + isMock);
        }
        showProgressDialog(false);
        mLastLocation = loc;

        // A null location reaches checkLocation as well, so whatever it returns for null decides
        // the outcome.
        if (checkLocation(loc)) {
            onCheckCompleted();
        } else {
            punchingIn = false;
            mobility = false;
            showProgressDialog(false);
            // Example: three failures in a row take the counter to 3 and open the help dialog. A
            // fourth failure gives 4, which does not match, so no second help dialog appears until
            // a reset.
            mNumRetries++;
            if (mNumRetries == 3) {
                CheckInNoConnectionHelpFragment.newInstance(new CheckInNoConnectionHelpFragment.CheckInNoConnectionHelpListener() {
                    @Override
                    public void onRetryClick(CheckInNoConnectionHelpFragment fragment) {
                        fragment.dismiss();
                        mNumRetries = 0;
                        // Retrying from the help dialog starts a fresh proximityCheck with the
                        // counter at 0.
                        proximityCheck();
                    }

                    @Override
                    public void onCloseClick(CheckInNoConnectionHelpFragment fragment) {
                        fragment.dismiss();
                        mNumRetries = 0;
                    }
                }).show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public void updateLocationFailed(String error) {
        // Every failure goes through the same path as a null location, which drives the retry
        // counting.
        updateLocation(null);
    }

    @Override
    public void updateLastLocation(Location loc) {
    }

    /**
     * Clears the in-progress flags before handing control to the host through onPunchInRetryClose.
     */
    public void onCheckCompleted() {
        punchingIn = false;
        mobility = false;
        ((MainActivity) getActivity()).onPunchInRetryClose();
    }
    //------------------------------------------------------------------------------------------------
    //Utils
    //------------------------------------------------------------------------------------------------
    private boolean notifyDeveloperSettingsEnabled() {
        // Returns true after showing the dialog, which makes proximityCheck stop.
        if (ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onOkClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                    try {
                        // "Yes" opens the developer settings screen, and if that fails to start,
                        // the general settings screen opens instead.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } catch (Exception e) {       // Developer settings unavailable, fall back to general settings
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }

                }
                @Override
                public void onCancelClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                }
            }, getString(R.string.developer_settings_title),
                    new SpannableString(getString(R.string.developer_settings_text)),
                    new SpannableString(getString(R.string.developer_settings_text2)),
                    getString(R.string.yes), getString(R.string.no),
                    ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(),"dialog");
            return true;
        }
        return false;
    }


}
