/*
 * Shows an admin timetable of sessions for one business, either one day across the business or one
 * week in one room, with pickers for business, room, day or week, a text filter and a dialog for
 * creating a session. Adapter row 0 is a filter header that every list given to the adapter keeps
 * at its front, followed by day header rows and session rows built by bindSessions. Date changes
 * go through setDate or setDates, which write mTimetableStart and mTimetableEnd before requestData
 * reads them, and equal bounds mean day mode. requestData parses the response into mSessions,
 * which applyFilter later narrows without a new request.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.AssignableUserToSpecialSession;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.EmptyDay;
import es.ellarix.gymup.model.Room;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.adapter.AdminSessionAdapter;
import es.ellarix.gymup.ui.adapter.OnAdminSessionsFragmentInteractionListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for the progress dialog and the refresh and back hooks overridden below.
 */
public class AdminSessionsFragment extends BaseFragment {

    private RecyclerView mRvSessions;
    private AdminSessionAdapter mAdapter;
    private TextView mTvMonth;
    private TextView mTvWeek;
    private Business mSelectedBusiness;
    private Room mSelectedRoom;

    /**
     * The tag of this container holds the room button currently marked selected, so the next pick
     * can clear it.
     */
    private ViewGroup mVgRoomSelectorOptions;

    /**
     * The tag of this container holds the business button currently marked selected, read and
     * replaced by each business click.
     */
    private ViewGroup mVgBusinessSelectorOptions;
    private ScrollView mSvRoomSelectorOptions;
    private View mVCalendarTriangle;

    /**
     * Filled in onCreateView, where its first entry becomes the selected business; with more than
     * one entry the dropdowns are pushed down in a posted layout pass.
     */
    private List<Business> mBusinesses = new ArrayList<>();
    /**
     * Final list whose contents are cleared and refilled whenever a response carries assignable
     * users; when it is non-empty, day headers are marked as creatable, and the list goes to the
     * creation dialog.
     */
    private final List<AssignableUserToSpecialSession> mUsers = new ArrayList<>();

    /**
     * Day string in yyyy-MM-dd form mapped to that day's sessions; a null key holds a day-mode
     * list that gets no day header. Rebuilt on each successful response, and read by
     * filterSessions.
     */
    Map<String, List<Session>> mSessions = new HashMap<>();
    /**
     * Range bounds in epoch seconds, written only by setDate and setDates. Equal values mean day
     * mode, which requestData and requestRooms both test.
     */
    long mTimetableStart;
    long mTimetableEnd;

    private GymupCalendar gymupCalendar;//calendario
    private View calendarContainer;
    private SharedPreferences sharedPreferences;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments from it.
     */
    public static AdminSessionsFragment newInstance() {
        AdminSessionsFragment fragment = new AdminSessionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * NFD splits each accented letter into a base letter and combining marks, the regex drops the
     * marks, and the result is lowercased, so "Ábc" becomes "abc". filterSessions applies this to
     * both sides so case and accents don't affect a match.
     */
    public static String stripAccents(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").toLowerCase();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Last parsed response, read back through AdminSessionsFragment.this.data inside requestData,
     * where a local list has the same name.
     */
    JSONObject data = null;
    /**
     * The day the view centres on; prev, next, day and week actions all step or rebuild from this
     * value, not from the stored range.
     */
    CalendarDay currentDay = CalendarDay.today();
    private List<Room> mRooms = new ArrayList<>();
    /**
     * Passed as the last argument of adminEventSessions, and reset to false on every successful
     * response.
     */
    private boolean mFetchUsers = false;
    /**
     * Read by the layout manager below; a dropdown sets it to false while open, which stops
     * vertical scrolling of the list, and closing it sets it back to true.
     */
    private boolean isScrollEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_sessions, container, false);
         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        mRvSessions = view.findViewById(R.id.rv_admin_sessions_sessions);


        // canScrollVertically is checked on every scroll, so toggling isScrollEnabled takes effect
        // at once without replacing the layout manager.
        mRvSessions.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return isScrollEnabled && super.canScrollVertically();
            }
        });
        mBusinesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
        // With an empty list mSelectedBusiness stays null, and requestRooms and requestData then
        // return at once.
        if (mBusinesses.size() > 0) {

            mSelectedBusiness = mBusinesses.get(0);
        }
        List<AdminSessionAdapter.SessionAdapterItem> initData = new ArrayList<>();

        // Header row that starts in day mode; its start and end are placeholders until setDate
        // below replaces them.
        AdminSessionAdapter.SessionAdapterItem selectBusinessFilter = new AdminSessionAdapter.SessionAdapterItem();
        selectBusinessFilter.room = "";
        selectBusinessFilter.roomUncollapsed = false;
        selectBusinessFilter.isDaySelection = true;
        selectBusinessFilter.start = Calendar.getInstance();
        selectBusinessFilter.end = Calendar.getInstance();
        if (mSelectedBusiness != null) {

            selectBusinessFilter.business = mSelectedBusiness.name;
        }
        selectBusinessFilter.businesses = mBusinesses;

        initData.add(selectBusinessFilter);

        // Must run before setDate and any collapse call, since they all read and change row 0 of
        // mAdapter.
        prepareAdapter(initData);

        mVCalendarTriangle = view.findViewById(R.id.iv_admin_sessions_calendar_triangle);
        // A single empty state set matches every view state, so the triangle shows the principal
        // color whatever its state.
        mVCalendarTriangle.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext())
                }

        ));

        calendarContainer = view.findViewById(R.id.la_admin_sessions_calendar_container);
        // Tapping the container outside the calendar closes the room dropdown and hides the
        // calendar and its triangle.
        calendarContainer.setOnClickListener((View v) -> {
            collapseRoomSelector();
            calendarContainer.setVisibility(View.GONE);
            view.findViewById(R.id.iv_admin_sessions_triangle).setVisibility(View.GONE);
        });
        gymupCalendar = view.findViewById(R.id.v_admin_sessions_calendar);
        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull  MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Row 0's mode decides the range: day mode keeps the picked day, week mode expands
                // it to the week that contains it.
                if (mAdapter.getItem(0).isDaySelection) {
                    setDate(date);
                } else {
                    setDates(date);
                }
                // One-shot 500 ms timer that keeps the calendar open briefly after a pick before
                // it is hidden and data is reloaded; onTick does nothing, and the null check skips
                // the work if the view is already gone.
                new CountDownTimer(500, 500) {
                    public void onTick(long millisUntilFinished) {


                    }

                    public void onFinish() {
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_admin_sessions_calendar_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.iv_admin_sessions_triangle).setVisibility(View.GONE);
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(@NonNull  MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });
        // Sets today's range and header dates; it needs mAdapter, so it comes after
        // prepareAdapter.
        setDate(CalendarDay.from(Calendar.getInstance()));

        mVgBusinessSelectorOptions = view.findViewById(R.id.la_admin_sessions_business_selector_options);

        mSvRoomSelectorOptions = view.findViewById(R.id.sv_admin_sessions_room_selector_options);
        mVgRoomSelectorOptions = view.findViewById(R.id.la_admin_sessions_room_selector_options);


        // One button per business, each tagged with its Business so the click handler can read it
        // back.
        for (int i = 0; i < mBusinesses.size(); i++) {
            Business business = mBusinesses.get(i);
            View inflate = inflater.inflate(
                    R.layout.item_business_selector,
                    null,
                    true
            );
            Button btBusinessOption = (CustomButton) inflate.findViewById(R.id.bt_item_business_selector);
            btBusinessOption.setText(business.name);
            btBusinessOption.setTag(business);
            mVgBusinessSelectorOptions.addView(inflate);
            Drawable bg = ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext());

            btBusinessOption.setBackground(bg);
            // mSelectedBusiness is non-null here, since the loop only runs when the list has
            // entries and the first one was selected.
            btBusinessOption.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
            if (business.id.longValue() == mSelectedBusiness.id.longValue()) {
                mVgBusinessSelectorOptions.setTag(btBusinessOption);
            }
            // Moves the selected mark to this button, updates the header label, then reloads rooms
            // with a progress dialog and with pushRequest set, so sessions are requested once the
            // rooms arrive.
            btBusinessOption.setOnClickListener((View btn) -> {
                if (mVgBusinessSelectorOptions.getTag() != null) {
                    ((Button) mVgBusinessSelectorOptions.getTag()).setSelected(false);
                }
                btBusinessOption.setSelected(true);
                mVgBusinessSelectorOptions.setTag(btBusinessOption);
                Business selectedBusiness = (Business) btn.getTag();
                mSelectedBusiness = selectedBusiness;
                collapseBusinessSelector();
                AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                item.business = selectedBusiness.name;
                mAdapter.notifyItemChanged(0, new Object());
                requestRooms(true, true);
            });
        }


        // With more than one business the business selector row takes extra space
        view.post(() -> {
            if (mBusinesses.size() > 1) {
                FrameLayout.LayoutParams roomOptionsLayoutParams = (FrameLayout.LayoutParams) mSvRoomSelectorOptions.getLayoutParams();
                // Converts 75 dp to pixels; at density 2.0 this adds 150 px to the top margin of
                // both the room options and the calendar triangle.
                roomOptionsLayoutParams.topMargin += (int) (75.0 * getContext().getResources().getDisplayMetrics().density);

                LinearLayout.LayoutParams triangleLayoutParams = (LinearLayout.LayoutParams) mVCalendarTriangle.getLayoutParams();
                triangleLayoutParams.topMargin += (int) (75.0 * getContext().getResources().getDisplayMetrics().density);
            }
        });

        return view;
    }

    /**
     * Hides the business options, clears the header flag and re-enables list scrolling, then
     * redraws row 0 so the header shows the closed state.
     */
    public void collapseBusinessSelector() {
        mRvSessions.scrollToPosition(0);
        mVgBusinessSelectorOptions.setVisibility(View.GONE);
        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.mBusinessUnCollapsed = false;
        isScrollEnabled = true;
        mAdapter.notifyItemChanged(0, new Object());
    }

    /**
     * Closes the room dropdown first, so only one dropdown is open at a time, and scrolls to the
     * top so the header sits under the options.
     */
    public void unCollapseBusinessSelector() {
        collapseRoomSelector();
        mRvSessions.scrollToPosition(0);
        mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.mBusinessUnCollapsed = true;
        isScrollEnabled = false;
        mAdapter.notifyItemChanged(0, new Object());
    }

    /**
     * Clears the header flag and hides the room options, giving scrolling back to the list.
     */
    public void collapseRoomSelector() {
        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.roomUncollapsed = false;
        mAdapter.notifyItemChanged(0, new Object());
        isScrollEnabled = true;
        mSvRoomSelectorOptions.setVisibility(View.GONE);
    }

    /**
     * Mirrors unCollapseBusinessSelector: the business dropdown is closed first and the room list
     * is reset to its top before it is shown.
     */
    public void unCollapseRoomsSelector() {
        collapseBusinessSelector();
        mSvRoomSelectorOptions.scrollTo(0, 0);
        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.roomUncollapsed = true;
        mAdapter.notifyItemChanged(0, new Object());
        isScrollEnabled = false;

        mSvRoomSelectorOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows from the cached mSessions with no network call, keeping the current header
     * as row 0. Any exception, such as a day key that fails to parse, leaves the displayed list as
     * it was.
     */
    private void applyFilter(String filterText) {
        try {
            Map<String, List<Session>> sessions = filterSessions(filterText);
            Map<String, List<Date>> specialDaysMap = ContextResourceHelper.getSpecialDays(getContext());
            List<AdminSessionAdapter.SessionAdapterItem> data = new ArrayList<>();
            AdminSessionAdapter.SessionAdapterItem sessionAdapterItem = mAdapter.getItem(0);
            data.add(sessionAdapterItem);
            bindSessions(specialDaysMap, sessions, data);
            mAdapter.setList(data);
        } catch (Exception e) {

        }

    }


    /**
     * Week mode: computes the range from the locale's first weekday through the end of the seventh
     * day, then syncs the calendar and the header dates.
     */
    private void setDates(CalendarDay currentDay) {
        this.currentDay = currentDay;
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        Calendar cDays = Calendar.getInstance();
        currentDay.copyTo(startTime);
        currentDay.copyTo(startTime);
        currentDay.copyTo(cDays);

        // Finds how many days to step back to the locale's first weekday. Wednesday (4) with a
        // Monday start (2) gives 2. A day numbered below the first weekday wraps around the
        // week, so 7 is added.
        int currentWeekDay = cDays.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = cDays.getFirstDayOfWeek();
        int diff = 0;
        if (currentWeekDay >= firstDayOfWeek) {
            diff = currentWeekDay - firstDayOfWeek;
        } else {
            diff = currentWeekDay - firstDayOfWeek + 7;
        }
        cDays.add(Calendar.DAY_OF_MONTH, -diff);

        // Resets the week start to local midnight before the zone offset is added.
        cDays.set(Calendar.HOUR_OF_DAY, 0);
        cDays.clear(Calendar.MINUTE);
        cDays.clear(Calendar.SECOND);
        cDays.clear(Calendar.MILLISECOND);

        // Shifts the stored start forward by the zone offset; at UTC+1 that is 3,600,000 ms, so
        // the start Calendar reads 01:00 local on the first day.
        TimeZone tz = startTime.getTimeZone();
        cDays.add(Calendar.MILLISECOND, tz.getOffset(startTime.getTimeInMillis()));


        // Built from the shifted start: adding 7 days, subtracting one minute and then the same
        // offset gives 23:59 local on the seventh day, so Monday 00:00 plus offset becomes Sunday
        // 23:59.
        endTime.setTime(cDays.getTime());
        endTime.add(Calendar.DAY_OF_MONTH, +6);
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        endTime.add(Calendar.MINUTE, -1);
        endTime.add(Calendar.MILLISECOND, -tz.getOffset(startTime.getTimeInMillis()));
        // Bounds are kept in epoch seconds. Anything reading them back as a Calendar must multiply
        // by 1000.
        mTimetableStart = cDays.getTimeInMillis() / 1000;
        mTimetableEnd = endTime.getTimeInMillis() / 1000;


        // The calendar highlights the week containing currentDay itself, not the computed start.
        Calendar selectedWeek = Calendar.getInstance();
        currentDay.copyTo(selectedWeek);
        gymupCalendar.setSelectedWeek(selectedWeek);

        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        // The header keeps these same Calendar objects for showing the range.
        item.start = cDays;
        item.end = endTime;
        mAdapter.notifyItemChanged(0, new Object());

    }

    /**
     * Day mode: start and end both become the midnight of the given day, shifted by the zone
     * offset as in setDates.
     */
    private void setDate(CalendarDay currentDay) {
        this.currentDay = currentDay;
        Calendar startTime = Calendar.getInstance();
        Calendar cDays = Calendar.getInstance();
        currentDay.copyTo(startTime);
        currentDay.copyTo(cDays);


        cDays.set(Calendar.HOUR_OF_DAY, 0);
        cDays.clear(Calendar.MINUTE);
        cDays.clear(Calendar.SECOND);
        cDays.clear(Calendar.MILLISECOND);

        TimeZone tz = startTime.getTimeZone();
        cDays.add(Calendar.MILLISECOND, tz.getOffset(startTime.getTimeInMillis()));


        // Equal bounds are the marker requestData uses to ask per business instead of per room.
        mTimetableStart = cDays.getTimeInMillis() / 1000;
        mTimetableEnd = cDays.getTimeInMillis() / 1000;


        gymupCalendar.setSelectedDay(this.currentDay.getCalendar());
        gymupCalendar.setCurrentDate(this.currentDay);

        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.start = cDays;
        // Start and end share one Calendar object in day mode.
        item.end = cDays;
        mAdapter.notifyItemChanged(0, new Object());

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);


        JSONObject data = null;
        if (bundle != null && bundle.containsKey("dashboard_data")) {
            try {
                // The saved dashboard data is parsed only when schedule_data is also present;
                // otherwise null is stored. Either way the data is fetched again.
                if (bundle.containsKey("schedule_data")) {
                    data = new JSONObject(
                            bundle.getString("dashboard_data")
                    );
                }
                this.data = data;
                requestData();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Fresh start with no saved state: today's range is set, rooms are loaded without a
            // dialog and without pushRequest, and sessions are requested directly, so both
            // requests run side by side.
            setDate(CalendarDay.today());
            gymupCalendar.setSelectedDay(CalendarDay.today().getCalendar());
            requestRooms(false, false);
            requestData();
        }
    }

    private void requestData() {
        requestData(true);
    }

    /**
     * showProgressBar controls the dialog for this request; pushRequest decides whether sessions
     * are reloaded once rooms arrive.
     */
    private void requestRooms(boolean showProgressBar, boolean pushRequest) {
        if (mSelectedBusiness == null) {
            return;
        }
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showProgressBar);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    // Replaced before parsing, so a response whose success flag is false leaves an
                    // empty room list and takes the no-rooms branch.
                    mRooms = new ArrayList<>();
                    JSONObject obj = new JSONObject(response);
                    boolean success = obj.getBoolean("success");
                    if (success) {
                        JSONArray rooms = obj.getJSONArray("rooms");
                        for (int i = 0; i < rooms.length(); i++) {
                            JSONObject jsonRoom = rooms.getJSONObject(i);
                            mRooms.add(JSONParser.parseRoom(jsonRoom));
                        }
                    }
                    // bindRooms also selects the first room; the assignment below picks the same
                    // room again.
                    bindRooms();
                    AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                    if (mRooms.size() > 0) {
                        mSelectedRoom = mRooms.get(0);
                        // Rooms exist, so a pushed reload is allowed in either mode; the dialog
                        // from this call stays up until that reload finishes.
                        if (pushRequest) {
                            requestData();
                        }
                        item.room = mSelectedRoom.title;
                    } else {
                        // Without a follow-up request, the progress dialog started for this
                        // call is hidden here.
                        mSelectedRoom = null;
                        item.room = "";
                        if (pushRequest && mTimetableStart == mTimetableEnd) {
                            requestData();
                        } else {
                            showProgressDialog(false);
                        }
                    }
                    mAdapter.notifyItemChanged(0, new Object());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Rooms are always fetched for the selected business's id.
        httpClient.eventSessionRooms(mSelectedBusiness.id);

    }

    /**
     * Rebuilds the room buttons from mRooms, selecting the first room and tagging the container
     * with its button.
     */
    private void bindRooms() {
        mVgRoomSelectorOptions.removeAllViews();
        if (mRooms.size() > 0) {
            this.mSelectedRoom = mRooms.get(0);
        }
        for (Room room : mRooms) {
            View inflate = getLayoutInflater().inflate(
                    R.layout.item_room_selector,
                    null,
                    true
            );
            Button btRoomOption = (CustomButton) inflate.findViewById(R.id.bt_item_room_selector);
            btRoomOption.setText(room.title);
            btRoomOption.setTag(room);
            mVgRoomSelectorOptions.addView(inflate);
            Drawable bg = ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext());

            btRoomOption.setBackground(bg);
            // mSelectedRoom is non-null here, since the loop only runs on a non-empty list whose
            // first entry was just selected.
            btRoomOption.setSelected(mSelectedRoom.id.longValue() == room.id.longValue());
            if (mSelectedRoom.id.longValue() == room.id.longValue()) {
                mVgRoomSelectorOptions.setTag(btRoomOption);
            }

            // Moves the selected mark, stores the room and updates the header label;
            // collapseRoomSelector then redraws row 0 before sessions are reloaded for the new
            // room.
            btRoomOption.setOnClickListener((View btn) -> {
                if (mVgRoomSelectorOptions.getTag() != null) {
                    ((Button) mVgRoomSelectorOptions.getTag()).setSelected(false);
                }
                btRoomOption.setSelected(true);
                mVgRoomSelectorOptions.setTag(btRoomOption);

                Room selectedRoom = (Room) btn.getTag();
                mSelectedRoom = selectedRoom;

                AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                item.room = selectedRoom.title;

                collapseRoomSelector();
                requestData();
            });
        }
    }

    /**
     * Asks for sessions in the current range and rebuilds all rows from the response; it does
     * nothing without a selected business.
     */
    private void requestData(boolean showProgressBar) {
        if (mSelectedBusiness == null) {
            return;
        }

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showProgressBar);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    // Hides the dialog before parsing, so a parse failure does not leave it
                    // showing.
                    showProgressDialog(false);
                    // The current header row is kept so it can be put back in front of the new
                    // rows.
                    final AdminSessionAdapter.SessionAdapterItem selectBusinessFilter = mAdapter.getItem(0);
                    mFetchUsers = false;

                    List<EmptyDay> emptyDays = new ArrayList<>();
                    Map<String, List<Date>> specialDaysMap = ContextResourceHelper.getSpecialDays(getContext());


                    // Stored on the field; the local list declared below has the same name, so
                    // later reads go through AdminSessionsFragment.this.data.
                    data = new JSONObject(response);
                    // optJSONArray yields null when the key is missing or not an array. Parsed
                    // users replace the contents of mUsers.
                    if (data.optJSONArray("assignable_users_to_special_session") != null) {
                        JSONArray jsonUsers = data.optJSONArray("assignable_users_to_special_session");
                        mUsers.clear();
                        for (int i = 0; i < jsonUsers.length(); i++) {
                            JSONObject jsonUser = jsonUsers.optJSONObject(i);
                            mUsers.add(
                                    JSONParser.parseAssignableUserToSpecialSession(jsonUser)
                            );
                        }
                    }

                    List<AdminSessionAdapter.SessionAdapterItem> data = new ArrayList<>();
                    // The response comes in two shapes: a plain array of sessions, or an object
                    // whose keys are days and whose values are arrays.
                    if (AdminSessionsFragment.this.data.get("userTimetableItems") instanceof JSONArray) {
                        JSONArray userTimetableItems = AdminSessionsFragment.this.data.getJSONArray("userTimetableItems");
                        mSessions.clear();
                        List<Session> sessions = parseSessionArray(userTimetableItems);

                        // With assignable users the flat list is keyed by currentDay formatted as
                        // yyyy-MM-dd, so bindSessions adds a day header that allows creation;
                        // without them the null key shows the sessions with no header.
                        if (mUsers.size() > 0) {
                            for (EmptyDay day : emptyDays) {
                                String formattedDay = new SimpleDateFormat("yyyy-MM-dd").format(day.start);
                                mSessions.put(formattedDay, new ArrayList<>());
                            }
                            String formattedDay = new SimpleDateFormat("yyyy-MM-dd").format(currentDay.getDate());
                            mSessions.put(formattedDay, sessions);
                        } else {
                            mSessions.put(null, sessions);
                        }
                        bindSessions(specialDaysMap, mSessions, data);
                    } else {
                        mSessions.clear();
                        // Each key is taken as a day string in yyyy-MM-dd form, since bindSessions
                        // parses keys with that pattern.
                        JSONObject userTimetableItems = AdminSessionsFragment.this.data.getJSONObject("userTimetableItems");
                        Iterator<String> days = userTimetableItems.keys();
                        while (days.hasNext()) {
                            String day = days.next();
                            JSONArray jsonSessions = userTimetableItems.getJSONArray(day);
                            List<Session> sessions = parseSessionArray(jsonSessions);
                            mSessions.put(day, sessions);
                        }

                        for (EmptyDay day : emptyDays) {
                            String formattedDay = new SimpleDateFormat("yyyy-MM-dd").format(day.start);
                            mSessions.put(formattedDay, new ArrayList<>());
                        }
                        bindSessions(specialDaysMap, mSessions, data);
                    }
                    // The header row is put back at the front, keeping it at index 0 as every
                    // other method expects.
                    data.add(0, selectBusinessFilter);
                    mAdapter.setList(data);

                } catch (
                        Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // A single day is requested per business, a week per room
        Long from = mTimetableStart;
        Long to = mTimetableEnd;
        Long businessId = mTimetableStart == mTimetableEnd ? mSelectedBusiness.id : null;
        // In week mode with no selected room the room id is sent as null.
        Long roomId = mTimetableStart != mTimetableEnd && mSelectedRoom != null ? mSelectedRoom.id : null;
        httpClient.adminEventSessions(
                from, to,
                businessId,
                roomId,
                mFetchUsers
        );
    }
    /**
     * Creates the adapter with the given rows and a listener that connects header actions and day
     * actions to this fragment, then attaches it to the list.
     */
    public void prepareAdapter(List<AdminSessionAdapter.SessionAdapterItem> data) {
        mAdapter = new AdminSessionAdapter(
                data,
                new OnAdminSessionsFragmentInteractionListener() {
                    @Override
                    public void onCreatePtSession(String day) {
                        // Reads mSelectedRoom, so a room must be selected; its id is narrowed to
                        // int and the current mUsers list is passed to the dialog.
                        AdminCreatePtSessionFragment.newInstance(
                                day,
                                Long.valueOf(mSelectedRoom.id).intValue(),
                                mUsers,
                                new AdminCreatePtSessionFragment.CreateExpenseFragmentListener() {

                                    @Override
                                    public void onClose(AdminCreatePtSessionFragment f) {

                                        f.dismiss();
                                    }

                                    @Override
                                    public void onSessionCreated(AdminCreatePtSessionFragment f) {
                                        // Hides the progress dialog and closes the dialog;
                                        // sessions are not reloaded here.
                                        showProgressDialog(false);
                                        f.dismiss();
                                    }
                                }

                        ).show(getParentFragmentManager(), "dialog");
                    }

                    @Override
                    public void onWeekClick() {
                        isScrollEnabled = true;
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        final ScrollView v = mSvRoomSelectorOptions;
                        v.setVisibility(View.GONE);
                        item.roomUncollapsed = false;
                        item.isDaySelection = false;
                        if (mSelectedRoom != null) {
                            item.room = mSelectedRoom.title;
                        }
                        mAdapter.notifyItemChanged(0, new Object());
                        setDates(currentDay);
                        gymupCalendar.setSelectedWeek(currentDay.getCalendar());
                        requestData();
                    }

                    @Override
                    public void onDayClick() {
                        isScrollEnabled = true;
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        final ScrollView v = mSvRoomSelectorOptions;
                        v.setVisibility(View.GONE);
                        item.roomUncollapsed = false;
                        item.isDaySelection = true;

                        mAdapter.notifyItemChanged(0, new Object());
                        setDate(currentDay);
                        gymupCalendar.setSelectedDay(currentDay.getCalendar());
                        requestData();
                    }

                    @Override
                    public void applyTextFilter(String filterText) {
                        applyFilter(filterText);
                    }

                    @Override
                    public void onCalendarPrevClick() {
                        isScrollEnabled = true;
                        final ScrollView v = mSvRoomSelectorOptions;
                        v.setVisibility(View.GONE);
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.roomUncollapsed = false;


                        mAdapter.notifyItemChanged(0, new Object());
                        // Day mode steps one day back and week mode seven; setDates then
                        // recomputes the week start from the new day.
                        if (mAdapter.getItem(0).isDaySelection) {

                            Calendar tmpStart = Calendar.getInstance();
                            // Stepping starts from currentDay, not from the stored range start,
                            // which holds the zone shift added in setDate/setDates.
                            currentDay.copyTo(tmpStart);
                            tmpStart.add(Calendar.DAY_OF_MONTH, -1);
                            CalendarDay prevDay = CalendarDay.from(tmpStart);
                            setDate(prevDay);
                        } else {
                            Calendar tmpStart = Calendar.getInstance();
                            currentDay.copyTo(tmpStart);
                            tmpStart.add(Calendar.DAY_OF_MONTH, -7);
                            CalendarDay prevDay = CalendarDay.from(tmpStart);
                            setDates(prevDay);
                        }

                        requestData();
                    }

                    @Override
                    public void onCalendarNextClick() {
                        isScrollEnabled = true;
                        final ScrollView v = mSvRoomSelectorOptions;
                        v.setVisibility(View.GONE);
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.roomUncollapsed = false;


                        mAdapter.notifyItemChanged(0, new Object());
                        // Day mode steps one day forward and week mode seven, from currentDay,
                        // before the range is rebuilt and data is reloaded.
                        if (mAdapter.getItem(0).isDaySelection) {

                            Calendar tmpStart = Calendar.getInstance();
                            currentDay.copyTo(tmpStart);
                            tmpStart.add(Calendar.DAY_OF_MONTH, 1);

                            CalendarDay nextDay = CalendarDay.from(tmpStart);
                            setDate(nextDay);
                        } else {
                            Calendar tmpStart = Calendar.getInstance();
                            currentDay.copyTo(tmpStart);
                            tmpStart.add(Calendar.DAY_OF_MONTH, 7);
                            CalendarDay nextDay = CalendarDay.from(tmpStart);
                            setDates(nextDay);
                        }
                        requestData();
                    }

                    @Override
                    public void onRoomSelectorClick() {
                        mRvSessions.scrollToPosition(0);
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        // Toggles the room dropdown; the flag read here is roomUncollapsed.
                        boolean roomUncollapsed = item.roomUncollapsed;
                        roomUncollapsed = !roomUncollapsed;
                        item.roomUncollapsed = roomUncollapsed;
                        if (roomUncollapsed) {
                            unCollapseRoomsSelector();
                        } else {
                            collapseRoomSelector();
                        }
                        mAdapter.notifyItemChanged(0, new Object());
                    }

                    @Override
                    public void onCalendarPickerClick() {
                        isScrollEnabled = true;
                        final ScrollView v = mSvRoomSelectorOptions;
                        v.setVisibility(View.GONE);
                        AdminSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.roomUncollapsed = false;
                        mAdapter.notifyItemChanged(0, new Object());
                        mRvSessions.scrollToPosition(0);
                        mVCalendarTriangle.setBackgroundTintList(new ColorStateList(
                                new int[][]{
                                        new int[]{}
                                },
                                new int[]{
                                        ContextResourceHelper.getPrincipalColor(getContext())
                                }

                        ));
                        ((LinearLayout.LayoutParams) mVCalendarTriangle.getLayoutParams()).leftMargin = mAdapter.getCalendarMarginLeft();
                        calendarContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onUnCollapseBusinessFilter() {
                        unCollapseBusinessSelector();
                    }

                    @Override
                    public void onCollapseBusinessFilter() {
                        collapseBusinessSelector();
                    }

                    @Override
                    public void onItemSelected(AdminSessionAdapter.SessionAdapterItem item) {
                    }
                }
        );
        mRvSessions.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated() {
    }

    /**
     * Appends a header row per day key followed by its session rows. Keys in yyyy-MM-dd form sort
     * the same as text and as dates, so days come out in order.
     */
    private void bindSessions(Map<String, List<Date>> specialDaysMap, Map<String, List<Session>> daysSessions, List<AdminSessionAdapter.SessionAdapterItem> data) throws Exception {
        List<String> keySet = new ArrayList<>(daysSessions.keySet());
        Collections.sort(keySet);
        for (String key : keySet) {
            AdminSessionAdapter.SessionAdapterItem dayItem = new AdminSessionAdapter.SessionAdapterItem();
            if (key != null) {
                dayItem.day = key;

                // Each key is parsed to local midnight, and contains relies on Date equality, so
                // only special days stored at that exact instant match; the map must hold both the
                // holidays and closed lists.
                if (specialDaysMap.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(key))) {
                    dayItem.holidays = true;
                }

                if (specialDaysMap.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(key))) {
                    dayItem.closed = true;
                }
                // A day header allows creation only when there are assignable users.
                dayItem.canCreate = mUsers.size() > 0;
                data.add(dayItem);
            }
            // For the null key no header was added; its dayItem only serves the holiday and closed
            // checks below, which a null key never sets.
            List<Session> sessions = daysSessions.get(key);
            for (int i = 0; i < sessions.size(); i++) {
                Session session = sessions.get(i);
                AdminSessionAdapter.SessionAdapterItem item = new AdminSessionAdapter.SessionAdapterItem();
                item.session = session;
                data.add(item);
                // Holiday and closed days both use the holiday text color; other days use the
                // normal one.
                item.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);

                if (dayItem.holidays) {
                    item.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                } else if (dayItem.closed) {
                    item.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                } else {
                    item.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_text_color);
                }

                if (dayItem.holidays) {
                    item.holidays = true;
                }
                if (dayItem.closed) {
                    item.closed = true;
                }
            }
        }
    }

    /**
     * Parses each JSON session, trims its conflict list and gives every session the normal day
     * background color.
     */
    private List<Session> parseSessionArray(JSONArray json) throws Exception {
        List<Session> sessions = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject sessionJson = json.getJSONObject(i);
            Session session = JSONParser.parseSession(sessionJson);

            if (session.conflicts != null) {
                Iterator<Session.Conflict> cIterator = session.conflicts.iterator();
                while (cIterator.hasNext()) {
                    Session.Conflict conflict = cIterator.next();
                    // A conflict is removed only when its level is above 1 and it carries no data:
                    // level 2 with an empty list goes, while level 1 stays whatever its data.
                    if (conflict.level > 1 && (conflict.data == null || conflict.data.size() == 0))
                        cIterator.remove();
                }
            }

            session.dayColor = ContextCompat.getColor(getContext(), R.color.normal_day_bg_color);

            AdminSessionAdapter.SessionAdapterItem item = new AdminSessionAdapter.SessionAdapterItem();
            item.session = session;
            // Event sessions without slots get a single slot built from the session itself
            if (item.session.slots.size() == 0 && item.session.type.equals("EventSession")) {
                Session.Slot slot = new Session.Slot();
                slot.title = session.title;
                slot.subtitle = session.subtitle;
                slot.duration = session.duration;
                slot.start = session.start;
                slot.startTime = session.startTime;
                slot.end = session.end;
                slot.color = session.color;
                slot.target = session.target;
                // The slot takes the same conflict list object as the session, so the trimming
                // above applies to both.
                slot.conflicts = session.conflicts;
                session.slots.add(slot);
            }

            sessions.add(session);
        }
        return sessions;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Reloads quietly, with no progress dialog.
     */
    @Override
    public void refreshData() {
        requestData(false);
    }

    /**
     * Reloads with the progress dialog shown.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData(true);
    }

    /**
     * Empty text returns mSessions itself rather than a new map. Otherwise a session matches when
     * its instructor's full name or title contains the text after stripAccents on both sides; days
     * with no match are left out, so their headers disappear too.
     */
    public Map<String, List<es.ellarix.gymup.model.Session>> filterSessions(String text) {
        if (TextUtils.isEmpty(text)) {
            return mSessions;
        } else {
            Map<String, List<Session>> result = new HashMap<>();
            for (String key : mSessions.keySet()) {
                List<Session> sessions = mSessions.get(key);
                List<Session> filteredSessions = new ArrayList<>();
                for (Session session : sessions) {
                    // Name and surname are joined with a space and trimmed, so a missing surname
                    // leaves no trailing space; session.instructor must be non-null.
                    String instructor = (stripAccents((session.instructor.name + " " + session.instructor.surname).trim()));
                    String title = (stripAccents(session.title));
                    if (instructor.contains(stripAccents(text)) || title.contains(stripAccents(text))) {
                        filteredSessions.add(session);
                    }

                }
                if (filteredSessions.size() > 0) {
                    result.put(key, filteredSessions);
                }
            }
            return result;
        }
    }

}
