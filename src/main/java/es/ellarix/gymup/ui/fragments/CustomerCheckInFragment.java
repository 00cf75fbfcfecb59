/*
 * Shows the user's current check-in status for one business as a full-screen dialog and lets them
 * punch in. On view creation the cached user is loaded and requestData fetches the status, which
 * bindStatusData renders. bindStatusData also loads that business's rules (geolocation, SSID,
 * biometric) from the stored "user_profiles". A tap runs authenticateAndProximityCheck, then an
 * optional biometric prompt, then proximityCheck, doCheckInOut and callPunchIn, which posts the
 * location and reloads the status. The host activity delivers fixes through updateLocation, which
 * resumes a punch left waiting for a location. The flags mCheckInOutInProgress and
 * mCheckInOutDone, guarded by lock, allow one attempt at a time and at most one successful punch
 * per instance.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.service.CheckInAlertHelper;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.helper.ContextLocationHelper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCheckInFragment extends BaseDialogFragment implements MyLocationListener {
    /**
     * Last fix received through updateLocation, or null before the first fix and after a failed
     * one. callPunchIn sends its latitude and longitude, or nulls when there is none.
     */
    private Location mLastLocation;
    /**
     * Wall-clock milliseconds at which mLastLocation was stored. proximityCheck treats a fix as
     * stale once it is 60 whole seconds old.
     */
    private long mLastLocationTs;
    /**
     * When true, proximityCheck and updateLocation accept the punch without the SSID or location
     * checks. bindStatusData resets it to false on every status it renders.
     */
    private boolean mobility;
    /**
     * Per-business rules copied from the matching customer profile in bindStatusData, and all
     * reset to false when the status has no resource. checkGeolocation decides whether
     * proximityCheck waits for a location. biometricRequiredOnCheckin decides whether a
     * fingerprint prompt comes first.
     */
    private boolean checkGeolocation = false;
    private boolean checkBssids = false, checkSsids = false;
    private boolean biometricRequiredOnCheckin = false;
    private JSONObject data;
    /**
     * Id and time of the last punch, taken from the server's "checkData" in callPunchIn.
     * bindStatusData overwrites the check-in time with the device clock.
     */
    private int mLastCheckInId;
    private Date mLastCheckInDatetime;
    private Date mLastCheckOutDatetime;
    /**
     * Parsed from the "user" preference in onViewCreated. bindStatusData reads its name and
     * surname for the header.
     */
    private User mUser;
    /**
     * Set true once proximityCheck lets a punch go ahead. Set false when doCheckInOut sends it or
     * the location check turns it down.
     */
    private boolean punchingIn;
    // Whether the location permission has been requested from this fragment
    private boolean mLocationPermissionRequested;

    private TextView mTvCheckInTime;
    private ImageView mIvAvatar;
    private TextView mTvUserName;
    private TextView mTvCategory;
    private TextView mTvCheckinWeekRegisteredHours;
    private TextView mTvCheckinMonthRegisteredHours;
    private TextView mTvArc;
    private TextView mTvCheckinWeekAssignedHours;
    private TextView mTvCheckinMonthAssignedHours;
    private TextView mTvCheckinCurrentMonth;
    private TextView mTvCheckInCustomerDate;
    private CustomButton mBtCheckinStart;
    private AppCompatImageView mIvCircle;

    /**
     * Marks a punch attempt as running, so further button taps are ignored. Every path that ends
     * an attempt without sending the request clears it, and so do both HTTP callbacks of
     * callPunchIn.
     */
    private boolean mCheckInOutInProgress;
    private BiometricManager mBiometricManager;
    /**
     * Monitor shared by the tap handler, the biometric success callback, doCheckInOut and the
     * success path of callPunchIn. It keeps the in-progress and done checks atomic with their
     * updates.
     */
    private final Object lock = new Object();
    /**
     * Set after a successful punch, so that the next bindStatusData takes the just-punched branch
     * of the IN case.
     */
    private boolean mCheckin = false;
    /**
     * Final and always false: the only constructor assigns false, and newInstance does not touch
     * it.
     */
    private final boolean mCheckOut;
    /**
     * Reset to 0 in every bindStatusData, so the not-IN branch always shows the zeroed "00:00:00"
     * time.
     */
    private int mTodayWorkedSeconds = 0;
    /**
     * Set by proximityCheck when it needs a fresh fix before punching. The next updateLocation
     * clears it before acting, so one fix resolves at most one pending punch.
     */
    private boolean mDoCheckInOutWhenLocation = false;
    /**
     * The "value" field of the last status rendered, such as "IN" or "OUT". Any other value is
     * drawn with the incident colours.
     */
    private String mCurrentStatusValue;
    /**
     * Business id from the status "resource", or 0 when there is none. It selects the customer
     * profile and is passed to the location checks and to the retry callback.
     */
    private int businessId;
    /**
     * The checkout argument of newInstance. authenticateAndProximityCheck combines it with an IN
     * status and a preference.
     */
    private boolean mForgotten = false;
    /**
     * Last status JSON rendered. callPunchIn edits its "value" to "IN" and renders it again, so
     * the screen changes before the reload answers.
     */
    private JSONObject mStatusData;
    /**
     * Set once a punch succeeds and never cleared. doCheckInOut checks it under lock, so this
     * instance sends no second punch.
     */
    private boolean mCheckInOutDone = false;

    /**
     * Stores the checkout flag in mForgotten, not in mCheckOut. Because the flag lives in a field
     * rather than in the arguments Bundle, an instance built by the no-arg constructor has it
     * false.
     */
    public static CustomerCheckInFragment newInstance(boolean checkout) {
        CustomerCheckInFragment f = new CustomerCheckInFragment();
        f.mForgotten = checkout;
        return f;
    }

    /**
     * Public no-arg constructor, as the framework needs when it recreates fragments. It fixes
     * mCheckOut at false.
     */
    public CustomerCheckInFragment() {
        mCheckOut = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_checkin_customer, container, false);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int height = metrics.heightPixels;

        mTvUserName = parent.findViewById(R.id.tv_checkin_customer_name);
        mTvCategory = parent.findViewById(R.id.tv_checkin_customer_role);
        mTvCheckInTime = parent.findViewById(R.id.tv_checkin_customer_time);
        mTvCheckinWeekRegisteredHours = parent.findViewById(R.id.tv_checkin_customer_week_registered_hours);
        mTvCheckinMonthRegisteredHours = parent.findViewById(R.id.tv_checkin_customer_month_registered_hours);
        mTvCheckinWeekAssignedHours = parent.findViewById(R.id.tv_checkin_customer_week_assigned_hours);
        mTvCheckinMonthAssignedHours = parent.findViewById(R.id.tv_checkin_customer_month_assigned_hours);
        mTvCheckinCurrentMonth = parent.findViewById(R.id.tv_checkin_customer_current_month);
        mBtCheckinStart = parent.findViewById(R.id.bt_checkin_customer_start);
        mTvCheckInCustomerDate = parent.findViewById(R.id.tv_checkin_customer_date);
        // Today's date, formatted with the pattern stored in a string resource.
        mTvCheckInCustomerDate.setText(new SimpleDateFormat(getString(R.string.customer_check_in_date_format)).format(new Date()));
        mIvAvatar = parent.findViewById(R.id.iv_checkin_customer_avatar);

        mTvArc = parent.findViewById(R.id.tv_checkin_customer_arc);
        mIvCircle = parent.findViewById(R.id.iv_checkin_customer_circle);

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCheckinStart);
        mTvCategory.setTextColor(principalColor);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Missing preferences give empty strings, so an unknown user shows a single space as the
        // name until the status arrives.
        String name = prefs.getString("user_name", "");
        String lastname = prefs.getString("user_surname", "");
        mTvUserName.setText(name + " " + lastname);
        mTvCategory.setText(prefs.getString("category", ""));

        String url = prefs.getString("user_picture", null);
        // An empty or missing URL is turned into null, which Picasso accepts by showing the
        // placeholder without starting a request.
        Picasso.get()
                .load(TextUtils.isEmpty(url) ? null : url)
                .placeholder(R.drawable.staff_default_user)
                .into(mIvAvatar);

        // The existing comment applies. The in-progress flag is set before
        // authenticateAndProximityCheck runs, so each later exit path must clear it.
        mBtCheckinStart.setOnClickListener(v -> {
            // Taps are serialized on lock. Further taps are ignored while mCheckInOutInProgress is
            // set, and it is cleared when the attempt ends.
            synchronized (lock) {
                if (!mCheckInOutInProgress) {
                    mCheckInOutInProgress = true;
                    authenticateAndProximityCheck();
                }
            }
        });
        // Removes the button's state list animator, so presses do not animate its elevation.
        mBtCheckinStart.setStateListAnimator(null);

        return parent;
    }

    /**
     * Starts a punch attempt. A fingerprint prompt is shown only when the business requires it and
     * the device hardware and SDK support it. Otherwise it goes straight to proximityCheck, which
     * also runs after a successful prompt.
     */
    public void authenticateAndProximityCheck() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean doBiometricCheckin = "IN".equals(mCurrentStatusValue) &&
                mForgotten &&
                sharedPreferences.getBoolean("enable_forgotten_remote_punch_out", false);
        boolean hardwareSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean sdkSuported = BiometricUtils.isSdkVersionSupported();
        boolean fingerPrintAvailable = BiometricUtils.isFingerprintAvailable(getContext());
        if (biometricRequiredOnCheckin && hardwareSupported && sdkSuported) {
            // Supported hardware but no enrolled fingerprint: the attempt ends at once and a
            // message asks the user to register one. No request is sent.
            if (!fingerPrintAvailable) {
                mCheckInOutInProgress = false;
                MessageDialog dialog = MessageDialog.newInstance(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onOkClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(MessageDialog messageDialog) {

                    }
                }, getString(R.string.fingerprint_required), getString(R.string.fingerprint_required_message2), getString(R.string.fingerprint_required_message3), getString(R.string.accept),
                        ContextResourceHelper.getPrincipalColor(getContext()), ContextResourceHelper.getPrincipalColor(getContext()));

                dialog.show(getParentFragmentManager(), "dialog");
            } else {
                BiometricManager.BiometricBuilder builder = new BiometricManager.BiometricBuilder(getContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setNegativeButtonText(getString(R.string.biometric_negative_button_text));
                mBiometricManager = builder.build();
                // Keeps the attempt marked while the prompt is on screen. Each failure or cancel
                // callback below clears it, which frees the button for another tap.
                mCheckInOutInProgress = true;
                mBiometricManager.authenticate(new BiometricCallback() {
                    @Override
                    public void onSdkVersionNotSupported() {
                        mCheckInOutInProgress = false;
                    }

                    @Override
                    public void onBiometricAuthenticationNotSupported() {
                        mCheckInOutInProgress = false;
                    }

                    @Override
                    public void onBiometricAuthenticationNotAvailable() {
                        mCheckInOutInProgress = false;

                        Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationPermissionNotGranted() {
                        mCheckInOutInProgress = false;

                        Toast.makeText(getContext(), "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationInternalError(String error) {
                        mCheckInOutInProgress = false;

                        Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        mCheckInOutInProgress = false;

                        Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        mCheckInOutInProgress = false;
                    }

                    @Override
                    public void onAuthenticationSuccessful() {
                        // Runs under lock, and goes on only if the attempt is still marked and the
                        // view still exists. A prompt that succeeds after a cancel, or after the
                        // view is destroyed, therefore starts no punch.
                        synchronized (lock) {
                            if (mCheckInOutInProgress && CustomerCheckInFragment.this.getView() != null) {
                                proximityCheck();
                            }
                        }
                    }

                    // Help messages are ignored, and the attempt stays in progress while the
                    // prompt remains open.
                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence error) {
                        mCheckInOutInProgress = false;
                        Toast.makeText(getContext(), "error: " + error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            proximityCheck();
        }
    }


    public void onActivityCreated() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the punch with the last fix, or null coordinates when there is none. On success it
     * marks the punch done, records the server id and time, shows IN at once and then reloads the
     * full status. A "bad_check_in_token" error in either response is handed to MainActivity.
     */
    private void callPunchIn() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public void requestDidStart() {
                // Hides the data block while the request runs. It is shown again in both outcome
                // callbacks.
                getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.INVISIBLE);
            }

            @Override
            public void requestDidFinishOK(String response) {
                mCheckInOutInProgress = false;
                getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A successful response can still carry an "error" object. Only the
                    // "bad_check_in_token" type is acted on; other types leave the screen
                    // unchanged.
                    if (jsonObject.has("error")) {
                        JSONObject error = jsonObject.getJSONObject("error");
                        String type = error.getString("type");
                        if ("bad_check_in_token".equals(type)) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                            }
                        }
                    } else {
                        // Set under lock, so a doCheckInOut racing with this callback sees the
                        // punch as done.
                        synchronized (lock) {
                            mCheckInOutDone = true;
                        }
                        JSONObject checkData = jsonObject.getJSONObject("checkData");
                        String registrationDate = checkData.getString("registration_date");
                        mLastCheckInId = checkData.getInt("id");
                        mLastCheckInDatetime = JSONParser.parseDate(registrationDate);

                        // Renders IN locally before requestData answers. If the reload fails, this
                        // local state stays on screen.
                        mStatusData.put("value", "IN");
                        mCheckin = true;
                        bindStatusData(mStatusData);

                        requestData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // The generic failure toast is always shown. The body is then parsed only to spot
                // an expired token; bodies that are not JSON or have no error are ignored by the
                // empty catch.
                mCheckInOutInProgress = false;
                if (getView() != null) {
                    showProgressDialog(false);
                    getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.VISIBLE);
                }
                Toast.makeText(App.getInstance(), "fallo inesperado", Toast.LENGTH_LONG).show();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("error")) {
                        JSONObject error = jsonObject.getJSONObject("error");
                        String type = error.getString("type");
                        if ("bad_check_in_token".equals(type)) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                            }
                        }
                    }
                } catch (Exception e) {

                }


            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // Both ternaries are Double-typed, so a present fix is boxed and a missing one is sent as
        // null for both coordinates.
        httpClient.customerCheckIn(mLastLocation != null ? mLastLocation.getLatitude() : null
                , mLastLocation != null ? mLastLocation.getLongitude() : null);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext() != null ? getContext() : App.getInstance());
        try {
            // The default "{}" is used when no user is stored. Any parse failure is swallowed and
            // leaves mUser as it was.
            mUser = JSONParser.parseUser(new JSONObject(preferences.getString("user", "{}")));
        } catch (Exception e) {

        }

        Dialog dialog = getDialog();
        // Stretches the dialog window to the full width and height of the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> dismiss());

        view.post(() -> {
            requestData();
        });

        // Checks every stored profile, not only the current business, because the status that
        // names the business has not arrived yet.
        if (geolocationRequiredForAnyBusiness()) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // Same rule as in proximityCheck. mLocationPermissionRequested starts false in a
                // new instance, so the first view of a fresh instance always makes the system
                // request rather than pointing to settings.
                if (mLocationPermissionRequested && !shouldShowRequestPermissionRationale(permissions[0])) {
                    ConfirmationDialog dialog1 = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                            try {
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null)));
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();

                        }
                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)), new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity()));
                    dialog1.show(getParentFragmentManager(), "dialog");
                } else {
                    mLocationPermissionRequested = true;
                    // Request code 1000 is passed with the activity, so the activity receives the
                    // permission result.
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
                }
            } else {
                ((BaseActivity) getActivity()).startLocation(false);
            }
        }
    }

    /**
     * Reflects the geolocation rule of the last rendered business, and is false when there is no
     * business.
     */
    private boolean geoLocationRequired() {
        return checkGeolocation;
    }

    /**
     * Saves the status JSON under "check_in_status" with a synchronous commit, then renders it and
     * loads the business rules. Any exception, such as a missing key, a missing view or a null
     * user, is printed and stops rendering where it happened, leaving earlier updates in place.
     */
    private void bindStatusData(JSONObject response) {
        showProgressDialog(false);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext() != null ? getContext() : App.getInstance());
            prefs.edit().putString("check_in_status", response.toString()).commit();

            mStatusData = response;
            mTvUserName.setText(mUser.name + " " + mUser.surname);

            String value = null;
            mobility = false;

            // getString and getInt throw on missing keys, so a status without "value",
            // "check_in_this_week" or "check_in_this_month" ends rendering here.
            value = response.getString("value");

            mTodayWorkedSeconds = 0;
            int week_check_in = response.getInt("check_in_this_week");
            int month_check_in = response.getInt("check_in_this_month");

            mCurrentStatusValue = value;
            // The host may not be MainActivity; a failed cast or a detached fragment is swallowed
            // so that rendering continues.
            try {
                ((MainActivity) getActivity()).updateCustomerCheckInStatus(mCurrentStatusValue);
            } catch (Exception e) {

            }

            Date now = new Date();
            // IN: the button is hidden and the done layout shown. The time text is the device's
            // current clock, not the server's punch time, for example "09:05h".
            if ("IN".equals(value)) {
                mLastCheckInDatetime = now;

                // Both branches end the same way: button gone and disabled, done layout visible.
                // mCheckin only changes the order of the calls.
                if (mCheckin) {
                    mBtCheckinStart.setVisibility(View.VISIBLE);
                    mBtCheckinStart.setEnabled(false);
                    getView().findViewById(R.id.la_checkin_customer_chech_in_done).setVisibility(View.VISIBLE);
                    mBtCheckinStart.setVisibility(View.GONE);
                } else {
                    mBtCheckinStart.setVisibility(View.GONE);
                    getView().findViewById(R.id.la_checkin_customer_chech_in_done).setVisibility(View.VISIBLE);
                    mBtCheckinStart.setEnabled(false);
                }

                mTvCheckInTime.setText(new SimpleDateFormat("HH:mm'h'").format(now));

                // One empty state set makes a single colour apply to every view state.
                int[][] states = new int[][]{
                        new int[]{}
                };

                int[] colors = new int[]{
                        ContextCompat.getColor(getContext(), R.color.check_in_in_arc),
                };
                int[] backgroundColors = new int[]{
                        ContextCompat.getColor(getContext(), R.color.check_in_in_circle),
                };

                mTvArc.setTextColor(new ColorStateList(states, colors));
                mIvCircle.setBackgroundTintList(new ColorStateList(states, backgroundColors));
                mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(), R.color.check_in_in_time_text_color));

                mTvCheckInTime.setVisibility(View.VISIBLE);

            } else {
                // Not IN: the button is enabled only when the status names a resource, meaning a
                // business to punch into.
                JSONObject resource = response.optJSONObject("resource");
                if (resource == null) {
                    mBtCheckinStart.setEnabled(false);
                } else {
                    mBtCheckinStart.setEnabled(true);
                }

                mLastCheckOutDatetime = now;
                mTvCheckInTime.setVisibility(View.VISIBLE);
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                c1.setTime(now);
                boolean checkDone = false;
                if (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
                    if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                        checkDone = true;
                    }
                }

                mBtCheckinStart.setVisibility(View.VISIBLE);

                // mTodayWorkedSeconds was reset to 0 above, so this always takes the "00:00:00"
                // branch with the out colour.
                if (mTodayWorkedSeconds > 0) {
                    mTvCheckInTime.setText("0");
                    mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(), R.color.check_in_in_time_text_color));
                } else {
                    mTvCheckInTime.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
                    mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(), R.color.check_in_out_time_text_color));
                }

                int[][] states = new int[][]{
                        new int[]{}
                };

                // "OUT" uses the out colours, and the circle is tinted with the arc colour. Any
                // other value that is not "IN" uses the incident arc and circle colours.
                int[] colors = new int[]{
                        "OUT".equals(mCurrentStatusValue) ? ContextCompat.getColor(getContext(), R.color.check_in_out_arc) :
                                ContextCompat.getColor(getContext(), R.color.check_in_incident_arc),
                };
                int[] backgroundColors = new int[]{
                        "OUT".equals(mCurrentStatusValue) ? ContextCompat.getColor(getContext(), R.color.check_in_out_arc) :
                                ContextCompat.getColor(getContext(), R.color.check_in_incident_circle),
                };

                mTvArc.setTextColor(new ColorStateList(states, colors));
                mIvCircle.setBackgroundTintList(new ColorStateList(states, backgroundColors));

            }
            // The large circle is hidden only for "OUT"; both "IN" and incident statuses show it.
            View circleBig = getView().findViewById(R.id.iv_checkin_customer_circle_big);
            if ("OUT".equals(mCurrentStatusValue)) {
                circleBig.setVisibility(View.GONE);
            } else {
                circleBig.setVisibility(View.VISIBLE);
            }

            // Full month name from "MMMM" in the default locale, inserted into a string resource
            // format.
            mTvCheckinCurrentMonth.setText(String.format(getString(R.string.checkin_current_month), new SimpleDateFormat("MMMM").format(now)));
            // Zero-padded to two digits, for example 3 becomes "03" while 12 stays "12".
            mTvCheckinWeekRegisteredHours.setText(String.format("%02d", week_check_in));
            mTvCheckinMonthRegisteredHours.setText(String.format("%02d", month_check_in));


            // Looks up the business's customer profile in "user_profiles" and copies its four
            // rules. The first profile whose business_id matches wins. If none matches, the flags
            // keep their values from the previous status. A missing key throws and can leave the
            // flags partly updated.
            JSONObject resource = response.optJSONObject("resource");
            if (resource != null) {
                mTvCategory.setText(resource.getString("resource_name"));
                businessId = resource.getInt("business_id");
                JSONObject userProfiles = new JSONObject(prefs.getString("user_profiles", "{}"));
                JSONObject customer = userProfiles.getJSONObject("customer");
                JSONArray customerProfiles = customer.getJSONArray("customer_profiles");

                for (int i = 0; i < customerProfiles.length(); i++) {
                    JSONObject customerProfile = customerProfiles.getJSONObject(i);
                    // This local shadows the field; the comparison uses this.businessId, the id
                    // from the resource.
                    int businessId = customerProfile.getInt("business_id");
                    if (businessId == this.businessId) {
                        customer = customerProfile.getJSONObject("profile").getJSONObject("customer");

                        checkGeolocation = customer.getBoolean("check_geolocation");
                        checkBssids = customer.getBoolean("check_bssids");
                        checkSsids = customer.getBoolean("check_ssids");
                        biometricRequiredOnCheckin = customer.getBoolean("biometric_required_on_checkin");
                        break;
                    }
                }
            } else {
                // No resource: every business rule is switched off and the category is cleared, so
                // a later tap skips both biometric and location checks.
                businessId = 0;
                checkGeolocation = false;
                checkBssids = false;
                checkSsids = false;
                biometricRequiredOnCheckin = false;
                mTvCategory.setText("");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the current status. The start callback hides the data block and shows progress,
     * success renders the JSON, and failure shows a toast. Both outcome callbacks do nothing once
     * the view is gone.
     */
    private void requestData() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFinishOK(String response) {
                if (getView() != null) {
                    getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.VISIBLE);
                    try {
                        showProgressDialog(false);
                        JSONObject data = new JSONObject(response);
                        bindStatusData(data);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }

            @Override
            public void requestDidFailed(String response) {
                if (getView() != null) {
                    showProgressDialog(false);
                    getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.VISIBLE);
                    Toast.makeText(App.getInstance(), "fallo inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidStart() {
                getView().findViewById(R.id.la_checkin_customer_checkin_customer_data).setVisibility(View.INVISIBLE);
                showProgressDialog(true);
            }
        });
        httpClient.checkInStatus();
    }


    /**
     * Stores every fix, null included, with the time it arrived. The mock flag from the
     * "mockLocation" extra is only logged. If a punch is waiting, the flag is consumed once. The
     * punch then goes ahead, or the attempt is ended and MainActivity is asked to offer a retry
     * for the current status and business.
     */
    public void updateLocation(Location location) {
        if (location != null) {
            Bundle extras = location.getExtras();
            boolean simulado = extras != null ? extras.getBoolean("mockLocation", false) : false;

            Log.d("LOCATION ", location + " MOCK:" + simulado);
        }
        mLastLocation = location;
        mLastLocationTs = System.currentTimeMillis();

        if (mDoCheckInOutWhenLocation) {
            mDoCheckInOutWhenLocation = false;
            if (mobility || checkCustomerLocation(mLastLocation, businessId)) {
                doCheckInOut();
            } else {
                mCheckInOutInProgress = false;
                punchingIn = false;
                showProgressDialog(false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onCustomerCheckInRetry(mCurrentStatusValue, businessId);
                }
            }
        }
    }

    /**
     * A failed fix is treated as a null location, so a punch waiting for one is still resolved
     * rather than left in progress.
     */
    public void updateLocationFailed(String error) {
        updateLocation(null);
    }

    /**
     * Last-known fixes are ignored; only fixes through updateLocation count.
     */
    public void updateLastLocation(Location location) {

    }

    /**
     * Sends the punch under lock, and only while no punch has succeeded in this instance.
     */
    public void doCheckInOut() {
        synchronized (lock) {
            if (!mCheckInOutDone) {
                punchingIn = false;
                callPunchIn();
            }
        }
    }


    /**
     * Runs the pre-punch checks in a fixed order: developer settings, then the SSID rule or
     * mobility, then the location permission, then location freshness when the business requires
     * geolocation. Each path that stops short clears mCheckInOutInProgress.
     */
    private void proximityCheck() {
        // With developer options on, a dialog is shown and the attempt ends before any other
        // check.
        if (notifyDeveloperSettingsEnabled()) {
            mCheckInOutInProgress = false;
            return;
        }
        // Because && binds tighter than ||, this reads as mobility || (SSID check && developer
        // settings off). The developer-settings case has already returned above, so in effect
        // mobility or a passing SSID check lets the punch go on.
        if (mobility || (ContextLocationHelper.customerCheckSsid(getContext(), businessId)) && !ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                mCheckInOutInProgress = false;
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. Only once this fragment has made a request is the user
                // sent to the app settings screen instead of being asked again.
                if (mLocationPermissionRequested && !shouldShowRequestPermissionRationale(permissions[0])) {
                    ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                            try {
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null)));
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();

                        }
                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)), new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity()));
                    dialog.show(getParentFragmentManager(), "dialog");
                } else {
                    mLocationPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
                }
            } else {
                punchingIn = true;
                if (geoLocationRequired()) {
                    // Progress stays up while waiting for a fix. The cached fix is reused only if
                    // it is fresh and passes the customer location check, unless mobility is set.
                    // Age uses integer seconds: a fix 59,900 ms old gives 59 and is reused, while
                    // one 60,000 ms old gives 60 and a new fix is requested.
                    showProgressDialog(true);
                    // Reuse the last location only if it is under a minute old
                    if (mLastLocation == null || (System.currentTimeMillis() - mLastLocationTs) / 1000 >= 60 || !mobility && !checkCustomerLocation(mLastLocation, businessId)) {
                        mDoCheckInOutWhenLocation = true;
                        ((BaseActivity) getActivity()).startLocation(true);
                    } else {
                        doCheckInOut();
                    }
                } else {
                    doCheckInOut();
                }
            }
        } else {
            // SSID rule failed: the attempt ends and MainActivity is told the status and business
            // so that it can offer a retry.
            mCheckInOutInProgress = false;
            showProgressDialog(false);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onCustomerCheckInRetry(mCurrentStatusValue, businessId);
            }
        }
    }

    /**
     * Tells MainActivity the popup closed whenever the dialog is dismissed, including through
     * either cancel control.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && getActivity() != null) {
            ((MainActivity) getActivity()).onPopupClose();
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Returns true and shows a dialog when developer options are on, and returns false otherwise.
     * OK opens the development settings, or the main settings screen if that launch throws.
     */
    private boolean notifyDeveloperSettingsEnabled() {
        if (ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onOkClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                    try {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        startActivity(i);
                    } catch (Exception e) {
                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(i);
                    }
                }

                @Override
                public void onCancelClick(ConfirmationDialog dialog) {
                    dialog.dismiss();

                }
            }, getString(R.string.developer_settings_title), new SpannableString(getString(R.string.developer_settings_text)), new SpannableString(getString(R.string.developer_settings_text2)), getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity()));
            dialog.show(getParentFragmentManager(), "dialog");
            return true;
        }
        return false;
    }

    private void refreshAlerts() {
        try {
            getView().postDelayed(() -> {
                CheckInAlertHelper.requestAndCreateCheckInOutAlerts(getContext());
            }, 2000);
        } catch (Error e) {
            Toast.makeText(App.getInstance(), "Error alertas", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True as soon as any customer profile has check_geolocation set. Missing or malformed
     * preferences give false. An exception on a profile before a match also gives false, even if a
     * later profile would have matched.
     */
    private boolean geolocationRequiredForAnyBusiness() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject userProfiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject customer = userProfiles.getJSONObject("customer");
            JSONArray customerProfiles = customer.getJSONArray("customer_profiles");

            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject customerProfile = customerProfiles.getJSONObject(i);

                customer = customerProfile.getJSONObject("profile").getJSONObject("customer");

                if (customer.getBoolean("check_geolocation")) {
                    return true;
                }


            }
        } catch (Exception e) {

        }

        return false;
    }
}
