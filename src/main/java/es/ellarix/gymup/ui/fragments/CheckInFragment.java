package es.ellarix.gymup.ui.fragments;

import static androidx.preference.PreferenceManager.getDefaultSharedPreferences;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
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
import androidx.core.content.PermissionChecker;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.service.CheckInAlertHelper;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.helper.ContextLocationHelper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.OnOneOffLongClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location through the MyLocationListener callbacks, which the hosting BaseActivity feeds
 * after startLocation. The monitor lock coordinates the in-progress, done and deferred-location
 * flags across button taps, biometric callbacks, location callbacks and doCheckInOut.
 */
public class CheckInFragment extends BaseDialogFragment implements
        MyLocationListener {

    /**
     * Parsed in onViewCreated from the "user" preference; bindStatusData reads its name and
     * surname to replace the header text taken from preferences in onCreateView.
     */
    private User mUser;
    /**
     * Parsed in onViewCreated from the "employee" preference; bindStatusData shows its category
     * under the name.
     */
    private Employee mEmployee;

    private TextView mTvUserName;
    private TextView mTvCategory;
    private TextView mTvNextCheckin;
    private TextView mTvCheckInStart;
    private TextView mTvCheckInPausedWorkedTime;
    private TextView mTvCheckInPausedRestTime;
    private ViewGroup mVgCheckInPausedTime;

    private TextView mTvCheckinWeekRegisteredHours;
    private TextView mTvCheckinMonthRegisteredHours;
    private TextView mTvCheckinWeekAssignedHours;
    private TextView mTvCheckinMonthAssignedHours;
    private TextView mTvCheckinCurrentMonth;
    private CustomButton mBtCheckinFinish;
    private CustomButton mBtCheckinPause;
    private CustomButton mBtCheckinStart;
    private CustomButton mBtCheckinResume;
    private ImageView mIvAvatar;
    private TextView mTvArc;
    private AppCompatImageView mIvCircle;
    /**
     * Monitor shared by the click handlers, onAuthenticationSuccessful, updateLocation and
     * doCheckInOut. The synchronized methods proximityCheck and forgottenCheck lock the fragment
     * instance instead, which is a separate monitor.
     */
    private final Object lock = new Object();
    private TextView mTvCheckInTime;
    /**
     * Last status object passed to bindStatusData. callPunchIn and callPunchOut edit its nested
     * "status" object in place and rebind it, so the screen updates without a new status request.
     */
    private JSONObject mStatusData;
    /**
     * Set to true only after a successful punch in. It makes the "IN" branch of bindStatusData
     * show a disabled start or resume button instead of finish and pause.
     */
    private boolean mCheckin = false;
    /**
     * Set to true only after a successful punch out. It makes the non-"IN" branch show disabled
     * finish and pause buttons.
     */
    private boolean mCheckOut = false;
    /**
     * The pause button sets this to true and the finish button sets it to false before the flow
     * starts, and callPunchOut sends it to the server. bindStatusData then overwrites it with
     * status.paused, which the punch-out reply sets from checkData.paused.
     */
    private boolean mPaused = false;
    /**
     * Seconds already worked today according to the server. getWorkedFormattedInterval adds it to
     * the time elapsed since the last check-in.
     */
    private int mTodayWorkedSeconds = 0;
    /**
     * Timer for the wait until initial_able_datetime. It is stored so that onPause can cancel it
     * and onResume can start it again, and it sets itself back to null when the wait is over.
     */
    private CountDownTimer remainingCountDown;
    /**
     * Timer that counts rest time while paused. Like remainingCountDown, it is cancelled in
     * onPause, restarted in onResume and cleared once the pause ends.
     */
    private CountDownTimer pausedCountDown;
    /**
     * The status value last bound. "IN" makes the next punch a punch out; any other value makes it
     * a punch in. The tick callbacks compare against it to stop themselves.
     */
    private String mCurrentStatusValue;
    private Date mLastCheckOutDatetime;
    private Date mLastCheckInDatetime;
    /**
     * Id of the last punch record. It comes from status.last_punch_in_out or from the punch reply,
     * and punchOut sends it as the record to close.
     */
    private int mLastCheckInId;
    /**
     * Latest location given to updateLocation, which may be null after a failure. It is reused
     * when it arrived less than 60 s before a tap.
     */
    private Location mLastLocation;
    /**
     * Time on the device clock when updateLocation stored the location, not the fix time of the
     * location. The 60-second reuse window is measured from this value.
     */
    private long mLastLocationTs;
    /**
     * True while a punch waits for a location requested through startLocation(true).
     * updateLocation clears it and then either punches or ends the flow.
     */
    private boolean mDoCheckInOutWhenLocation = false;
    /**
     * Taken from the "mobility" field of the status data. When true, the SSID and checkLocation
     * tests are skipped, location is always required, and coordinates are sent with each punch.
     */
    private boolean mobility;

    /**
     * Set through newInstance. Together with status "IN" and the enable_forgotten_remote_punch_out
     * preference, it routes a tap to forgottenCheck. callPunchOut sends it to the server.
     */
    private boolean mForgotten = false;

    /**
     * Raised by each button tap under lock so repeated taps are ignored while a flow runs. It is
     * cleared on cancellations, biometric errors, permission prompts, failed checks and when an
     * HTTP reply arrives.
     */
    private boolean mCheckInOutInProgress = false;
    /**
     * Set after a successful punch and never set back to false in this class, so doCheckInOut
     * sends at most one punch per fragment instance.
     */
    private boolean mCheckInOutDone = false;

    /**
     * Raised when proximityCheck or forgottenCheck reaches the punch stage, and lowered in
     * doCheckInOut and when a deferred location is rejected.
     */
    private boolean punchingIn;
    // Whether the location permission has been requested from this fragment
    private boolean mLocationPermissionRequested;
    /**
     * Created fresh on each biometric attempt in authenticateAndProximityCheck.
     */
    private BiometricManager mBiometricManager;

    /**
     * Stores the forgotten flag in a field of the new instance. That flag selects forgottenCheck
     * when the current status is "IN" and the remote punch-out preference is on.
     */
    public static CheckInFragment newInstance(boolean forgotten) {
        CheckInFragment fragment = new CheckInFragment();
        fragment.mForgotten = forgotten;
        return fragment;
    }

    /**
     * Left empty; the setup runs in onCreateView and onViewCreated.
     */
    @Override
    public void onActivityCreated() {
    }

    /**
     * Inflates the layout, finds the views, applies the principal colour, and shows the stored
     * name, category and photo before any status arrives. It also wires the four action buttons,
     * and each one starts the same authentication and check path.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkin, container, false);
        int mScreenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        mTvUserName = (TextView) view.findViewById(R.id.tv_checkin_name);
        mTvCategory = (TextView) view.findViewById(R.id.tv_checkin_role);
        mTvNextCheckin = (TextView) view.findViewById(R.id.tv_next_checkin);
        mTvCheckInStart = (TextView) view.findViewById(R.id.tv_checkin_start);
        mTvCheckInTime = (TextView) view.findViewById(R.id.tv_checkin_time);
        mTvCheckInPausedWorkedTime = (TextView) view.findViewById(R.id.tv_checkin_paused_worked_time);
        mTvCheckInPausedRestTime = (TextView) view.findViewById(R.id.tv_checkin_paused_rest_time);
        mVgCheckInPausedTime = (ViewGroup) view.findViewById(R.id.vg_checkin_paused_time);

        mTvCheckinWeekRegisteredHours = (TextView) view.findViewById(R.id.tv_checkin_week_registered_hours);
        mTvCheckinMonthRegisteredHours = (TextView) view.findViewById(R.id.tv_checkin_month_registered_hours);
        mTvCheckinWeekAssignedHours = (TextView) view.findViewById(R.id.tv_checkin_week_assigned_hours);
        mTvCheckinMonthAssignedHours = (TextView) view.findViewById(R.id.tv_checkin_month_assigned_hours);
        mTvCheckinCurrentMonth = (TextView) view.findViewById(R.id.tv_checkin_current_month);
        mBtCheckinFinish = (CustomButton) view.findViewById(R.id.bt_checkin_finish);
        mBtCheckinPause = (CustomButton) view.findViewById(R.id.bt_checkin_pause);
        mBtCheckinStart = (CustomButton) view.findViewById(R.id.bt_checkin_start);
        mBtCheckinResume = (CustomButton) view.findViewById(R.id.bt_checkin_resume);
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_checkin_avatar);
        mTvArc = (TextView) view.findViewById(R.id.tv_checkin_arc);
        mIvCircle = (AppCompatImageView) view.findViewById(R.id.iv_checkin_circle);


        // The principal colour tints the finish and start buttons and the category text; pause and
        // resume keep the colours from the layout.
        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCheckinFinish);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCheckinStart);

        mTvCategory.setTextColor(principalColor);


        // These stored values are only the first thing shown; bindStatusData replaces the name and
        // category with those of mUser and mEmployee.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mTvUserName.setText(preferences.getString("user_name", "") + " " + preferences.getString("user_surname", ""));
        mTvCategory.setText(preferences.getString("category", ""));


        //LOAD Photo
        String picture = preferences.getString("user_picture", null);
        // An empty or missing picture becomes a null path, so Picasso shows only the
        // staff_default_user placeholder.
        Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(mIvAvatar);


        // The flag is checked and set inside lock, so a second tap arriving before the flow ends
        // does nothing. The flag stays raised until a callback or HTTP reply lowers it.
        mBtCheckinStart.setOnClickListener(new OnOneOffLongClickListener() {

            @Override
            public void onSingleClick(View v) {
                synchronized (lock) {
                    if (!mCheckInOutInProgress) {
                        Log.d("CHECKIN", System.currentTimeMillis() + "");
                        mCheckInOutInProgress = true;

                        authenticateAndProximityCheck();
                    }
                }


            }
        });


        // Resume follows the same path as start, and mPaused is left as it is. After a paused
        // punch out the status is not "IN", so doCheckInOut calls callPunchIn.
        mBtCheckinResume.setOnClickListener(new OnOneOffLongClickListener() {

            @Override
            public void onSingleClick(View v) {
                synchronized (lock) {

                    if (!mCheckInOutInProgress) {
                        mCheckInOutInProgress = true;

                        authenticateAndProximityCheck();


                    }
                }
            }
        });


        // Clears the default press animation of the two principal-coloured buttons.
        mBtCheckinStart.setStateListAnimator(null);
        mBtCheckinFinish.setStateListAnimator(null);


        // Clearing mPaused before the flow makes punchOut send a full punch out rather than a
        // pause.
        mBtCheckinFinish.setOnClickListener(new OnOneOffLongClickListener() {
            @Override
            public void onSingleClick(View v) {
                synchronized (lock) {

                    if (!mCheckInOutInProgress) {
                        mCheckInOutInProgress = true;
                        mPaused = false;

                        authenticateAndProximityCheck();
                    }
                }
            }
        });


        // Setting mPaused to true makes callPunchOut send a paused punch out. The reply's paused
        // flag then drives the paused timer and the resume button.
        mBtCheckinPause.setOnClickListener(new OnOneOffLongClickListener() {
            @Override
            public void onSingleClick(View v) {
                synchronized (lock) {

                    if (!mCheckInOutInProgress) {
                        mCheckInOutInProgress = true;
                        mPaused = true;
                        authenticateAndProximityCheck();
                    }
                }
            }
        });


        return view;

    }

    /**
     * Chooses the path for a tap. It runs a biometric prompt when the preference asks for one and
     * the device supports it, then calls forgottenCheck or proximityCheck. When the biometric step
     * is skipped, the chosen check runs at once.
     */
    public void authenticateAndProximityCheck() {
        SharedPreferences preferences = getDefaultSharedPreferences(getActivity());

        // The forgotten path needs all three conditions. For example, status "IN", mForgotten true
        // and the preference true give forgottenCheck, while status "OUT" always gives
        // proximityCheck. The value is worked out once here, before any prompt.
        boolean forgottenCheck = ("IN".equals(mCurrentStatusValue) && mForgotten) && preferences.getBoolean("enable_forgotten_remote_punch_out", false);
        boolean isHardwareSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean isSdkVersionSupported = BiometricUtils.isSdkVersionSupported();
        boolean isFingerprintAvailable = BiometricUtils.isFingerprintAvailable(getContext());
        // Biometrics are required only when the preference is on and both the hardware and SDK
        // checks pass. On a device that fails either check, the punch goes ahead with no prompt
        // even if the preference is set.
        if (preferences.getBoolean("biometric_required_on_punch_in_out", false) && isHardwareSupported && isSdkVersionSupported) {
            if (isFingerprintAvailable) {
                mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                        .setTitle(getString(R.string.biometric_title))
                        .setSubtitle(getString(R.string.biometric_subtitle))
                        .setDescription(getString(R.string.biometric_description))
                        .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                        .build();
                // The tap handler already raised the flag. Keeping it raised across the prompt
                // blocks further taps until one of the callbacks below resolves it.
                mCheckInOutInProgress = true;
                 // Each terminal outcome lowers the flag so the user can tap again: not supported,
                 // not available, permission denied, internal error, cancel and error.
                 // onAuthenticationFailed leaves it raised, and onAuthenticationHelp does nothing.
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
                        // The toasts are shown only while the fragment still has a view.
                        if(getView() != null)
                            Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationPermissionNotGranted() {
                        mCheckInOutInProgress = false;
                        if(getView() != null)
                            Toast.makeText(getContext(), "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationInternalError(String error) {
                        mCheckInOutInProgress = false;
                        if(getView() != null)
                            Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if(getView() != null)
                            Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        mCheckInOutInProgress = false;
                    }

                    @Override
                    public void onAuthenticationSuccessful() {
                        // Checks the flag again under lock because an earlier callback may have
                        // lowered it. It continues only while the view exists, using the path
                        // chosen before the prompt.
                        synchronized (lock) {

                            if (mCheckInOutInProgress) {
                                if (getView() != null) {
                                    if (forgottenCheck) {

                                        forgottenCheck();

                                    } else {

                                        proximityCheck();

                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        mCheckInOutInProgress = false;
                        Toast.makeText(getContext(), "error: "+errString, Toast.LENGTH_LONG).show();
                    }
                });

            } else {
                // Biometrics are required but no fingerprint is available. The flow ends and an
                // information dialog explains this instead of punching.
                mCheckInOutInProgress = false;

                MessageDialog.newInstance(new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onOkClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(MessageDialog messageDialog) {

                    }
                }, getString(R.string.fingerprint_required), getString(R.string.fingerprint_required_message2), getString(R.string.fingerprint_required_message3), getString(R.string.accept), ContextResourceHelper.getPrincipalColor(getContext()), ContextResourceHelper.getPrincipalColor(getContext())).show(getParentFragmentManager(), "dialog");

            }
        } else {
            // No biometric step is needed, so the check chosen above runs at once.
            if (forgottenCheck) {

                forgottenCheck();

            } else {

                proximityCheck();

            }
        }

    }

    /**
     * Restarts the stored timers that onPause cancelled. The "IN" timer made in bindStatusData is
     * not stored; it cancels itself once the fragment is no longer visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (remainingCountDown != null) {
            remainingCountDown.start();
        }

        if (pausedCountDown != null) {
            pausedCountDown.start();
        }

    }

    /**
     * Sends a punch in. On success it marks the flow done, patches mStatusData to "IN" with the
     * new record id and time, rebinds it, and cancels check-in alarms due within the hour.
     */
    private void callPunchIn() {
        final HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // getView is used here without a null check, so this relies on the request
                // starting while the view exists.
                showProgressDialog(true);
                getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.INVISIBLE);

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFinishOK(String content) {
                // The flag is lowered before the reply is parsed, so any outcome lets the user tap
                // again.
                mCheckInOutInProgress = false;

                if (getView() != null)
                    getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.VISIBLE);

                try {
                    JSONObject resultJSON = new JSONObject(content);
                    // A reply with an "error" object changes no status. Only the
                    // bad_check_in_token type is passed to MainActivity.
                    if (resultJSON.has("error")) {

                        String error = resultJSON.getJSONObject("error").getString("type");
                        if ("bad_check_in_token".equals(error)) {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                        }

                    } else {

                        // Setting this under lock makes any later doCheckInOut call on this
                        // instance do nothing.
                        synchronized (lock) {
                            mCheckInOutDone = true;

                        }

                        // Editing the cached status here lets bindStatusData redraw the "IN" state
                        // with the new start time without another status request.
                        mPaused = false;
                        JSONObject checkData = resultJSON.getJSONObject("checkData");
                        String datetimeIn = checkData.getString("datetime_in");
                        mLastCheckInId = checkData.getInt("id");
                        mLastCheckInDatetime = JSONParser.parseDate(datetimeIn);

                        JSONObject status = mStatusData.getJSONObject("status");
                        status.put("value", "IN");
                        status.put("paused", false);
                        JSONObject punchInOut = status.getJSONObject("last_punch_in_out");
                        punchInOut.put("id", mLastCheckInId);
                        punchInOut.put("datetime", datetimeIn);

                        // Must be set before bindStatusData so the "IN" branch shows the disabled
                        // start or resume button instead of finish and pause.
                        mCheckin = true;
                        bindStatusData(mStatusData);
                        // Entries of working_dates are read here as objects with a "date" key;
                        // removeCheckInAlerts, which runs next, reads the same array as plain
                        // strings. A failing entry ends this loop through the empty catch.
                        SharedPreferences prefs = getDefaultSharedPreferences(getActivity());
                        if (prefs.contains("working_dates")) {
                            try {
                                JSONArray jsonArray = new JSONArray(prefs.getString("working_dates", "[]"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject alertDatetime = jsonArray.getJSONObject(i);
                                    long alertDatetimeTS = CheckInAlertHelper.parseDate(alertDatetime.getString("date")).getTime();
                                    // Only alerts due within the next hour are cancelled
                                    if (alertDatetimeTS - System.currentTimeMillis() >= 3600000L)
                                        continue;
                                    // The alarm request code is the alert time in whole epoch
                                    // seconds, narrowed to int. For example, 1,700,000,000,123 ms
                                    // gives 1,700,000,000. An alert 30 minutes ahead (1,800,000 ms
                                    // < 3,600,000 ms) is cancelled, and so is any past one.
                                    int reqCode = Long.valueOf(alertDatetimeTS / 1000L).intValue();
                                    CheckInAlertHelper.cancelAlarm(getActivity(), reqCode, alertDatetime.getString("date"), "IN");
                                }
                            } catch (Exception ex) {

                            }

                        }


                    }
                    // Runs for both error and success replies, but not when the reply body fails
                    // to parse as JSON.
                    removeCheckInAlerts();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // A failed request lowers the flag, hides the progress dialog and shows the data
                // again. The error body is then checked for bad_check_in_token; a body that is not
                // JSON is ignored.
                mCheckInOutInProgress = false;
                showProgressDialog(false);
                if (getView() != null)
                    getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.VISIBLE);
                try {
                    JSONObject resultJSON = new JSONObject(errorMessage);
                    if (resultJSON.has("error")) {

                        String error = resultJSON.getJSONObject("error").getString("type");
                        if ("bad_check_in_token".equals(error)) {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        // Coordinates are sent only in mobility mode and only when a location is known; otherwise
        // both boxed values are null.
        Double lat = mobility && mLastLocation != null ? mLastLocation.getLatitude() : null;
        Double lng = mobility && mLastLocation != null ? mLastLocation.getLongitude() : null;
        httpClient.punchIn(lat, lng);


    }

    /**
     * Sends a punch out, or a pause when mPaused is true, for mLastCheckInId. On success it
     * patches mStatusData to "OUT", using the server's datetime_out and paused flag, rebinds it,
     * and cancels check-out alarms.
     */
    private void callPunchOut() {
        final HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
                getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.INVISIBLE);

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFinishOK(String content) {
                mCheckInOutInProgress = false;

                if (getView() != null)
                    getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.VISIBLE);

                try {
                    JSONObject resultJSON = new JSONObject(content);
                    if (resultJSON.has("error")) {

                        String error = resultJSON.getJSONObject("error").getString("type");
                        if ("bad_check_in_token".equals(error)) {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                        }

                    } else {
                        // mCheckInOutDone blocks any further punch from this instance. mCheckOut
                        // makes the next bind show disabled finish and pause buttons.
                        mCheckInOutDone = true;
                        mCheckOut = true;
                        JSONObject checkData = resultJSON.getJSONObject("checkData");
                        String datetimeIn = checkData.getString("datetime_in");
                        String datetimeOut = checkData.getString("datetime_out");
                        mLastCheckInId = checkData.getInt("id");
                        mLastCheckInDatetime = JSONParser.parseDate(datetimeIn);
                        mLastCheckOutDatetime = JSONParser.parseDate(datetimeOut);

                        // The last punch time becomes datetime_out. bindStatusData shows it as the
                        // checkout time, and the paused timer counts rest time from it.
                        JSONObject status = mStatusData.getJSONObject("status");
                        status.put("value", "OUT");
                        JSONObject punchInOut = status.getJSONObject("last_punch_in_out");
                        punchInOut.put("id", mLastCheckInId);
                        punchInOut.put("datetime", datetimeOut);
                        status.put("paused", checkData.getBoolean("paused"));
                        bindStatusData(mStatusData);

                        // Each working_dates_out entry owns two alarms, one at the entry time and
                        // one 3 minutes later. Both are cancelled when the entry is less than an
                        // hour ahead. For example, T = 1,700,000,000,000 ms gives request codes
                        // 1,700,000,000 and 1,700,000,180.
                        SharedPreferences prefs = getDefaultSharedPreferences(getActivity());
                        if (prefs.contains("working_dates_out")) {
                            try {
                                JSONArray jsonArray = new JSONArray(prefs.getString("working_dates_out", "[]"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject alertDatetime = jsonArray.getJSONObject(i);
                                    long alertDatetimeTS = CheckInAlertHelper.parseDate(alertDatetime.getString("date")).getTime();
                                    // Only alerts due within the next hour are cancelled
                                    if (alertDatetimeTS - System.currentTimeMillis() >= 3600000L)
                                        continue;
                                    int reqCode = Long.valueOf((alertDatetimeTS + 0 * 60000) / 1000L).intValue();
                                    CheckInAlertHelper.cancelAlarm(getContext(), reqCode, alertDatetime.getString("date"), "OUT");
                                    reqCode = Long.valueOf((alertDatetimeTS + 3 * 60000) / 1000L).intValue();
                                    CheckInAlertHelper.cancelAlarm(getContext(), reqCode, alertDatetime.getString("date"), "OUT");
                                }
                            } catch (Exception ex) {

                            }
                        }

                    }
                    // Cancels the alarms again, this time reading the stored entries as strings,
                    // and then schedules the alert refresh.
                    removeCheckOutAlerts();
                } catch (Exception ex) {

                }
                // Placed after the try block so the progress dialog closes even when parsing the
                // reply fails.
                showProgressDialog(false);

            }

            @Override
            public void requestDidFailed(String errorMessage) {
                mCheckInOutInProgress = false;
                // Ends the flow on a transport failure. The body is checked for bad_check_in_token
                // only when it parses as JSON.
                try {
                    showProgressDialog(false);
                    JSONObject resultJSON = new JSONObject(errorMessage);
                    if (resultJSON.has("error")) {

                        String error = resultJSON.getJSONObject("error").getString("type");
                        if ("bad_check_in_token".equals(error)) {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).onCheckInInvalidToken();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        // The record to close comes from the last bind or punch reply. It keeps its default of 0
        // if no status with a non-zero id has been bound.
        int inId = mLastCheckInId;
        Double lat = mobility && mLastLocation != null ? mLastLocation.getLatitude() : null;
        Double lng = mobility && mLastLocation != null ? mLastLocation.getLongitude() : null;
        // Sends the forgotten and paused flags. forgottenCheck clears mForgotten before punching
        // when the location check passes or is not required.
        httpClient.punchOut(inId, lat, lng, mForgotten, mPaused);
    }


    /**
     * Loads the stored user and employee, wires the two close controls, and starts the status
     * request. If location applies, it also asks for the permission or starts location updates, so
     * a fix may be ready by the time of the first tap.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the application context when the fragment has no context, so reading
        // preferences does not depend on being attached.
        SharedPreferences preferences = getDefaultSharedPreferences(getContext() != null ? getContext() : App.getInstance());
        try {
            // A missing key parses the "{}" default. Any parse exception is ignored and leaves the
            // field null.
            mUser = JSONParser.parseUser(new JSONObject(preferences.getString("user", "{}")));
        } catch (Exception e) {

        }
        try {
            mEmployee = JSONParser.parseEmployee(new JSONObject(preferences.getString("employee", "{}")));
        } catch (Exception e) {

        }
        // Both close controls only dismiss; onDismiss then tells MainActivity that the popup
        // closed.
        getView().findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> dismiss());
        getView().findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> dismiss());
        // Posting runs requestData after the current view setup. requestDidStart, which uses
        // getView, then runs once the view is in place.
        getView().post(() -> requestData());
        // Hides the data area until requestData gets a reply or fails.
        getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.INVISIBLE);

        // The status reply has not been bound yet, so mobility is still false at this point and
        // the geolocation_check_in preference alone decides.
        if (geoLocationRequired()) {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
            // Do you have access to the user's location?
            if (
                    geoLocationRequired() && ContextCompat.checkSelfPermission(getActivity(), perms[0]) != PermissionChecker.PERMISSION_GRANTED
            ) {

                // Do we have to explain why we need the location?
                if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(perms[0])) {
                    mLocationPermissionRequested = true;
                    // If this fragment has made no request yet or a rationale is due, the permission
                    // is requested directly. Otherwise a dialog offers the app's settings page instead.
                    ActivityCompat.requestPermissions(getActivity(), perms, 1000);
                } else {


                    // The user has already been asked once and no rationale is due, so this dialog
                    // offers the app's system settings page. An exception from starting that
                    // screen is ignored.
                    ConfirmationDialog.newInstance(new
                                    ConfirmationDialog.
                                            ConfirmationDialogListener() {
                                        @Override
                                        public void onOkClick(ConfirmationDialog confirmationDialog) {

                                            confirmationDialog.dismiss();

                                            try {

                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package",
                                                            getActivity().getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);

                                            } catch (Exception e) {
                                            }
                                        }

                                        @Override
                                        public void onCancelClick(ConfirmationDialog confirmationDialog) {
                                            confirmationDialog.dismiss();
                                        }
                                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)),
                            new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel),
                            ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");

                } // end else

            } else {
                // Reuses the location kept in DataStore when its fix time is under 60 s old. For
                // example, a fix taken 45 s ago passes (45 < 60) and goes to updateLocation; then
                // updates start without the forced flag.
                if (DataStore.getInstance().mLastLocation != null && (System.currentTimeMillis() - DataStore.getInstance().mLastLocation.getTime()) / 1000 < 60) {

                    updateLocation(DataStore.getInstance().mLastLocation);

                }
                ((BaseActivity) getActivity()).startLocation(false);

            }

        }

    }

    /**
     * Location is needed in mobility mode, or when the geolocation_check_in preference is on, with
     * false as its default.
     */
    private boolean geoLocationRequired() {
        SharedPreferences preferences = getDefaultSharedPreferences(getContext() != null ? getContext() : App.getInstance());
        return mobility || preferences.getBoolean("geolocation_check_in", false);
    }

    /**
     * Renders a status object. It saves the object under check_in_status, reads mobility, pause
     * state, last punch and hours, then follows either the "IN" branch or the other branch to set
     * labels, buttons, timers and colours. Any exception stops the binding where it happened and
     * leaves the earlier updates on screen.
     */
    private void bindStatusData(JSONObject data) {
        showProgressDialog(false);
        try {
            // commit writes the preference at once, so the cached status is saved before the rest
            // of the binding can fail.
            PreferenceManager.getDefaultSharedPreferences(getContext() != null ? getContext() : App.getInstance()).edit().putString("check_in_status", data.toString()).commit();
            mStatusData = data;
            mTvUserName.setText(mUser.name + " " + mUser.surname);
            mTvCategory.setText(mEmployee.category);

            // Optional. In the non-"IN" branch it starts the countdown during which start and
            // resume stay hidden and disabled.
            String initialAbleDatetime = JSONParser.optString(data, "initial_able_datetime");
            mobility = data.optBoolean("mobility", false);
            JSONObject status = data.getJSONObject("status");
            // weekData, monthData, today_worked_seconds and workedHours are fetched with the
            // throwing getters, so a missing one ends the binding through the catch at the bottom.
            JSONObject weekData = data.getJSONObject("weekData");
            JSONObject monthData = data.getJSONObject("monthData");

            mTodayWorkedSeconds = data.getInt("today_worked_seconds");
            int assigned_week_hours = weekData.getInt("workedHours");
            int assigned_month_hours = monthData.getInt("workedHours");
            // mCurrentStatusValue is updated here, before the timers are created, so timers from
            // an earlier bind that check it stop at their next tick.
            final String statusValue = mCurrentStatusValue = status.getString("value");
            Date lastCheckInDatetime = null;
            JSONObject lastCheckInOut = status.getJSONObject("last_punch_in_out");
            // A last punch counts only when its id is present, not null and non-zero. For example,
            // {"id": null, "datetime": null} or {"id": 0} leave lastCheckInDatetime null and leave
            // the next-check-in label unchanged.
            if (lastCheckInOut != null && !lastCheckInOut.isNull("id") && lastCheckInOut.optInt("id", 0) != 0) {
//            "last_punch_in_out": { "id": null, "datetime": null }

                int lastCheckInId = lastCheckInOut.optInt("id", 0);
                // A JSON null datetime becomes a Java null instead of the text "null".
                String lastCheckInDatetimeStr = lastCheckInOut.isNull("datetime") ? null : lastCheckInOut.optString("datetime", null);
                mLastCheckInId = lastCheckInId;
                mTvNextCheckin.setVisibility(View.GONE);
                lastCheckInDatetime = JSONParser.parseDate(lastCheckInDatetimeStr);
            }
            // Reads the pause state from the server's status on each bind, replacing the value set
            // by the pause and finish buttons.
            mPaused = status.optBoolean("paused", false);

            // MainActivity gets "PAUSED" instead of the status value when paused. A failed cast or
            // a missing activity is ignored.
            try {
                ((MainActivity) getActivity()).updateCheckInStatus(mPaused ? "PAUSED" : mCurrentStatusValue);
            } catch (Exception ex) {

            }
            // Checked in: shows the start time, the running worked time and the "IN" colours, and
            // sets the buttons for the current stage.
            if ("IN".equals(statusValue)) {
                if (lastCheckInDatetime != null) mLastCheckInDatetime = lastCheckInDatetime;
                mTvCheckInStart.setText(String.format(getString(R.string.last_check_in), new SimpleDateFormat("HH:mm").format(lastCheckInDatetime)));
                // Right after a successful punch in, only a disabled start or resume button is
                // shown, so this instance cannot punch again.
                if (mCheckin) {
                    mBtCheckinFinish.setVisibility(View.GONE);
                    mBtCheckinPause.setVisibility(View.GONE);
                    if (mPaused) {
                        mBtCheckinStart.setVisibility(View.GONE);
                        mBtCheckinResume.setVisibility(View.VISIBLE);
                    } else {
                        mBtCheckinStart.setVisibility(View.VISIBLE);
                        mBtCheckinResume.setVisibility(View.GONE);
                    }

                    mBtCheckinStart.setEnabled(false);
                    mBtCheckinResume.setEnabled(false);
                } else {
                    // A normal "IN" state offers finish and pause; start and resume are hidden.
                    mBtCheckinFinish.setVisibility(View.VISIBLE);
                    mBtCheckinPause.setVisibility(View.VISIBLE);
                    mBtCheckinStart.setVisibility(View.GONE);
                    mBtCheckinResume.setVisibility(View.GONE);
                    mBtCheckinStart.setEnabled(true);

                }

                mTvCheckInStart.setVisibility(mCheckin ? View.GONE : View.VISIBLE);
                final Date lastCheckIn = lastCheckInDatetime;
                // Total worked today is today_worked_seconds plus the time since the last
                // check-in, computed once here so the label is filled before the first tick.
                String text = getWorkedFormattedInterval(lastCheckIn);

                mTvCheckInTime.setText(text);
                mTvCheckInPausedWorkedTime.setText(text);
                // A single empty state set matches every view state, so each ColorStateList below
                // always gives its one colour.
                int[][] states = new int[][]{
                        new int[]{}
                };
                int[] arcColors = new int[]{
                        ContextCompat.getColor(getContext(), R.color.check_in_in_arc)
                };

                int[] circleColors = new int[]{
                        ContextCompat.getColor(getContext(), R.color.check_in_in_circle)
                };
                mTvArc.setTextColor(new ColorStateList(states, arcColors));
                mIvCircle.setBackgroundTintList(new ColorStateList(states, circleColors));
                mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.check_in_in_time_text_color));

                // Not stored, so onPause does not cancel it. With Long.MAX_VALUE as the length it
                // does not finish in practice; it cancels itself when the fragment is no longer
                // visible or the status leaves "IN".
                new CountDownTimer(Long.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (isVisible() && "IN".equals(mCurrentStatusValue)) {
                            // Elapsed time here is counted from the last check-in and added to
                            // today_worked_seconds.
                            String text = getWorkedFormattedInterval(lastCheckIn);
                            mTvCheckInTime.setText(text);
                            mTvCheckInPausedWorkedTime.setText(text);
                        } else {
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();

                // Decides the start label's final visibility from whether a check-in time is
                // known, overriding the mCheckin-based setting above.
                if (mLastCheckInDatetime != null) {
                    mTvCheckInStart.setVisibility(View.VISIBLE);
                } else {
                    mTvCheckInStart.setVisibility(View.GONE);
                }
                mVgCheckInPausedTime.setVisibility(View.GONE);
                mTvCheckInTime.setVisibility(View.VISIBLE);

            } else {
                // In any status other than "IN", the last punch time is treated as the checkout
                // time.
                mLastCheckOutDatetime = lastCheckInDatetime;

                // The checkout time is shown only when time was worked today; otherwise the label
                // is left empty.
                if (mTodayWorkedSeconds > 0) {
                    mTvCheckInStart.setText(String.format(getString(R.string.check_out), new SimpleDateFormat("HH:mm").format(lastCheckInDatetime)));
                } else {
                    mTvCheckInStart.setText("");
                }

                // When the server sends an earliest allowed time, a timer shows the remaining wait
                // and keeps start and resume hidden until then. For example, with a target of
                // 10:30:00 and a current time of 10:28:15, getRemaining gives 105,000 ms, shown as
                // "00:01:45".
                if (initialAbleDatetime != null) {

                    final Date initialAbleDatetimeDate = JSONParser.parseDate(initialAbleDatetime);
                    mTvNextCheckin.setText(String.format(getString(R.string.next_checkin_time), new SimpleDateFormat("HH:mm").format(initialAbleDatetimeDate)));
                    mTvNextCheckin.setVisibility(View.VISIBLE);

                    remainingCountDown = new CountDownTimer(Long.MAX_VALUE, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Once the status is no longer "OUT" or the target time has passed,
                            // the timer stops. It resets the labels to zero and shows resume if
                            // paused or start otherwise, now enabled.
                            if ("OUT".equals(mCurrentStatusValue) && System.currentTimeMillis() < initialAbleDatetimeDate.getTime()) {
                                mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.check_in_in_time_text_color));
                                String text = getRemaining(initialAbleDatetimeDate);
                                mTvCheckInTime.setText(text);
                                mBtCheckinStart.setEnabled(false);
                                mBtCheckinResume.setEnabled(false);
                                mBtCheckinStart.setVisibility(View.GONE);
                                mBtCheckinResume.setVisibility(View.GONE);
                            } else {
                                cancel();
                                mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.check_in_in_time_text_color));
                                mTvCheckInTime.setText("00:00:00");
                                mTvCheckInPausedWorkedTime.setText("00:00:00");
                                mTvNextCheckin.setVisibility(View.GONE);
                                remainingCountDown = null;
                                if(mPaused){
                                    mBtCheckinResume.setEnabled(true);
                                    mBtCheckinResume.setVisibility(View.VISIBLE);
                                    mBtCheckinStart.setEnabled(false);
                                    mBtCheckinStart.setVisibility(View.GONE);

                                }else {
                                    mBtCheckinResume.setEnabled(false);
                                    mBtCheckinResume.setVisibility(View.GONE);
                                    mBtCheckinStart.setEnabled(true);
                                    mBtCheckinStart.setVisibility(View.VISIBLE);
                                }

                            }

                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();
                } else {
                    mTvNextCheckin.setVisibility(View.GONE);
                }

                // Paused rest time is counted from the last punch, which for a paused punch out is
                // the moment the pause began.
                final Date datetime = lastCheckInDatetime;
                if (mPaused) {
                    // Shows the rest time every second. It resets the labels and sets itself back
                    // to null once the status leaves "OUT" or mPaused becomes false.
                    pausedCountDown = new CountDownTimer(Long.MAX_VALUE, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if ("OUT".equals(mCurrentStatusValue) && mPaused) {
                                String text = getPausedFormattedInterval(datetime);
                                mTvCheckInPausedRestTime.setText(text);
                            } else {
                                cancel();
                                mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                                        R.color.check_in_in_time_text_color));
                                mTvCheckInTime.setText("00:00:00");
                                mTvCheckInPausedWorkedTime.setText("00:00:00");
                                mTvNextCheckin.setVisibility(View.GONE);
                                pausedCountDown = null;
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();
                }
                // While paused, the paused group showing worked and rest time replaces the single
                // time label.
                if (mPaused) {
                    mVgCheckInPausedTime.setVisibility(View.VISIBLE);
                    mTvCheckInTime.setVisibility(View.GONE);
                } else {
                    mVgCheckInPausedTime.setVisibility(View.GONE);
                    mTvCheckInTime.setVisibility(View.VISIBLE);
                }

                // The checkout label is shown only when the last punch falls on today's calendar
                // date, comparing day of year and year. mLastCheckOutDatetime was set to that same
                // time above.
                if (lastCheckInDatetime != null) {
                    Calendar toCheckDate = Calendar.getInstance();
                    Calendar today = Calendar.getInstance();
                    toCheckDate.setTime(lastCheckInDatetime);


                    boolean isToday = (toCheckDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                            toCheckDate.get(Calendar.YEAR) == today.get(Calendar.YEAR));

                    if (isToday && mLastCheckOutDatetime != null) {

                        mTvCheckInStart.setText(String.format(getString(R.string.checkout_text), new SimpleDateFormat("HH:mm").format(mLastCheckOutDatetime)));
                        mTvCheckInStart.setVisibility(View.VISIBLE);
                    }
                }


                // Right after a successful punch out, finish and pause stay visible but disabled,
                // so the same instance cannot punch in.
                if (mCheckOut) {
                    mBtCheckinStart.setVisibility(View.GONE);
                    mBtCheckinResume.setVisibility(View.GONE);
                    mBtCheckinFinish.setVisibility(View.VISIBLE);
                    mBtCheckinPause.setVisibility(View.VISIBLE);
                    mTvCheckInStart.setVisibility(View.VISIBLE);
                    mBtCheckinFinish.setEnabled(false);
                    mBtCheckinPause.setEnabled(false);
                } else {
                    // Offers resume when paused and start otherwise; finish and pause are hidden.
                    if (mPaused) {
                        mBtCheckinStart.setVisibility(View.GONE);
                        mBtCheckinResume.setVisibility(View.VISIBLE);
                    } else {
                        mBtCheckinStart.setVisibility(View.VISIBLE);
                        mBtCheckinResume.setVisibility(View.GONE);
                    }

                    mBtCheckinFinish.setVisibility(View.GONE);
                    mBtCheckinPause.setVisibility(View.GONE);

                    mTvCheckInStart.setVisibility(View.GONE);
                    mBtCheckinFinish.setEnabled(true);
                    mBtCheckinPause.setVisibility(View.GONE);

                    // Passing null counts no running interval, so only today's stored seconds are
                    // shown. For example, 5025 s becomes "01:23:45" in the "IN" time colour, while
                    // 0 s gives zeros in the "OUT" colour.
                    if (mTodayWorkedSeconds > 0) {
                        final String text = getWorkedFormattedInterval(null);
                        mTvCheckInTime.setText(text);
                        mTvCheckInPausedWorkedTime.setText(text);
                        mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.check_in_in_time_text_color));
                    } else {
                        mTvCheckInTime.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
                        mTvCheckInPausedWorkedTime.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
                        mTvCheckInTime.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.check_in_out_time_text_color));

                    }


                }

                // Status "OUT" uses the paused colour when paused and the out colour otherwise.
                // Any status that is neither "IN" nor "OUT" uses the incident arc and circle
                // colours.
                int[][] states = new int[][]{
                        new int[]{}
                };
                int[] arcColors = new int[]{
                        ContextCompat.getColor(getContext(), "OUT".equals(mCurrentStatusValue) ? mPaused ? R.color.check_in_paused_arc : R.color.check_in_out_arc : R.color.check_in_incident_arc),

                };

                int[] circleColors = new int[]{
                        ContextCompat.getColor(getContext(), "OUT".equals(mCurrentStatusValue) ? mPaused ? R.color.check_in_paused_arc : R.color.check_in_out_arc : R.color.check_in_incident_circle)
                };
                mTvArc.setTextColor(new ColorStateList(states, arcColors));
                mIvCircle.setBackgroundTintList(new ColorStateList(states, circleColors));


                // The start label's final visibility depends only on whether a checkout time is
                // known.
                if (mLastCheckOutDatetime != null) {
                    mTvCheckInStart.setVisibility(View.VISIBLE);
                } else {
                    mTvCheckInStart.setVisibility(View.GONE);
                }

            }

            // The large circle is shown in every status except "OUT".
            getView().findViewById(R.id.iv_checkin_circle_big).setVisibility("OUT".equals(mCurrentStatusValue) ? View.GONE : View.VISIBLE);


            // The month name comes from the last punch, or from now when there is none. The
            // workedHours values of weekData and monthData fill the week and month
            // registered-hours labels.
            mTvCheckinCurrentMonth.setText(String.format(getString(R.string.checkin_current_month), new SimpleDateFormat("MMMM").format(lastCheckInDatetime == null ? new Date() : lastCheckInDatetime)));
            mTvCheckinWeekRegisteredHours.setText(String.format(getString(R.string.week_registered_hours), assigned_week_hours));
            mTvCheckinMonthRegisteredHours.setText(String.format(getString(R.string.month_registered_hours), assigned_month_hours));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns HH:mm:ss for the time since lastCheckIn plus today_worked_seconds. A null or future
     * check-in counts as 0. For example, a check-in 7,800,000 ms ago plus 3600 s gives 11,400,000
     * ms, shown as "03:10:00". Whole days are dropped, so 25 hours shows as "01:00:00".
     */
    private String getWorkedFormattedInterval(Date lastCheckIn) {
        long interval = lastCheckIn != null ? System.currentTimeMillis() - lastCheckIn.getTime() : 0;

        if (interval < 0) interval = 0;

        interval += mTodayWorkedSeconds * 1000;

        long days = interval / (1000 * 60 * 60 * 24);
        long hours = (interval % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = ((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return text;
    }

    /**
     * Same formatting as getWorkedFormattedInterval, but it counts only the time since the given
     * moment and leaves out today's seconds.
     */
    private String getPausedFormattedInterval(Date lastCheckIn) {
        long interval = lastCheckIn != null ? System.currentTimeMillis() - lastCheckIn.getTime() : 0;

        if (interval < 0) interval = 0;

        long days = interval / (1000 * 60 * 60 * 24);
        long hours = (interval % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = ((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return text;
    }

    /**
     * Time left until the given moment, floored at zero. A null or past target gives "00:00:00",
     * and hours wrap past 24 as above.
     */
    private String getRemaining(Date initialAbleDatetimeDate) {
        long interval = initialAbleDatetimeDate != null ? initialAbleDatetimeDate.getTime() - System.currentTimeMillis() : 0;

        if (interval < 0) interval = 0;

        long days = interval / (1000 * 60 * 60 * 24);
        long hours = (interval % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = ((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (((interval % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return text;
    }


    /**
     * Fetches the current status with punchInStatus. A reply is bound only while the view exists,
     * and a failure just shows the data area again with whatever was shown before.
     */
    private void requestData() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.INVISIBLE);
                showProgressDialog(true);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFinishOK(String content) {
                if (getView() != null) {
                    getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.VISIBLE);

                    try {
                        // bindStatusData closes the progress dialog too; invalid JSON is only
                        // logged, so the data area stays visible with its old contents.
                        showProgressDialog(false);
                        bindStatusData(new JSONObject(content));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                if (getView() != null) {
                    showProgressDialog(false);
                    getView().findViewById(R.id.la_checkin_checkin_data).setVisibility(View.VISIBLE);
                }
            }
        }).punchInStatus();
    }

    /**
     * Ends any running flow and passes a null location on. A punch that was waiting for a location
     * then goes ahead only in mobility mode, or if checkLocation accepts null.
     */
    @Override
    public void updateLocationFailed(String message) {
        mCheckInOutInProgress = false;
        updateLocation(null);
    }

    /**
     * Stores each location and its arrival time under lock. If a punch is waiting, it clears the
     * wait flag and either punches, in mobility mode or when checkLocation accepts the location,
     * or ends the flow and asks MainActivity to offer a retry.
     */
    @Override
    public void updateLocation(Location location) {
        if (location != null) {

            Bundle extras = location.getExtras();
            // The location is flagged as mock only when its extras carry a true mockLocation
            // entry; the flag is only logged.
            boolean isMockLocation = extras != null && extras.getBoolean("mockLocation", false);

            Log.d("LOCATION ", location + " MOCK:" + isMockLocation);
        }
        synchronized (lock) {
            mLastLocation = location;
            mLastLocationTs = System.currentTimeMillis();
            if (mDoCheckInOutWhenLocation) {
                mDoCheckInOutWhenLocation = false;
                if (mobility || checkLocation(mLastLocation)) {

                    doCheckInOut();

                } else {
                    punchingIn = false;
                    mCheckInOutInProgress = false;
                    showProgressDialog(false);
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).onPunchInRetry(mCurrentStatusValue);
                }

            }
        }
    }

    /**
     * Accepts only fixes taken less than 60 s ago. For example, a 59 s old fix passes and a 60 s
     * old fix is dropped, because the integer division gives exactly 60.
     */
    @Override
    public void updateLastLocation(Location location) {
        if ((System.currentTimeMillis() - location.getTime()) / 1000 < 60) {
            updateLocation(location);
        }
    }

    /**
     * Picks the punch from the current status: "IN" leads to callPunchOut, and any other value
     * leads to callPunchIn. Once mCheckInOutDone is set it does nothing, which also absorbs a
     * second trigger such as a late location callback.
     */
    public void doCheckInOut() {
        synchronized (lock) {
            if (!mCheckInOutDone) {
                punchingIn = false;
                if ("IN".equals(mCurrentStatusValue)) {
                    callPunchOut();
                } else {
                    callPunchIn();
                }
            }
        }
    }


    /**
     * Gate before a normal punch. It stops when developer settings are on and needs mobility mode
     * or a matching SSID. It asks for location permission if missing; otherwise it punches at once
     * or waits for a fresh location when geolocation is required.
     */
    private synchronized void proximityCheck() {
        // Check developer settings
        if (notifyDeveloperSettingsEnabled()) {
            mCheckInOutInProgress = false;
            return;
        }

        // && binds tighter than ||, so this reads as mobility or (SSID matches and developer
        // settings are off). The developer-settings case has already returned above, so outside
        // mobility mode the SSID decides.
        if (mobility || ContextLocationHelper.checkSsid(getContext()) && !ContextLocationHelper.isDeveloperSettingsON(getActivity())) {

            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
            // Do you have access to the user's location?
            if (
                    ContextCompat.checkSelfPermission(getActivity(), perms[0]) != PermissionChecker.PERMISSION_GRANTED

            ) {

                // Do we have to explain why we need the location?
                if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(perms[0])) {
                    mLocationPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), perms, 1000);
                } else {
                    ConfirmationDialog.newInstance(new
                                    ConfirmationDialog.
                                            ConfirmationDialogListener() {
                                        @Override
                                        public void onOkClick(ConfirmationDialog confirmationDialog) {

                                            confirmationDialog.dismiss();

                                            try {

                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package",
                                                            getActivity().getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);

                                            } catch (Exception e) {
                                            }
                                        }

                                        @Override
                                        public void onCancelClick(ConfirmationDialog confirmationDialog) {

                                            confirmationDialog.dismiss();

                                        }
                                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)),
                            new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel),
                            ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");

                } // end else
                // Lowered after either permission prompt, so the user taps again once access is
                // granted; the request itself does not punch.
                mCheckInOutInProgress = false;
            } else {
                punchingIn = true;
                if (geoLocationRequired()) {
                    showProgressDialog(true);
                    // A location received less than 60 s ago and accepted, or any location in
                    // mobility mode, is used at once. Otherwise the punch waits for
                    // startLocation(true) to call updateLocation.
                    if (mLastLocation != null && (System.currentTimeMillis() - mLastLocationTs) / 1000 < 60 && (mobility || checkLocation(mLastLocation))) {

                        doCheckInOut();

                    } else {
                        mDoCheckInOutWhenLocation = true;
                        ((BaseActivity) getActivity()).startLocation(true);

                    }

                } else {

                    doCheckInOut();

                }

            }// en caso de tener acceso.


        } else {
            // Outside mobility mode with a non-matching SSID, the flow ends and MainActivity is
            // asked to offer a retry for the current status.
            mCheckInOutInProgress = false;
            showProgressDialog(false);
            if (getActivity() != null)
                ((MainActivity) getActivity()).onPunchInRetry(mCurrentStatusValue);

        }

    }


    /**
     * Same gates as proximityCheck, for a forgotten punch out. When the location check passes or
     * is not needed, mForgotten is cleared so the punch out is sent as a normal one. When the SSID
     * check fails, it punches at once with mForgotten still true.
     */
    private synchronized void forgottenCheck() {
        // Check developer settings
        if (notifyDeveloperSettingsEnabled()) {
            mCheckInOutInProgress = false;
            return;
        }

        if (mobility || ContextLocationHelper.checkSsid(getContext()) && !ContextLocationHelper.isDeveloperSettingsON(getActivity())) {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
            // Do you have access to the user's location?
            if (
                    ContextCompat.checkSelfPermission(getActivity(), perms[0]) != PermissionChecker.PERMISSION_GRANTED
            ) {

                // Do we have to explain why we need the location?
                if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(perms[0])) {
                    mLocationPermissionRequested = true;
                    ActivityCompat.requestPermissions(getActivity(), perms, 1000);
                } else {
                    ConfirmationDialog.newInstance(new
                                    ConfirmationDialog.
                                            ConfirmationDialogListener() {
                                        @Override
                                        public void onOkClick(ConfirmationDialog confirmationDialog) {

                                            confirmationDialog.dismiss();

                                            try {

                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    Uri uri = Uri.fromParts("package",
                                                            getActivity().getPackageName(), null);
                                                    intent.setData(uri);
                                                    startActivity(intent);

                                            } catch (Exception e) {
                                            }
                                        }

                                        @Override
                                        public void onCancelClick(ConfirmationDialog confirmationDialog) {

                                            confirmationDialog.dismiss();

                                        }
                                    }, getString(R.string.location_title), new SpannableString(getString(R.string.request_location_text)),
                            new SpannableString(getString(R.string.request_location_text2)), getString(R.string.ok), getString(R.string.cancel),
                            ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");


                } // end else
                mCheckInOutInProgress = false;
            } else {
                punchingIn = true;
                if (geoLocationRequired()) {
                    showProgressDialog(true);
                    if (mLastLocation != null && (System.currentTimeMillis() - mLastLocationTs) / 1000 < 60 && (mobility || checkLocation(mLastLocation))) {
                        mForgotten = false;
                        doCheckInOut();

                    } else {
                        mDoCheckInOutWhenLocation = true;
                        ((BaseActivity) getActivity()).startLocation(true);
                    }

                } else {
                    mForgotten = false;
                    doCheckInOut();
                }

            }// en caso de tener acceso.


        } else {
            // Without mobility and a matching SSID, the punch is still sent, keeping mForgotten so
            // punchOut reports the forgotten case.
            doCheckInOut();
        }
    }

    /**
     * Cancels only the stored countdowns; onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (remainingCountDown != null) {
            remainingCountDown.cancel();
        }
        if (pausedCountDown != null) {
            pausedCountDown.cancel();
        }
    }

    /**
     * Tells MainActivity that the popup closed whenever the dialog is dismissed, including by the
     * close controls.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onPopupClose();
            }
        }

    }

    /**
     * With a retained instance, clearing the dismiss message stops the dialog's teardown with the
     * view from dismissing the fragment.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Returns true and shows a dialog when developer settings are on, which stops the caller's
     * flow. Yes opens the development settings screen and falls back to general settings if that
     * screen cannot be started.
     */
    private boolean notifyDeveloperSettingsEnabled() {
        if (ContextLocationHelper.isDeveloperSettingsON(getActivity())) {

            ConfirmationDialog.newInstance(new
                            ConfirmationDialog.
                                    ConfirmationDialogListener() {
                                @Override
                                public void onOkClick(ConfirmationDialog confirmationDialog) {

                                    confirmationDialog.dismiss();

                                    try {
                                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                    } catch (Exception e) {
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    }
                                }

                                @Override
                                public void onCancelClick(ConfirmationDialog confirmationDialog) {

                                    confirmationDialog.dismiss();

                                }
                            }, getString(R.string.developer_settings_title), new SpannableString(getString(R.string.developer_settings_text)),
                    new SpannableString(getString(R.string.developer_settings_text2)), getString(R.string.yes), getString(R.string.no),
                    ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads working_dates as date strings and cancels each "IN" alarm due within the next hour,
     * past ones included. Request codes are epoch seconds, as in callPunchIn. Any exception ends
     * the loop, and the alert refresh is scheduled in every case.
     */
    void removeCheckInAlerts() {
        SharedPreferences prefs = getDefaultSharedPreferences(getContext());
        try {
            JSONArray jsonArray = new JSONArray(prefs.getString("working_dates", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                String alertDatetime = jsonArray.getString(i);
                long alertDatetimeTS = CheckInAlertHelper.parseDate(alertDatetime).getTime();
                if (alertDatetimeTS - System.currentTimeMillis() >= 3600000L)
                    continue;
                int reqCode = Long.valueOf(alertDatetimeTS / 1000L).intValue();
                CheckInAlertHelper.cancelAlarm(getContext(), reqCode, alertDatetime, "IN");
            }
        } catch (Exception ex) {

        }
        refreshAlerts();

    }

    /**
     * Two seconds later, asks CheckInAlertHelper to fetch and recreate the check-in and check-out
     * alerts. The task is posted on the fragment's view, so it needs that view to exist at call
     * time.
     */
    private void refreshAlerts() {
        try {
            getView().postDelayed(() -> CheckInAlertHelper.requestAndCreateCheckInOutAlerts(getContext()), 2 * 1000);
        } catch (Error e) {

        }
    }

    /**
     * Runs only when working_dates_out exists. For each date string due within the hour, it
     * cancels the two "OUT" alarms at the entry time and 3 minutes later, then schedules the alert
     * refresh.
     */
    void removeCheckOutAlerts() {
        SharedPreferences prefs = getDefaultSharedPreferences(getContext());
        if (prefs.contains("working_dates_out")) {
            try {
                JSONArray jsonArray = new JSONArray(prefs.getString("working_dates_out", "[]"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    String alertDatetime = jsonArray.getString(i);
                    long alertDatetimeTS = CheckInAlertHelper.parseDate(alertDatetime).getTime();
                    if (alertDatetimeTS - System.currentTimeMillis() >= 3600000L)
                        continue;
                    int reqCode = Long.valueOf((alertDatetimeTS + 0 * 60000) / 1000L).intValue();
                    CheckInAlertHelper.cancelAlarm(getContext(), reqCode, alertDatetime, "OUT");
                    reqCode = Long.valueOf((alertDatetimeTS + 3 * 60000) / 1000L).intValue();
                    CheckInAlertHelper.cancelAlarm(getContext(), reqCode, alertDatetime, "OUT");
                }
            } catch (Exception ex) {

            }
        }
        refreshAlerts();
    }

}
