/*
 * Hosts the app's main screen: a toolbar, a right-hand drawer of shortcuts, a slide-in menu and
 * one content container whose fragment is swapped through setFragment. A successful login arrives
 * in onLoginOk, which picks a dashboard by customer or employee mode and routes any launch action.
 * It then fetches notifications, special days and check-in status through HttpClient and schedules
 * check-in alerts. The current screen is tracked in mKey and mClass, saved in onSaveInstanceState
 * and read back in onCreate. A transaction that cannot commit is parked in mPending, mFragment and
 * mAdd and replayed in onResume. Modal flows run as dialog fragments under fixed tags so
 * onPopupClose can dismiss them together, and in-app updates go through checkUpdateFlexible or
 * checkUpdateImmediate, with results handled in onActivityResult.
 */
package es.ellarix.gymup.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.GoogleLocationApiHelper;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.io.NetworkHelper;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.service.CheckInAlertHelper;
import es.ellarix.gymup.service.EverouService;
import es.ellarix.gymup.ui.adapter.OnPopupNotificationFragmentInteractionListener;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.BaseDialogFragment;
import es.ellarix.gymup.ui.fragments.BaseFragment;
import es.ellarix.gymup.ui.fragments.BookingQrReaderFragment;
import es.ellarix.gymup.ui.fragments.CheckInFragment;
import es.ellarix.gymup.ui.fragments.CheckInIncidentFragment;
import es.ellarix.gymup.ui.fragments.CheckInNoConnectionFragment;
import es.ellarix.gymup.ui.fragments.CheckInTokenErrorFragment;
import es.ellarix.gymup.ui.fragments.ChronoFragment;
import es.ellarix.gymup.ui.fragments.CreateAccountingItemFragment;
import es.ellarix.gymup.ui.fragments.CreateExpenseFragment;
import es.ellarix.gymup.ui.fragments.CreateIncidentFragment;
import es.ellarix.gymup.ui.fragments.CustomerBookingsFragment;
import es.ellarix.gymup.ui.fragments.CustomerCheckInFragment;
import es.ellarix.gymup.ui.fragments.CustomerCheckInNoConnectionFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.CustomerSessionsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.GroupSessionCheckListFragment;
import es.ellarix.gymup.ui.fragments.LoginFragment;
import es.ellarix.gymup.ui.fragments.LoyaltyProfileFragment;
import es.ellarix.gymup.ui.fragments.MessagesFragment;
import es.ellarix.gymup.ui.fragments.MockFragment;
import es.ellarix.gymup.ui.fragments.MyCardFragment;
import es.ellarix.gymup.ui.fragments.NotificationsFragment;
import es.ellarix.gymup.ui.fragments.PermissionsCalendarGridFragment;
import es.ellarix.gymup.ui.fragments.PermissionsCalendarListFragment;
import es.ellarix.gymup.ui.fragments.PermissionsConfirmFragment;
import es.ellarix.gymup.ui.fragments.PermissionsConfirmPlpFragment;
import es.ellarix.gymup.ui.fragments.PermissionsFragment;
import es.ellarix.gymup.ui.fragments.PopupNotificationFragment;
import es.ellarix.gymup.ui.fragments.ProductToStockFragment;
import es.ellarix.gymup.ui.fragments.ReplacementsFragment;
import es.ellarix.gymup.ui.fragments.SessionConflictFragment;
import es.ellarix.gymup.ui.fragments.SessionInfoFragment;
import es.ellarix.gymup.ui.fragments.UpdatePtSessionFragment;
import es.ellarix.gymup.ui.fragments.WebFragment;
import es.ellarix.gymup.ui.fragments.WhoIsInFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.ShortcutHelper;
import es.ellarix.gymup.ui.views.GymupProgressBar;
import es.ellarix.gymup.ui.views.MenuView;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity behind login, dashboards, menus and modal dialogs. As
 * LoginFragment.LoginCallback it receives onLoginOk. As the popup notification listener it
 * receives onItemSelected, onCheckAllSelected and onNewNotificationClick. onCreate stores itself
 * in App.getInstance().mainActivity so other code can reach it.
 */
public class MainActivity extends BaseActivity implements LoginFragment.LoginCallback, OnPopupNotificationFragmentInteractionListener {

    /**
     * The drawer opens from the right edge. It stays locked closed until showProgress sees a
     * finished login with no progress showing.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    // App updates
    public static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 1111;

    /**
     * Matched in onActivityResult. Any result other than OK or CANCELED reruns
     * checkUpdateFlexible.
     */
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 1112;

    /**
     * Recreated by each update check. removeInstallStateUpdateListener runs first, so the previous
     * listener is detached from the previous manager before this field is replaced.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Assigned only by checkUpdateImmediate, which attaches its success listener to it.
     */
    private Task<AppUpdateInfo> appUpdateInfoTask;
    private InstallStateUpdatedListener installStateUpdatedListener;

    private boolean mError = false;
    private int mCheckInRetries = 0;


    /**
     * Tags under which dialogs are shown; onPopupClose looks each one up and dismisses what it
     * finds. The drawer's customer-incident, expense, invoice, QR-reader and stock dialogs all
     * reuse FRAGMENT_TAG_CHECK_IN, so closing popups also closes them.
     */
    public static final String FRAGMENT_TAG_DIALOG = "dialog";
    public static final String FRAGMENT_TAG_FORM = "form";
    public static final String FRAGMENT_TAG_CHRONOS = "chronos";
    public static final String FRAGMENT_TAG_CHECK_IN = "check_in";
    public static final String FRAGMENT_TAG_CHECK_IN_NO_CONNECTION = "check_in_no_connection";
    public static final String FRAGMENT_TAG_CHECK_IN_REPORT_INCIDENT = "check_in_report_incident";
    public static final String FRAGMENT_TAG_CHECK_IN_ERROR_FRAGMENT = "check_in_error_fragment";
    public static final String FRAGMENT_TAG_SESSION_MODAL = "session_modal";
    public static final String FRAGMENT_TAG_MY_CARD = "my_card";

    public static final String FRAGMENT_TAG_CUSTOMER_CHECK_IN = "customer_check_in";
    /**
     * Tag of the customer retry dialog that onCustomerCheckInRetry shows and
     * onCustomerCheckInRetryClose removes.
     */
    private static final String FRAGMENT_TAG_CUSTOMER_CHECK_IN_NO_CONNECTION = "customer_check_in_no_connection";

    public static final String FRAGMENT_TAG_WHO_IS_IN = "who_is_in";
    public static final String FRAGMENT_TAG_ADD_INCIDENT = "add_incident";

    public static final String FRAGMENT_TAG_CONFIGURE_ORDER = "configure_order";

    public static final String FRAGMENT_TAG_ADD_EXTRA_LINE = "add_extra_line";

    public static final String FRAGMENT_TAG_MAP = "map";

    public static final String FRAGMENT_TAG_GEO = "geo";

    public static final String FRAGMENT_TAG_SIGN = "sign";

    public static final String FRAGMENT_TAG_RATING = "rating";

    /**
     * Built from the package name when the class initialises, so App.getInstance() must already
     * exist by then. onLoginOk compares the launch intent's action against these to open check-in,
     * messages, permissions or replacements right after the dashboard.
     */
    private static final String ACTION_CHECKIN = App.getInstance().getPackageName() + ".CHECKIN";
    private static final String ACTION_PERMISSIONS = App.getInstance().getPackageName() + ".PERMISSIONS";
    private static final String ACTION_REPLACEMENTS = App.getInstance().getPackageName() + ".REPLACEMENTS";
    private static final String ACTION_MESSAGES = App.getInstance().getPackageName() + ".MESSAGES";

    /**
     * Set only by the drawer's logout button. doLogout then also removes the stored password and
     * clears the flag, so logout from the slide-in menu keeps the password.
     */
    private boolean mDeletePassword = false;

    /**
     * Last non-zero window y of the toolbar, recorded by the layout listener in onCreate and
     * reapplied to the decor view when the toolbar is later laid out at y 0.
     */
    private int mToolbarMargin = 0;

    /**
     * Result extras for this code are fragment, web, url and selected, the same values the
     * in-activity menu listener receives.
     */
    private static final int REQUEST_MENU = 1;


    /**
     * Default shared preferences, set in onCreate. Most stored session data read here (menu,
     * shortcuts, access_token, user_profiles, selected_profile, working dates) comes from this
     * object.
     */
    private SharedPreferences sharedPreferences;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private BroadcastReceiver mNetworkBroadcastReceiver;

    private ShortcutHelper mShortcutHelper;

    private MenuView mMenuView;

    private Toolbar mToolbar;

    /**
     * Non-null only while the popup is attached to main_container. onItemSelected removes it and
     * sets this back to null.
     */
    private PopupNotificationFragment popupNotificationFragment;
    private boolean isReceiverRegistered;

    /**
     * Key and class name of the current content fragment. They start on the login screen, are
     * updated by each setFragment call, and are saved and restored across recreation.
     */
    private String mKey = "login";

    private String mClass = LoginFragment.class.getName();

    /**
     * Filled by bindNotificationsData. popupNotifications ends up pointing at the same list, not a
     * copy.
     */
    private List<Notification> notifications;
    private List<Notification> popupNotifications;
    private int numberUnreadNotifications = 0;

    /**
     * Raw body of the last notifications response. It is kept as JSON so onSaveInstanceState can
     * store it as a string and onCreate can rebind the badge without a network call.
     */
    private JSONObject mPopupNotificationsData;

    private View mProgressView;
    private long mLastClickTime;

    /**
     * Two back buttons shown and hidden together: a large touch target with the click listener,
     * and the visible one.
     */
    private View mToolbarBackButtonBig;
    private View mToolbarBackButton;

    /**
     * A transaction whose commit threw is parked here: mPending marks it, and mFragment and mAdd
     * hold the arguments. onResume replays setFragment with them and clears the flag.
     */
    private boolean mPending;
    private BaseFragment mFragment;
    private boolean mAdd;

    private static final Integer DAYS_FOR_FLEXIBLE_UPDATE = 0;
    private boolean mAutoLoginPending = false;

    /**
     * Obtained in onResume and used in onPause to unregister, so onPause depends on onResume
     * having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Listens for the CHECKIN_ALERT action and turns its extras into a notification bundle. The
     * intent's type (IN or OUT) is moved to check_in_type because the bundle's own type key is set
     * to checkin_reminder. Any exception here is swallowed.
     */
    BroadcastReceiver onCheckinReminder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ((getPackageName() + ".CHECKIN_ALERT").equals(intent.getAction())) {
                    Bundle extras = new Bundle();
                    extras.putString("title", intent.getStringExtra("title"));
                    extras.putString("type", "checkin_reminder");
                    extras.putString("date", intent.getStringExtra("date"));
                    extras.putString("check_in_type", intent.getStringExtra("type")); // IN, OUT
                    onNotificationReceived(extras);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Uses the window token of the content root rather than the focused view, so it works whatever
     * view holds focus. It is static so fragments can call it with their activity; errors are
     * ignored.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            // Use the content view to get a window token for hiding the keyboard
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the processing overlay and spinner, which dashboardUpdated later hides. menuClick
     * ignores taps while the overlay is visible. It also refreshes the notification badge and
     * drawer shortcuts, then loads the dashboard for the current mode.
     */
    public void loadProfileDashboard() {
        findViewById(R.id.v_processing).setVisibility(View.VISIBLE);
        findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        requestToolbarNotifications();
        checkShortcutsVisibility();
        if (SharedPreferencesHelper.isCustomerMode()) {
            // A plain substring test on the raw stored menu string. Any occurrence of
            // dashboard_incidents, for example inside a longer value, picks the incidents
            // dashboard.
            if (sharedPreferences.getString("menu", "").indexOf("dashboard_incidents") >= 0) {
                setFragment("dashboard_incidents", CustomerDashboardIncidentsFragment.newInstance(true), false);
            } else {
                setFragment("dashboard_customer", CustomerDashboardFragment.newInstance(true), false);
            }

        } else {
            // Employee
            setFragment("dashboard", DashboardFragment.newInstance(true), false);
            mKey = "dashboard";
        }
        // Repaints the menu button with the principal colour, which can depend on the loaded
        // profile; onCreate, onLoginOk and onResume do the same.
        Button mButton = ((Button) mToolbar.findViewById(R.id.bt_tb_menu));
        mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getBaseContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Global reference to this activity, set before any view wiring so code reached during
        // setup can already find it.
        App.getInstance().mainActivity = this;
        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        mMenuView = findViewById(R.id.menu_view);
        // With a fragment class, any open notification popup is closed and the chosen screen
        // loaded. With no fragment and the logout item, the user is logged out. The menu is hidden
        // in every case, including a selection that matches neither.
        mMenuView.setMenuListener((fragment, selected, web, url) -> {
            if (fragment != null) {
                onItemSelected(null);
                setFragmentFromMenu(fragment, web, url, selected);

                Button mButton = ((Button) mToolbar.findViewById(R.id.bt_tb_menu));
                mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getBaseContext()));
            } else if ("logout".equals(selected)) {
                doLogout();
            }
            mMenuView.setVisibility(View.GONE);
        });

        findViewById(R.id.la_new_notification).setVisibility(View.GONE);
        Button mButton = ((Button) mToolbar.findViewById(R.id.bt_tb_menu));
        mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getBaseContext()));
        // Removes the action bar shadow so the toolbar sits flush with the content.
        getSupportActionBar().setElevation(0);
        mToolbar.findViewById(R.id.bt_tb_menu_big).setOnClickListener(view -> {
            menuClick(view);
        });

        mToolbarBackButtonBig = mToolbar.findViewById(R.id.bt_tb_back_big);
        mToolbarBackButton = mToolbar.findViewById(R.id.bt_tb_back);
        mToolbarBackButtonBig.setOnClickListener(view -> {
            onBackPressed();
        });
        mProgressView = findViewById(R.id.login_progress);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };
        // On each broadcast, starts a background thread that checks connectivity every 100 ms and
        // returns only once NetworkHelper reports a connection.
        mNetworkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new Thread(() -> {
                    try {
                        while (!NetworkHelper.isConnected(MainActivity.this)) {
                            Thread.sleep(100);
                        }
                        NetworkHelper.isConnected(MainActivity.this);
                    } catch (Exception e) {
                    }
                }).start();
            }
        };
        // Order matters: ColorStateList uses the first matching state set and the empty set
        // matches everything. A selected notification button, which bindNotificationsData sets
        // when unread count > 0, gets the principal colour; otherwise it gets checkInColorOff.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{},
        };

        int[] colors = new int[]{
                ContextResourceHelper.getPrincipalColor(this),
                ContextCompat.getColor(this, R.color.checkInColorOff)
        };

        ColorStateList notificationTextColors = new ColorStateList(states, colors);

        Button checkInButton = (Button) mToolbar.findViewById(R.id.bt_tb_check_in);
        Button customerCheckInButton = (Button) mToolbar.findViewById(R.id.bt_tb_check_in_customer);
        // Employee and customer check-in buttons sit side by side; checkCheckInButtonVisibility
        // decides which one is visible.
        checkInButton.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View view) {
                showCheckInDialog();
            }
        });
        customerCheckInButton.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View view) {
                showCustomerCheckInDialog();
            }
        });

        Button notificationButton = (Button) mToolbar.findViewById(R.id.bt_tb_notifications);

        // Closes the keyboard first so it does not cover the drawer, then toggles the right-hand
        // drawer.
        findViewById(R.id.bt_tb_side_menu).setOnClickListener(view -> {
            hideKeyboard(MainActivity.this);
            // Toggle the drawer
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        notificationButton.setTextColor(notificationTextColors);
        notificationButton.setSelected(false);
        notificationButton.setOnClickListener(view -> {
            notificationClick(view);
        });

        // Runs on every toolbar layout. A window y of 0 means the window has moved up, so the
        // saved margin is reapplied as the decor view's top. Any other y is stored as the margin
        // and the decor top is reset. Example: first layout at y 63 stores 63; a later layout at y
        // 0 sets the decor top to 63.
        mToolbar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int[] toolbarLocation = {0, 0};
            mToolbar.getLocationInWindow(toolbarLocation);
            if (toolbarLocation[1] == 0) {
                getWindow().getDecorView().setTop(mToolbarMargin);
            } else {
                getWindow().getDecorView().setTop(0);
                mToolbarMargin = toolbarLocation[1];
            }
        });


        // On recreation the FragmentManager restores the fragments itself, so only the key, class
        // and badge data are read back and no setFragment runs. A missing popup key leaves the
        // data null, and bindNotificationsData then swallows the failure.
        if (savedInstanceState != null) {
            mKey = savedInstanceState.getString("key");
            mClass = savedInstanceState.getString("class");

            if (!"login".equals(mKey)) {
                mToolbar.setVisibility(View.VISIBLE);
            }
            try {
                mPopupNotificationsData = savedInstanceState.containsKey("popup_notifications_data") ?
                        new JSONObject(savedInstanceState.getString("popup_notifications_data")) : null;
                bindNotificationsData(mPopupNotificationsData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // First launch loads the default login screen through the reflective setFragment
            // overload, from the initial mKey and mClass.
            setFragment(mKey, mClass);
        }

        // Applies to both paths: a fresh start or a restored login screen keeps the toolbar
        // hidden.
        if ("login".equals(mKey)) {
            mToolbar.setVisibility(View.GONE);
        }

        // Catches Error rather than Exception, so an Error thrown while restoring or refreshing
        // shortcuts does not abort onCreate.
        try {
            mShortcutHelper = new ShortcutHelper(this);
            mShortcutHelper.maybeRestoreAllDynamicShortcuts();
            mShortcutHelper.refreshShortcuts(false);
        } catch (Error e) {
        }

        // The drawer's logout also deletes the stored password through mDeletePassword. The item's
        // selected state is cleared after one second so the highlight survives the drawer
        // animation.
        findViewById(R.id.bt_nav_logout).setOnClickListener(view -> {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            mDeletePassword = true;
            doLogout();
            view.postDelayed(() -> {
                view.setSelected(false);
            }, 1000);
        });

        // Drawer items share a pattern: highlight, close the drawer, open the feature, clear the
        // highlight 1000 ms later.
        findViewById(R.id.bt_nav_who_in).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            showWhoIsIn();
            view.postDelayed(() -> {
                view.setSelected(false);
            }, 1000);
        });

        findViewById(R.id.bt_nav_chrono).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            showChrono();
            view.postDelayed(() -> {
                view.setSelected(false);
            }, 1000);
        });

        // Opens the incident form as a dialog. After 1000 ms the fragment underneath is made
        // invisible. On close that content is made visible again, every BaseFragment refreshes its
        // data, and the dialog is dismissed.
        findViewById(R.id.bt_nav_incidents).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            CreateIncidentFragment createIncidentFragment = CreateIncidentFragment.newInstance(new CreateIncidentFragment.CreateIncidentFragmentListener() {
                @Override
                public void onClosed(CreateIncidentFragment createIncidentFragment) {
                    refreshChangedSession();
                    getCurrentFragment().getView().setVisibility(View.VISIBLE);

                    createIncidentFragment.dismiss();
                }
            });
            Fragment fragment = getCurrentFragment();
            createIncidentFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ADD_INCIDENT);
            fragment.getView().postDelayed(() -> {
                view.setSelected(false);
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
            }, 1000);
        });

        // Customer incidents reuse CreateIncidentFragment under FRAGMENT_TAG_CHECK_IN and, unlike
        // the employee item, do not refresh data on close.
        findViewById(R.id.bt_nav_customer_incidents).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            CreateIncidentFragment customerIncidentFragment = CreateIncidentFragment.newInstance(new CreateIncidentFragment.CreateIncidentFragmentListener() {
                @Override
                public void onClosed(CreateIncidentFragment customerIncidentFragment) {
                    getCurrentFragment().getView().setVisibility(View.VISIBLE);
                    customerIncidentFragment.dismiss();
                }
            });
            Fragment fragment = getCurrentFragment();
            customerIncidentFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
            fragment.getView().postDelayed(() -> {
                view.setSelected(false);
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
            }, 1000);
        });

        // Expense form: the same hide-then-restore handling of the content below, shown under
        // FRAGMENT_TAG_CHECK_IN.
        findViewById(R.id.bt_nav_expenses).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            CreateExpenseFragment expenseFragment = CreateExpenseFragment.newInstance(closedFragment -> {
                getCurrentFragment().getView().setVisibility(View.VISIBLE);
                closedFragment.dismiss();
            });
            Fragment fragment = getCurrentFragment();
            expenseFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
            fragment.getView().postDelayed(() -> {
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
                view.setSelected(false);
            }, 1000);
        });

        // Accounting item (invoice upload) form, handled like the expense form.
        findViewById(R.id.bt_nav_invoices).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            CreateAccountingItemFragment accountingItemFragment = CreateAccountingItemFragment.newInstance(new CreateAccountingItemFragment.CreateAccountingItemFragmentListener() {
                @Override
                public void onClose(CreateAccountingItemFragment accountingItemFragment) {
                    getCurrentFragment().getView().setVisibility(View.VISIBLE);
                    accountingItemFragment.dismiss();
                }
            });
            Fragment fragment = getCurrentFragment();
            accountingItemFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
            fragment.getView().postDelayed(() -> {
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
                view.setSelected(false);
            }, 1000);
        });

        // Booking QR reader, shown under FRAGMENT_TAG_CHECK_IN. The content below is hidden after
        // 1000 ms and made visible again on close.
        findViewById(R.id.bt_nav_qr_reader).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            BookingQrReaderFragment qrReaderFragment = BookingQrReaderFragment.newInstance(new BookingQrReaderFragment.QrReaderFragmentListener() {
                @Override
                public void onClose(BookingQrReaderFragment qrReaderFragment) {
                    getCurrentFragment().getView().setVisibility(View.VISIBLE);
                    qrReaderFragment.dismiss();
                }
            });
            Fragment fragment = getCurrentFragment();
            qrReaderFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
            fragment.getView().postDelayed(() -> {
                view.setSelected(false);
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
            }, 1000);
        });

        // Product-to-stock form, with the same show, hide and restore steps as the other drawer
        // forms.
        findViewById(R.id.bt_nav_product_to_stock).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            ProductToStockFragment productToStockFragment = ProductToStockFragment.newInstance(new ProductToStockFragment.ProductToStockFragmentListener() {
                @Override
                public void onClose(ProductToStockFragment productToStockFragment) {
                    getCurrentFragment().getView().setVisibility(View.VISIBLE);
                    productToStockFragment.dismiss();
                }
            });
            Fragment fragment = getCurrentFragment();
            productToStockFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
            fragment.getView().postDelayed(() -> {
                view.setSelected(false);
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
            }, 1000);
        });

        // The customer's selected business decides the card type: a loyalty profile when
        // businessHasLoyaltySystem is set, otherwise the plain card. Both are BaseDialogFragment,
        // so one FRAGMENT_TAG_MY_CARD show call serves either.
        findViewById(R.id.bt_nav_my_card).setOnClickListener(view -> {
            view.setSelected(true);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            BaseDialogFragment cardFragment = SharedPreferencesHelper.customerSelectedBusiness().businessHasLoyaltySystem ?
                    LoyaltyProfileFragment.newInstance(new LoyaltyProfileFragment.LoyaltyProfileFragmentListener() {
                        @Override
                        public void onClose(LoyaltyProfileFragment cardFragment) {
                            getCurrentFragment().getView().setVisibility(View.VISIBLE);
                            cardFragment.dismiss();
                        }
                    }) : MyCardFragment.newInstance(new MyCardFragment.MyCardFragmentListener() {
                        @Override
                        public void onClose(MyCardFragment cardFragment) {
                            getCurrentFragment().getView().setVisibility(View.VISIBLE);
                            cardFragment.dismiss();
                        }
                    });
            Fragment fragment = getCurrentFragment();
            cardFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_MY_CARD);
            fragment.getView().postDelayed(() -> {
                view.setSelected(false);
                if (fragment != null)
                    fragment.getView().setVisibility(View.INVISIBLE);
            }, 1000);
        });

        // Locked last, after all listeners are wired. showProgress unlocks the drawer only once
        // mLoginDone is true and no progress is showing.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Flexible update: downloads in the background while the app stays usable. The listener reacts
     * to install states: DOWNLOADED asks the user to install through a snackbar, INSTALLED
     * detaches the listener, and every other state shows a long toast with the status. The info
     * query then starts the flow when an update is available and flexible updates are allowed. If
     * a download already finished earlier, it shows the install snackbar straight away.
     */
    public void checkUpdateFlexible() {

        // Creates instance of the manager.
        removeInstallStateUpdateListener();
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // Create a listener to track request state updates.
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED)
                // After the update is downloaded, ask the user to complete the install.
                popupSnackBarForCompleteUpdate();
            else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null) {
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                }

            } else {
                Toast.makeText(getApplicationContext(), "InstallStateUpdatedListener: state: " + state.installStatus(), Toast.LENGTH_LONG).show();
            }
        };

        // Before starting an update, register a listener for updates.
        appUpdateManager.registerListener(installStateUpdatedListener);

        // Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                (appUpdateInfo) -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                        // Start an update.
                        startUpdateFlowFlexible(appUpdateInfo);
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackBarForCompleteUpdate();
                    }
                });

    }

    /**
     * Hands the flow to Play Core, which launches its UI from this activity. The outcome returns
     * to onActivityResult with FLEXIBLE_APP_UPDATE_REQ_CODE. A failed send is only printed.
     */
    private void startUpdateFlowFlexible(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.FLEXIBLE,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    FLEXIBLE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Immediate update: a blocking flow. It starts when an update is available and immediate
     * updates are allowed. It also resumes when the update was already developer-triggered and
     * still in progress, so an interrupted immediate update continues on the next check.
     */
    public void checkUpdateImmediate() {
        // Creates instance of the manager.
        removeInstallStateUpdateListener();
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener((appUpdateInfo) -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                // Request the update.
                startUpdateFlowImmediate(appUpdateInfo);

            } else if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                //If an in-app update is already running, resume the update.

                startUpdateFlowImmediate(appUpdateInfo);

            }
        });
    }

    /**
     * After launching the flow it closes every known popup and logs out, so when the update screen
     * returns the user is on the login screen. Errors from onPopupClose are ignored so the logout
     * still runs.
     */
    private void startUpdateFlowImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    IMMEDIATE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        try {
            onPopupClose();
        } catch (Exception e) {
        }
        doLogout();
    }

    /**
     * Shows or hides the support action bar; showToolbar instead toggles the toolbar view itself.
     * Any exception, such as a missing action bar, is ignored.
     */
    public void setShowToolbar(boolean show) {
        try {
            if (show) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the fragment tagged web and hides both back buttons. Any exception ends the method
     * quietly, leaving the buttons as they were.
     */
    public void hideWebFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("web")).commit();
            mToolbarBackButtonBig.setVisibility(View.GONE);
            mToolbarBackButton.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    public void showCheckInDialog() {
        showCheckInDialog(false);
    }

    /**
     * Hides the keyboard and any progress first so the dialog is not obscured. forgotPunchOut is
     * passed to CheckInFragment and is true when opened from an OUT reminder dated today.
     */
    public void showCheckInDialog(boolean forgotPunchOut) {
        hideKeyboard(this);

        showProgress(false);

        CheckInFragment checkInFragment = CheckInFragment.newInstance(forgotPunchOut);
        checkInFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN);
    }

    /**
     * Customer counterpart of showCheckInDialog; it always passes false to
     * CustomerCheckInFragment.
     */
    public void showCustomerCheckInDialog() {
        hideKeyboard(this);

        showProgress(false);

        CustomerCheckInFragment checkInFragment = CustomerCheckInFragment.newInstance(false);
        checkInFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CUSTOMER_CHECK_IN);
    }

    /**
     * Opens the who-is-in dialog over the current content, hides that content after 1000 ms, and
     * shows it again when the dialog closes. The drawer item's highlight is cleared at the same
     * 1000 ms mark.
     */
    public void showWhoIsIn() {
        showProgress(false);

        Fragment fragment = getCurrentFragment();
        WhoIsInFragment whoIsInDialog = WhoIsInFragment.newInstance(whoIsInFragment -> {
            if (fragment != null)
                fragment.getView().setVisibility(View.VISIBLE);
            whoIsInFragment.dismiss();
        });
        whoIsInDialog.show(getSupportFragmentManager(), FRAGMENT_TAG_WHO_IS_IN);

        fragment.getView().postDelayed(() -> {
            findViewById(R.id.bt_nav_who_in).setSelected(false);
            if (fragment != null)
                fragment.getView().setVisibility(View.INVISIBLE);

        }, 1000);

    }

    /**
     * Unlike the other drawer dialogs, the stopwatch leaves the content underneath visible.
     */
    public void showChrono() {

        showProgress(false);

        ChronoFragment chronoFragment = ChronoFragment.newInstance(baseFragment -> {
            baseFragment.dismiss();
        });
        chronoFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHRONOS);
    }

    public void showToolbar(boolean show) {
        mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setFragment(String key, String fragmentClassName) {
        setFragment(key, fragmentClassName, false);
    }


    /**
     * Builds the fragment by reflection, so the named class needs an accessible no-argument
     * constructor and must extend BaseFragment. Reflection failures are only printed, leaving
     * fragment null for the three-argument call.
     */
    public void setFragment(String key, String fragmentClassName, boolean add) {
        BaseFragment fragment = null;
        try {
            fragment = (BaseFragment) Class.forName(fragmentClassName).newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        setFragment(key, fragment, add);
    }

    /**
     * Pushes a MockFragment tagged mock on the back stack. onSessionInfo adds it before the
     * conflict dialog and removes it when that dialog closes.
     */
    public void addMockFragment() {
        setFragment("mock", MockFragment.newInstance(), true);
    }

    /**
     * Removes the fragment tagged mock if present, then shows the back buttons only while more
     * than one back-stack entry remains.
     */
    public void removeMockFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment mockFragment = fragmentManager.findFragmentByTag("mock");
        if (mockFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mockFragment);

            transaction.commit();
        }

        mToolbarBackButtonBig.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
        mToolbarBackButton.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Central navigation step. It highlights the menu item and records mClass and mKey. With add
     * it pushes the fragment on the back stack, using the key as both entry name and tag, and
     * shows the back buttons. Otherwise it clears the whole back stack and replaces the container,
     * so the new screen becomes the root.
     */
    public void setFragment(String key, BaseFragment fragment, boolean add) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        mMenuView.setSelectedItem(key);

        mClass = fragment.getClass().getName();
        mKey = key;
        if (add) {
            transaction.addToBackStack(key);
            transaction.add(R.id.fragment, fragment, key);
        } else {
            try {
                FragmentManager fm = getSupportFragmentManager();
                // popBackStack is asynchronous and queues one pop per call. Calling it once per
                // current entry empties the stack before the replace runs.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                mToolbarBackButtonBig.setVisibility(View.GONE);
                mToolbarBackButton.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            transaction.replace(R.id.fragment, fragment, key);
        }

        // commit throws once the activity has saved its state, for example when navigation arrives
        // while in the background. The request is then parked and replayed by onResume.
        try {
            transaction.commit();
        } catch (Exception ex) {
            mKey = key;
            mFragment = fragment;
            mAdd = add;
            mPending = true;
        }

        // The 500 ms delay lets the added fragment appear before the back buttons do.
        if (add) {
            mToolbarBackButtonBig.postDelayed(() -> {
                mToolbarBackButtonBig.setVisibility(View.VISIBLE);
                mToolbarBackButton.setVisibility(View.VISIBLE);
            }, 500);
        }

    }

    /**
     * Ignored while the processing overlay is up. Otherwise it closes the notification popup,
     * records the click time and shows the menu. The animation is posted so it is prepared after
     * the menu has been laid out.
     */
    public void menuClick(View v) {
        if (findViewById(R.id.v_processing).getVisibility() != View.VISIBLE) {
            onItemSelected(null);
            mLastClickTime = SystemClock.elapsedRealtime();
            mMenuView.setVisibility(View.VISIBLE);
            mMenuView.post(() -> mMenuView.prepareMobileAnim());
        }
    }

    /**
     * Back closes the drawer first, then the menu. Otherwise it pops the fragment stack, and with
     * an empty stack it asks before finishing. The back buttons are set from the count before the
     * pop: a count of 2 keeps them visible because one entry remains, while 1 hides them. After a
     * pop every BaseFragment refreshes its data.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (mMenuView.getVisibility() == View.VISIBLE) {
            mMenuView.closeMenu();
        } else {
            mToolbarBackButtonBig.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
            mToolbarBackButton.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 1 ? View.VISIBLE : View.GONE);
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog confirmationDialog) {
                        finish();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog confirmationDialog) {
                        confirmationDialog.dismiss();
                    }
                }, R.string.close_app_title, R.string.close_app_message, R.string.empty, R.string.yes, R.string.no, ContextResourceHelper.getPrincipalColor(getApplicationContext()), ContextResourceHelper.getPrincipalColor(getApplicationContext())).show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
            } else {
                super.onBackPressed();
                refreshChangedSession();
            }
        }
    }


    /**
     * Every result refreshes the check-in buttons. Update codes produce toasts, and any result
     * other than OK or CANCELED reruns the matching update check. REQUEST_MENU results navigate
     * like the in-activity menu, with web defaulting to true when absent. REQUEST_CODE_FORMS
     * refreshes fragment data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        checkCheckInButtonVisibility();

        //IMMEDIATE_APP_UPDATE
        if (requestCode == IMMEDIATE_APP_UPDATE_REQ_CODE) {

            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Update canceled by user! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkUpdateImmediate();
            }

        }
        //FLEXIBLE_APP_UPDATE
        else if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {

            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Update canceled by user! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkUpdateFlexible();
            }

        }

        // A background-location grant deferred by BaseActivity finishes here: if a user is logged
        // in and fine location is now granted, the App-level integration is started.
        if (mPendingBackgroundGrant && SharedPreferencesHelper.getUserId() != 0 &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            App.getInstance().initEverou(this);
        }
        if (requestCode == REQUEST_MENU && resultCode == RESULT_OK) {
            String fragment = data.getStringExtra("fragment");
            boolean web = data.getBooleanExtra("web", true);
            String url = data.getStringExtra("url");
            String selected = data.getStringExtra("selected");
            if (fragment != null) {
                onItemSelected(null);
                setFragmentFromMenu(fragment, web, url, selected);

            } else if ("logout".equals(data.getStringExtra("selected"))) {
                doLogout();
            }
        } else if (requestCode == REQUEST_CODE_FORMS) {
            refreshChangedSession();
        }
    }

    /**
     * The snackbar stays until acted on. Its Install action calls completeUpdate to install the
     * downloaded flexible update.
     */
    private void popupSnackBarForCompleteUpdate() {
        Snackbar.make(
                findViewById(android.R.id.content).getRootView(),
                "New app is ready!",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Install", view -> {
                    if (appUpdateManager != null) {
                        appUpdateManager.completeUpdate();
                    }
                })
                .setActionTextColor(getColor(R.color.slate))
                .show();
    }

    /**
     * Does nothing before the first update check has created a manager.
     */
    private void removeInstallStateUpdateListener() {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    /**
     * Customer mode shows only the customer button, hidden when hide_customer_check_in is set.
     * Employee mode shows only the employee button, hidden when check-in is disabled or the user's
     * only role is instructor. Example: an instructor with 2 roles and check-in enabled sees it;
     * with 1 role the button is hidden.
     */
    public void checkCheckInButtonVisibility() {
        if (SharedPreferencesHelper.isCustomerMode()) {
            ((Button) mToolbar.findViewById(R.id.bt_tb_check_in)).setVisibility(View.GONE);
            ((Button) mToolbar.findViewById(R.id.bt_tb_check_in_customer)).setVisibility(sharedPreferences.getBoolean("hide_customer_check_in", false) ? View.GONE : View.VISIBLE);
        } else {
            if ((SharedPreferencesHelper.isInstructor() && SharedPreferencesHelper.rolesCount() == 1) || !SharedPreferencesHelper.checkInEnabled()) {
                ((Button) mToolbar.findViewById(R.id.bt_tb_check_in)).setVisibility(View.GONE);
            } else {
                ((Button) mToolbar.findViewById(R.id.bt_tb_check_in)).setVisibility(View.VISIBLE);
            }
            ((Button) mToolbar.findViewById(R.id.bt_tb_check_in_customer)).setVisibility(View.GONE);
        }
    }

    /**
     * Non-web items are built reflectively from the class name. Web items first use the URL from
     * the user's profile menu, then the URL from the bundled menu_config.json asset, and open it
     * with GET. When neither yields a URL, the navigate-menu endpoint is loaded with POST.
     * Example: url null, selected reports, user id 42 gives id=42&access_token=<stored
     * token>&menu_item_id=reports.
     */
    public void setFragmentFromMenu(String fragment, boolean web, String url, String selected) {
        if (web) {
            String methodWeb = "GET";
            String idUser = String.valueOf(sharedPreferences.getInt("id", 0));
            String autologin = sharedPreferences.getString("access_token", "");
            String urlWeb = "/";
            try {
                // The encoded value only feeds the POST body's url field; the GET path never uses
                // it.
                urlWeb = url != null ? URLEncoder.encode(url, "utf-8") : "/";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String webUrl = null;
            byte[] postData = null;

            try {
                // If the asset cannot be read or parsed, the exception skips urlForMenuItem as
                // well, so even a profile-defined URL falls through to the POST endpoint.
                JSONObject jsonObject = new JSONObject(ContextResourceHelper.loadJSONFromAsset(this, "menu_config.json"));
                JSONObject menu = jsonObject.getJSONObject("menu");

                webUrl = urlForMenuItem(selected);

                // An id that has no entry in the asset's menu throws here. webUrl then stays
                // null and the navigate-menu endpoint below is used instead.
                webUrl = webUrl != null ? webUrl :
                        "https://manager.webapp.example" + menu.optJSONObject(selected).optString("url");
            } catch (Exception e) {

            }

            if (webUrl == null) {
                // idUser comes from the stored int id, so this parse round-trips it. A missing id
                // becomes 0.
                postData = String.format(url == null ? "id=%d&access_token=%s&menu_item_id=%s" : "id=%d&access_token=%s&url=%s", Integer.valueOf(idUser), autologin, url == null ? selected : urlWeb).getBytes();
                methodWeb = "POST";
                webUrl = "https://manager.webapp.example/api/v1/users/app_web_navigate_menu";
            }

            if ("GET".equals(methodWeb)) {
                setFragment(selected, WebFragment.newInstance(webUrl), false);
            } else {
                setFragment(selected, WebFragment.newInstance(webUrl, postData), false);
            }
        } else {
            setFragment(selected, fragment);
        }
    }

    /**
     * Ends the session. It clears the login flag and a DataStore timestamp, locks the drawer,
     * drops the selected business, stops the background service for users with an API key, and
     * cancels scheduled check-in alarms. It then resets stored user data and shows the login
     * screen on the UI thread.
     */
    public void doLogout() {
        mLoginDone = false;
        DataStore.getInstance().testTimestamp = 0;
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        sharedPreferences.edit().remove("customer_selected_business").commit();
        try {
            // getUser failures, such as no stored user, are swallowed, so logout continues.
            if (SharedPreferencesHelper.getUser().everouApiKey != null) {
                stopService(new Intent(MainActivity.this, EverouService.class));
            }
        } catch (Exception e) {
        }
        // Cancels the check-in alarms scheduled for the stored working dates (date strings, as
        // CheckInAlertHelper.createAlerts saves them). Each alarm id is the
        // date's epoch time in seconds narrowed to int. For example, 1,700,000,000,000 ms becomes
        // id 1,700,000,000, which fits below the int maximum of 2,147,483,647. A date that fails
        // to parse is skipped.
        try {
            if (sharedPreferences.contains("working_dates")) {
                JSONArray jsonArray = new JSONArray(sharedPreferences.getString("working_dates", "[]"));
                for (int index = 0; index < jsonArray.length(); index++) {
                    String item = jsonArray.getString(index);
                    Date date;
                    try {
                        date = CheckInAlertHelper.parseDate(item);
                    } catch (ParseException e) {
                        continue;
                    }

                    Long timestamp = date.getTime() + 0;
                    timestamp = timestamp / 1000;

                    CheckInAlertHelper.cancelAlarm(this, timestamp.intValue(), item, "IN");
                }
            }

            // Each OUT date cancels two alarms, one at the date and one three minutes (180,000 ms)
            // later. Example: a date at 1,700,000,000,000 ms cancels ids 1,700,000,000 and
            // 1,700,000,180.
            if (sharedPreferences.contains("working_dates_out")) {
                JSONArray jsonArray = new JSONArray(sharedPreferences.getString("working_dates_out", "[]"));
                for (int index = 0; index < jsonArray.length(); index++) {
                    String item = jsonArray.getString(index);
                    Date date;
                    try {
                        date = CheckInAlertHelper.parseDate(item);
                    } catch (ParseException e) {
                        continue;
                    }

                    Long timestamp = date.getTime() + 0;
                    timestamp = timestamp / 1000;

                    CheckInAlertHelper.cancelAlarm(this, timestamp.intValue(), item, "OUT");

                    Long timestamp2 = date.getTime() + (1000 * 60 * 3);
                    timestamp2 = timestamp2 / 1000;

                    CheckInAlertHelper.cancelAlarm(this, timestamp2.intValue(), item, "OUT");
                }
            }
        } catch (Exception e) {

        }
        // runOnUiThread runs the block at once when already on the main thread and otherwise posts
        // it, since it touches views and fragments.
        runOnUiThread(() -> {
            onItemSelected(null);
            if (mDeletePassword) {
                sharedPreferences.edit().remove("password").commit();
                mDeletePassword = false;
            }

            // The date lists are removed only here, after the cancel loops above have read them.
            // Clearing them earlier would leave the alarms uncancelled.
            sharedPreferences.edit().remove("user").commit();
            sharedPreferences.edit().remove("working_dates").commit();
            sharedPreferences.edit().remove("working_dates_out").commit();
            findViewById(R.id.v_processing).setVisibility(View.GONE);
            showProgress(false);
            // Replaces the whole stack with a fresh LoginFragment, so back from the login screen
            // reaches the close-app confirmation.
            setFragment("login", LoginFragment.newInstance(true), false);
        });

    }

    /**
     * Returns early when the spinner is already in the requested state. A GymupProgressBar is
     * reset as it hides. The drawer stays locked while loading or before login; otherwise it is
     * unlocked.
     */
    public void showProgress(boolean show) {
        if (show && mProgressView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show && mProgressView.getVisibility() == View.GONE) {
            return;
        }
        if (mProgressView instanceof GymupProgressBar && !show) {
            ((GymupProgressBar) mProgressView).reset();
        }
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mDrawerLayout.setDrawerLockMode((show || !mLoginDone) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Runs after login. It shows the check-in button for the role and loads the dashboard. Any
     * launch action then replaces the dashboard with its target screen. It starts progress and the
     * notifications, special-days and check-in-status requests. For employees it schedules alerts
     * and opens check-in when the launch intent asks for it. Users with an API key get Bluetooth
     * and location set up.
     */
    @Override
    public void onLoginOk() {
        mLoginDone = true;
        checkCheckInButtonVisibility();
        checkShortcutsVisibility();
        Button mButton = ((Button) mToolbar.findViewById(R.id.bt_tb_menu));
        mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getBaseContext()));
        if (SharedPreferencesHelper.isCustomerMode()) {
            if (sharedPreferences.getString("menu", "").indexOf("dashboard_incidents") >= 0) {
                setFragment("dashboard_incidents", CustomerDashboardIncidentsFragment.newInstance(true), false);
            } else {
                setFragment("dashboard_customer", CustomerDashboardFragment.newInstance(true), false);
            }

            // Records dashboard even for customers, overriding the dashboard_customer or
            // dashboard_incidents key that setFragment just stored. Saved state and
            // DataStore.selectedMenuItem therefore see dashboard.
            mKey = "dashboard";
        } else {
            // Employee
            setFragment("dashboard", DashboardFragment.newInstance(true), false);
            mKey = "dashboard";
        }
        DataStore.getInstance().selectedMenuItem = mKey;
        mMenuView.reload();
        // These actions come from the launch intent. The target screen replaces the dashboard just
        // set, except check-in, which opens as a dialog above it.
        if (ACTION_CHECKIN.equals(getIntent().getAction())) {
            // Checkin
            showCheckInDialog();
        } else if (ACTION_MESSAGES.equals(getIntent().getAction())) {
            setFragment("messages", MessagesFragment.newInstance(), false);
        } else if (ACTION_PERMISSIONS.equals(getIntent().getAction())) {
            setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (ACTION_REPLACEMENTS.equals(getIntent().getAction())) {
            setFragment("replacements", ReplacementsFragment.newInstance(), false);
        }

        showProgress(true);
        requestToolbarNotifications();

        requestSpecialDays();

        if (SharedPreferencesHelper.isEmployeeMode()) {
            CheckInAlertHelper.requestAndCreateCheckInOutAlerts(this);
            refreshCheckInStatus();
            if (getIntent().getBooleanExtra("checkin", false)) {
                // The launch intent's extras decide whether this is an OUT reminder for today, in
                // which case check-in opens in forgotten-punch-out mode.
                showCheckInDialog(isForgottenCheckInNotification(getIntent().getExtras()));
            }
        }

        checkInteractiveInfos();
        if (!TextUtils.isEmpty(SharedPreferencesHelper.getUser().everouApiKey)) {
            // When Bluetooth is available but off, it is switched on directly without asking the
            // user; devices without an adapter skip this.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }
            }
            // checkLocationPermission comes from BaseActivity. Only a true result starts the
            // integration here; a later grant reaches it through onRequestPermissionsResult or
            // onActivityResult.
            if (checkLocationPermission()) {
                App.getInstance().initEverou(this);
            }
        }
    }

    /**
     * Each drawer shortcut is visible only when its key is in the stored shortcuts set. With no
     * set stored, every shortcut is hidden.
     */
    public void checkShortcutsVisibility() {
        findViewById(R.id.nav_expenses).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("expenses") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_invoices).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("upload_invoice") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_customer_incidents).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("customer_incidents") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_incidents).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("report_incidence") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_who_in).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("who_is_in") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_qr_reader).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("qr_reader") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_my_card).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("my_card") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_product_to_stock).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("product_to_stock") ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_chrono).setVisibility(sharedPreferences.getStringSet("shortcuts", new HashSet<>()).contains("chrono") ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the message recipient caches. One request for all users (business null) rebuilds
     * allMessageUsers; the list is emptied before the success check, so an unsuccessful reply
     * leaves it empty. Then the per-business map is reset and one request is sent per supervised
     * or working business, each reply storing a fresh list under its id.
     */
    public void requestAllUsers() {

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    DataStore dataStore = DataStore.getInstance();
                    dataStore.allMessageUsers = new ArrayList<>();
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("users");
                        for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                            User mUser = JSONParser.parseUser(jsonArray.getJSONObject(jsonIndex));
                            dataStore.allMessageUsers.add(mUser);
                        }
                    }

                } catch (Exception ex) {
                }
            }

            @Override
            public void requestDidFailed(String error) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).messagesAllUsers(null);

        try {
            DataStore.getInstance().allMessageUsersByBusiness = new HashMap<>();
            for (Business business : SharedPreferencesHelper.supervisedOrWorkingBusinesses()) {
                // Copied into a local so each anonymous listener captures the id of its own
                // business.
                long businessId = business.id;
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                    }

                    @Override
                    public void requestDidFinishOK(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);

                            DataStore dataStore = DataStore.getInstance();
                            if (jsonObject.optBoolean("success")) {
                                JSONArray jsonArray = jsonObject.optJSONArray("users");
                                // The list is created only on success, so a failed business has no
                                // key in the map rather than an empty list.
                                dataStore.allMessageUsersByBusiness.put(businessId, new ArrayList<>());
                                for (int jsonIndex = 0; jsonIndex < jsonArray.length(); jsonIndex++) {
                                    User mUser = JSONParser.parseUser(jsonArray.getJSONObject(jsonIndex));
                                    dataStore.allMessageUsersByBusiness.get(businessId).add(mUser);
                                }
                            }

                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void requestDidFailed(String error) {

                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).messagesAllUsers(businessId);
            }

        } catch (Exception ex) {

        }

    }

    public void dashboard() {
        onItemSelected(null);
        setFragment("dashboard", DashboardFragment.newInstance(true), false);
    }

    public void requestToolbarNotifications() {
        requestToolbarNotifications(false);
    }

    /**
     * Fetches the notification summary for the selected profile and rebinds the badge and lists.
     * With showModal it also opens the popup in main_container as soon as the data arrives.
     * Network failures are ignored; a bad body is printed.
     */
    public void requestToolbarNotifications(boolean showModal) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String data) {
                try {
                    mPopupNotificationsData = new JSONObject(data);
                    bindNotificationsData(mPopupNotificationsData);

                    if (showModal) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        popupNotificationFragment = PopupNotificationFragment.newInstance(numberUnreadNotifications, popupNotifications);

                        transaction.add(R.id.main_container, popupNotificationFragment);
                        transaction.commit();

                        findViewById(R.id.main_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.main_container).setTop(0);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).notificationsModalIndex(sharedPreferences.getString("selected_profile", ""));
    }

    /**
     * Stores the raw response under the preference key specianDays unless it carries an error key.
     * It then clears ContextResourceHelper's cached special days and reloads them, so later reads
     * see the new data.
     */
    public void requestSpecialDays() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    if (!jsonObject.has("error")) {
                        sharedPreferences.edit().putString("specianDays", data).commit();
                        ContextResourceHelper.setSpecialDays(null);
                        ContextResourceHelper.getSpecialDays(MainActivity.this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).getSpecialDays();

    }

    /**
     * Reads the unread count and the notifications, which may arrive as an array or as a single
     * object. A single object becomes a one-item list. Any failure, including null data after a
     * restore without saved data, is swallowed and leaves the old badge state.
     */
    private void bindNotificationsData(JSONObject data) throws JSONException {
        try {

            numberUnreadNotifications = data.getInt("numberUnreadNotifications");

            notifications = new ArrayList<>();
            popupNotifications = new ArrayList<>();

            Object notificationsObject = data.get("notifications");
            if (notificationsObject instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) notificationsObject;
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    notifications.add(JSONParser.parseNotification(jsonObject));
                }
            } else {
                notifications.add(JSONParser.parseNotification((JSONObject) notificationsObject));
            }
            // Selecting the button switches it to the principal colour through the ColorStateList
            // built in onCreate. Example: 3 unread gives the principal colour; 0 gives
            // checkInColorOff.
            popupNotifications = notifications;
            ((Button) mToolbar.findViewById(R.id.bt_tb_notifications)).setSelected(numberUnreadNotifications > 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Employees who are admins, or hold a supervisor or coordinator timetable role, go straight to
     * the full notification screen. Everyone else toggles the popup: it is added when
     * main_container is hidden, and otherwise the open popup gets onItemSelected(null).
     */
    public void notificationClick(View view) {
        hideKeyboard(MainActivity.this);

        boolean isCustomer = SharedPreferencesHelper.isCustomerMode();

        if (!isCustomer) {
            Employee me = null;
            try {
                // A missing employee entry parses from the empty object; a parse error leaves me
                // null, which counts as neither admin nor coordinator.
                me = JSONParser.parseEmployee(new JSONObject(sharedPreferences.getString("employee", "{}")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean isAdmin = me != null && me.isAdmin;

            boolean isCoordinator = false;
            for (TimetableRole role : me != null ? me.timetableRoles : new ArrayList<TimetableRole>()) {
                if (role.key.equals("supervisor")) {
                    isCoordinator = true;
                }
                if (role.key.equals("coordinator")) {
                    isCoordinator = true;
                }
            }

            if (isAdmin || isCoordinator) {
                onCheckAllSelected();

                return;
            }
        }

        if (findViewById(R.id.main_container).getVisibility() == View.GONE) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            popupNotificationFragment = PopupNotificationFragment.newInstance(numberUnreadNotifications, popupNotifications);
            transaction.add(R.id.main_container, popupNotificationFragment);
            transaction.commit();

            findViewById(R.id.main_container).setVisibility(View.VISIBLE);
            findViewById(R.id.main_container).setTop(0);
        } else {
            popupNotificationFragment.onItemSelected(null);
        }
    }

    /**
     * Opens the full notification screen, and for check-in reminders also the check-in dialog in
     * forgotten-punch-out mode when it is an OUT reminder dated today.
     */
    @Override
    public void onNewNotificationClick(Bundle extras) {
        onCheckAllSelected();
        if ("checkin_reminder".equals(extras.getString("type"))) {
            showCheckInDialog(isForgottenCheckInNotification(extras));
        }
    }

    /**
     * True only for an OUT reminder whose date falls on today's day of the year. Example: an OUT
     * reminder dated today gives true; an IN reminder, a past day, or a missing or unparsable date
     * gives false.
     */
    public boolean isForgottenCheckInNotification(Bundle extras) {
        boolean forgetPunchOut = false;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(CheckInAlertHelper.parseDate(extras.getString("date")));

            forgetPunchOut = "OUT".equals(extras.getString("check_in_type")) && calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        } catch (Exception ex) {
        }
        return forgetPunchOut;
    }

    /**
     * Ignores the chosen notification. It hides main_container and removes the popup fragment if
     * one is attached.
     */
    @Override
    public void onItemSelected(Notification notification) {
        findViewById(R.id.main_container).setVisibility(View.GONE);
        if (popupNotificationFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.remove(popupNotificationFragment);
            popupNotificationFragment = null;
            transaction.commit();
        }
    }

    /**
     * Closes the popup, then opens the notification screen, always under the NotificationsFragment
     * class name as key. Customers and ordinary employees get NotificationsFragment; supervisors
     * and admins get the manager web notifications page.
     */
    @Override
    public void onCheckAllSelected() {
        onItemSelected(null);
        if (SharedPreferencesHelper.isCustomerMode()) {
            setFragment(NotificationsFragment.class.getName(), NotificationsFragment.newInstance(), false);
        } else if (SharedPreferencesHelper.isSupervisorOrAdmin()) {
            WebFragment webFragment = WebFragment.newInstance(
                    "https://manager.webapp.example" + (SharedPreferencesHelper.isCustomerMode() ? "/notifications/customer_index" : "/notifications")
            );
            setFragment(NotificationsFragment.class.getName(), webFragment, false);
        } else {
            setFragment(NotificationsFragment.class.getName(), NotificationsFragment.newInstance(), false);
        }
    }

    /**
     * The popup data is stored as a JSON string because a Bundle cannot hold a JSONObject.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("key", mKey);
        outState.putString("class", mClass);

        if (mPopupNotificationsData != null) {
            outState.putString("popup_notifications_data", mPopupNotificationsData.toString());
        }
    }


    /**
     * Forwards the push to BaseActivity and the current fragment, marks the notification button at
     * once, and re-fetches the counts so the popup data catches up.
     */
    @Override
    public void onNotificationReceived(Bundle extras) {
        super.onNotificationReceived(extras);
        getCurrentFragment().onNotificationReceived(extras);

        requestToolbarNotifications();
        ((Button) mToolbar.findViewById(R.id.bt_tb_notifications)).setSelected(true);
    }

    /**
     * An intent with a title extra, a tapped notification, opens the notification screen.
     * Otherwise the activity's current intent decides: its checkin flag opens the check-in dialog,
     * and without it onLoginOk reruns the post-login routing, reloading the dashboard.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getStringExtra("title") != null) {
            onCheckAllSelected();
        } else {
            if (getIntent().getBooleanExtra("checkin", false)) {
                showCheckInDialog(isForgottenCheckInNotification(getIntent().getExtras()));
            } else {
                onLoginOk();
            }
        }
    }


    /**
     * Registers the check-in reminder receiver both system-wide and with LocalBroadcastManager, so
     * alerts sent either way arrive. It replays any navigation parked by a failed commit and
     * refreshes the check-in buttons. Employees with location services on start location updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter activityFilter = new IntentFilter();
        activityFilter.addAction(getPackageName() + ".CHECKIN_ALERT");
        registerReceiver(onCheckinReminder, activityFilter);
        localBroadcastManager.registerReceiver(onCheckinReminder, activityFilter);

        Button mButton = ((Button) mToolbar.findViewById(R.id.bt_tb_menu));
        mButton.setTextColor(ContextResourceHelper.getPrincipalColor(getBaseContext()));

        if (mPending) {
            setFragment(mKey, mFragment, mAdd);
            mPending = false;
        }

        checkCheckInButtonVisibility();
        if (SharedPreferencesHelper.isEmployeeMode() && GoogleLocationApiHelper.locationServicesEnabled(this)) {
            startLocation(false);
        }

    }

    /**
     * Lets BaseActivity handle the fix first, then passes it to every attached fragment that
     * implements MyLocationListener.
     */
    @Override
    public void updateLocation(Location location) {
        super.updateLocation(location);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof MyLocationListener) {
                ((MyLocationListener) fragment).updateLocation(location);
            }
        }
    }

    /**
     * Sends location errors to the same MyLocationListener fragments; BaseActivity is not called
     * here.
     */
    @Override
    public void updateLocationFailed(String error) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof MyLocationListener) {
                ((MyLocationListener) fragment).updateLocationFailed(error);
            }
        }
    }

    /**
     * Returns the last BaseFragment in the FragmentManager's list, normally the most recently
     * added one, or null when none is attached.
     */
    private BaseFragment getCurrentFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        Fragment visibleFragment = null;

        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof BaseFragment) {
                visibleFragment = fragment;
            }
        }

        return (BaseFragment) visibleFragment;
    }


    /**
     * The colour state list set first is replaced by a solid colour for every status. The result:
     * IN gives checkInColorOn, OUT gives checkInColorOff, REPORTED_PUNCH_IN_OUT_INCIDENT gives
     * rosy_pink, and anything else, including PAUSED and LATE_ARRIVAL, gives checkInColorPaused.
     */
    public void updateCheckInStatus(String status) {
        Button checkInButton = (Button) mToolbar.findViewById(R.id.bt_tb_check_in);
        checkInButton.setTextColor(ContextCompat.getColorStateList(this, "LATE_ARRIVAL".equals(status) || "REPORTED_PUNCH_IN_OUT_INCIDENT".equals(status) ?
                R.color.toolbar_check_in_alert_text_color : R.color.toolbar_check_in_text_color));
        if ("IN".equals(status)) {
            checkInButton.setTextColor(this.getResources().getColor(R.color.checkInColorOn));
        } else if ("OUT".equals(status)) {
            checkInButton.setTextColor(this.getResources().getColor(R.color.checkInColorOff));
        } else if ("REPORTED_PUNCH_IN_OUT_INCIDENT".equals(status)) {
            checkInButton.setTextColor(this.getResources().getColor(R.color.rosy_pink));
        } else {
            checkInButton.setTextColor(this.getResources().getColor(R.color.checkInColorPaused));
        }
    }

    /**
     * Same status-to-colour mapping as updateCheckInStatus, applied to the customer check-in
     * button.
     */
    public void updateCustomerCheckInStatus(String status) {
        Button customerCheckInButton = (Button) mToolbar.findViewById(R.id.bt_tb_check_in_customer);
        customerCheckInButton.setTextColor(ContextCompat.getColorStateList(this, "LATE_ARRIVAL".equals(status) || "REPORTED_PUNCH_IN_OUT_INCIDENT".equals(status) ?
                R.color.toolbar_check_in_alert_text_color : R.color.toolbar_check_in_text_color));
        if ("IN".equals(status)) {
            customerCheckInButton.setTextColor(this.getResources().getColor(R.color.checkInColorOn));
        } else if ("OUT".equals(status)) {
            customerCheckInButton.setTextColor(this.getResources().getColor(R.color.checkInColorOff));
        } else if ("REPORTED_PUNCH_IN_OUT_INCIDENT".equals(status)) {
            customerCheckInButton.setTextColor(this.getResources().getColor(R.color.rosy_pink));
        } else {
            customerCheckInButton.setTextColor(this.getResources().getColor(R.color.checkInColorPaused));
        }
    }

    /**
     * Shown when a punch could not be sent. The pending request travels as JSON to the retry
     * dialog.
     */
    public void onPunchInRetry(String json) {
        CheckInNoConnectionFragment checkInNoConnectionFragment = CheckInNoConnectionFragment.newInstance(json);
        checkInNoConnectionFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN_NO_CONNECTION);
    }

    /**
     * Customer counterpart; retry carries the attempt count into the dialog.
     */
    public void onCustomerCheckInRetry(String json, int retry) {
        CustomerCheckInNoConnectionFragment customerCheckInNoConnectionFragment = CustomerCheckInNoConnectionFragment.newInstance(json, retry);
        customerCheckInNoConnectionFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CUSTOMER_CHECK_IN_NO_CONNECTION);
    }

    public void onReportCheckinIncident() {
        CheckInIncidentFragment checkInIncidentFragment = new CheckInIncidentFragment();
        checkInIncidentFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN_REPORT_INCIDENT);
    }

    /**
     * Picks the dialog for a session. PT sessions open the editor, started with the session's
     * start date as yyyy-MM-dd. Group sessions open the check list. A session that has not yet
     * ended, has no bookings, and has no conflicts or only session_not_started opens the info
     * dialog. Everything else opens the conflict dialog over a mock fragment. Example: an ended
     * session with no conflicts goes to the conflict dialog.
     */
    public void onSessionInfo(Session session) {
        if (session.isPtSession) {
            // SimpleDateFormat uses the device's default locale and time zone, so the date is the
            // local calendar day of session.start.
            UpdatePtSessionFragment.newInstance(session, new SimpleDateFormat("yyyy-MM-dd").format(session.start), new UpdatePtSessionFragment.UpdateExpenseFragmentListener() {
                @Override
                public void onClose(UpdatePtSessionFragment editSessionFragment) {
                    editSessionFragment.dismiss();
                    onPopupClose();
                }

                @Override
                public void onSessionUpdated(UpdatePtSessionFragment editSessionFragment) {
                    editSessionFragment.dismiss();
                    refreshChangedSession();
                }
            }).show(getSupportFragmentManager(), FRAGMENT_TAG_SESSION_MODAL);
        } else if (session.type.equals("GroupSession")) {
            GroupSessionCheckListFragment.newInstance(session, new GroupSessionCheckListFragment.GroupSessionCheckListFragmentListener() {
                @Override
                public void onCloseClick(GroupSessionCheckListFragment groupSessionInfoFragment) {
                    refreshChangedSession();
                    onPopupClose();
                }
            }).show(getSupportFragmentManager(), FRAGMENT_TAG_SESSION_MODAL);
        } else if (session.end.getTime() > System.currentTimeMillis() && (session.conflicts.size() == 0 ||
                (session.conflicts.size() == 1 && "session_not_started".equals(session.conflicts.get(0).name))) && (session.bookings == null || session.bookings.size == 0)) {
            SessionInfoFragment.newInstance(session, new SessionInfoFragment.SessionInfoListener() {
                @Override
                public void onCloseClick(SessionInfoFragment sessionInfoFragment) {
                    refreshChangedSession();
                    onPopupClose();
                }

                @Override
                public void onSessionChanged(SessionInfoFragment sessionInfoFragment, Session session) {
                    refreshChangedSession();
                }

                @Override
                public void onRequestHours(SessionInfoFragment sessionInfoFragment) {
                    // Requesting hours pushes the permissions screen on the back stack, so back
                    // returns to the current screen, then closes the info dialog.
                    setFragment("permissions", PermissionsFragment.newInstance(), true);
                    sessionInfoFragment.dismiss();
                }
            }).show(getSupportFragmentManager(), FRAGMENT_TAG_SESSION_MODAL);
        } else {
            SessionConflictFragment sessionConflictFragment = SessionConflictFragment.newInstance(session, new SessionConflictFragment.SessionInfoListener() {
                @Override
                public void onCloseClick(SessionConflictFragment sessionInfoFragment) {
                    refreshChangedSession();
                    onPopupClose();
                    removeMockFragment();
                }

                @Override
                public void onSessionChanged(SessionConflictFragment sessionInfoFragment, Session session) {
                    refreshChangedSession();
                }
            });
            // The mock fragment is added before the dialog and removed in onCloseClick, so it sits
            // under the conflict dialog only while it is open.
            addMockFragment();
            sessionConflictFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_SESSION_MODAL);
        }
    }

    /**
     * Each BaseFragment refreshes on its own. An exception in one is swallowed so the rest still
     * refresh.
     */
    private void refreshChangedSession() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                try {
                    ((BaseFragment) fragment).refreshData();
                } catch (Exception e) {
                }
            }
        }

    }

    public void onCheckInInvalidToken() {
        CheckInTokenErrorFragment checkInTokenErrorFragment = new CheckInTokenErrorFragment();
        checkInTokenErrorFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CHECK_IN_ERROR_FRAGMENT);
    }

    /**
     * Removes the no-connection retry dialog by its tag through a fragment transaction.
     */
    public void onPunchInRetryClose() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_CHECK_IN_NO_CONNECTION);
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commit();
    }

    /**
     * Removes the customer retry dialog by its tag.
     */
    public void onCustomerCheckInRetryClose() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_CUSTOMER_CHECK_IN_NO_CONNECTION);
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commit();
    }

    public void onCheckInErrorTokenClosed() {
        onPopupClose();
    }

    /**
     * Asks for the employee's punch status. A true paused flag wins over the reported value, so a
     * paused employee gets the paused colour. A body without status is printed and ignored.
     */
    public void refreshCheckInStatus() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data).getJSONObject("status");
                    updateCheckInStatus(jsonObject.optBoolean("paused", false) ? "PAUSED" : jsonObject.getString("value"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String e) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).punchInStatus();
    }

    /**
     * Looks up each modal tag and dismisses whatever BaseDialogFragment it finds, ignoring dismiss
     * errors per dialog, then hides the popup view. Any other failure ends the method quietly.
     */
    public void onPopupClose() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (String tag : new String[]{FRAGMENT_TAG_CHECK_IN_ERROR_FRAGMENT,
                    FRAGMENT_TAG_CHECK_IN,
                    FRAGMENT_TAG_CHECK_IN_NO_CONNECTION,
                    FRAGMENT_TAG_CHRONOS,
                    FRAGMENT_TAG_MY_CARD,
                    FRAGMENT_TAG_CUSTOMER_CHECK_IN_NO_CONNECTION,
                    FRAGMENT_TAG_CUSTOMER_CHECK_IN_NO_CONNECTION,
                    FRAGMENT_TAG_CHECK_IN,
                    FRAGMENT_TAG_CHECK_IN_REPORT_INCIDENT,
                    FRAGMENT_TAG_SESSION_MODAL,
                    FRAGMENT_TAG_WHO_IS_IN,
                    FRAGMENT_TAG_DIALOG,
                    FRAGMENT_TAG_ADD_INCIDENT,
                    FRAGMENT_TAG_FORM,
                    FRAGMENT_TAG_CONFIGURE_ORDER,
                    FRAGMENT_TAG_ADD_EXTRA_LINE,
                    FRAGMENT_TAG_MAP,
                    FRAGMENT_TAG_GEO,
                    FRAGMENT_TAG_SIGN,
                    FRAGMENT_TAG_RATING
            }) {
                Fragment dialogFragment = fragmentManager.findFragmentByTag(tag);
                if (dialogFragment != null && dialogFragment instanceof BaseDialogFragment) {
                    try {
                        ((BaseDialogFragment) dialogFragment).dismiss();
                    } catch (Exception e) {
                    }
                }
            }

            transaction.commit();
            findViewById(R.id.popup).setVisibility(View.GONE);

            transaction.commit();
            findViewById(R.id.popup).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    public void onNextSessionsClick() {
        setFragment("customer_sessions", CustomerSessionsFragment.newInstance(), false);
    }

    public void showCalendarGrid() {
        // Pushed on the back stack by reflection, so back returns to the previous permissions
        // screen.
        setFragment("calendar_grid", PermissionsCalendarGridFragment.class.getName(), true);
    }

    public void showCalendarList(CalendarDay calendarDay) {
        // Shows the list for the tapped day's year and month, also pushed on the back stack.
        setFragment("calendar_list", PermissionsCalendarListFragment.newInstance(calendarDay.getYear(), calendarDay.getMonth()), true);
    }

    /**
     * Holidays are confirmed first. PLP days are only offered after that confirmation, and are
     * shown directly when there are no holidays. With both lists empty nothing is shown.
     */
    public void onPermissionConfirm(List<CalendarDay> holidays, List<CalendarDay> plps) {
        if (holidays.size() > 0) {
            PermissionsConfirmFragment.newInstance("", holidays, new PermissionsConfirmFragment.PermissionsEditListener() {
                @Override
                public void onCloseClick(PermissionsConfirmFragment dialogFragment) {
                    dialogFragment.dismiss();
                }

                @Override
                public void onOnConfirmed(PermissionsConfirmFragment dialogFragment) {
                    if (plps.size() > 0) {
                        PermissionsConfirmPlpFragment.newInstance("", plps, new PermissionsConfirmPlpFragment.PermissionsEditListener() {
                            @Override
                            public void onCloseClick(PermissionsConfirmPlpFragment dialogFragment) {
                                dialogFragment.dismiss();
                            }

                            @Override
                            public void onConfirmed(PermissionsConfirmPlpFragment dialogFragment) {
                                dialogFragment.dismiss();
                            }
                        }).show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
                    }
                }
            }).show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
        } else if (plps.size() > 0) {
            PermissionsConfirmPlpFragment.newInstance("", plps, new PermissionsConfirmPlpFragment.PermissionsEditListener() {
                @Override
                public void onCloseClick(PermissionsConfirmPlpFragment dialogFragment) {
                    dialogFragment.dismiss();
                }

                @Override
                public void onConfirmed(PermissionsConfirmPlpFragment dialogFragment) {
                    dialogFragment.dismiss();
                }
            }).show(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
        }
    }


    /**
     * Undoes both registrations made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(onCheckinReminder);
        unregisterReceiver(onCheckinReminder);
    }

    /**
     * Searches the selected profile's employee or customer profiles, by mode, for the first menu
     * item whose menuItemId equals id. It returns the manager base address plus that item's url.
     * Example: an item reports with url /reports gives the base address followed by /reports. Any
     * missing key or profile ends in the catch and returns null.
     */
    private String urlForMenuItem(String id) {
        String result = null;
        try {
            if (SharedPreferencesHelper.isEmployeeMode()) {
                JSONArray employeeProfiles = new JSONObject(sharedPreferences.getString("user_profiles", "{}"))
                        .optJSONObject(sharedPreferences.getString("selected_profile", null)).optJSONArray("employee_profiles");
                for (int index = 0; index < employeeProfiles.length(); index++) {
                    JSONObject employeeProfile = employeeProfiles.getJSONObject(index);
                    JSONArray menuItems = employeeProfile.getJSONObject("profile").getJSONObject("menu").getJSONArray("menuItems");

                    for (int menuItemsIndex = 0; menuItemsIndex < menuItems.length(); menuItemsIndex++) {
                        if (menuItems.getJSONObject(menuItemsIndex).getString("menuItemId").equals(id)) {
                            return "https://manager.webapp.example" + menuItems.getJSONObject(menuItemsIndex).getString("url");
                        }
                    }
                }
            } else {
                JSONArray customerProfiles = new JSONObject(sharedPreferences.getString("user_profiles", "{}"))
                        .optJSONObject(sharedPreferences.getString("selected_profile", null)).optJSONArray("customer_profiles");
                for (int index = 0; index < customerProfiles.length(); index++) {
                    JSONObject customerProfile = customerProfiles.getJSONObject(index);
                    JSONArray menuItems = customerProfile.getJSONObject("profile").getJSONObject("menu").getJSONArray("menuItems");

                    for (int menuItemsIndex = 0; menuItemsIndex < menuItems.length(); menuItemsIndex++) {
                        if (menuItems.getJSONObject(menuItemsIndex).getString("menuItemId").equals(id)) {
                            return "https://manager.webapp.example" + menuItems.getJSONObject(menuItemsIndex).getString("url");
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return result;
    }

    public void goToMyBookings() {
        setFragment("customer_bookings", CustomerBookingsFragment.newInstance(true), false);
    }

    /**
     * A background-location grant for a logged-in user starts the App-level integration that
     * onLoginOk could not start earlier.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BACKGROUND_LOCATION_ACCESS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && SharedPreferencesHelper.getUserId() != 0) {
            App.getInstance().initEverou(this);
        }
    }

    /**
     * Hides the overlay and spinner shown by loadProfileDashboard, which also lets menuClick open
     * the menu again.
     */
    public void dashboardUpdated() {
        findViewById(R.id.v_processing).setVisibility(View.GONE);
        findViewById(R.id.login_progress).setVisibility(View.GONE);
    }

    /**
     * Detaches the install listener, so flexible-update state changes no longer reach this
     * activity after it stops until the next update check registers one again.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeInstallStateUpdateListener();
    }
}
