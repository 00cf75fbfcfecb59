/*
 * Shows a home dashboard built from one JSON summary fetched from the server, and handles the
 * actions started from it. onViewCreated sets up labels, user data and a view-lifecycle observer;
 * that observer binds the saved-state copy, or binds the cached copy in shared preferences and
 * then calls requestData. A successful response is written back to the preference cache, kept in
 * the data field and passed to bindDashboardData, which clears and rebuilds every section.
 * Confirmed actions (meeting attendance, business requests, booking cancellation) send their own
 * HttpClient request and call requestData again on success. Check point creation needs a recent
 * location, which arrives through updateLocation; the daily, weekly and monthly progress rings
 * animate when bound and again when scrolled back into view.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.model.Booking;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.CallVisit;
import es.ellarix.gymup.model.CheckPoint;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.Incident;
import es.ellarix.gymup.model.Meeting;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.TimeAgo;
import es.ellarix.gymup.ui.views.ArcProgress;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyLocationListener so location results reach updateLocation and updateLocationFailed,
 * which drive check point creation. The suppression stops the inspection from asking for the many
 * anonymous listener classes below to be turned into lambdas.
 */
@SuppressWarnings("Convert2Lambda")
public class DashboardFragment extends BaseFragment implements MyLocationListener {

    /**
     * Last dashboard JSON that was parsed from a network response or restored from saved state;
     * onSaveInstanceState writes it back out. Binding from the preference cache uses a local
     * object instead, so this stays null until one of those two paths sets it.
     */
    private JSONObject data;

    /**
     * Row for the user's own signature, set by bindDashboardData when the server reports a pending
     * signature or one registered in the last 24 hours. It is null otherwise, and the result for
     * request code 3000 recolors this row.
     */
    private ViewGroup mPendingSignature;

    /**
     * Labels indexed by Incident.status: 0 pending, 1 solved, 2 in progress, 3 unsolved. They are
     * read through App.getInstance when the fragment is constructed. A status outside 0 to 3
     * throws, and bindDashboardData's catch then stops binding from the incidents section on.
     */
    private final String[] INCIDENT_STATUS = {App.getInstance().getString(R.string.incident_status_pending), App.getInstance().getString(R.string.incident_status_solved), App.getInstance().getString(R.string.incident_status_in_progress), App.getInstance().getString(R.string.incident_status_unsolved)};
    /**
     * Colors in the same order as INCIDENT_STATUS; status 0 gets its own color and statuses 1 to 3
     * share one.
     */
    private final String[] INCIDENT_STATUS_COLORS = {"#FF8568", "#4F636B", "#4F636B", "#4F636B"};

    /**
     * One expected arc and one done arc per started session of the day, added in pairs, so both
     * lists always have the same size and a shared index.
     */
    private final List<ArcProgress> mArcExpected = new ArrayList<>();
    private final List<ArcProgress> mArcDone = new ArrayList<>();

    /**
     * Target progress and duration of each done arc, in the same order as mArcDone;
     * bindDashboardData clears all six arc lists together so indexes stay aligned.
     */
    private final List<Integer> mArcDoneProgress = new ArrayList<>();
    private final List<Long> mArcDoneTime = new ArrayList<>();

    private final SparseArray<View> mPendingDocsViews = new SparseArray<>();
    /**
     * Duration and target progress of each expected arc, in the same order as mArcExpected.
     */
    private final List<Long> mArcExpectedTime = new ArrayList<>();
    private final List<Integer> mArcExpectedProgress = new ArrayList<>();

    /**
     * Non-null while the chain of done-arc timers runs; prepareAnim starts no new chain while this
     * or mCDTDayExpected is set.
     */
    private CountDownTimer mCDTDayDome;
    /**
     * Non-null while the chain of expected-arc timers runs; the last arc's onFinish and
     * bindDashboardData reset it.
     */
    private CountDownTimer mCDTDayExpected;
    /**
     * Starts the done chain at index 0 and is posted 400 ms after the expected chain begins. It is
     * a field so bindDashboardData can remove the pending post before clearing the lists it reads.
     */
    private final Runnable mStartDoneArcs = () -> animateDoneArcs(0, mArcDone.get(0), mArcDoneTime.get(0), mArcDoneProgress.get(0));
    /**
     * Week and month ring timers; each clears itself in onFinish, and a non-null value blocks a
     * second animation from starting.
     */
    private CountDownTimer mCDTWeekDone;
    private CountDownTimer mCDTMonthDone;

    /**
     * Percentages for the week and month rings, taken from the server and capped at 100 in
     * bindDashboardData, then read by the scroll listener when those rings come into view.
     */
    private int weekDataProgress;
    private int monthDataProgress;

    /**
     * When true, requestData hides the whole view and the toolbar until the response arrives
     * instead of showing the progress dialog; callCancelBooking sets it to false before reloading.
     */
    private boolean mHideView;

    /**
     * Map server type keys to display labels; both are filled in onViewCreated, before any bind.
     */
    private HashMap<String, String> MEETING_TYPES;
    private HashMap<String, String> CALL_VISIT_TYPES;

    /**
     * Default preferences, assigned in onViewCreated. They hold the cached dashboard under
     * "dashboard_data" and the user, employee and flags read during binding.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Button that creates a check point; bindDashboardData enables it only when the latest check
     * point is completed or there is none.
     */
    private CustomButton btCreate;
    private TextView tvRoadMap;

    /**
     * Row of the latest check point (index 0 of mCheckPointList); signature and rating results
     * update its sign button.
     */
    private ViewGroup mVgLastCheckPoint;

    /**
     * Parsed from the "user" and "employee" preference JSON in onViewCreated; mUser.id decides
     * whether a booking row shows its cancel controls.
     */
    private User mUser;
    private Employee mEmployee;

    /**
     * Set when the create button had to ask for a new location; updateLocation clears it and calls
     * createCheckPoint once a non-null location arrives.
     */
    private boolean mCreatingCheckPoint;
    // Whether the location permission has been requested from this fragment
    private boolean mLocationPermissionRequested;
    /**
     * Latest location and when it was received. The create button treats a reading as stale once
     * it is 60 s old. updateLocationFailed also sets the time, with a null location.
     */
    private Location mLastLocation;
    private long mLastLocationTs;

    /**
     * Kept so the signed callback can dismiss the dialog it came from; each click on a pending
     * document replaces it.
     */
    private DocumentSignFragment mDocSignFragment;

    /**
     * Documents awaiting signature, rebuilt on every bind; each gets its own row in the unread
     * area.
     */
    private List<Document> pendingDocs = new ArrayList<>();

    /**
     * Check points with index 0 as the latest: the bind adds them in server order, and
     * createCheckPoint inserts new ones at index 0.
     */
    private List<CheckPoint> mCheckPointList = new ArrayList<>();

    /**
     * Starts true because each bind animates the daily rings itself, so the scroll listener
     * replays them only after the section leaves the viewport and comes back.
     */
    private boolean mDailyProgressVisible = true;
    /**
     * Week and month start false, so the first scroll that shows each section starts its
     * animation.
     */
    private boolean mWeeklyProgressVisible = false;
    private boolean mMonthlyProgressVisible = false;

    /**
     * The flag is stored only when true; onCreate reads it with a default of false, so a missing
     * key means false.
     */
    public static DashboardFragment newInstance(boolean hideView) {
        Bundle args = new Bundle();
        if (hideView) {
            args.putBoolean("hideView", hideView);
        }
        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here; callCancelBooking may later clear mHideView, and the
        // arguments are not read again.
        if (getArguments() != null) {
            mHideView = getArguments().getBoolean("hideView", false);
        }
    }

    /**
     * Only inflates the layout; listeners, data and the first request are set up in onViewCreated,
     * once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        return view;
    }


    /**
     * Fetches the dashboard and puts the screen in its loading state; the callbacks below restore
     * the UI and bind the response. If mHideView is true the view and toolbar are hidden until the
     * response arrives; otherwise the activity progress and the progress dialog are shown.
     */
    private void requestData() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    // The response is cached synchronously before anything else, so the next
                    // creation can bind it at once even if the steps below throw.
                    sharedPreferences.edit().putString("dashboard_data", response).commit();
                    // If the view is already gone, getView() returns null and this throws; the
                    // catch then returns, so neither the bind nor dashboardUpdated runs, though
                    // the cache is already updated.
                    getView().setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showProgress(false);
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showToolbar(true);
                    ((MainActivity) getActivity()).showProgress(false);
                    // The field is replaced only after caching, so onSaveInstanceState always
                    // saves the response that was last bound.
                    data = new JSONObject(response);
                    bindDashboardData(data);
                } catch (Exception e) {
                    // Any failure above skips the activity notification below by returning.
                    e.printStackTrace();
                    return;
                }

                // Notifying the activity sits in its own try, so a failure there does not affect
                // the data already bound.
                try{
                    if(getActivity() != null){
                        ((MainActivity) getActivity()).dashboardUpdated();
                    }
                } catch (Exception e){
                }
            }

            @Override
            public void requestDidFailed(String message) {
                // A failed request only restores the toolbar, progress and visibility; whatever
                // was bound from cache or an earlier response stays on screen.
                try{
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                        showProgressDialog(false);
                        ((MainActivity) getActivity()).showToolbar(true);
                        if (getView() != null) {
                            getView().setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e){
                }
            }

            @Override
            public boolean shouldAbort() {
                // Returns false, so these requests are not cancelled from this side.
                return false;
            }
        });
        // The request starts before the loading UI below is set; results arrive later through the
        // listener above.
        httpClient.dashboard();

        // Hiding the view is the full-screen loading mode used by newInstance(true); the other
        // mode keeps the cached content visible under a progress dialog.
        if (mHideView) {
            getView().setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).showToolbar(false);
            ((MainActivity) getActivity()).showProgress(true);
        } else {
            ((MainActivity) getActivity()).showProgress(true);
            showProgressDialog(true);
        }
    }

    /**
     * Resets the week ring to 0 and animates it up to weekDataProgress over 1500 ms in 50 ms
     * ticks. The parameter shadows the field of the same name, so the timer keeps the value passed
     * in at start.
     */
    private void prepareWeekAnim(int weekDataProgress) {
        ArcProgress apWeek = getView().findViewById(R.id.ap_dashboard_week_progress_done);
        apWeek.setFinishedStrokeColor(ContextResourceHelper.getPrincipalColor(getContext()));
        apWeek.setProgress(0);
        apWeek.setMax(100);

        // While a timer is still running, the ring is reset above but no second timer starts; the
        // running one keeps driving it.
        if (mCDTWeekDone == null) {
            mCDTWeekDone = new CountDownTimer(1500, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed fraction times target: at 750 ms left with a target of 80, dif is
                    // 750, percent 0.5 and the ring shows 40.
                    float dif = (1500 - millisUntilFinished);
                    float percent = dif / 1500;
                    float p = percent * weekDataProgress;
                    // intValue truncates, so 39.9 becomes 39; onFinish then sets the exact target.
                    int i = Double.valueOf(p).intValue();
                    apWeek.setProgress(i);
                }

                @Override
                public void onFinish() {
                    // The last tick may fire before the full time, so the exact value is set here;
                    // clearing the field lets the next scroll-in start a new animation.
                    apWeek.setProgress(weekDataProgress);
                    mCDTWeekDone = null;
                }
            }.start();
        }
    }

    /**
     * Same scheme as prepareWeekAnim for the month ring and monthDataProgress, with its own timer
     * field.
     */
    private void prepareMonthAnim(int monthDataProgress) {
        ArcProgress apMonth = getView().findViewById(R.id.ap_dashboard_month_progress_done);
        apMonth.setFinishedStrokeColor(ContextResourceHelper.getPrincipalColor(getContext()));
        apMonth.setProgress(0);
        apMonth.setMax(100);

        // A running month timer blocks a new one, as with the week ring.
        if (mCDTMonthDone == null) {
            mCDTMonthDone = new CountDownTimer(1500, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float dif = (1500 - millisUntilFinished);
                    float percent = dif / 1500;
                    float p = percent * monthDataProgress;
                    int i = Double.valueOf(p).intValue();
                    apMonth.setProgress(i);
                }

                @Override
                public void onFinish() {
                    apMonth.setProgress(monthDataProgress);
                    mCDTMonthDone = null;
                }
            }.start();
        }
    }

    /**
     * Resets all daily arcs to 0, starts the expected-arc chain at index 0 and posts the done-arc
     * chain 400 ms later. Called by bindDashboardData after the arcs are built and by the scroll
     * listener when the daily section comes back into view.
     */
    private void prepareAnim() {

        // No arcs exist when no session of the day has started; returning also keeps get(0) below
        // from failing.
        if (mArcExpected.size() <= 0) {
            return;
        }

        // Both lists have the same size, so one bound resets each pair.
        for (int i = 0; i < mArcDone.size(); i++) {
            mArcExpected.get(i).setProgress(0);
            mArcDone.get(i).setProgress(0);
        }

        // A new chain is started only when neither chain is running, so two timer chains never
        // drive the same arcs.
        if (mCDTDayExpected == null && mCDTDayDome == null) {
            // start animation

            animateExpectedArcs(0, mArcExpected.get(0), mArcExpectedTime.get(0), mArcExpectedProgress.get(0));
            // The delay staggers the two chains so the done arcs begin after the expected ones.
            getView().postDelayed(mStartDoneArcs, 400);

        }
    }

    /**
     * Animates arc i from 0 to progressCount over time ms, then, from onFinish, starts arc i + 1;
     * the arcs therefore fill one after another. With three sessions each expected arc gets 750 /
     * 3 = 250 ms, for 750 ms in all.
     */
    private void animateExpectedArcs(int i, final ArcProgress arcProgress, final long time, final int progressCount) {
        CountDownTimer timer = new CountDownTimer(time, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Linear interpolation like the week ring: with time 250 ms, 125 ms left and a
                // target of 20, the arc shows 10.
                float dif = (time - millisUntilFinished);
                float percent = dif / time;
                float p = percent * progressCount;
                // This local i shadows the arc index only inside onTick; onFinish still reads the
                // index parameter.
                int i = Double.valueOf(p).intValue();
                arcProgress.setProgress(i);
            }

            @Override
            public void onFinish() {
                arcProgress.setProgress(progressCount);
                // The next arc's view, duration and target come from the same index in the three
                // parallel lists.
                int nextIndex = i + 1;
                if (nextIndex < mArcExpected.size()) {
                    animateExpectedArcs(nextIndex, mArcExpected.get(nextIndex), mArcExpectedTime.get(nextIndex), mArcExpectedProgress.get(nextIndex));
                } else {
                    // Clearing the field after the last arc marks the chain finished, so
                    // prepareAnim may start a new one.
                    mCDTDayExpected = null;
                }
            }
        }.start();
        // The field points at the timer currently running until the last arc's onFinish sets it
        // to null.
        mCDTDayExpected = timer;
    }

    /**
     * Same chained scheme as animateExpectedArcs for the done arcs, whose durations share 1500 ms:
     * with two sessions each arc takes 750 ms.
     */
    private void animateDoneArcs(int i, final ArcProgress arcProgress, final long time, final int progressCount) {
        CountDownTimer timer = new CountDownTimer(time, 50) {

            @Override
            public void onTick(long millisUntilFinished) {
                // At 375 ms left of 750 with a done target of 15, the arc shows 7 after
                // truncation.
                float dif = (time - millisUntilFinished);
                float percent = dif / time;
                float p = percent * progressCount;
                int i = Double.valueOf(p).intValue();
                arcProgress.setProgress(i);
            }

            @Override
            public void onFinish() {
                arcProgress.setProgress(progressCount);
                int nextIndex = i + 1;
                // The chain ends after the last index in mArcDone.
                if (nextIndex < mArcDone.size()) {
                    animateDoneArcs(nextIndex, mArcDone.get(nextIndex), mArcDoneTime.get(nextIndex), mArcDoneProgress.get(nextIndex));
                } else {
                    // Clearing the field lets prepareAnim start the done chain again on a later
                    // call.
                    mCDTDayDome = null;
                }
            }
        }.start();
        // Same rule as the expected chain: the field marks the whole done chain as running.
        mCDTDayDome = timer;
    }

    /**
     * Sets up the scroll listener, type labels, preferences, the binding observer, the user and
     * employee, and location start-up; the first request is made from the observer, not directly
     * here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NestedScrollView nsv = view.findViewById(R.id.nsv);

        // On each scroll, tests whether the daily, weekly and monthly sections overlap the scroll
        // view's area. Each test starts that section's animation only on the change from hidden to
        // shown; moving out resets the flag so the next return replays it.
        nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The sections are looked up on every scroll event, so the listener follows the
            // current view tree.
            View laDaily = view.findViewById(R.id.la_dashboard_daily_progress);
            View laWeekly = view.findViewById(R.id.la_dashboard_week_progress_container);
            View laMonthly = view.findViewById(R.id.la_dashboard_month_progress_container);

            // dpLoc is reused for the weekly and monthly sections; nsvLoc, filled once, serves all
            // three tests.
            int [] dpLoc = new int[2];
            int [] nsvLoc = new int[2];
            // Both positions come from getLocationInWindow so the daily section and the scroll
            // view share one coordinate space for overlapsVertically().
            laDaily.getLocationInWindow(dpLoc);
            v.getLocationInWindow(nsvLoc);

            // Example: the daily section at y 300 with height 200 and the scroll view at y 100
            // with height 1000 gives 300 within 100 to 1100, so it counts as visible.
            boolean dailyVisible = overlapsVertically(dpLoc[1], laDaily.getMeasuredHeight(), nsvLoc[1], v.getMeasuredHeight());

            Log.d ("Container scroll", String.format("%d, %d, %d, %d %s", dpLoc[1], laDaily.getMeasuredHeight(), nsvLoc[1], v.getMeasuredHeight(), dailyVisible?"true":"false"));

            if (dailyVisible) {
                // Only the change from hidden to shown replays the animation; further scrolling
                // while it stays visible does nothing.
                if (!mDailyProgressVisible) {
                    mDailyProgressVisible = true;
                    Log.d("DAILY PROGRESS", "VISIBLE");
                    prepareAnim();
                }
            } else {
                // Marking it hidden arms the next return into view.
                mDailyProgressVisible = false;
                Log.d("DAILY PROGRESS", "NOT VISIBLE");
            }

            // Positions are taken in window coordinates, the same space as nsvLoc, so one
            // comparison serves all three sections.
            laWeekly.getLocationInWindow(dpLoc);
            boolean weeklyVisible = overlapsVertically (dpLoc[1], laWeekly.getMeasuredHeight(), nsvLoc[1], v.getMeasuredHeight());
            if (weeklyVisible) {
                if (!mWeeklyProgressVisible) {
                    mWeeklyProgressVisible = true;
                    prepareWeekAnim(weekDataProgress);
                }
            } else {
                mWeeklyProgressVisible = false;
            }

            laMonthly.getLocationInWindow(dpLoc);
            boolean monthlyVisible = overlapsVertically (dpLoc[1], laMonthly.getMeasuredHeight(), nsvLoc[1], v.getMeasuredHeight());
            if (monthlyVisible) {
                if (!mMonthlyProgressVisible) {
                    mMonthlyProgressVisible = true;
                    prepareMonthAnim(monthDataProgress);
                }
            } else {
                mMonthlyProgressVisible = false;
            }

        });

        // Tints the arrow with the principal color.
        TextView arrow = view.findViewById(R.id.tv_dashboard_arrow_down);
        arrow.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        // Server "tipology" keys for meetings and their labels, used in the agenda rows.
        MEETING_TYPES = new HashMap<>();
        MEETING_TYPES.put("group", App.getInstance().getString(R.string.meeting_type_group));
        MEETING_TYPES.put("appointment", App.getInstance().getString(R.string.meeting_type_appointment));
        MEETING_TYPES.put("personal", App.getInstance().getString(R.string.meeting_type_personal));

        // Call/visit type keys and labels; the agenda row also uses the "call" key to choose the
        // phone over the address.
        CALL_VISIT_TYPES = new HashMap<>();
        CALL_VISIT_TYPES.put("call", App.getInstance().getString(R.string.call_visit_type_call));
        CALL_VISIT_TYPES.put("visit", App.getInstance().getString(R.string.call_visit_type_visit));

        // Incidents stay hidden until a bind finds at least one.
        view.findViewById(R.id.la_dashboard_incidents).setVisibility(View.GONE);

        // Must be set before the observer below fires and before requestData's success handler
        // writes the cache.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Binding runs in the view lifecycle's ON_CREATE callback rather than inline. Saved state
        // wins: with a saved copy the old response is bound and no request is made; otherwise any
        // cached copy is bound at once and a fresh request follows.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                if (getView() != null) {
                    // containsKey keeps a bundle saved without data (data was null at save time)
                    // on the cache-and-request path.
                    if (savedInstanceState != null && savedInstanceState.containsKey("dashboard_data")) {
                        try {
                            // Restoring into the field means the next onSaveInstanceState saves
                            // this same response again.
                            data = savedInstanceState.containsKey("dashboard_data") ? new JSONObject(savedInstanceState.getString("dashboard_data")) : null;
                            bindDashboardData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The cached copy fills the screen while the request is still running; its
                        // parse errors are only logged.
                        if (sharedPreferences.contains("dashboard_data")) {
                            try {
                                // A local object is used, so data stays null until a network
                                // response arrives.
                                JSONObject d = new JSONObject(sharedPreferences.getString("dashboard_data", null));
                                bindDashboardData(d);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs whether or not a cache existed or parsed, so every creation without
                        // saved state fetches.
                        requestData();
                    }
                }
            }
        });

        try {
            // The "{}" default means a missing key parses as an empty object instead of failing on
            // null.
            mUser = JSONParser.parseUser(new JSONObject(sharedPreferences.getString("user", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mEmployee = JSONParser.parseEmployee(new JSONObject(sharedPreferences.getString("employee", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // && binds tighter than ||, so this reads (employee present and may add check points) or
        // the geolocation check-in preference is on.
        if (mEmployee != null && mEmployee.canAddCheckPoints || sharedPreferences.getBoolean("geolocation_check_in", false)) {
            String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
            // Location starts here only if permission is already granted; asking for it is left to
            // the create button.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                ((BaseActivity) getActivity()).startLocation(false);
            }
        }

        ((MainActivity)getActivity()).checkMobileAppVersion();
    }

    /**
     * Clears and rebuilds every dashboard section from one response, in page order. The whole body
     * is one try: a missing required key (countersData, todayData, weekData, monthData,
     * nextBookingsData, nextSessionsData, nextPermissions, pending_customer_business_requests or
     * the two balance ints) or a bad color throws, and every later section keeps its previous
     * content. Optional keys are read with opt and fall back to empty.
     */
    private void bindDashboardData(JSONObject dashboardData) {
        try {

            ViewGroup vgCheckPoint = getView().findViewById(R.id.la_dashboard_check_point);

            final ViewGroup vgCheckPointList = getView().findViewById(R.id.la_dashboard_check_point_content);
            // Old rows are removed first so a second bind does not duplicate them.
            vgCheckPointList.removeAllViews();

            JSONArray checkPoints = dashboardData.optJSONArray("check_points");

            // A fresh list is used on each bind; createCheckPoint then adds to this one.
            mCheckPointList = new ArrayList<>();

            btCreate = getView().findViewById(R.id.bt_dashboard_check_point_create);
            // Re-enabled on every bind; the check below disables it again if the latest check
            // point is not completed.
            btCreate.setEnabled(true);
            ContextResourceHelper.preparePrincipalColorButton(getContext(), btCreate);
            // Creation needs a location less than 60 s old; otherwise the handler gets permission
            // and a new location first, and updateLocation finishes the creation.
            btCreate.setOnClickListener(v -> {
                // Integer seconds: 59999 ms gives 59 and counts as recent, 60000 ms gives 60 and
                // is stale.
                if (mLastLocation == null || ((System.currentTimeMillis() - mLastLocationTs)/1000) >= 60) {

                    String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
                    if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        // The flag tells updateLocation to create the check point once the
                        // requested location arrives.
                        mCreatingCheckPoint = true;
                        ((BaseActivity) getActivity()).startLocation(true);
                    } else if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(permissions[0])) {
                        // The first click always requests; later clicks request again only while
                        // the system still allows a rationale, and otherwise fall through to the
                        // settings dialog. The request goes through the activity with code 1000.
                        mLocationPermissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
                    } else {
                        // Shown when asking again is no longer possible: OK opens this app's
                        // details page in system settings, where the permission can be granted by
                        // hand.
                        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                            @Override
                            public void onOkClick(ConfirmationDialog dialog) {
                                dialog.dismiss();
                                try {
                                    // The package name of the host activity targets this app's
                                    // settings page; a failure to open it is ignored.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelClick(ConfirmationDialog dialog) {
                                dialog.dismiss();
                            }
                        }, getString(R.string.location_title),
                                new SpannableString(getString(R.string.request_location_text)),
                                new SpannableString(getString(R.string.request_location_text2)),
                                getString(R.string.ok),
                                getString(R.string.cancel),
                                ContextResourceHelper.getPrincipalColor(getActivity()),
                                ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
                    }


                } else {
                    createCheckPoint();
                }
            });

            // A missing "check_points" array counts as zero, leaving the list empty and the button
            // enabled.
            int checkPointsCount = checkPoints != null ? checkPoints.length() : 0;

            for (int i = 0; i < checkPointsCount; i++) {
                CheckPoint checkPoint = JSONParser.parseCheckPoint(checkPoints.getJSONObject(i));
                mCheckPointList.add(checkPoint);
                // Rows are numbered from the top down: with 3 check points the rows read 3, 2, 1,
                // so index 0 carries the highest number.
                ViewGroup vgCheckPointItem = createCheckPointViewItem(checkPoints.length() - i, checkPoint);

                // Index 0 is the latest check point, which signature and rating results act on.
                if (i == 0) {
                    mVgLastCheckPoint = vgCheckPointItem;
                }

                vgCheckPointList.addView(vgCheckPointItem);
            }

            // Creating another check point waits until the latest one is completed.
            if (mCheckPointList.size() > 0) {
                CheckPoint p = mCheckPointList.get(0);
                btCreate.setEnabled(p.isCompleted());
            }

            // The section's visibility follows the "can_add_check_points" preference, not the
            // employee flag checked in onViewCreated.
            vgCheckPoint.setVisibility(sharedPreferences.getBoolean("can_add_check_points", false) ? View.VISIBLE : View.GONE);
            vgCheckPointList.setVisibility(mCheckPointList.size() > 0 ? View.VISIBLE : View.GONE);

            tvRoadMap = getView().findViewById(R.id.tv_dashboard_check_point_road_map);
            // The header text changes once at least one check point exists.
            tvRoadMap.setText(mCheckPointList.size() > 0 ? R.string.today_meetings : R.string.roadmap);

            TextView tvCategory = getView().findViewById(R.id.tv_dashboard_check_point_category);
            tvCategory.setText(sharedPreferences.getString("user_category", ""));
            tvCategory.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

            ImageView ivIconCheck = getView().findViewById(R.id.iv_dashboard_check_point_icon_map_check);
            ivIconCheck.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

            TextView tvWelcome = getView().findViewById(R.id.tv_dashboard_welcome);
            tvWelcome.setText(String.format(getString(R.string.welcome_user), sharedPreferences.getString("user_name", "")));

            TextView tvDate = getView().findViewById(R.id.tv_dashboard_date);
            // The literal 'de' words are kept in the pattern; the month name follows the default
            // locale.
            tvDate.setText(String.format(getString(R.string.dashboard_date), new SimpleDateFormat("dd 'de' MMMM 'de' yyyy").format(new Date())));

            // Reset before rebuilding, so a response without a signature item leaves the field
            // null.
            mPendingSignature = null;
            pendingDocs = new ArrayList<>();
            // The key is optional; without it the pending document list stays empty.
            if (dashboardData.has("pending_signature_documents")) {
                JSONArray pendingDocuments = dashboardData.getJSONArray("pending_signature_documents");
                for (int i = 0; i < pendingDocuments.length(); i++) {
                    pendingDocs.add(JSONParser.parseDocument((JSONObject) pendingDocuments.get(i)));
                }
            }

            ViewGroup laUnreadItems = getView().findViewById(R.id.la_dashboard_unread_items);
            laUnreadItems.removeAllViews();

            // Both flags default to false, which adds no signature row.
            boolean pendingSignature = dashboardData.optBoolean("pendingSignature", false);
            boolean signatureRegisteredInLast24Hours = dashboardData.optBoolean("signatureRegisteredInLast24Hours", false);

            // The counters object and each of its six string fields are required; a missing one
            // throws and ends the bind here.
            JSONObject countersData = dashboardData.getJSONObject("countersData");
            String unreadNotifications = countersData.getString("unreadNotifications");
            String unreadSessions = countersData.getString("unreadSessions");
            String unreadMessages = countersData.getString("unreadMessages");
            String unreadPermissions = countersData.getString("unreadPermissions");
            String unreadReplacements = countersData.getString("unreadReplacements");
            String unreadReports = countersData.getString("unreadReports");

            // Each counter adds a row only when isEmptyCounter says it is set; the row's click
            // opens the matching screen through MainActivity.
            if (!isEmptyCounter(unreadNotifications)) {
                addUnreadItem(unreadNotifications, R.string.bar_icon_notification, R.string.dashboard_unread_notifications_title, R.string.dashboard_unread_notifications_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).onCheckAllSelected();
                });
            }

            if (!isEmptyCounter(unreadSessions)) {
                addUnreadItem(unreadSessions, R.string.staff_icon_personaltrainer, R.string.dashboard_unsigned_sessions_title, R.string.dashboard_unsigned_sessions_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).onNextSessionsClick();
                });
            }

            if (!isEmptyCounter(unreadMessages)) {
                // The counter is parsed to pick singular or plural: "1" gives the single-message
                // title, "4" the plural one. A non-numeric counter throws into the outer catch.
                addUnreadItem(unreadMessages, R.string.notification_icon_message,
                        Integer.valueOf(unreadMessages) > 1 ? R.string.dashboard_unread_messages_title : R.string.dashboard_one_unread_messages_title,
                        R.string.dashboard_unread_messages_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(MessagesFragment.class.getName(), false, null, "messages");
                });
            }

            if (!isEmptyCounter(unreadPermissions)) {
                addUnreadItem(unreadPermissions, R.string.notification_icon_holidays, Integer.valueOf(unreadPermissions) > 1 ? R.string.dashboard_unread_permissions_title : R.string.dashboard_one_unread_permissions_title, R.string.dashboard_unread_permissions_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(AdminPermissionsFragment.class.getName(), false, null, "permissions");
                });
            }

            if (!isEmptyCounter(unreadReplacements)) {
                addUnreadItem(unreadReplacements, R.string.staff_icon_personaltrainer, Integer.valueOf(unreadReplacements) > 1 ? R.string.dashboard_unread_replacements_title : R.string.dashboard_one_unread_replacements_title, R.string.dashboard_unread_replacements_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "replacements");
                });
            }

            if (!isEmptyCounter(unreadReports)) {
                addUnreadItem(unreadReports, R.string.notification_icon_checkingin,
                        Integer.valueOf(unreadReports) > 1 ? R.string.dashboard_unread_reports_title : R.string.dashboard_one_unread_reports_title,
                        R.string.dashboard_unread_reports_subtitle).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(CheckinsFragment.class.getName(), false, null, "punch_in_out employee");
                });

            }

            // A pending signature wins; the registered row is shown only when nothing is pending
            // and a signature was registered in the last 24 hours.
            if (pendingSignature) {
                mPendingSignature = (ViewGroup) addPendingSignatureItem(true);
            } else if (signatureRegisteredInLast24Hours) {
                mPendingSignature = (ViewGroup) addPendingSignatureItem(false);
            }

            // Pending document rows are appended after the counters and signature row, in server
            // order.
            for (Document d : pendingDocs) {
                addPendingDocumentItem(d);
            }

            // apFull is used only as a layout template; every new arc copies its layout params so
            // all arcs overlay it.
            ArcProgress apFull = getView().findViewById(R.id.ac_full);
            ViewGroup vgDailyProgressContainer = getView().findViewById(R.id.la_dashboard_daily_progress);

            JSONObject todayData = dashboardData.getJSONObject("todayData");
            JSONArray checkInOuts = todayData.getJSONArray("sessionsAndPunchInOuts");

            ViewGroup laCheckins = getView().findViewById(R.id.la_dashboard_checkins);
            laCheckins.removeAllViews();

            // A chain still running on the old arcs is stopped, so prepareAnim starts one on the new.
            getView().removeCallbacks(mStartDoneArcs);
            // Cancelling both chains and clearing their markers lets prepareAnim at the end of
            // this block start fresh on the new arcs.
            if (mCDTDayExpected != null) mCDTDayExpected.cancel();
            if (mCDTDayDome != null) mCDTDayDome.cancel();
            mCDTDayExpected = mCDTDayDome = null;
            // The previous arcs are taken out of the container before the lists are cleared;
            // otherwise they would stay drawn under the new ones.
            for (ArcProgress ap : mArcExpected) {
                vgDailyProgressContainer.removeView(ap);
            }
            for (ArcProgress ap : mArcDone) {
                vgDailyProgressContainer.removeView(ap);
            }
            // All six lists are cleared together to keep their indexes aligned.
            mArcExpected.clear();
            mArcExpectedTime.clear();
            mArcExpectedProgress.clear();
            mArcDone.clear();
            mArcDoneTime.clear();
            mArcDoneProgress.clear();

            // Every entry gets a check-in/check-out row; only entries with a startTime that has
            // already begun also get a pair of arcs.
            if (checkInOuts.length() != 0) {
                for (int i = 0; i < checkInOuts.length(); i++) {
                    JSONObject o = checkInOuts.getJSONObject(i);
                    String checkIn = o.getString("checkIn");
                    String checkOut = o.getString("checkOut");
                    String progressColor = o.getString("progressColor");
                    // getString returns the text "null" for a JSON null, so that text is mapped
                    // back to no color and the default worked color is used.
                    if ("null".equals(progressColor)) {
                        progressColor = null;
                    }
                    // Inflated against the fragment view for layout params but not attached to it;
                    // it is added to laCheckins below.
                    ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.la_item_dashbouard_today_checkin, (ViewGroup) getView(), false);
                    ((TextView) container.findViewById(R.id.tv_dashboard_check_in)).setText(String.format(getString(R.string.check_in), checkIn));
                    ((TextView) container.findViewById(R.id.tv_dashboard_check_out)).setText(String.format(getString(R.string.check_out), checkOut));

                    laCheckins.addView(container);

                    // isNull is true for a missing key or a JSON null; such entries keep their row
                    // but get no arcs.
                    if (o.isNull("startTime")) {
                        continue;
                    }

                    // startTime, endTime and now are on a 0 to 100 scale, matching the arcs' max
                    // of 100.
                    int startTime = o.getInt("startTime");
                    int endTime = o.getInt("endTime");
                    int nowTime = o.getInt("now");

                    // is not started
                    if (nowTime <= startTime) {
                        continue;
                    }

                    // Values above 100 wrap by subtracting 100, times 360/100 turn them into
                    // degrees, and 90 is subtracted. Example: startTime 25 gives 90 - 90 = 0;
                    // startTime 130 gives 30, then 108 - 90 = 18.
                    int startAngle = (((startTime > 100 ? startTime - 100 : startTime) * 360) / 100) - 90;
                    // The expected arc spans the whole session: start 25 and end 50 give 25 units.
                    int progressCount = endTime - startTime;

                    // The done arc stops at now or at the end, whichever is earlier: with start
                    // 25, end 50 and now 40 it is 15; with now 60 it is 25.
                    int to = nowTime < endTime ? nowTime : endTime;
                    int progressDoneCount = to - startTime;

                    ArcProgress apExpectedBack = new ArcProgress(getContext());
                    // A full 360-degree arc with a start angle means only the finished part is
                    // drawn, positioned by startAngle.
                    apExpectedBack.setArcAngle(360);
                    apExpectedBack.setProgress(0);
                    apExpectedBack.setStartAngle(startAngle);
                    apExpectedBack.setBottomText("");
                    apExpectedBack.setBottomTextSize(0);
                    // Max 100 matches the 0 to 100 scale of the times above.
                    apExpectedBack.setMax(100);
                    apExpectedBack.setFinishedStrokeColor(ContextCompat.getColor(getContext(), R.color.progress_expected));
                    // 6 density-independent pixels converted to pixels.
                    apExpectedBack.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
                    // Transparent text and unfinished stroke let many arcs stack over apFull with
                    // only their finished segments showing.
                    apExpectedBack.setTextColor(Color.TRANSPARENT);
                    apExpectedBack.setUnfinishedStrokeColor(Color.TRANSPARENT);
                    // Sharing apFull's layout params puts each arc exactly over it.
                    apExpectedBack.setLayoutParams(apFull.getLayoutParams());
                    vgDailyProgressContainer.addView(apExpectedBack);
                    mArcExpected.add(apExpectedBack);
                    // 750 ms is divided by the number of entries, including those without arcs:
                    // with 4 entries each expected arc gets 187 ms.
                    mArcExpectedTime.add((long) (750 / checkInOuts.length()));
                    mArcExpectedProgress.add(progressCount);

                    ArcProgress apDone = new ArcProgress(getContext());
                    apDone.setArcAngle(360);
                    apDone.setProgress(0);
                    apDone.setStartAngle(startAngle);
                    apDone.setBottomText("");
                    apDone.setBottomTextSize(0);
                    apDone.setMax(100);
                    // A color that does not parse throws and ends the bind through the outer
                    // catch.
                    apDone.setFinishedStrokeColor(progressColor != null ? Color.parseColor(progressColor) : ContextCompat.getColor(getContext(), R.color.progress_worked));
                    apDone.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
                    apDone.setTextColor(Color.TRANSPARENT);
                    apDone.setUnfinishedStrokeColor(Color.TRANSPARENT);
                    apDone.setLayoutParams(apFull.getLayoutParams());
                    vgDailyProgressContainer.addView(apDone);
                    mArcDone.add(apDone);
                    // Done arcs share 1500 ms the same way: 3 entries give 500 ms each.
                    mArcDoneTime.add((long) (1500 / checkInOuts.length()));
                    mArcDoneProgress.add(progressDoneCount);
                }
            }

            // Animates the daily rings on every bind, which is why mDailyProgressVisible starts
            // true.
            prepareAnim();

            // Today's worked and expected times come as whole hours and minutes.
            JSONObject todayWorkedTimeParts = todayData.getJSONObject("workedTimeParts");
            int todayWorkedTimePartsHours = todayWorkedTimeParts.getInt("hours");
            int todayWorkedTimePartsMinutes = todayWorkedTimeParts.getInt("minutes");
            JSONObject todayExpectedTimeParts = todayData.getJSONObject("expectedTimeParts");
            int todayExpectedTimePartsHours = todayExpectedTimeParts.getInt("hours");
            int todayExpectedTimePartsMinutes = todayExpectedTimeParts.getInt("minutes");

            TextView tvWorkedHoursDaily = getView().findViewById(R.id.tv_dashboard_daily_worked_hours);
            tvWorkedHoursDaily.setText(String.format(getString(R.string.worked_hours), todayWorkedTimePartsHours));
            // The minutes view is hidden when minutes are zero.
            if (todayWorkedTimePartsMinutes > 0) {
                TextView tvWorkedMinutesDaily = getView().findViewById(R.id.tv_dashboard_daily_worked_mins);
                tvWorkedMinutesDaily.setText(String.format(getString(R.string.worked_mins), todayWorkedTimePartsMinutes));
            } else {
                getView().findViewById(R.id.tv_dashboard_daily_worked_mins).setVisibility(View.GONE);
            }

            // With expected minutes the hours-and-minutes text is used, for example 7 and 30;
            // otherwise the hours-only text.
            if (todayExpectedTimePartsMinutes > 0) {
                TextView tvExpectedHoursDaily = getView().findViewById(R.id.tv_dashboard_daily_expected_hours);
                String txt = String.format(getString(R.string.expected_hours_mins), todayExpectedTimePartsHours, todayExpectedTimePartsMinutes);
                tvExpectedHoursDaily.setText(txt);
            } else {
                TextView tvExpectedHoursDaily = getView().findViewById(R.id.tv_dashboard_daily_expected_hours);
                String txt = String.format(getString(R.string.expected_hours), todayExpectedTimePartsHours);
                tvExpectedHoursDaily.setText(txt);
            }


            // Week and month sections repeat today's layout, with their own ring percentage.
            JSONObject weekData = dashboardData.getJSONObject("weekData");

            JSONObject weekToWorkTimeParts = weekData.getJSONObject("toWorkTimeParts");
            int weekToWorkTimePartsHours = weekToWorkTimeParts.getInt("hours");
            int weekToWorkTimePartsMinutes = weekToWorkTimeParts.getInt("minutes");

            JSONObject weekWorkedTimeParts = weekData.getJSONObject("workedTimeParts");
            int weekWorkedTimePartsHours = weekWorkedTimeParts.getInt("hours");
            int weekWorkedTimePartsMinutes = weekWorkedTimeParts.getInt("minutes");
            // Read before the cap below; a value over 100 is capped to 100 there.
            weekDataProgress = weekData.getInt("progress");

            TextView tvWorkedHoursWeekly = getView().findViewById(R.id.tv_dashboard_weekly_worked_hours);
            tvWorkedHoursWeekly.setText(String.format(getString(R.string.worked_hours), weekWorkedTimePartsHours));
            if (weekWorkedTimePartsMinutes > 0) {
                TextView tvWorkedMinuteWeekly = getView().findViewById(R.id.tv_dashboard_weekly_worked_mins);
                tvWorkedMinuteWeekly.setText(String.format(getString(R.string.worked_mins), weekWorkedTimePartsMinutes));
            } else {
                getView().findViewById(R.id.tv_dashboard_weekly_worked_mins).setVisibility(View.GONE);
            }

            if (weekToWorkTimePartsMinutes > 0) {
                TextView tvExpectedHoursWeekly = getView().findViewById(R.id.tv_dashboard_weekly_expected_hours);
                String txt = String.format(getString(R.string.expected_hours_mins), weekToWorkTimePartsHours, weekToWorkTimePartsMinutes);
                tvExpectedHoursWeekly.setText(txt);
            } else {
                TextView tvExpectedHoursWeekly = getView().findViewById(R.id.tv_dashboard_weekly_expected_hours);
                String txt = String.format(getString(R.string.expected_hours), weekToWorkTimePartsHours);
                tvExpectedHoursWeekly.setText(txt);
            }

            // Capped so the ring never runs past full: 130 becomes 100. It must be set before the
            // scroll listener starts the week animation.
            weekDataProgress = weekDataProgress > 100 ? 100 : weekDataProgress;

            TextView tvWeekWorked = getView().findViewById(R.id.tv_dashboard_balances_week_worked_hours);
            TextView tvWeekAssigned = getView().findViewById(R.id.tv_dashboard_balances_week_assigned_hours);
            TextView tvWeekWorkedMins = getView().findViewById(R.id.tv_dashboard_balances_week_worked_mins);

            // Hours show when they are positive or when both parts are zero: 2h 0m shows "2h", 0h
            // 30m shows nothing here, and 0h 0m shows "0h".
            tvWeekWorked.setText(weekWorkedTimePartsHours > 0 || weekWorkedTimePartsMinutes == 0 ? String.format("%dh", weekWorkedTimePartsHours) : "");

            // Minutes show only when positive, with a leading space when hours are shown: 2h 15m
            // gives "2h" and " 15m", and 0h 30m gives "30m".
            tvWeekWorkedMins.setText(weekWorkedTimePartsMinutes > 0 ? String.format((weekWorkedTimePartsHours > 0 ? " " : "") + "%dm", weekWorkedTimePartsMinutes) : "");
            // Assigned time shows hours when they are non-zero or minutes are zero, otherwise only
            // the minutes: 40h 30m shows "40h" and 0h 30m shows "30m".
            tvWeekAssigned.setText(String.format(getString(R.string.assigned2), weekToWorkTimePartsHours != 0 || weekToWorkTimePartsMinutes == 0 ? String.format("%dh", weekToWorkTimePartsHours)
                    : (weekToWorkTimePartsMinutes != 0 ? String.format("%dm", weekToWorkTimePartsMinutes) : String.format("%dh %dm", weekToWorkTimePartsHours, weekToWorkTimePartsMinutes))));

            // Month values are read and shown the same way as the week.
            JSONObject monthData = dashboardData.getJSONObject("monthData");

            JSONObject monthToWorkTimeParts = monthData.getJSONObject("toWorkTimeParts");
            int monthToWorkTimePartsHours = monthToWorkTimeParts.getInt("hours");
            int monthToWorkTimePartsMinutes = monthToWorkTimeParts.getInt("minutes");
            JSONObject monthWorkedTimeParts = monthData.getJSONObject("workedTimeParts");
            int monthWorkedTimePartsHours = monthWorkedTimeParts.getInt("hours");
            int monthWorkedTimePartsMinutes = monthWorkedTimeParts.getInt("minutes");
            // Capped to 100 further down, as with the week.
            monthDataProgress = monthData.getInt("progress");

            TextView tvWorkedHoursMonthly = getView().findViewById(R.id.tv_dashboard_monthly_worked_hours);
            tvWorkedHoursMonthly.setText(String.format(getString(R.string.worked_hours), monthWorkedTimePartsHours));
            if (monthWorkedTimePartsMinutes > 0) {
                TextView tvWorkedMinuteMonthly = getView().findViewById(R.id.tv_dashboard_monthly_worked_mins);
                tvWorkedMinuteMonthly.setText(String.format(getString(R.string.worked_mins), monthWorkedTimePartsMinutes));
            } else {
                getView().findViewById(R.id.tv_dashboard_monthly_worked_mins).setVisibility(View.GONE);
            }

            if (monthToWorkTimePartsMinutes > 0) {
                TextView tvExpectedHoursMonthly = getView().findViewById(R.id.tv_dashboard_monthly_expected_hours);
                String txt = String.format(getString(R.string.expected_hours_mins), monthToWorkTimePartsHours, monthToWorkTimePartsMinutes);
                tvExpectedHoursMonthly.setText(txt);
            } else {
                TextView tvExpectedHoursMonthly = getView().findViewById(R.id.tv_dashboard_monthly_expected_hours);
                String txt = String.format(getString(R.string.expected_hours), monthToWorkTimePartsHours);
                tvExpectedHoursMonthly.setText(txt);
            }

            // Capped before the scroll listener can start the month animation.
            monthDataProgress = monthDataProgress > 100 ? 100 : monthDataProgress;

            TextView tvMonthWorked = getView().findViewById(R.id.tv_dashboard_balances_month_worked_hours);
            TextView tvMonthAssigned = getView().findViewById(R.id.tv_dashboard_balances_month_assigned_hours);
            TextView tvMonthWorkedMins = getView().findViewById(R.id.tv_dashboard_balances_month_worked_mins);

            // Same hour and minute rules as the week balance.
            tvMonthWorked.setText(monthWorkedTimePartsHours > 0 || monthWorkedTimePartsMinutes == 0 ? String.format("%dh", monthWorkedTimePartsHours) : "");
            tvMonthWorkedMins.setText(monthWorkedTimePartsMinutes > 0 ? String.format((monthWorkedTimePartsHours > 0 ? " " : "") + "%dm", monthWorkedTimePartsMinutes) : "");

            // Same assigned-time rule as the week: 160h 15m shows "160h".
            tvMonthAssigned.setText(String.format(getString(R.string.assigned2), monthToWorkTimePartsHours != 0 || monthToWorkTimePartsMinutes == 0 ? String.format("%dh", monthToWorkTimePartsHours)
                    : (monthToWorkTimePartsMinutes != 0 ? String.format("%dm", monthToWorkTimePartsMinutes) : String.format("%dh %dm", monthToWorkTimePartsHours, monthToWorkTimePartsMinutes))));

            // The title comes from the server and is shown as is.
            JSONObject nextBookingsData = dashboardData.getJSONObject("nextBookingsData");
            String nextBookingsTitle = nextBookingsData.getString("title");
            TextView tvNextBookingTitle = getView().findViewById(R.id.tv_dashboard_next_bookings_title);
            tvNextBookingTitle.setText(nextBookingsTitle);

            JSONArray nextBookings = nextBookingsData.getJSONArray("bookings");
            // The container is hidden when there are no bookings; the branch below sets the same
            // visibility again while filling it.
            getView().findViewById(R.id.la_dashboard_next_bookings).setVisibility(nextBookings.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup bookingsContainer = getView().findViewById(R.id.la_dashboard_next_bookings_container);
            bookingsContainer.removeAllViews();
            if (nextBookings.length() == 0) {
                getView().findViewById(R.id.la_dashboard_next_bookings).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.la_dashboard_next_bookings).setVisibility(View.VISIBLE);
                // Each booking row opens the bookings screen when tapped.
                for (int i = 0; i < nextBookings.length(); i++) {
                    final Booking b = JSONParser.parseBooking(nextBookings.getJSONObject(i));
                    View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_next_booking, null, false);

                    TextView tvDay = vItem.findViewById(R.id.tv_item_dashboard_next_booking_day);
                    tvDay.setText(b.weekDay);
                    TextView tvBookingDate = vItem.findViewById(R.id.tv_item_dashboard_next_booking_date);
                    tvBookingDate.setText(b.startTime);
                    TextView tvTItle = vItem.findViewById(R.id.tv_item_dashboard_next_booking_title);
                    tvTItle.setText(b.title);
                    TextView tvSubtitle = vItem.findViewById(R.id.tv_item_dashboard_next_booking_subtitle);
                    tvSubtitle.setText(b.subtitle);
                    TextView tvDuration = vItem.findViewById(R.id.tv_item_dashboard_next_booking_duration);
                    tvDuration.setText(b.businessName);
                    // The booking's color must parse; an invalid value ends the bind here.
                    vItem.findViewById(R.id.la_dashboard_next_bookings_container).setBackgroundColor(Color.parseColor(b.color));
                    bookingsContainer.addView(vItem);
                    vItem.findViewById(R.id.la_dashboard_next_bookings_container).setOnClickListener(v -> {
                        ((MainActivity)getActivity()).goToMyBookings();
                    });

                    // The extra label and cancel controls show only when the booking's userId
                    // differs from the logged-in user's id.
                    vItem.findViewById(R.id.tv_item_dashboard_next_booking_extra).setVisibility(mUser.id != b.userId ? View.VISIBLE : View.GONE);
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_next_booking_extra)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

                    vItem.findViewById(R.id.ibt_item_dashboard_next_booking_cancel).setVisibility(mUser.id != b.userId ? View.VISIBLE : View.GONE);
                    vItem.findViewById(R.id.tv_item_dashboard_next_booking_cancel).setVisibility(mUser.id != b.userId ? View.VISIBLE : View.GONE);
                    // The same id check guards the click, so only those rows open the cancel
                    // dialog.
                    vItem.findViewById(R.id.ibt_item_dashboard_next_booking_cancel).setOnClickListener(v -> {
                        if (mUser.id != b.userId) {
                            showCancelBookingDialog(b);
                        }
                    });


                }
            }

            // Sessions follow the same layout as bookings, with values read straight from the
            // JSON.
            JSONObject nextSessions = dashboardData.getJSONObject("nextSessionsData");
            String nextSessionsTitle = nextSessions.getString("title");
            TextView tvNextSessionsTitle = getView().findViewById(R.id.tv_dashboard_next_sessions_title);
            tvNextSessionsTitle.setText(nextSessionsTitle);

            // The section is hidden when the array is empty.
            JSONArray nextSessionsArray = nextSessions.getJSONArray("sessions");
            getView().findViewById(R.id.la_dashboard_next_sessions).setVisibility(nextSessionsArray.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup sessionsContainer = getView().findViewById(R.id.la_dashboard_next_sessions_container);
            sessionsContainer.removeAllViews();
            // Each session row opens the next-sessions screen.
            for (int i = 0; i < nextSessionsArray.length(); i++) {
                final JSONObject s = nextSessionsArray.getJSONObject(i);
                String startTime = s.getString("startTime");
                String weekDay = s.getString("weekDay");
                String title = s.getString("title");
                String subtitle = s.getString("subtitle");
                String duration = s.getString("duration");
                String icon = s.getString("icon");
                String color = s.getString("color");
                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_next_session, null, false);
                TextView tvDay = vItem.findViewById(R.id.tv_item_dashboard_next_session_day);
                tvDay.setText(weekDay);
                TextView tvSessionDate = vItem.findViewById(R.id.tv_item_dashboard_next_session_date);
                tvSessionDate.setText(startTime);
                TextView tvTItle = vItem.findViewById(R.id.tv_item_dashboard_next_session_title);
                tvTItle.setText(title);
                TextView tvSubtitle = vItem.findViewById(R.id.tv_item_dashboard_next_session_subtitle);
                tvSubtitle.setText(subtitle);
                TextView tvDuration = vItem.findViewById(R.id.tv_item_dashboard_next_session_duration);
                tvDuration.setText(duration);
                try {
                    // The icon field names a string resource; getIdentifier returns 0 when none
                    // exists, getString then throws, and the catch shows the default icon.
                    int idString = getResources().getIdentifier(icon, "string", getActivity().getPackageName());
                    String iconSub = getString(idString);
                    TextView tvIcon = vItem.findViewById(R.id.tv_item_dashboard_next_session_icon);
                    // The resource text is rendered as HTML.
                    tvIcon.setText(Html.fromHtml(iconSub));
                } catch (Exception e) {
                    TextView tvIcon = vItem.findViewById(R.id.tv_item_dashboard_next_session_icon);
                    tvIcon.setText(Html.fromHtml(getString(R.string.staff_icon_personaltrainer)));
                }

                // An invalid session color ends the bind through the outer catch.
                vItem.findViewById(R.id.la_dashboard_next_sessions_container).setBackgroundColor(Color.parseColor(color));
                sessionsContainer.addView(vItem);
                vItem.findViewById(R.id.la_dashboard_next_sessions_container).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).onNextSessionsClick();
                });
            }

            // The permissions array is required; an empty one hides the section.
            JSONArray nextPermissions = dashboardData.getJSONArray("nextPermissions");
            getView().findViewById(R.id.la_dashboard_next_permissions).setVisibility(nextPermissions.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup permissionsContainer = getView().findViewById(R.id.la_dashboard_next_permissions_container);
            permissionsContainer.removeAllViews();
            for (int i = 0; i < nextPermissions.length(); i++) {
                JSONObject v = nextPermissions.getJSONObject(i);
                String from = v.getString("from");
                String to = v.getString("to");
                String timeFrom = v.optString("from_time");
                String timeTo = v.optString("to_time");
                String type = v.getString("type");
                // Days consumed default to 0 when the key is missing.
                int daysConsumed = v.optInt("days_consumed_by_permission", 0);
                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_next_permission, null, false);

                // Both from and to must be parseable by JSONParser.parseDate for the date math and
                // titles below.
                Date fromDate = JSONParser.parseDate(from);
                // Days until the start, rounded to the nearest day: 2.6 days ahead shows 3 and 1.4
                // shows 1.
                long remainingDays = Long.valueOf(Math.round((fromDate.getTime() - System.currentTimeMillis()) / (double) (1000 * 60 * 60 * 24)));
                // Permissions already under way show 0 days instead of a negative number.
                remainingDays = Math.max(remainingDays, 0);
                TextView tvRemainingDays = vItem.findViewById(R.id.tv_item_dashboard_next_permission_remaining_days);
                tvRemainingDays.setText(String.format("%d días", remainingDays));

                TextView tvTitle = vItem.findViewById(R.id.tv_item_dashboard_next_permission_title);
                // A range of several days is shown as two "dd MMM" dates with every period
                // removed; a single day keeps the raw from string.
                if (!from.equals(to)) {
                    from = String.format("%s - %s", new SimpleDateFormat("dd MMM").format(JSONParser.parseDate(from)), new SimpleDateFormat("dd MMM").format(JSONParser.parseDate(to))).replace(".", "");
                }
                tvTitle.setText(from);

                TextView tvSubtitle = vItem.findViewById(R.id.tv_item_dashboard_next_permission_subtitle);
                // optString returns "" for a missing key, so without from_time the subtitle shows
                // days consumed, otherwise the time range.
                tvSubtitle.setText(TextUtils.isEmpty(timeFrom) ? String.format("%d días", daysConsumed) : String.format("%s - %s", timeFrom, timeTo));

                // Each known type sets its icon and background; PersonalDay reuses the paid-leave
                // icon and color, and other types keep the layout defaults.
                if ("HolidaysRequest".equals(type)) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_next_permission_icon)).setText(Html.fromHtml(getString(R.string.alert_holidays)));
                    vItem.findViewById(R.id.la_item_dashboard_next_permission_content).setBackgroundColor(getResources().getColor(R.color.selected_holidays_icon_color));
                } else if ("PaidLeavePermission".equals(type)) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_next_permission_icon)).setText(Html.fromHtml(getString(R.string.alert_paid_leave_permission)));
                    vItem.findViewById(R.id.la_item_dashboard_next_permission_content).setBackgroundColor(getResources().getColor(R.color.selected_plp_icon_color));
                } else if ("PersonalDay".equals(type)) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_next_permission_icon)).setText(Html.fromHtml(getString(R.string.alert_paid_leave_permission)));
                    vItem.findViewById(R.id.la_item_dashboard_next_permission_content).setBackgroundColor(getResources().getColor(R.color.selected_plp_icon_color));
                } else if ("ExtraHoursCompensation".equals(type)) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_next_permission_icon)).setText(Html.fromHtml(getString(R.string.alert_extra_hours_compensation)));
                    vItem.findViewById(R.id.la_item_dashboard_next_permission_content).setBackgroundColor(getResources().getColor(R.color.selected_ehc_icon_color));
                }

                permissionsContainer.addView(vItem);

            }

            // pending_bookings is optional; a missing or empty array hides the section.
            JSONArray bookings = dashboardData.optJSONArray("pending_bookings");
            getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(bookings != null && bookings.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup laPending = getView().findViewById(R.id.la_customer_dashboard_pending_bookings_container);
            laPending.removeAllViews();

            // Each pending booking becomes a row that opens the hours screen for its category and
            // product.
            if (bookings == null || bookings.length() == 0) {
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.VISIBLE);
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject b = bookings.getJSONObject(i);
                    final Booking booking = JSONParser.parseBooking(b);
                    final BookingCategory bookingCategory = JSONParser.parseBookingCategory(b.optJSONObject("booking_category"));
                    final BookingCategory.Service service = new BookingCategory.Service();
                    // The "product" object is required in practice: if it is missing,
                    // optJSONObject returns null, this line throws, and the outer catch ends the
                    // bind.
                    service.name = b.optJSONObject("product").optString("name");
                    service.id = b.optJSONObject("product").optLong("id");
                    service.booking_product_type = b.optJSONObject("product").optLong("booking_product_type");

                    final View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_pending_booking, null, false);

                    TextView tvTItle = vItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_title);
                    tvTItle.setText(booking.title);

                    TextView tvDuration = vItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_duration);
                    tvDuration.setText("");

                    TextView tvSubtitle = vItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_subtitle);
                    tvSubtitle.setText(booking.businessName);

                    vItem.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setBackgroundColor(Color.parseColor(booking.color));
                    laPending.addView(vItem);
                    // The category and service were built when the row was made, so the click
                    // opens the hours fragment without parsing again.
                    vItem.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setOnClickListener(v -> {
                        EmployeeBookingCategoryServiceHoursFragment f = EmployeeBookingCategoryServiceHoursFragment.newInstance(bookingCategory, service);
                        ((MainActivity)getActivity()).setFragment("booking_service", f, true);
                    });
                }
            }

            // Business requests are required; each row has accept and reject buttons that confirm
            // before calling the server.
            JSONArray businessRequestsArray = dashboardData.getJSONArray("pending_customer_business_requests");
            getView().findViewById(R.id.la_dashboard_pending_business_requests).setVisibility(businessRequestsArray.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup bussinessRequestContainer = getView().findViewById(R.id.la_dashboard_pending_business_requests_container);
            bussinessRequestContainer.removeAllViews();
            for (int i = 0; i < businessRequestsArray.length(); i++) {
                JSONObject b = businessRequestsArray.getJSONObject(i);
                // id defaults to 0 when missing; the token and business name are required.
                final long id = b.optLong("id", 0L);
                final String businessName = b.getString("business_name");
                final String acceptanceToken = b.getString("acceptance_token");
                final Date createdAt = JSONParser.parseDate(b.optString("created_at"));
                // The regex removes everything from the first comma on, so "2 days, 3 hours"
                // becomes "2 days".
                final String ago = TimeAgo.toRelative(new Date(), createdAt).replaceAll("\\,.+", "");
                // The default color is used when the key is missing; a value that does not parse
                // falls back to it in the catch below.
                final String color = b.optString("business_color", "#4f636b");
                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_business_requests, null, false);
                TextView tvBusinessName = vItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name);
                tvBusinessName.setText(businessName);
                try {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor(color));
                } catch (Exception e) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor("#4f636b"));
                }
                TextView tvAgo = vItem.findViewById(R.id.tv_item_dashboard_pending_business_request_ago);
                tvAgo.setText(ago);

                // Both buttons go through a confirmation dialog and pass the same token.
                vItem.findViewById(R.id.bt_item_dashboard_pending_business_request_business_accept).setOnClickListener(v -> {
                    showAcceptBusinessRequest(id, businessName, acceptanceToken);
                });

                vItem.findViewById(R.id.bt_item_dashboard_pending_business_request_business_reject).setOnClickListener(v -> {
                    showRejectBusinessRequest(id, businessName, acceptanceToken);
                });

                bussinessRequestContainer.addView(vItem);
            }

            // Both balances are required ints; a missing one ends the bind here.
            int yearBalanceHours = dashboardData.getInt("year_balance_hours");
            int fourMonthBalanceHours = dashboardData.getInt("four_month_balance_hour");

            // HIDE BALANCE
            if (yearBalanceHours == 0 && fourMonthBalanceHours == 0) {
                // Both containers hide when both balances are zero.
                getView().findViewById(R.id.la_dashboard_balance_month).setVisibility(View.GONE);
                getView().findViewById(R.id.la_dashboard_balance_year).setVisibility(View.GONE);
            }
            // The year container's visibility is set again here, so it follows
            // four_month_balance_visible alone; the both-zero rule above stays in effect only for
            // the month container.
            getView().findViewById(R.id.la_dashboard_balance_year).setVisibility(dashboardData.optBoolean("four_month_balance_visible", false) ? View.VISIBLE : View.GONE);

            // Positive, negative and zero colors used for the indicators and texts below.
            ColorStateList green = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.balance_positive);
            ColorStateList red = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.balance_negative);
            ColorStateList black = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.balance_zero);

            AppCompatImageView yearPositive = getView().findViewById(R.id.v_dashboard_balance_year_positive);
            AppCompatImageView yearNegative = getView().findViewById(R.id.v_dashboard_balance_year_negative);

            AppCompatImageView fourMonthPositive = getView().findViewById(R.id.v_dashboard_balance_4month_positive);
            AppCompatImageView fourMonthNegative = getView().findViewById(R.id.v_dashboard_balance_4month_negative);

            TextView yearBalance = getView().findViewById(R.id.tv_dashboard_balance_year);
            TextView monthBalance = getView().findViewById(R.id.tv_dashboard_balance_month);

            // %+d always prints a sign: 5 shows "+5" and -3 shows "-3"; zero is shown as a plain
            // "0".
            monthBalance.setText(fourMonthBalanceHours == 0 ? "0" : String.format("%+d", fourMonthBalanceHours));
            yearBalance.setText(yearBalanceHours == 0 ? "0" : String.format("%+d", yearBalanceHours));

            // Positive balances tint the positive indicator, negative ones the negative indicator;
            // the other indicator and zero balances use the neutral color.
            if (yearBalanceHours > 0) {
                yearPositive.setBackgroundTintList(green);
                yearNegative.setBackgroundTintList(black);
                yearBalance.setTextColor(getResources().getColor(R.color.balance_positive));
            } else if (yearBalanceHours < 0) {
                yearPositive.setBackgroundTintList(black);
                yearNegative.setBackgroundTintList(red);
                yearBalance.setTextColor(getResources().getColor(R.color.balance_negative));
            } else {
                yearPositive.setBackgroundTintList(black);
                yearNegative.setBackgroundTintList(black);
                yearBalance.setTextColor(getResources().getColor(R.color.balance_zero));
            }

            if (fourMonthBalanceHours > 0) {
                fourMonthPositive.setBackgroundTintList(green);
                fourMonthNegative.setBackgroundTintList(black);
                monthBalance.setTextColor(getResources().getColor(R.color.balance_positive));
            } else if (fourMonthBalanceHours < 0) {
                fourMonthPositive.setBackgroundTintList(black);
                fourMonthNegative.setBackgroundTintList(red);
                monthBalance.setTextColor(getResources().getColor(R.color.balance_negative));
            } else {
                fourMonthPositive.setBackgroundTintList(black);
                fourMonthNegative.setBackgroundTintList(black);
                monthBalance.setTextColor(getResources().getColor(R.color.balance_zero));
            }

            ViewGroup vgBirthdatUsers = getView().findViewById(R.id.la_dashboard_birthday_users);
            vgBirthdatUsers.removeAllViews();
            // Birthdays are optional; the container shows only when at least one user is present.
            JSONArray birthdayUsers = dashboardData.optJSONArray("happyBirthdayUsers");
            vgBirthdatUsers.setVisibility(birthdayUsers != null && birthdayUsers.length() > 0 ? View.VISIBLE : View.GONE);
            if (birthdayUsers != null) {
                for (int i = 0; i < birthdayUsers.length(); i++) {
                    final User user = JSONParser.parseUser(birthdayUsers.getJSONObject(i));
                    ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_dashboard_birthday_user, (ViewGroup) getView(), false);
                    vgBirthdatUsers.addView(item);

                    ImageView ivAvatar = item.findViewById(R.id.item_birthday_user_avatar);
                    // Picasso loads the avatar in the background into the row's image view.
                    Picasso.get().load(user.full_avatar_url).into(ivAvatar);

                    TextView tvFullName = item.findViewById(R.id.tv_item_birthday_user_name);
                    tvFullName.setText(String.format("%s %s", user.name, user.surname));

                    // One listener serves both the row and its button, opening the birthday
                    // message dialog for this user.
                    View.OnClickListener listener = v -> {
                        SendBirthdayMessageFragment.newInstance(new SendBirthdayMessageFragment.SendMessageListener() {
                            @Override
                            public void onCloseClick(SendBirthdayMessageFragment dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onMessageSent(SendBirthdayMessageFragment dialog) {
                                // After sending, the button is disabled and relabeled; the next
                                // bind rebuilds the row.
                                dialog.dismiss();

                                Button button = item.findViewById(R.id.bt_item_birthday_user_send);
                                button.setText(R.string.birthday_message_sent);
                                button.setEnabled(false);
                            }
                        }, user)
                                .show(getParentFragmentManager(), "dialog");
                    };

                    // The listener is shared, so tapping the row or the button opens the same
                    // dialog.
                    item.findViewById(R.id.bt_item_birthday_user_send).setOnClickListener(listener);
                    item.setOnClickListener(listener);
                }
            }

            /*
             * INCIDENTS
             */
            JSONArray incidentsArray = dashboardData.optJSONArray("incidents");

            List<Incident> incidents = new ArrayList<>();
            // The null check in the loop condition makes a missing "incidents" array an empty
            // list.
            for (int i = 0; incidentsArray != null && i < incidentsArray.length(); i++) {
                incidents.add(JSONParser.parseIncident(incidentsArray.optJSONObject(i)));
            }

            getView().findViewById(R.id.la_dashboard_incidents).setVisibility(incidents.size() > 0 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.tv_dashboard_incidents_title).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

            ViewGroup vgIncidentsContainer = getView().findViewById(R.id.la_dashboard_incidents_container);
            vgIncidentsContainer.removeAllViews();
            for (Incident i : incidents) {
                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_incident, null, false);

                // title
                String title = String.format("%s: %s", INCIDENT_STATUS[i.status], i.space.name);
                // The title is uppercased and the span colors it from the start through the colon,
                // so only the status part takes the status color.
                Spannable wordtoSpan = new SpannableString(title.toUpperCase());
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor(INCIDENT_STATUS_COLORS[i.status])), 0, title.indexOf(":") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_incident_title)).setText(wordtoSpan);

                // subtitle
                Date date = i.created_at;
                // The date starts as the creation time and is replaced by the created_at of a
                // state whose status equals the current one; with several matches, the last one
                // wins.
                for (Incident.State state : i.states) {
                    if (state.status == i.status.intValue()) {
                        date = state.created_at;
                    }
                }
                // Subject, status and the chosen date, formatted like "12/03/24 09:15h".
                String subtitle = String.format("%s · %s %s", i.subject, INCIDENT_STATUS[i.status], new SimpleDateFormat("dd/MM/yy HH:mm'h'").format(date));
                // The text after the middle dot, status and date, is passed to getSpannableString.
                SpannableString spannableString = ContextResourceHelper.getSpannableString(getContext(), subtitle, subtitle.substring(subtitle.indexOf("·") + 1));
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_incident_subtitle1)).setText(spannableString);


                // description
                String description = TextUtils.isEmpty(i.description) ? i.open_comment : i.description;
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_incident_subtitle2)).setText(description != null ? description : "");

                // Every incident row opens the incidents web screen.
                vgIncidentsContainer.addView(vItem);

                // The click does not depend on which incident was tapped.
                vItem.setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "incidents");
                });
            }

            // Meetings and call/visits are read from optional arrays and merged into one agenda.
            List<Meeting> meetings = new ArrayList<>();
            JSONArray meetingsArray = dashboardData.optJSONArray("meetings");
            for (int i = 0; meetingsArray != null && i < meetingsArray.length(); i++) {
                meetings.add(JSONParser.parseMeeting(meetingsArray.optJSONObject(i)));
            }

            List<CallVisit> callVisits = new ArrayList<>();
            JSONArray callVisitsArray = dashboardData.optJSONArray("call_visits");
            for (int i = 0; callVisitsArray != null && i < callVisitsArray.length(); i++) {
                callVisits.add(JSONParser.parseCallVisit(callVisitsArray.optJSONObject(i)));
            }

            // A raw list holds both types; the comparator and the row loop tell them apart with
            // instanceof.
            List agenda = new ArrayList();
            agenda.addAll(meetings);
            agenda.addAll(callVisits);

            // Sorts by start time for meetings and by date for call/visits, earliest first.
            Collections.sort(agenda, new Comparator<Object>() {
                @Override
                public int compare(Object self, Object other) {
                    Date d1 = null;
                    Date d2 = null;
                    if (self instanceof Meeting) {
                        d1 = ((Meeting) self).startTime;
                    } else if (self instanceof CallVisit) {
                        d1 = ((CallVisit) self).date;
                    }

                    if (other instanceof Meeting) {
                        d2 = ((Meeting) other).startTime;
                    } else if (other instanceof CallVisit) {
                        d2 = ((CallVisit) other).date;
                    }

                    // Only two known dates are compared.
                    if (d1 != null && d2 != null) {
                        return d1.compareTo(d2);
                    }

                    // An item without a date compares equal to any other.
                    return 0;
                }
            });

            getView().findViewById(R.id.la_dashboard_agenda).setVisibility(agenda.size() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup agendaContainer = getView().findViewById(R.id.la_dashboard_agenda_container);
            agendaContainer.removeAllViews();
            // Each item fills the same three-line row; the branch for its type sets the text and
            // color.
            for (Object m : agenda) {
                String line1 = "";
                String line2 = "";
                String line3 = "";
                String day = "";
                String date = "";
                // The principal color is the default background when an item has no color of its
                // own.
                int color = ContextResourceHelper.getPrincipalColor(getContext());
                if (m instanceof Meeting) {
                    line1 = ((Meeting) m).name.toUpperCase();
                    line2 = String.format("%s · %s", ((Meeting) m).duration.trim(), MEETING_TYPES.get(((Meeting) m).tipology));
                    line3 = ((Meeting) m).description;
                    day = ((Meeting) m).weekDay;
                    date = new SimpleDateFormat("HH:mm").format(((Meeting) m).startTime);
                    // Deleted meetings use the slate color even when they carry their own color.
                    if (((Meeting) m).deleted) {
                        color = getResources().getColor(R.color.slate);
                    } else if (!TextUtils.isEmpty(((Meeting) m).color)) {
                        color = Color.parseColor(((Meeting) m).color);
                    }
                } else if (m instanceof CallVisit) {
                    // Empty name parts become empty strings, so the three parts always join with
                    // spaces.
                    String name = TextUtils.isEmpty(((CallVisit) m).name) ? "" : ((CallVisit) m).name;
                    String surName = TextUtils.isEmpty(((CallVisit) m).surname) ? "" : ((CallVisit) m).surname;
                    String surname2 = TextUtils.isEmpty(((CallVisit) m).surname2) ? "" : ((CallVisit) m).surname2;
                    line1 = String.format("%s %s %s", name, surName, surname2);
                    line2 = CALL_VISIT_TYPES.get(((CallVisit) m).callVisitsType);
                    // Calls show the phone number and visits the address.
                    line3 = "call".equals(((CallVisit) m).callVisitsType) ? ((CallVisit) m).phone : ((CallVisit) m).address;
                    day = ((CallVisit) m).weekDay;
                    date = new SimpleDateFormat("HH:mm").format(((CallVisit) m).date);
                    if (!TextUtils.isEmpty(((CallVisit) m).color)) {
                        color = Color.parseColor(((CallVisit) m).color);
                    }
                }

                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_agenda, null, false);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_agenda_day)).setText(day);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_agenda_date)).setText(date);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_agenda_line1)).setText(line1);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_agenda_line2)).setText(line2);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_agenda_line3)).setText(line3);
                vItem.findViewById(R.id.la_dashboard_agendas_container).setBackgroundColor(color);
                agendaContainer.addView(vItem);

                vItem.findViewById(R.id.la_dashboard_agendas_container).setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "agenda");
                });
            }

            // Pending agenda events are meetings awaiting an answer from this user.
            List<Meeting> pendingAgendaEvents = new ArrayList<>();
            JSONArray pendingAgendaEventsArray = dashboardData.optJSONArray("pending_agenda_events");
            for (int i = 0; pendingAgendaEventsArray != null && i < pendingAgendaEventsArray.length(); i++) {
                pendingAgendaEvents.add(JSONParser.parseMeeting(pendingAgendaEventsArray.optJSONObject(i)));
            }

            getView().findViewById(R.id.la_dashboard_pending_agenda_events).setVisibility(pendingAgendaEvents.size() > 0 ? View.VISIBLE : View.GONE);
            ViewGroup agendaEventsContainer = getView().findViewById(R.id.la_dashboard_pending_agenda_events_container);
            agendaEventsContainer.removeAllViews();

            // index only marks the first row: its separator is hidden and every later row shows
            // one.
            int index = 0;
            for (Meeting m : pendingAgendaEvents) {
                View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_agenda_item, null, false);
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setText(m.name);
                // A color that does not parse falls back to the default color.
                try {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setTextColor(Color.parseColor(m.color));
                } catch (Exception e) {
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setTextColor(Color.parseColor("#4f636b"));
                }
                ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_agenda_event_date)).setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(m.startTime));

                vItem.findViewById(R.id.bt_item_dashboard_pending_agenda_event_accept).setOnClickListener(v -> {
                    showAcceptMeeting(m);
                });
                vItem.findViewById(R.id.bt_item_dashboard_pending_agenda_event_reject).setOnClickListener(v -> {
                    showRejectMeeting(m);
                });

                // Separator shown on every row after the first.
                vItem.findViewById(R.id.v_item_dashboard_pending_agenda_event_separator).setVisibility(index != 0 ? View.VISIBLE : View.GONE);

                agendaEventsContainer.addView(vItem);
                index = 1;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Confirms accepting a meeting with its name, date and description, the name highlighted; OK
     * sends attendance status 1, and the dialog is dismissed after the request starts.
     */
    public void showAcceptMeeting (Meeting meeting) {
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(meeting.startTime);
        String msg = String.format(getString(R.string.accept_meeting_message), meeting.name, date, meeting.description);
        // The context comes from App.getInstance, so the texts are built without the fragment's
        // context.
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), msg, meeting.name);

        SpannableString spannableString2 = new SpannableString(getString(R.string.accept_meeting_highlight2));

        // OK sends the request and then dismisses; cancel only dismisses.
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callUpateMeetingAttendance(meeting.id, 1);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.confirm_attendance), spannableString, spannableString2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Sends the attendance answer for a meeting; the callers pass 1 to accept and 2 to reject.
     * Success is either success true or code 200 in the response, and it reloads the dashboard
     * through requestData; other outcomes show a generic error toast.
     */
    private void callUpateMeetingAttendance(long id, int status) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject o = new JSONObject(response);
                    // Either field counts as success, so responses carrying only one of them are
                    // accepted.
                    if (o.optBoolean("success") || o.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                showProgressDialog(false);
                Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The request starts here; requestDidStart shows the progress dialog.
        httpClient.updateMeetingConfirmedAttendance(id, status);
    }

    /**
     * Same as showAcceptMeeting but with the reject texts and attendance status 2.
     */
    public void showRejectMeeting (Meeting meeting) {
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(meeting.startTime);
        String msg = String.format(getString(R.string.reject_meeting_message), meeting.name, date, meeting.description);
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), msg, meeting.name);

        SpannableString spannableString2 = new SpannableString(getString(R.string.reject_meeting_highlight2));

        // OK sends status 2 for this meeting's id.
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callUpateMeetingAttendance(meeting.id, 2);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.reject_attendance), spannableString, spannableString2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Creates a check point at mLastLocation; both callers make sure it is non-null first. On
     * success the new check point goes to the top of the list and of the rows, and the create
     * button is disabled until that check point is completed.
     */
    private void createCheckPoint() {
        final ViewGroup vgCheckPointList = getView().findViewById(R.id.la_dashboard_check_point_content);
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject data = new JSONObject(response);
                    // Only a response with success true adds the check point; any other response
                    // or a parse error shows the operation error.
                    if (data.optBoolean("success")) {
                        CheckPoint checkPoint = JSONParser.parseCheckPoint(data.getJSONObject("check_point"));
                        // Inserting at index 0 keeps the latest check point first, where signature
                        // and rating handling look for it.
                        mCheckPointList.add(0, checkPoint);
                        // A completed check point leaves the button as it is; an incomplete one
                        // blocks further creation until it is signed or rated.
                        if (checkPoint.isCompleted()) {
                        } else {
                            btCreate.setEnabled(false);
                        }
                        tvRoadMap.setText(mCheckPointList.size() > 0 ? R.string.today_meetings : R.string.roadmap);
                        // The new row's number is the new list size: with 2 existing check points
                        // it is numbered 3, which matches the bind's numbering.
                        ViewGroup checkPointItem = createCheckPointViewItem(mCheckPointList.size(), checkPoint);
                        mVgLastCheckPoint = checkPointItem;
                        // Added at the top and made the row tracked as the latest.
                        vgCheckPointList.addView(checkPointItem, 0);
                        vgCheckPointList.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                try{
                    showProgressDialog(false);
                    Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                } catch(Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The latitude and longitude are read when the request is sent.
        httpClient.createCheckPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
    }

    /**
     * Builds one check point row with its time, number and a sign button. The button says sign
     * when a signature is required and missing, otherwise rate when a rating is required and below
     * 1, and is hidden when neither is needed.
     */
    private ViewGroup createCheckPointViewItem(int position, CheckPoint checkPoint) {
        ViewGroup vgCheckPointItem = (ViewGroup) getLayoutInflater().inflate(R.layout.la_item_check_point, (ViewGroup) getView(), false);

        CustomButton btSign = vgCheckPointItem.findViewById(R.id.bt_item_check_point_sign);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btSign);

        // Signature comes before rating; rating is offered only once any required signature
        // exists.
        if (checkPoint.signatureRequired && !checkPoint.signed) {
            btSign.setVisibility(View.VISIBLE);
            btSign.setText(R.string.sign);
        } else if (checkPoint.ratingRequired && checkPoint.rating < 1) {
            btSign.setVisibility(View.VISIBLE);
            btSign.setText(R.string.do_rating);
        } else {
            btSign.setVisibility(View.GONE);
            btSign.setText("");
        }

        // The click repeats the same test: a missing signature opens SignatureActivity, whose
        // result arrives as code 4000; otherwise the rating dialog opens.
        btSign.setOnClickListener(v -> {

            // Signing uses this row's check point id; the rating path below uses index 0 of the
            // list and mVgLastCheckPoint.
            if (checkPoint.signatureRequired && !checkPoint.signed) {
                Intent intentSignature = new Intent(getActivity(), SignatureActivity.class);
                intentSignature.putExtra("mode", 0);
                // When a rating will follow the signature, the pad shows the alternate title.
                intentSignature.putExtra("title", getString(checkPoint.ratingRequired && checkPoint.rating < 1 ? R.string.sign_document_pad_title2 : R.string.sign_document_pad_title));
                intentSignature.putExtra("subtitle", String.format(getString(R.string.sign_check_point_pad_subtitle), mUser.name, mUser.surname));
                intentSignature.putExtra("subtitleBold", new String[]{String.format("%s %s", mUser.name, mUser.surname), getString(R.string.sign_check_point_pad_subtitle_bold)});
                // The action extra holds the API path for this check point's id, and "method"
                // tells SignatureActivity to send it with PUT.
                intentSignature.putExtra("action", String.format("https://manager.example/api/v1/check_points/%d", checkPoint.id));
                intentSignature.putExtra("method", "PUT");
                mCheckPointSignatureAction.launch(intentSignature);
            } else {
                // The rating dialog gets mCheckPointList.get(0), the latest check point, with
                // false as its first argument; the result for code 4000 opens the same dialog with
                // true.
                CheckPointRatingFragment f = CheckPointRatingFragment.newInstance(false, mCheckPointList.get(0), new CheckPointRatingFragment.CheckPointRatingListener() {
                    @Override
                    public void onClose(CheckPointRatingFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onRatingDone(CheckPointRatingFragment fragment) {
                        fragment.dismiss();
                        mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign).setVisibility(View.GONE);
                        // Once rated, the sign button is hidden and creating the next check point
                        // is allowed again.
                        btCreate.setEnabled(true);
                    }
                });
                f.show(getParentFragmentManager(), "rating");
            }
        });

        ((TextView) vgCheckPointItem.findViewById(R.id.tv_check_point_hour)).setText(new SimpleDateFormat("HH:mm").format(checkPoint.createdAt));

        TextView tvPosition = vgCheckPointItem.findViewById(R.id.tv_item_check_point_position);
        // The position is given by the caller, not by the row's index in the container.
        tvPosition.setText(String.valueOf(position));

        AppCompatImageView ivRoadMap = vgCheckPointItem.findViewById(R.id.iv_check_point_marker);
        ivRoadMap.setImageTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

        return vgCheckPointItem;
    }

    /**
     * Inflates one unread counter row, tints its background with the principal color, appends it
     * to the unread area and returns it so the caller can attach a click. Numbers longer than two
     * characters use the second layout: "5" and "42" use the first, "120" the second.
     */
    private View addUnreadItem(String number, int icon, int title, int description) {
        // The choice goes by string length, not by numeric value.
        View vItem = getActivity().getLayoutInflater().inflate(number.length() <= 2 ? R.layout.item_dashboard_unread : R.layout.item_dashboard_unread2, null, false);

        // A single empty state set makes the tint apply in every state.
        int[][] states = new int[][]{new int[0]};
        int[] colors = new int[]{
                ContextResourceHelper.getPrincipalColor(getContext())
        };
        ColorStateList csl = new ColorStateList(states, colors);
        vItem.findViewById(R.id.iv_item_dashboard_unread_bg).setBackgroundTintList(csl);

        TextView tvIcon = vItem.findViewById(R.id.tv_item_dashboard_unread_icon);
        tvIcon.setText(Html.fromHtml(getString(icon)));

        TextView tvNumber = vItem.findViewById(R.id.tv_item_dashboard_unread_number);
        tvNumber.setText(number);
        // The number is hidden when it is 1 or less, leaving only the singular title; a
        // non-numeric value throws into bindDashboardData's catch.
        vItem.findViewById(R.id.tv_item_dashboard_unread_number).setVisibility(Integer.valueOf(number) <= 1 ? View.GONE : View.VISIBLE);

        TextView tvTitle = vItem.findViewById(R.id.tv_item_dashboard_unread_title);
        tvTitle.setText(title);

        TextView tvDescription = vItem.findViewById(R.id.tv_item_dashboard_unread_subtitle);
        tvDescription.setText(description);

        ((ViewGroup) getView().findViewById(R.id.la_dashboard_unread_items)).addView(vItem);

        // Text turns white when the principal color is dark, so it stays readable on the tinted
        // background.
        if (!ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            tvNumber.setTextColor(Color.WHITE);
            tvIcon.setTextColor(Color.WHITE);
            tvTitle.setTextColor(Color.WHITE);
            tvDescription.setTextColor(Color.WHITE);
        }

        return vItem;
    }

    /**
     * Adds the user-signature row to the unread area. Pending uses the principal color and opens
     * SignatureActivity to upload a signature, with the result arriving as code 3000; otherwise
     * the row is teal, reads registered and cannot be tapped.
     */
    private View addPendingSignatureItem(boolean pending) {
        View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_pending_signature, null, false);

        Context context = getContext();
        // Teal marks a signature already registered; the principal color marks one still pending.
        ColorStateList csl = pending ? ContextResourceHelper.getPrincipalColorStateList(context) : ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal);

        vItem.findViewById(R.id.iv_item_dashboard_pending_signature_bg).setBackgroundTintList(csl);

        ((ViewGroup) getView().findViewById(R.id.la_dashboard_unread_items)).addView(vItem);

        // The action extra holds the signature upload API path used by SignatureActivity.
        vItem.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("action", "https://manager.example/api/v1/users/upload_signature");
            mPendingSignatureAction.launch(intent);
        });

        // Only the registered state changes the subtitle; the pending text comes from the layout.
        if (!pending) {
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle)).setText(R.string.registered);
        }

        // Must come after setOnClickListener, which makes the view clickable; here a registered
        // row is made unclickable again.
        vItem.setClickable(pending);

        // White text only in the pending state, since the registered state uses the teal
        // background.
        if (pending && !ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_title)).setTextColor(Color.WHITE);
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle)).setTextColor(Color.WHITE);
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_icon)).setTextColor(Color.WHITE);
        }

        return vItem;
    }

    /**
     * Adds one row for a document awaiting signature; tapping it opens DocumentSignFragment. When
     * signing is reported, the row turns teal with slate text and the signed title, and its click
     * is replaced by an empty listener so it cannot reopen.
     */
    private View addPendingDocumentItem(Document document) {
        final View vItem = getActivity().getLayoutInflater().inflate(R.layout.item_pending_document, null, false);

        ColorStateList csl = ContextResourceHelper.getPrincipalColorStateList(getContext());

        vItem.findViewById(R.id.iv_item_dashboard_pending_signature_document_bg).setBackgroundTintList(csl);

        ((ViewGroup) getView().findViewById(R.id.la_dashboard_unread_items)).addView(vItem);

        ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_subtitle)).setText(document.name);
        // The document is stored as the view's tag.
        vItem.setTag(document);
        // The listener captures this row's document and view, so each row updates only itself.
        vItem.setOnClickListener(v -> {

            mDocSignFragment = DocumentSignFragment.newInstance(document, new DocumentSignFragment.OnDocumentSigned() {
                @Override
                public void onDocumentSigned(long id) {

                    vItem.findViewById(R.id.iv_item_dashboard_pending_signature_document_bg).setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal));
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_title)).setText(R.string.document_signed);

                    // mDocSignFragment holds the dialog opened by the latest tap, which is the one
                    // reporting the signature.
                    mDocSignFragment.dismiss();

                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_title)).setText(R.string.document_signed);
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_title)).setTextColor(getContext().getColor(R.color.slate));
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_subtitle)).setTextColor(getContext().getColor(R.color.slate));
                    ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_icon)).setTextColor(getContext().getColor(R.color.slate));

                    // An empty listener keeps the row clickable but does nothing, so a signed
                    // document is not opened again.
                    vItem.setOnClickListener(vx -> {
                    });
                }
            });
            mDocSignFragment.show(getParentFragmentManager(), "sign");
        });

        // White text on a dark principal color; after signing, the callback above switches it to
        // slate.
        if (!ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_title)).setTextColor(Color.WHITE);
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_subtitle)).setTextColor(Color.WHITE);
            ((TextView) vItem.findViewById(R.id.tv_item_dashboard_pending_signature_document_icon)).setTextColor(Color.WHITE);
        }

        return vItem;
    }

    /**
     * A counter counts as empty when it is null, "" or "00"; any other value adds a row.
     */
    private boolean isEmptyCounter(String counter) {
        return counter == null || "00".equals(counter) || "".equals(counter);
    }

    /**
     * Saves the last network or restored response; the observer in onViewCreated binds it on the
     * next creation without a request.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // When only the cache has been shown, data is null, nothing is saved, and the next
        // creation fetches again.
        if (data != null) {
            outState.putString("dashboard_data", data.toString());
        }
    }

    /**
     * Handles the two signature results passed on by the launchers below; results that are not OK
     * are ignored. Code 3000 marks the user's signature row as registered; code 4000 marks the
     * latest check point signed and either asks for its rating or re-enables creation.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // mPendingSignature is set here, since code 3000 comes only from that row's click.
        if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
            // SIGNATURE DONE
            mPendingSignature.findViewById(R.id.iv_item_dashboard_pending_signature_bg).setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_dashboard_pending_signature_icon)).setTextColor(getContext().getColor(R.color.slate));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_dashboard_pending_signature_title)).setTextColor(getContext().getColor(R.color.slate));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle)).setTextColor(getContext().getColor(R.color.slate));
            showProgressDialog(false);
            // The row is made unclickable so the signature cannot be started again.
            mPendingSignature.setClickable(false);
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle)).setText(R.string.registered);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4000) {
            // The signature was launched from a check point row; the local flag and the row
            // updated here are always those of index 0, the latest.
            CheckPoint o = mCheckPointList.get(0);
            o.signed = true;
            ((Button) mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign)).setText(R.string.do_rating);

            // A required rating that is still missing opens the rating dialog right away; creation
            // is re-enabled only after it is done.
            if (o.ratingRequired && o.rating < 1) {
                CheckPointRatingFragment f = CheckPointRatingFragment.newInstance(true, mCheckPointList.get(0), new CheckPointRatingFragment.CheckPointRatingListener() {
                    @Override
                    public void onClose(CheckPointRatingFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onRatingDone(CheckPointRatingFragment fragment) {
                        fragment.dismiss();
                        mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign).setVisibility(View.GONE);
                        btCreate.setEnabled(true);
                    }
                });
                f.show(getParentFragmentManager(), "rating");
            } else {
                // Without a pending rating the check point is now complete, so the sign button
                // goes and creation is allowed.
                mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign).setVisibility(View.GONE);
                btCreate.setEnabled(true);
            }
        }
    }

    // Request code 4000: check point signature
    ActivityResultLauncher<Intent> mCheckPointSignatureAction = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Registering in a field initializer runs during construction, before the fragment
                // is created, as registerForActivityResult requires; the result is forwarded as
                // code 4000.
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(4000, result.getResultCode(), result.getData());
                }
            });
    // Request code 3000: pending user signature
    ActivityResultLauncher<Intent> mPendingSignatureAction = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Same registration rule; the pending user signature result is forwarded as code
                // 3000.
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(3000, result.getResultCode(), result.getData());
                }
            });

    /**
     * A refresh only fetches again; the response rebuilds every section.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData();
    }

    /**
     * Confirms accepting a business request, highlighting the business name; OK sends the id and
     * token.
     */
    public void showAcceptBusinessRequest(final long id, final String businessName, final String acceptanceToken) {
        String msg = String.format(getString(R.string.accept_request_message), businessName);
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), msg, businessName);

        SpannableString spannableString2 = new SpannableString(getString(R.string.accept_request_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callAcceptBusinessRequest(id, acceptanceToken);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.accept_request), spannableString, spannableString2,
                getString(R.string.accept_request),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Accepts the request with its token; success (success true or code 200) reloads the dashboard
     * so the row disappears, and other outcomes show a toast.
     */
    private void callAcceptBusinessRequest(Long id, String acceptanceToken) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject o = new JSONObject(response);
                    // Same success rule as the attendance call.
                    if (o.optBoolean("success") || o.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                try{
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e){
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.acceptBusinessRequest(id, acceptanceToken);
    }

    /**
     * Mirror of showAcceptBusinessRequest with the reject texts and call.
     */
    public void showRejectBusinessRequest(final long id, final String businessName, final String acceptanceToken) {
        String msg = String.format(getString(R.string.reject_request_message), businessName);
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), msg, businessName);

        SpannableString spannableString2 = new SpannableString(getString(R.string.reject_request_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callRejectBusinessRequest(id, acceptanceToken);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.reject_request), spannableString, spannableString2,
                getString(R.string.reject_request),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Rejects the request with its token; results are handled like the accept call.
     */
    private void callRejectBusinessRequest(Long id, String acceptanceToken) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject o = new JSONObject(response);
                    if (o.optBoolean("success") || o.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                try{
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e){
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.rejectBusinessRequest(id, acceptanceToken);
    }

    /**
     * A failure is recorded as a null location with the current time. A pending
     * mCreatingCheckPoint stays set, so the next non-null location still creates the check point.
     */
    @Override
    public void updateLocationFailed(String message) {
        updateLocation(null);
    }

    /**
     * Keeps the latest location for the create button's 60 s check and completes a creation that
     * was waiting for it.
     */
    @Override
    public void updateLocation(Location location) {
        mLastLocation = location;
        // The time is taken when the reading arrives, not from the location itself.
        mLastLocationTs = System.currentTimeMillis();

        if (location != null) {

            boolean mockLocation = false;

            // The mock flag is read from the extras for the log line only.
            Bundle extraInfo = location.getExtras();
            if (extraInfo != null) {
                mockLocation = extraInfo.getBoolean("mockLocation", false);
            }
            Log.d("LOCATION ", location + " MOCK:" + mockLocation);

            // The flag is cleared before creating, so one location reading creates one check
            // point.
            if (mCreatingCheckPoint) {
                mCreatingCheckPoint = false;
                createCheckPoint();
            }
        }
    }

    /**
     * Confirms cancelling a booking, choosing the penalized or free text. A penalty applies only
     * when the booking is marked penalized and the current time is not before penalizeDateFull.
     */
    public void showCancelBookingDialog(final Booking booking) {
        boolean penalize = booking.penalize;
        // Before the penalty deadline the cancellation is free: with the deadline tomorrow,
        // penalize becomes false.
        if (penalize && booking.penalizeDateFull != null && System.currentTimeMillis() < booking.penalizeDateFull.getTime()) {
            penalize = false;
        }

        // The literal words in the pattern are kept; day and month follow the default locale.
        String msg = String.format(getString(penalize ? R.string.cancel_booking_penalized : R.string.cancel_booking_not_penalized), booking.title, new SimpleDateFormat("d 'de' MMMM 'a las' HH:mm'h'").format(booking.initialDate));
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), msg, getString(R.string.cancel_booking_not_penalized_highlight));

        SpannableString spannableString2 = new SpannableString(getString(R.string.cancel_booking_penalized_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callCancelBooking(booking);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.cancel_booking), spannableString, spannableString2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Cancels a booking by id and token; success reloads the dashboard, and failures show a toast
     * with the server's first error or the exception message.
     */
    private void callCancelBooking(final Booking booking) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    // getBoolean throws when success is missing, and the outer catch reports the
                    // exception message.
                    if (o.getBoolean("success")) {
                        // Cleared so the reload keeps the dashboard visible under the progress
                        // dialog instead of hiding it.
                        mHideView = false;
                        requestData();
                    } else {
                        showProgressDialog(false);
                        String errors = "";
                        // With no errors array, optJSONArray returns null, getString then throws,
                        // and errors stays empty.
                        try {
                            JSONArray jerrors = o.optJSONArray("errors");
                            errors = jerrors.getString(0);
                        } catch (Exception e) {
                        }
                        Toast.makeText(App.getInstance(), "Error inesperado: " + errors, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + message, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.cancelBooking(booking.id, booking.token);
    }

    /**
     * Only updateLocation and updateLocationFailed affect check point creation; this callback does
     * nothing here.
     */
    @Override
    public void updateLastLocation(Location location) {

    }

    /**
     * Reloads the same way as onRefresh.
     */
    @Override
    public void refreshData() {
        super.refreshData();
        requestData();
    }

    /**
     * True when the inner top lies within the outer span or the outer top lies within the inner
     * span; touching edges count. Example: inner at 1100 with outer from 100, height 1000, gives
     * 1100 <= 1100, so true.
     */
    public boolean overlapsVertically(int innerY, int innerHeight, int outerY, int outerHeight){
        return (innerY >= outerY && innerY <= (outerY + outerHeight)) || (outerY>=innerY && outerY<=(innerY+innerHeight));
    }

    /**
     * Does nothing here.
     */
    @Override
    public void onActivityCreated() {
    }

    /**
     * Does nothing here, so back handling is left to other code.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Strict rectangle intersection: edges that only touch do not count. A 10-wide box at x 0 and
     * another at x 10 give 0 + 10 > 10 false, so they do not overlap.
     */
    public boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return x1 < x2 + width2
                && x1 + width1 > x2
                && y1 < y2 + height2
                && y1 + height1 > y2;
    }
}
