/*
 * Base for the app's activities, sharing permission requests, a location helper and a queue of
 * server-sent forms and ratings. onCreate asks for location and camera permission and creates the
 * helper, which onStart prepares and onStop stops. On each onResume the activity registers with
 * App and checks the app version. Once logged in, and if the last fetch is over five minutes old,
 * it also loads forms and rating groups into the DataStore singleton and launches FormActivity or
 * RatingActivity through mFormsLauncher. Each return from those lands in _onActivityResult, which
 * drops the finished form and schedules the next one.
 */
package es.ellarix.gymup.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.GoogleLocationApiHelper;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.WebFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class BaseActivity extends AppCompatActivity  implements MyLocationListener{
    /**
     * Request code for the startup permission request made in checkPermission.
     */
    private static final int LOCATION_ACCESS_REQUEST_CODE = 1000;
    /**
     * Request code for the requests made by checkLocationPermission.
     */
    protected static final int BACKGROUND_LOCATION_ACCESS_REQUEST_CODE = 1001;

    /**
     * Pause in milliseconds before the next queued form or rating is launched.
     */
    public final static int NEXT_TEST_DELAY = 2000;
    public final static int REQUEST_CODE_FORMS = 1001;
    public final static int REQUEST_CODE_LOCATION = 1000;
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); checkInteractiveInfos fetches again
     * only after this much time has passed since DataStore.testTimestamp.
     */
    public final static long USER_INTERACTIONS_WINDOW = 5*60*1000;
    /**
     * Gates both fetching and relaunching forms; it starts false and nothing in this class sets
     * it, so no form flows until a subclass sets it.
     */
    protected boolean mLoginDone = false;
    /**
     * Set to true once the app's settings page has been opened from the background-location
     * dialog.
     */
    protected boolean mPendingBackgroundGrant = false;

    /**
     * Keeps the aspect ratio: the height is scaled by dstWidth / width and truncated. For example,
     * 1200x800 to width 600 gives 600x400, and 1000x333 to width 500 gives 500x166.
     */
    public static Bitmap scaleImageWidth(Bitmap original, int dstWidth) throws IOException {
        int outWidth;
        int outHeight;
        int inWidth = original.getWidth();
        int inHeight = original.getHeight();
        outWidth = dstWidth;
        outHeight = (int)(inHeight*((double)dstWidth/(double)inWidth));

        Log.d("IMAGE ORIG",""+original.getWidth()+"x"+original.getHeight());

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(original, outWidth, outHeight, true);

        Log.d("IMAGE DST",""+resizedBitmap.getWidth()+"x"+resizedBitmap.getHeight());

        return resizedBitmap;
    }

    /**
     * Created in onCreate, prepared in onStart and stopped in onStop; getLastKnownLocation and
     * startLocation only delegate to it, so they need onCreate to have run.
     */
    private GoogleLocationApiHelper _googleLocationHelper;

    /**
     * Runs hideSystemUI on the main thread for any message; delayedHide posts message 0 and losing
     * focus removes it.
     */
    private final Handler mHideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            hideSystemUI();
        }
    };

    /**
     * Registered while the activity is constructed, as the result API requires registration before
     * the activity starts. Every result, whatever its result code, is passed on as
     * REQUEST_CODE_FORMS, so leaving a form also advances the queue.
     */
    ActivityResultLauncher<Intent> mFormsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(REQUEST_CODE_FORMS, result.getResultCode(), result.getData());
                }
            });

    /**
     * Opens the app's settings page from the background-location dialog.
     */
    ActivityResultLauncher<Intent> mSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Returning from the settings screen leaves the forms queue untouched.
                }
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permissions are requested before the helper is created; the request is asynchronous, so
        // the helper is set up before the user answers.
        checkPermission();

        _googleLocationHelper = new GoogleLocationApiHelper(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on the helper built in onCreate.
        _googleLocationHelper.prepareGoogleLocationApiClient();
    }

    @Override
    public void onStop() {
        if (_googleLocationHelper != null){
            _googleLocationHelper.stop();
        }
        super.onStop();
    }

    Location getLastKnownLocation() {
        return _googleLocationHelper.getLastKnownLocation();
    }

    public void startLocation(boolean rebind) {
        _googleLocationHelper.startLocation(rebind);

    }

    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Outcome of the location settings request: RESULT_OK retries the location request, and
        // any other code goes to onSettingsRequestCancelled.
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                _googleLocationHelper.requestLocation();
            } else {
                onSettingsRequestCancelled();
            }
        } else if (requestCode == REQUEST_CODE_FORMS){
            DataStore ds = DataStore.getInstance();
            // test was finished for current form
            if (ds.mTests.size()>0) {
                // The head of mTests is the form just shown, so it is removed. With two forms
                // queued, one stays, and FormActivity is launched for it after NEXT_TEST_DELAY.
                ds.mTests.remove(0);
                if (ds.mTests.size() > 0) {
                    // onTick is empty, so only onFinish matters, and it runs NEXT_TEST_DELAY (2 s)
                    // after start.
                    new CountDownTimer(BaseActivity.NEXT_TEST_DELAY, 5000) {

                        public void onTick(long millisUntilFinished) {
                            // not used
                        }

                        public void onFinish() {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            // Login and the stored user are checked again when the timer fires,
                            // because either may have changed during the delay.
                            if (mLoginDone && !TextUtils.isEmpty(prefs.getString("user",null)))
                                mFormsLauncher.launch(new Intent(getBaseContext(), FormActivity.class));
                        }
                    }.start();
                } else if (ds.mRatingGroups.size() > 0) {
                    ds.mRatingGroups.remove(0);
                    if (ds.mRatingGroups.size() > 0) {
                        new CountDownTimer(BaseActivity.NEXT_TEST_DELAY, 5000) {

                            public void onTick(long millisUntilFinished) {
                                // not used
                            }

                            public void onFinish() {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                if (mLoginDone && !TextUtils.isEmpty(prefs.getString("user", null)))
                                    mFormsLauncher.launch(new Intent(getBaseContext(), RatingActivity.class));
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Empty hook for subclasses, run when the location settings request comes back without
     * RESULT_OK.
     */
    protected void onSettingsRequestCancelled(){

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus schedules hideSystemUI 300 ms later; losing focus cancels a pending call,
        // so nothing runs while another window has focus.
        if (hasFocus) {
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    public void showProgressDialog() {
        // progressbar for oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each visible WebFragment is told to show its progress dialog; other fragments are
            // skipped, and older versions do nothing.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fr : fragments){
                if (fr.isVisible()){
                    if (fr instanceof WebFragment){
                        ((WebFragment)fr).showProgressDialog(true);
                    }
                }
            }
        }
    }

    @Override
    public void updateLocation(Location loc) {
        if (loc == null) {
            return;
        }
        Bundle b = loc.getExtras();
        // A missing extras bundle counts as a real location, and the mock flag is only logged.
        boolean isMockLocation = b != null && b.getBoolean("mockLocation",false);
        Log.d("LOCATION ", loc+" MOCK:"+isMockLocation);
    }

    @Override
    public void updateLocationFailed(String message) {

    }

    @Override
    public void updateLastLocation(Location loc) {

    }

    void checkPermission() {
        String permissions[];
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.P) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        }

        // If any of the three permissions is missing, all three are requested together under
        // LOCATION_ACCESS_REQUEST_CODE; when all are granted, nothing is asked.
        if (!(checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permissions[1]) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(permissions[2]) == PackageManager.PERMISSION_GRANTED)){
            ActivityCompat.requestPermissions(this, permissions, LOCATION_ACCESS_REQUEST_CODE);
        }
    }

    /**
     * Returns true only when fine and background location are both granted. Otherwise it returns
     * false and either requests them directly (from Android 11 on, fine location first and
     * background location on a later call, as the system ignores both at once) or, when a rationale
     * is due for background location, shows a dialog that opens this app's settings page.
     */
    boolean checkLocationPermission() {
        String background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        String fine_location = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!(checkSelfPermission(fine_location) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(background) == PackageManager.PERMISSION_GRANTED)){
            // The rationale flag is false both before the first request and after the user chose
            // not to be asked again, so both cases fall through to a direct request.
            if (!shouldShowRequestPermissionRationale(background)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && checkSelfPermission(fine_location) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{fine_location},
                            BACKGROUND_LOCATION_ACCESS_REQUEST_CODE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestPermissions(new String[]{background},
                            BACKGROUND_LOCATION_ACCESS_REQUEST_CODE);
                } else {
                    requestPermissions(new String[]{fine_location, background},
                            BACKGROUND_LOCATION_ACCESS_REQUEST_CODE);
                }
            } else {
                ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new
                        ConfirmationDialog.ConfirmationDialogListener() {

                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        try {
                            mSettingsLauncher.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                            // The flag is set only if the launch did not throw; any exception is
                            // dropped with the dialog already dismissed.
                            mPendingBackgroundGrant = true;
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.background_location), new SpannableString(getString(R.string
                        .request_location_text)), new SpannableString(getString(R.string
                        .background_location_text)), getString(R.string.ok), getString(R.string.cancel),
                        ContextResourceHelper.getPrincipalColor(getBaseContext()),ContextResourceHelper.getPrincipalColor(getBaseContext()));
                confirmationDialog.show(getSupportFragmentManager(),
                        "dialog");
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Removing pending messages first means repeated calls keep only the latest delay, so
     * hideSystemUI runs once per burst.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void onNewNotificationClick(Bundle data) {

    }

    public void onNotificationReceived(Bundle data) {
        sampleNotification(data); // sample "toast" notification
    }

    /**
     * Slides the banner down from above over 300 ms, showing the bundle's "title" string; the
     * current layout must contain R.id.la_new_notification. The start offset is the banner's
     * measured height, so a banner never measured yet starts at 0 and appears without sliding.
     */
    void sampleNotification(Bundle data) {
        String message = data.getString("title");

        final ViewGroup notif = findViewById(R.id.la_new_notification);
        TranslateAnimation anim = new TranslateAnimation(
                0.0f, 0.0f, -notif.getMeasuredHeight(), 0.0f);

        ((TextView)notif.findViewById(R.id.tv_new_notification_subtitle)).setText(message);
        ((TextView)notif.findViewById(R.id.tv_new_notification_icon)).setTextColor(ContextResourceHelper.getPrincipalColor(this));

        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                notif.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new CountDownTimer(3000, 3000) {

                    public void onTick(long millisUntilFinished) {
                        // not used
                    }

                    public void onFinish() {
                        if (notif.getVisibility() == View.VISIBLE) {
                            notif.getAlpha();
                        }
                    }
                }.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        notif.startAnimation(anim);

        // Tapping hides the banner and passes the same bundle to onNewNotificationClick.
        notif.setOnClickListener(v -> {
            notif.setVisibility(View.GONE);
            onNewNotificationClick(data);
        });
        // Made visible at once as well as in onAnimationStart, so the banner shows even before the
        // animation begins.
        notif.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered only while resumed; onPause clears it again.
        App.getInstance().setCurrentActivity(this);

        // check new mobile version
        checkMobileAppVersion();

        // check forms, quizzes, etc.
        checkInteractiveInfos();
    }

    /**
     * Sends the installed versionName to the server; a failed lookup is logged and an empty string
     * is sent. The listener ignores every callback, so this activity does not act on the reply.
     */
    public void checkMobileAppVersion() {
        // check new mobile app version
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainActivity",e.getMessage());
        }

        HttpClient client = new HttpClient(new HttpClient.HttpClientListener(){

            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {

            }

            @Override
            public void requestDidFailed(String error) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.checkAppVersion(versionName);
    }

    public void checkInteractiveInfos() {
        // check if user is filling a form/quiz/etc.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
        final DataStore ds = DataStore.getInstance();
        // With testTimestamp still 0, the window check passes at once. Otherwise, a fetch made 3
        // minutes ago blocks a new one until 5 minutes have passed.
        if (mLoginDone && !(this instanceof FormActivity) &&
                !TextUtils.isEmpty(sharedPreferences.getString("user", null)) &&
                System.currentTimeMillis() - ds.testTimestamp > USER_INTERACTIONS_WINDOW) {
            HttpClient offlineClient = new HttpClient(
                    new HttpClient.HttpClientListener() {

                        @Override
                        public void requestDidStart() {

                        }

                        @Override
                        public void requestDidFinishOK(String response) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // Login is checked again because the reply arrives after a network
                                // round trip. On success the timestamp is set first, and both
                                // queues are rebuilt from scratch, replacing anything left in
                                // them.
                                if (jObj.optBoolean("success") && mLoginDone && !TextUtils.isEmpty(sharedPreferences.getString("user", null))) {
                                    ds.testTimestamp = System.currentTimeMillis();
                                    ds.mTests = new ArrayList<>();
                                    JSONArray jTests = jObj.optJSONArray("forms");
                                    // A missing "forms" array leaves the queue empty instead of
                                    // failing; "rating_groups" is handled the same way below.
                                    for (int i = 0; jTests != null && i < jTests.length(); i++) {
                                        JSONObject jTest = jTests.optJSONObject(i);
                                        ds.mTests.add(JSONParser.parseForm(jTest));
                                    }

                                    ds.mRatingGroups = new ArrayList<>();
                                    JSONArray jRatingGroups = jObj.optJSONArray("rating_groups");
                                    for (int i = 0; jRatingGroups != null && i < jRatingGroups.length(); i++) {
                                        JSONObject jRatingGroup = jRatingGroups.optJSONObject(i);
                                        ds.mRatingGroups.add(JSONParser.parseRatingGroup(jRatingGroup));
                                    }

                                    // Forms come first: ratings are launched only when no form
                                    // came back.
                                    if (ds.mTests.size() > 0)
                                        mFormsLauncher.launch(new Intent(getBaseContext(), FormActivity.class));
                                    else if (ds.mRatingGroups.size() > 0)
                                        mFormsLauncher.launch(new Intent(getBaseContext(), RatingActivity.class));
                                }
                            } catch (Exception err) {
                                Log.e("BaseActivity", "Interactive infos could not be read", err);
                                // Any parse failure resets the timestamp to 0, so the next resume
                                // fetches again without waiting out the window.
                                ds.testTimestamp = 0;
                            }
                        }

                        @Override
                        public void requestDidFailed(String error) {

                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }
                    });

            // A failure reported through requestDidFailed leaves the timestamp unchanged.
            offlineClient.userInteractiveInfos();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().setCurrentActivity(null);
    }
}
