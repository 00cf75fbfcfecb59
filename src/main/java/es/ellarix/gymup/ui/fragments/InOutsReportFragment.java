/*
 * Shows one day's check-in/check-out report for a business. It has a paged list of employees with
 * their punches, a row of counters that also work as filters, a business selector, a text search
 * and a day picker. Each change of counter, business, search text or day sets offset to 0 and
 * calls requestData, which then sends a new query. Scrolling the outer view to its very bottom
 * calls requestData with the current offset to fetch the next page. The fields currentDay, state,
 * offset, mFilter and mSelectedBusiness build every request, and each response replaces or extends
 * checkInsData, which feeds the adapter and the counter texts.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CheckInsData;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.model.InOutsResponse;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.InOutsReportAdapter;
import es.ellarix.gymup.ui.adapter.OnInOutsReportFragmentInteractionListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A fragment built through newInstance; all of its wiring happens in onViewCreated, and every data
 * load goes through requestData.
 */
public class InOutsReportFragment extends BaseFragment {

    /**
     * Callback supplied to newInstance; this class only stores it and never calls onClose itself.
     */
    public interface InOutsReportFragmentListener {
        void onClose(InOutsReportFragment fragment);
    }

    /**
     * Set directly on the instance by newInstance rather than through an arguments bundle.
     */
    InOutsReportFragmentListener mListener;
    private InOutsReportAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Report for the current query. The first page replaces the whole object, and later pages
     * append their rows to its checkInsData list, so the counters other than the three copied on
     * each response keep the first page's values.
     */
    private InOutsResponse checkInsData;
    /**
     * Rows requested per call, sent as the page size together with offset.
     */
    private static final int PAGE_SIZE = 16;
    /**
     * Number of rows already loaded for the current query; 0 means a fresh query whose response
     * replaces the list. After each successful response it becomes the total list size, so two
     * full pages give 32.
     */
    private int offset = 0;
    private TextView mTvBusinessArrow;
    private GymupCalendar gymupCalendar;
    private TextView mTvMonth;
    private TextView mTvWeek;
    private Button mBtLastSelectedBusiness;
    private CustomButton btCalendarPickerPrev;
    private CustomButton btCalendarPickerNext;
    private ViewGroup mVgBusinessSelectorOptions;
    private ViewGroup mVgBusiness;
    private TextView mTvBusiness;
    private TextView mTvPermissionEmployees;
    private TextView mTvIncidentEmployees;
    private TextView mTvPermissionEmployeesLabel;
    private TextView mTvIncidentEmployeesLabel;
    private TextView mTvNoActivityEmployees;
    private TextView mTvNoActivityEmployeesLabel;
    private TextView mTvActivityEmployees;
    private TextView mTvActivityEmployeesLabel;
    private TextView mTvWorkingEmployees;
    private TextView mTvWorkingEmployeesLabel;
    private TextView mTvOutEmployees;
    private TextView mTvOutEmployeesLabel;
    private TextView mTvLateArrivalEmployees;
    private TextView mTvLateArrivalEmployeesLabel;
    private TextView mTvEarlyLeaveEmployees;
    private TextView mTvEarlyLeaveEmployeesLabel;
    private ViewGroup mLaIncidentEmployees;
    private ViewGroup mLaPermissionEmployees;
    private ViewGroup mLaActivityEmployees;
    private ViewGroup mLaNoActivityEmployees;
    private ViewGroup mLaWorkingEmployees;
    private ViewGroup mLaOutEmployees;
    private ViewGroup mLaLateArrivalEmployees;
    private ViewGroup mLaEarlyLeaveEmployees;
    /**
     * Guard against overlapping scroll-triggered loads. Only the scroll listener sets it, and both
     * the success and failure callbacks clear it.
     */
    private boolean requestingData = false;
    /**
     * Recomputed on each successful response: it is false when the last page held no rows, and
     * then scrolling to the bottom stops fetching.
     */
    private boolean moreData = true;
    private Business mSelectedBusiness;
    /**
     * Day the report shows; it starts at today and only setDates changes it. Each request sends
     * its date in seconds.
     */
    CalendarDay currentDay = CalendarDay.today();
    /**
     * The epoch seconds of currentDay's date, written by setDates.
     */
    private long mTimetableStart;
    /**
     * Search text sent with every request. It stays null until the first search action and is kept
     * across business, day and counter changes.
     */
    private String mFilter;
    /**
     * Filter codes sent as the state parameter of the request. STATE_ALL means no counter is
     * selected, and each other value matches the counter view whose click handler sets it.
     */
    private final static int STATE_ALL = 0;
    private final static int STATE_WORKING_EMPLOYEES = 1;
    private final static int STATE_PERMISSION_EMPLOYEES = 2;
    private final static int STATE_INCIDENT_EMPLOYEES = 3;
    private final static int STATE_OUT_EMPLOYEES = 4;
    private final static int STATE_ACTIVITY_EMPLOYEES = 5;
    private final static int STATE_WITHOUT_ACTIVITY_EMPLOYEES = 6;
    private final static int STATE_LATE_ARRIVAL_EMPLOYEES = 7;
    private final static int STATE_EARLY_LEAVE_EMPLOYEES = 8;
    /**
     * Current counter filter; the counter click handlers and resetState are the only writers.
     */
    private int state = STATE_ALL;
    private JSONObject data;
    /**
     * Listener of the current query. A request at offset 0 replaces it, and any response that
     * arrives for an older listener is ignored by the identity check in requestDidFinishOK.
     */
    private HttpClient.HttpClientListener mClientListener;
    /**
     * Businesses offered in the selector; the first one is the default selection.
     */
    private List<Business> businesses;
    private SharedPreferences sharedPreferences;

    /**
     * Creates the fragment and stores the close listener on the new instance.
     */
    public static InOutsReportFragment newInstance(InOutsReportFragmentListener listener) {
        InOutsReportFragment fragment = new InOutsReportFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and keeps only the list view here; every other view is looked up in
     * onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_outs_report, container, false);
        mRecyclerView = view.findViewById(R.id.rv_in_outs_report);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Wires the list, scroll paging, counters, business selector, search, day buttons and
     * calendar, and then posts the first load. The load is posted rather than called, so it runs
     * after this method returns and all counter views that the response handler writes are
     * assigned by then.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Takes the first business as the default. If the helper throws or the list is empty, the
        // exception is swallowed and mSelectedBusiness keeps its previous value.
        try {
            businesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
            mSelectedBusiness = businesses.get(0);
        } catch (Exception exception) {
        }

        // The list sits inside the NestedScrollView with id sv. Its own nested scrolling is turned
        // off, so the outer view scrolls, and paging is driven by that view's scroll listener.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
        });

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, R.drawable.permission_divider));

        // The adapter starts with an empty list. Each successful response later calls
        // setPunchLimit and setList on it.
        mAdapter = new InOutsReportAdapter(new ArrayList<>(), 0L, new OnInOutsReportFragmentInteractionListener() {
            @Override
            public void onItemSelected(CheckInsData item) {
                // Opens the detail screen for the tapped row's user on the day currently shown.
                // The cast requires the host activity to be MainActivity.
                InOutReportsDetailFragment fragment = InOutReportsDetailFragment.newInstance(item.user.id, currentDay.getDate());

                ((MainActivity) getActivity()).setFragment("in_out_detail", fragment, true);
            }

            @Override
            public void showMap(CheckInsData item) {
                // Builds one map icon for each punch whose latitudeIn is neither null nor 0.0;
                // other punches are skipped. For example, three punches where one has latitudeIn
                // 0.0 yield two icons. Only the entry latitude is checked, and the exit
                // coordinates are copied as they are.
                List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> icons = new ArrayList<>();
                for(CheckInsData.InOut inOut : item.inOuts) {
                    if (inOut.latitudeIn != null && inOut.latitudeIn != 0.0d) {
                        Checkin.InOutsReport.Report.Data.InOutsIconsInfo inOutsIconsInfo = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo();
                        inOutsIconsInfo.deviceInfo = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo.DeviceInfo();
                        inOutsIconsInfo.deviceInfo.iconClass = "punch_in_out_geolocation";
                        inOutsIconsInfo.deviceInfo.dataPosition = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo.DeviceInfo.DataPosition();
                        inOutsIconsInfo.deviceInfo.dataPosition.latitudeIn = inOut.latitudeIn;
                        inOutsIconsInfo.deviceInfo.dataPosition.latitudeOut = inOut.latitudeOut;
                        inOutsIconsInfo.deviceInfo.dataPosition.longitudeIn = inOut.longitudeIn;
                        inOutsIconsInfo.deviceInfo.dataPosition.longitudeOut = inOut.longitudeOut;
                        icons.add(inOutsIconsInfo);
                    }
                }
                // The dialog closes itself through its own listener; nothing in this fragment
                // reacts to the close.
                CheckInMapDialogFragment checkInMapDialogFragment = CheckInMapDialogFragment.newInstance(icons, new CheckInMapDialogFragment.CheckInMapDialogFragmentListener() {
                    @Override
                    public void onClose(CheckInMapDialogFragment fragment) {
                        fragment.dismiss();
                    }
                });

                checkInMapDialogFragment.show(getParentFragmentManager(), "map");
            }

            // Left empty because the outer scroll view's listener handles paging instead of the
            // adapter.
            @Override
            public void onLastItemReached() {
            }
        });

        NestedScrollView nestedScrollView = (NestedScrollView) getView().findViewById(R.id.sv);

        // Fires a page load only when the last child's bottom equals the visible bottom edge
        // exactly, more data is expected, and no scroll load is running. For example, a child
        // bottom of 2400, a height of 800 and a scrollY of 1600 give a diff of 0 and trigger a
        // load. The la_notifications_ip indicator is shown here, and both callbacks hide it again.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Calculate the difference between the bottom of the scroll view and the visible area
            int diff = (nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1).getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));
            if (diff == 0 && moreData && !requestingData)
            {
                // Element scrolled to bottom
                requestingData = true;
                getView().findViewById(R.id.la_notifications_ip).setVisibility(View.VISIBLE);
                requestData();
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // Loads the first page with offset 0, the default business, STATE_ALL and no filter.
        view.post(this::requestData);

        mTvPermissionEmployees = getView().findViewById(R.id.tv_in_outs_report_permission_employees);
        mTvNoActivityEmployees = getView().findViewById(R.id.tv_in_outs_report_no_activity_employees);
        mTvActivityEmployees = getView().findViewById(R.id.tv_in_outs_report_activity_employees);
        mTvPermissionEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_permission_employees_label);
        mTvNoActivityEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_no_activity_employees_label);
        mTvActivityEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_activity_employees_label);
        mLaPermissionEmployees = getView().findViewById(R.id.la_in_outs_report_permission_employees);
        mTvIncidentEmployees = getView().findViewById(R.id.tv_in_outs_report_check_in_out_incidents);
        mTvIncidentEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_check_in_out_incidents_label);
        mLaIncidentEmployees = getView().findViewById(R.id.la_in_outs_report_check_in_out_incidents);
        mTvLateArrivalEmployees = getView().findViewById(R.id.tv_in_outs_report_late_arrival_employees);
        mTvLateArrivalEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_late_arrival_employees_label);
        mLaLateArrivalEmployees = getView().findViewById(R.id.la_in_outs_report_late_arrival_employees);
        mTvEarlyLeaveEmployees = getView().findViewById(R.id.tv_in_outs_report_early_leave_employees);
        mTvEarlyLeaveEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_early_leave_employees_label);
        mLaEarlyLeaveEmployees = getView().findViewById(R.id.la_in_outs_report_early_leave_employees);
        mTvWorkingEmployees = getView().findViewById(R.id.tv_in_outs_report_working_employees);
        mTvWorkingEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_working_employees_label);
        mLaWorkingEmployees = getView().findViewById(R.id.la_in_outs_report_working_employees);
        mTvOutEmployees = getView().findViewById(R.id.tv_in_outs_report_out_employees);
        mTvOutEmployeesLabel = getView().findViewById(R.id.tv_in_outs_report_out_employees_label);
        mLaOutEmployees = getView().findViewById(R.id.la_in_outs_report_out_employees);
        // Full white tint marks the selected counter. The single empty state set matches every
        // view state, so the color applies in all states.
        ColorStateList tintDefault = new ColorStateList( new int[][]{ new int[]{ } }, new int[]{ ContextCompat.getColor(getContext(),R.color.white) });
        // Semi-transparent white tint for the counters that are not selected.
        ColorStateList tintNegative = new ColorStateList( new int[][]{ new int[]{ } }, new int[]{ Color.parseColor("#77ffffff") });

        // Each counter works as a toggle. A first click makes it the only full-opacity, full-tint
        // counter and sets its state code, while a second click on the same counter calls
        // resetState to return to STATE_ALL. Either way, offset goes back to 0 and the list is
        // reloaded. The seven handlers below follow this same pattern for their own state code.
        mLaPermissionEmployees.setOnClickListener(v -> {
            if (state != STATE_PERMISSION_EMPLOYEES) {
                state = STATE_PERMISSION_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintDefault);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(1f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(1f);
                mTvPermissionEmployeesLabel.setAlpha(1f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            // Resetting offset makes the response replace the list instead of appending to the
            // previous filter's rows.
            offset = 0;
            requestData();
        });

        // Same toggle as above, for STATE_WORKING_EMPLOYEES.
        mLaWorkingEmployees.setOnClickListener(v -> {
            if (state != STATE_WORKING_EMPLOYEES) {
                state = STATE_WORKING_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintDefault);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(1f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(1f);
                mTvWorkingEmployeesLabel.setAlpha(1f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Same toggle, for STATE_OUT_EMPLOYEES.
        mLaOutEmployees.setOnClickListener(v -> {
            if (state != STATE_OUT_EMPLOYEES) {
                state = STATE_OUT_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintDefault);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(1f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(1f);
                mTvOutEmployeesLabel.setAlpha(1f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Same toggle, for STATE_LATE_ARRIVAL_EMPLOYEES.
        mLaLateArrivalEmployees.setOnClickListener(v -> {
            if (state != STATE_LATE_ARRIVAL_EMPLOYEES) {
                state = STATE_LATE_ARRIVAL_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintDefault);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(1f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(1f);
                mTvLateArrivalEmployeesLabel.setAlpha(1f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Same toggle, for STATE_EARLY_LEAVE_EMPLOYEES.
        mLaEarlyLeaveEmployees.setOnClickListener(v -> {
            if (state != STATE_EARLY_LEAVE_EMPLOYEES) {
                state = STATE_EARLY_LEAVE_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintDefault);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(1f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(1f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(1f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Same toggle, for STATE_INCIDENT_EMPLOYEES.
        mLaIncidentEmployees.setOnClickListener(v -> {
            if (state != STATE_INCIDENT_EMPLOYEES) {
                state = STATE_INCIDENT_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintDefault);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(1f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(1f);
                mTvIncidentEmployeesLabel.setAlpha(1f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Assigned here, after the earlier handlers that use it were registered. Those lambdas
        // read the field when clicked, not when created, so they see this value as long as no
        // click comes before onViewCreated ends.
        mLaActivityEmployees = getView().findViewById(R.id.la_in_outs_report_activity_employees);
        // Same toggle, for STATE_ACTIVITY_EMPLOYEES.
        mLaActivityEmployees.setOnClickListener(v -> {
            if (state != STATE_ACTIVITY_EMPLOYEES) {
                state = STATE_ACTIVITY_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintDefault);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintNegative);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(1f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(.5f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(.5f);
                mTvNoActivityEmployeesLabel.setAlpha(.5f);
                mTvActivityEmployees.setAlpha(1f);
                mTvActivityEmployeesLabel.setAlpha(1f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        // Assigned late for the same reason as mLaActivityEmployees above.
        mLaNoActivityEmployees = getView().findViewById(R.id.la_in_outs_report_no_activity_employees);
        // Same toggle, for STATE_WITHOUT_ACTIVITY_EMPLOYEES.
        mLaNoActivityEmployees.setOnClickListener(v -> {
            if (state != STATE_WITHOUT_ACTIVITY_EMPLOYEES) {
                state = STATE_WITHOUT_ACTIVITY_EMPLOYEES;
                mLaActivityEmployees.setBackgroundTintList(tintNegative);
                mLaPermissionEmployees.setBackgroundTintList(tintNegative);
                mLaNoActivityEmployees.setBackgroundTintList(tintDefault);
                mLaIncidentEmployees.setBackgroundTintList(tintNegative);
                mLaLateArrivalEmployees.setBackgroundTintList(tintNegative);
                mLaEarlyLeaveEmployees.setBackgroundTintList(tintNegative);
                mLaWorkingEmployees.setBackgroundTintList(tintNegative);
                mLaOutEmployees.setBackgroundTintList(tintNegative);

                mLaActivityEmployees.setAlpha(.5f);
                mLaPermissionEmployees.setAlpha(.5f);
                mLaNoActivityEmployees.setAlpha(1f);
                mLaIncidentEmployees.setAlpha(.5f);
                mLaEarlyLeaveEmployees.setAlpha(.5f);
                mLaLateArrivalEmployees.setAlpha(.5f);
                mLaWorkingEmployees.setAlpha(.5f);
                mLaOutEmployees.setAlpha(.5f);
                mTvPermissionEmployees.setAlpha(.5f);
                mTvPermissionEmployeesLabel.setAlpha(.5f);
                mTvIncidentEmployees.setAlpha(.5f);
                mTvIncidentEmployeesLabel.setAlpha(.5f);
                mTvLateArrivalEmployees.setAlpha(.5f);
                mTvLateArrivalEmployeesLabel.setAlpha(.5f);
                mTvEarlyLeaveEmployees.setAlpha(.5f);
                mTvEarlyLeaveEmployeesLabel.setAlpha(.5f);
                mTvNoActivityEmployees.setAlpha(1f);
                mTvNoActivityEmployeesLabel.setAlpha(1f);
                mTvActivityEmployees.setAlpha(.5f);
                mTvActivityEmployeesLabel.setAlpha(.5f);
                mTvWorkingEmployees.setAlpha(.5f);
                mTvWorkingEmployeesLabel.setAlpha(.5f);
                mTvOutEmployees.setAlpha(.5f);
                mTvOutEmployeesLabel.setAlpha(.5f);
            } else {
                resetState();
            }
            offset = 0;
            requestData();
        });

        mTvBusinessArrow = getView().findViewById(R.id.tv_in_outs_report_business_arrow);
        mTvBusiness = getView().findViewById(R.id.tv_in_outs_report_business);

        ViewGroup mVgBusinessSelector = getView().findViewById(R.id.la_in_outs_report_business_selector);
        // The selector only appears when there are at least two businesses to choose from.
        mVgBusinessSelector.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);

        if (businesses.size() >= 1) {
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
            mTvBusiness.setText(mSelectedBusiness.name);
        }

        mVgBusinessSelectorOptions = getView().findViewById(R.id.la_in_outs_report_business_selector_options);

        // Adds one option button for each business. The tag holds the Business itself, so the
        // click handler can read the chosen business back from the view.
        for (int i = 0; i< businesses.size(); i++) {
            Business business = businesses.get(i);
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            CustomButton mBtBusiness = item.findViewById(R.id.bt_item_business_selector);
            mBtBusiness.setText(business.name);
            mBtBusiness.setTag(business);
            mBtBusiness.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // The default business's button starts selected.
            mBtBusiness.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
            if (business.id == mSelectedBusiness.id) {
                mBtLastSelectedBusiness = mBtBusiness;
            }
            mVgBusinessSelectorOptions.addView(item);

            // Moves the selected mark from the previous button to this one, closes the option
            // list, resets the arrow and reloads from offset 0. The counter filter and search text
            // are kept.
            mBtBusiness.setOnClickListener(v -> {
                if (mBtLastSelectedBusiness != null) {
                    mBtLastSelectedBusiness.setSelected(false);
                }
                mBtBusiness.setSelected(true);
                mBtLastSelectedBusiness = mBtBusiness;

                mSelectedBusiness = (Business) v.getTag();

                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(mSelectedBusiness.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                offset = 0;
                requestData();
            });
        }
        mVgBusinessSelectorOptions = getView().findViewById(R.id.la_in_outs_report_business_selector_options);
        mVgBusiness = getView().findViewById(R.id.la_in_outs_report_business_selector);
        mVgBusiness.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);

        // Toggles the option list and flips the arrow text between up and down to match.
        mVgBusiness.setOnClickListener(v -> {
            if (mVgBusinessSelectorOptions.getVisibility() == View.GONE) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
            }
        });

        // Only the keyboard's search action is handled. It stores the text as the filter, reloads
        // from offset 0 and hides the keyboard. Other actions return false, so their default
        // handling still runs.
        EditText etSearch = getView().findViewById(R.id.et_in_outs_report_search);
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                offset = 0;
                mFilter = v.getText().toString();
                requestData();

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                return true;
            }
            return false;
        });

        mTvBusiness.setText(mSelectedBusiness.name);
        mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));

        // The calendar overlay opens from the picker. It closes when it is tapped, or half a
        // second after a date is picked.
        View l = view.findViewById(R.id.la_in_outs_report_calendar_container);
        view.findViewById(R.id.la_in_outs_report_calendar_picker).setOnClickListener(v -> {
            l.setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_in_outs_report_triangle).setVisibility(View.VISIBLE);

        });

        btCalendarPickerPrev = view.findViewById(R.id.bt_calendar_picker_prev);
        // Steps currentDay back one day, clears the counter filter and reloads from offset 0.
        // After this step back, the next button is enabled and shown at full opacity.
        btCalendarPickerPrev.setOnClickListener(v -> {
            Calendar cal = currentDay.getCalendar();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            setDates(CalendarDay.from(cal));
            resetState();
            offset = 0;
            requestData();
            btCalendarPickerNext.setEnabled(true);
            btCalendarPickerNext.setAlpha(1f);
        });
        ContextResourceHelper.prepareCustomButton(getContext(), btCalendarPickerPrev);
        btCalendarPickerNext = view.findViewById(R.id.bt_calendar_picker_next);
        // Steps one day forward and reloads. The next button stays enabled only while the new day
        // is not today, so moving from yesterday to today disables it and dims it to 0.4.
        btCalendarPickerNext.setOnClickListener(v -> {
            Calendar cal = currentDay.getCalendar();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            setDates(CalendarDay.from(cal));
            resetState();
            offset = 0;
            requestData();
            btCalendarPickerNext.setEnabled(!currentDay.equals(CalendarDay.today()));
            btCalendarPickerNext.setAlpha(btCalendarPickerNext.isEnabled() ? 1f : 0.4f);

        });
        // Starts disabled because the initial day is today, and the calendar's maximum date is
        // also today.
        btCalendarPickerNext.setEnabled(false);
        btCalendarPickerNext.setAlpha(0.4f);
        l.setOnClickListener(v -> {
            l.setVisibility(View.GONE);
            view.findViewById(R.id.iv_in_outs_report_triangle).setVisibility(View.GONE);
        });

        gymupCalendar = view.findViewById(R.id.v_in_outs_report_calendar);
        gymupCalendar.setDecorateSelectedWeek(false);
        // Caps the calendar at today, which matches the check in onDateSelected.
        gymupCalendar.setMaxDate(CalendarDay.today().getCalendar(), true);
        gymupCalendar.setCurrentDate(new Date());

        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Ignores dates later than today. For accepted dates, the next button is enabled
                // only when the date is strictly before today.
                if (date.getCalendar().getTimeInMillis() <= CalendarDay.today().getCalendar().getTimeInMillis())
                {
                    btCalendarPickerNext.setEnabled(date.getDate().getTime() < CalendarDay.today().getDate().getTime());
                    btCalendarPickerNext.setAlpha(btCalendarPickerNext.isEnabled() ? 1f : 0.4f);
                    setDates(date);
                    // Waits 500 ms before closing the overlay and reloading. currentDay changes
                    // immediately through setDates, but the request is delayed.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // The view can be destroyed during the delay, so the callback stops
                            // rather than touch missing views.
                            if (getView() == null) {
                                return;
                            }
                            getView().findViewById(R.id.la_in_outs_report_calendar_container).setVisibility(View.GONE);
                            getView().findViewById(R.id.iv_in_outs_report_triangle).setVisibility(View.GONE);
                            resetState();
                            offset = 0;
                            requestData();

                        }
                    }.start();


                }
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
            }
        });

        mTvWeek = view.findViewById(R.id.tv_in_outs_report_week);
        mTvMonth = view.findViewById(R.id.tv_in_outs_report_month);
        // This must come after mTvWeek, mTvMonth and gymupCalendar are assigned, because setDates
        // writes to all three.
        setDates(CalendarDay.from(Calendar.getInstance()));
        // Tints the overlay's triangle with the principal color from ContextResourceHelper.
        view.findViewById(R.id.iv_in_outs_report_triangle).setBackgroundTintList(new ColorStateList( new int[][]{ new int[]{ } }, new int[]{ ContextResourceHelper.getPrincipalColor(getContext()) }));
    }

    /**
     * Returns to STATE_ALL, gives every counter the full white tint and full opacity, and moves
     * the calendar back to currentDay. It does not reset offset or load data, so callers do both
     * themselves.
     */
    private void resetState() {
        ColorStateList tintResetted = new ColorStateList( new int[][]{ new int[]{ } }, new int[]{ ContextCompat.getColor(getContext(),R.color.white) });
        state = STATE_ALL;

        mLaActivityEmployees.setBackgroundTintList(tintResetted);
        mLaPermissionEmployees.setBackgroundTintList(tintResetted);
        mLaNoActivityEmployees.setBackgroundTintList(tintResetted);
        mLaIncidentEmployees.setBackgroundTintList(tintResetted);
        mLaLateArrivalEmployees.setBackgroundTintList(tintResetted);
        mLaEarlyLeaveEmployees.setBackgroundTintList(tintResetted);
        mLaWorkingEmployees.setBackgroundTintList(tintResetted);
        mLaOutEmployees.setBackgroundTintList(tintResetted);

        mLaActivityEmployees.setAlpha(1f);
        mLaPermissionEmployees.setAlpha(1f);
        mLaNoActivityEmployees.setAlpha(1f);
        mLaIncidentEmployees.setAlpha(1f);
        mLaLateArrivalEmployees.setAlpha(1f);
        mLaEarlyLeaveEmployees.setAlpha(1f);
        mLaWorkingEmployees.setAlpha(1f);
        mLaOutEmployees.setAlpha(1f);
        mTvPermissionEmployees.setAlpha(1f);
        mTvPermissionEmployeesLabel.setAlpha(1f);
        mTvIncidentEmployees.setAlpha(1f);
        mTvIncidentEmployeesLabel.setAlpha(1f);
        mTvLateArrivalEmployees.setAlpha(1f);
        mTvLateArrivalEmployeesLabel.setAlpha(1f);
        mTvEarlyLeaveEmployees.setAlpha(1f);
        mTvEarlyLeaveEmployeesLabel.setAlpha(1f);
        mTvNoActivityEmployees.setAlpha(1f);
        mTvNoActivityEmployeesLabel.setAlpha(1f);
        mTvActivityEmployees.setAlpha(1f);
        mTvActivityEmployeesLabel.setAlpha(1f);
        mTvWorkingEmployees.setAlpha(1f);
        mTvWorkingEmployeesLabel.setAlpha(1f);
        mTvOutEmployees.setAlpha(1f);
        mTvOutEmployeesLabel.setAlpha(1f);

        gymupCalendar.setCurrentDate(currentDay);
    }

    /**
     * At offset 0, this creates a new listener, which makes any response still in flight for the
     * previous query stale. Later pages reuse the same listener, so their responses are accepted.
     * The request carries the day in seconds, the state code, the page size, the offset, the
     * business id and the search text.
     */
    private void requestData() {
        if (offset == 0) {
            mClientListener = new HttpClient.HttpClientListener() {

                @Override
                public void requestDidStart() {
                    // The full progress dialog only appears for a first page; page loads use the
                    // la_notifications_ip indicator instead.
                    if (offset == 0) showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String s) {
                    // The guard and indicator are cleared before the stale check, so a superseded
                    // response still frees scroll paging.
                    requestingData = false;
                    if (getView() != null) getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                    if (mClientListener != this) return;
                    try {
                        JSONObject object = new JSONObject(s);
                        InOutsResponse response = JSONParser.parseInOutsReports(object);
                        // Appends when this response is a later page. For example, with offset 16,
                        // a page of 16 rows makes the list 32 long.
                        if (offset > 0) {
                            InOutsReportFragment.this.checkInsData.checkInsData.addAll(response.checkInsData);
                        } else {
                            InOutsReportFragment.this.checkInsData = response;
                        }
                        // Only these three counters are refreshed from later pages; the other
                        // counters keep the values of the first page.
                        InOutsReportFragment.this.checkInsData.permissionEmployees = response.permissionEmployees;
                        InOutsReportFragment.this.checkInsData.outEmployees = response.outEmployees;
                        InOutsReportFragment.this.checkInsData.workingEmployees = response.workingEmployees;
                        mTvActivityEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.activityEmployees));
                        mAdapter.setPunchLimit(InOutsReportFragment.this.checkInsData.punchInLimit);
                        mAdapter.setList(InOutsReportFragment.this.checkInsData.checkInsData);

                        // Working and out counters only show for today. Activity and no-activity
                        // counters only show for past days, and the remaining counters show when
                        // their count is above zero.
                        mLaWorkingEmployees.setVisibility(currentDay.equals(CalendarDay.today()) ? View.VISIBLE : View.GONE);
                        mLaOutEmployees.setVisibility(currentDay.equals(CalendarDay.today()) ? View.VISIBLE : View.GONE);
                        mLaActivityEmployees.setVisibility(!currentDay.equals(CalendarDay.today()) ? View.VISIBLE : View.GONE);
                        mLaNoActivityEmployees.setVisibility(!currentDay.equals(CalendarDay.today())? View.VISIBLE : View.GONE);
                        mLaIncidentEmployees.setVisibility(InOutsReportFragment.this.checkInsData.inOutIncidents > 0 ? View.VISIBLE : View.GONE);
                        mLaPermissionEmployees.setVisibility(InOutsReportFragment.this.checkInsData.permissionEmployees > 0 ? View.VISIBLE : View.GONE);
                        mLaLateArrivalEmployees.setVisibility(InOutsReportFragment.this.checkInsData.lateArrivalEmployees > 0 ? View.VISIBLE : View.GONE);
                        mLaEarlyLeaveEmployees.setVisibility(InOutsReportFragment.this.checkInsData.earlyLeaveEmployees > 0 ? View.VISIBLE : View.GONE);



                        mTvIncidentEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.inOutIncidents));
                        mTvPermissionEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.permissionEmployees));
                        mTvNoActivityEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.withoutActivityEmployees));
                        mTvActivityEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.activityEmployees));
                        mTvWorkingEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.workingEmployees));
                        mTvOutEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.outEmployees));
                        mTvLateArrivalEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.lateArrivalEmployees));
                        mTvEarlyLeaveEmployees.setText(String.valueOf(InOutsReportFragment.this.checkInsData.earlyLeaveEmployees));

                        // The next page starts after every row loaded so far.
                        offset = InOutsReportFragment.this.checkInsData.checkInsData.size();
                        // Any non-empty page keeps paging on, including a short one. For example,
                        // a page of 5 still sets true, and the next scroll makes one more request
                        // that returns 0 rows and turns paging off.
                        moreData = response.checkInsData.size() > 0;

                        if (InOutsReportFragment.this.checkInsData.permissionEmployees == 0) {
                            getView().findViewById(R.id.la_in_outs_report_permission_employees).setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.la_in_outs_report_permission_employees).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                    showProgressDialog(false);
                }

                @Override
                public void requestDidFailed(String s) {
                    // Failures have no stale check. They clear the scroll guard and hide both
                    // indicators, and any exception, for example from a missing view, is
                    // swallowed.
                    try {
                        requestingData = false;
                        showProgressDialog(false);
                        getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }

                @Override
                public boolean shouldAbort() {
                    // Requests are never aborted from this side.
                    return false;
                }

            };
        }
        // The date is sent in seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
        new HttpClient(mClientListener).inOutsReportsList(
                currentDay.getDate().getTime()/1000,
                state,
                PAGE_SIZE,
                offset,
                mSelectedBusiness.id,
                mFilter
        );
    }


    /**
     * Reloads from offset 0 and keeps the day, counter filter, business and search text.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        offset = 0;
        requestData();
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Makes the date the current day and updates the header and calendar. The header reads as the
     * two-digit day plus a separator dot colored with picker_date_separator. For example, day 7
     * gives "07 ·", with the dot at index 3 and a span covering index 3 to 4. The month label is
     * the full month name in the default locale.
     */
    private void setDates(CalendarDay date) {
        this.currentDay = date;
        mTimetableStart = date.getDate().getTime()/1000;

        String dayMonth = String.format(new SimpleDateFormat("dd \u00b7").format(date.getDate()));
        SpannableString spannableString = new SpannableString(dayMonth);
        spannableString.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.picker_date_separator)),
                dayMonth.indexOf("\u00b7") /* start */,
                dayMonth.indexOf("\u00b7") + 1 /* end */,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        mTvWeek.setText(spannableString);
        mTvMonth.setText(new SimpleDateFormat("MMMM").format(currentDay.getDate()));
        gymupCalendar.setSelectedDay(currentDay.getCalendar());
        gymupCalendar.setCurrentDate(currentDay);
    }

}
