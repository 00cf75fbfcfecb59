/*
 * Lists a customer's bookable sessions at the selected business for one day or one week, and runs
 * booking, cancelling, waiting lists and pass purchase from taps on those sessions. The first row
 * of the list is always a header that holds the activity name, the day/week mode, the date range
 * and the filter text. Every rebuild puts it back at index 0, and most handlers read it through
 * getItem(0). A date change goes through setDate or setDates, which update currentDay and the
 * range in epoch seconds. requestData then fetches sessions into mSessions and rebuilds the rows
 * through bindSessions, or through applyFilter when a filter text is set.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Activity;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CustomerCreateBookingResponse;
import es.ellarix.gymup.model.Pass;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.adapter.CustomerSessionAdapter;
import es.ellarix.gymup.ui.adapter.OnCustomerSessionsFragmentInteractionListener;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.dialog.PassConfirmationDialog;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses showProgressDialog and the no-argument onActivityCreated, refreshData and onRefresh hooks
 * of BaseFragment. Every server call builds a new HttpClient with an anonymous listener whose
 * callbacks change fields and the adapter. Each shouldAbort in this class returns false, so a
 * request that has started here is never cut short by this code.
 */
public class CustomerSessionsFragment extends BaseFragment {
    /**
     * Read from shared preferences in onCreateView. Its id goes into both the activities request
     * and the sessions request, so neither request may run before the view has been created.
     */
    private Business mSelectedBusiness;
    /**
     * Holds one inflated selector button per activity. bindActivities empties it and fills it
     * again each time the activities response arrives.
     */
    private ViewGroup mVgActivitySelectorOptions;
    /**
     * Stays null until activities load, and goes back to null when the business returns none.
     * requestData sends its id only in week mode, so a null value is harmless in day mode.
     */
    private Activity mSelectedActivity;
    private List<Activity> mActivities = new ArrayList<>();
    /**
     * The button that is currently shown as selected, kept so a tap on another button can clear it
     * first and only one stays highlighted.
     */
    private Button mBtLastSelectedActivity = null;
    /**
     * Scrolling panel around the activity buttons. It is visible only while the header's
     * activityUncollapsed flag is true.
     */
    private ScrollView mSvActivitySelectorOptions;
    private GymupCalendar gymupCalendar;
    /**
     * Small pointer drawn with the calendar picker. onCreateView tints it and
     * onCalendarPickerClick tints it again and sets its left margin.
     */
    private View mVCalendarTriangle;

    private RecyclerView mRvSessions;
    /**
     * The last sessions response, parsed. Each successful requestData replaces it.
     */
    JSONObject data = null;
    /**
     * Start of the requested range in epoch seconds (milliseconds divided by 1000). In day mode it
     * equals mTimetableEnd. In week mode the two differ by 604740, which is seven days of 86400
     * seconds less one minute.
     */
    long mTimetableStart;
    long mTimetableEnd;
    /**
     * Anchor for navigation: prev/next and the day/week switches all step from this day. setDate
     * and setDates both overwrite it, and setDates keeps the chosen day rather than the start of
     * its week.
     */
    CalendarDay currentDay = CalendarDay.today();
    /**
     * Read by the layout manager in onCreateView. It is false only while the activity selector is
     * open, which keeps the list from scrolling underneath the panel.
     */
    private boolean isScrollEnabled = true;
    private CustomerSessionAdapter mAdapter;
    /**
     * Sessions keyed by a "yyyy-MM-dd" day string when the server groups them by day. When it
     * sends a flat array they sit under a single null key, which HashMap allows.
     */
    Map<String,List<Session>> mSessions = new HashMap<>();
    /**
     * Set by applyTextFilter and cleared by the day and week switches. While it is non-empty,
     * requestData renders through applyFilter, so a reload keeps the filter applied.
     */
    private String mFilterText;
    private View calendarContainer;
    /**
     * A one-shot value. onPaymentOptionSelected sets it, and the next createBooking reads its pass
     * id into the request and then clears it.
     */
    private PaymentInfo.PaymentOption mSelectedPaymentOption;

    public static CustomerSessionsFragment newInstance() {
        return new CustomerSessionsFragment();
    }

    /**
     * Puts text in a form for loose matching: accents are removed and letters lowercased, so "Él"
     * and "el" give the same result. filterSessions applies it to both sides of each comparison.
     */
    public static String stripAccents(String s)
    {
        // NFD splits an accented letter into its base letter plus a combining mark, for example
        // "É" into "E" and a combining acute accent. The next line then removes just the mark.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s.toLowerCase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters here. The adapter with its header row and gymupCalendar must both
        // exist before setDate near the end of this method, because setDate writes into
        // mAdapter.getItem(0) and calls gymupCalendar.setCurrentDate.
        View v = inflater.inflate(R.layout.fragment_customer_sessions, container, false);

        mRvSessions = (RecyclerView) v.findViewById(R.id.rv_customer_sessions_sessions);
        // Vertical scrolling is allowed only while isScrollEnabled is true. The flag is read on
        // each scroll check, so changing the field takes effect without rebuilding the layout
        // manager.
        mRvSessions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return isScrollEnabled && super.canScrollVertically();
            }
        });
        List<CustomerSessionAdapter.SessionAdapterItem> list = new ArrayList<>();

        // The first header row: day mode, no activity name and the selector closed. Its start and
        // end hold the current time until setDate at the end of this method resets both to
        // midnight.
        CustomerSessionAdapter.SessionAdapterItem item = new CustomerSessionAdapter.SessionAdapterItem();
        item.activity = "";
        item.activityUncollapsed = false;
        item.isDaySelection = true;
        item.start = Calendar.getInstance();
        item.end = Calendar.getInstance();
        list.add(item);
        // The adapter's first row exists from this point on. Every later getItem(0) in this class
        // depends on it, since each setList also puts the header first.
        prepareAdapter(list);

        mVCalendarTriangle = v.findViewById(R.id.iv_customer_sessions_calendar_triangle);
        int principalColor2 = ContextResourceHelper.getPrincipalColor(getContext());
        // A single, empty state set matches every view state, so the pointer is tinted with the
        // principal color whether pressed, focused or idle.
        ColorStateList tintList2 = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        principalColor2
                }
        );
        mVCalendarTriangle.setBackgroundTintList(tintList2);

        calendarContainer = v.findViewById(R.id.la_customer_sessions_calendar_container);
        // A tap on the calendar container itself hides the picker without changing the date or
        // reloading.
        calendarContainer.setOnClickListener((view)->{
            calendarContainer.setVisibility(View.GONE);
        });
        gymupCalendar = v.findViewById(R.id.v_customer_sessions_calendar);
        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // The header's isDaySelection flag decides whether the tapped date becomes a
                // single day or the week that contains it. The calendar highlight follows the same
                // mode.
                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                if (item.isDaySelection) {
                    setDate(date);
                    Calendar calendar = Calendar.getInstance();
                    date.copyTo(calendar);
                    gymupCalendar.setSelectedDay(calendar);
                } else {
                    setDates(date);
                    Calendar calendar = Calendar.getInstance();
                    date.copyTo(calendar);
                    gymupCalendar.setSelectedWeek(calendar);
                }

                // The hide and the reload run only when the timer finishes, 500 ms after the tap.
                // onTick does nothing, so that delay is the timer's only effect.
                new CountDownTimer(500,500) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        calendarContainer.setVisibility(View.GONE);
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });

        // Starts the range at today's midnight, with start and end equal, before any request is
        // made.
        setDate(CalendarDay.from(Calendar.getInstance()));

        mVgActivitySelectorOptions = (ViewGroup) v.findViewById(R.id.la_customer_sessions_activity_selector_options);

        mSvActivitySelectorOptions = (ScrollView) v.findViewById(R.id.sv_customer_sessions_activity_selector_options);

        // Must be read before onActivityCreated, which makes the two requests that dereference
        // this business's id.
        mSelectedBusiness = SharedPreferencesHelper.customerSelectedBusiness();

        return v;
    }

    /**
     * Rebuilds the rows from data already held, without a network call. The header keeps its place
     * first and takes the new text, then comes each matching day with its sessions. With an empty
     * text, filterSessions returns all of mSessions. Any exception is swallowed before setList, so
     * the rows already shown stay in place. Unlike requestData, this path adds no empty-state row
     * when nothing matches.
     */
    public void applyFilter(String text) {
        try {
            Map<String, List<Session>> sessionsFiltered = filterSessions(text);
            // Special days keyed "holidays" and "closed". bindSessions reads both keys for every
            // dated group.
            Map<String,List<Date>> days = ContextResourceHelper.getSpecialDays(getContext());
            // The same header object is reused, so its mode, range and activity name carry over
            // while only the filter text changes.
            CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
            item.textFilter = text;
            List<CustomerSessionAdapter.SessionAdapterItem> list = new ArrayList<>();
            list.add(item);
            bindSessions(days, sessionsFiltered, list);
            mAdapter.setList(list);
        }catch (Exception e){

        }
    }


    /**
     * Switches the range to a whole week. currentDay keeps the day that was passed in, but the
     * range starts at the first day of that day's week, as the calendar's first-day-of-week
     * setting defines it.
     */
    private void setDates(CalendarDay cday) {
        currentDay = cday;
        Calendar cal = Calendar.getInstance();
        Calendar before = Calendar.getInstance();
        Calendar after = Calendar.getInstance();

        cday.copyTo(cal);
        cday.copyTo(before);

        int day = before.get(Calendar.DAY_OF_WEEK);
        int start = before.getFirstDayOfWeek();
        // Steps back to the first day of the week. With Monday first (2) and a Thursday (5) it
        // moves back 3 days. A day below the start wraps around the week, so 7 is added: a Sunday
        // (1) moves back 6 and lands on the Monday before.
        before.add(Calendar.DATE, -((day >= start) ? day - start : day - start + 7));
        // Truncates the week start to 00:00:00.000, so the range begins exactly at midnight.
        before.set(Calendar.HOUR_OF_DAY, 0);
        before.clear(Calendar.MINUTE);
        before.clear(Calendar.SECOND);
        before.clear(Calendar.MILLISECOND);

        // The week end is seven days after the start less one minute. From a start at 00:00 on the
        // first day, that gives 23:59 on the seventh day.
        after.setTime(before.getTime());
        after.add(Calendar.DATE, 7);
        after.add(Calendar.MINUTE, -1);

        // Both bounds are stored in whole seconds, so the 23:59 end covers a span of 604740
        // seconds.
        mTimetableStart = before.getTimeInMillis() / 1000L;
        mTimetableEnd = after.getTimeInMillis() / 1000L;

        // The calendar widget is pointed at the chosen day, not at the week start. The highlight
        // of the whole week is set separately by the callers through setSelectedWeek.
        gymupCalendar.setCurrentDate(currentDay);
        // The header row gets the Calendar objects to display. notifyItemChanged(0) redraws only
        // the header and leaves the session rows as they are.
        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        item.start = before;
        item.end = after;
        mAdapter.notifyItemChanged(0);
    }
    /**
     * Switches the range to a single day. Start and end are the same midnight instant, so both
     * fields hold equal seconds. requestData relies on that equality to tell day mode from week
     * mode.
     */
    private void setDate(CalendarDay date) {
        currentDay = date;
        Calendar cal = Calendar.getInstance();
        Calendar time = Calendar.getInstance();

        date.copyTo(cal);
        date.copyTo(time);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.clear(Calendar.MINUTE);
        time.clear(Calendar.SECOND);
        time.clear(Calendar.MILLISECOND);
        mTimetableStart = time.getTimeInMillis()/1000L;
        mTimetableEnd = time.getTimeInMillis()/1000L;
        gymupCalendar.setCurrentDate(currentDay);
        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
        // A single Calendar object serves as both start and end of the header, so the header shows
        // one day.
        item.start = time;
        item.end = time;
        mAdapter.notifyItemChanged(0);
    }

    /**
     * Sets the view to today in day mode, then makes the activities and sessions requests side by
     * side. requestSessions is false, so the activity load does not trigger a second sessions
     * fetch. The first fetch is in day mode, where no activity id is sent anyway. It uses
     * gymupCalendar and mAdapter, so it relies on running after onCreateView.
     */
    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        setDate(CalendarDay.today());
        gymupCalendar.setSelectedDay(CalendarDay.today().getCalendar());
        requestActivities(false, false);
        requestData();
    }

    /**
     * The default reload, with the progress dialog shown.
     */
    private void requestData() {
        requestData(true);
    }
    /**
     * showProgress controls whether the progress dialog appears while the list of activities
     * loads. requestSessions asks for a sessions reload after an activity has been selected.
     */
    private void requestActivities(final boolean showProgress, final boolean requestSessions) {
        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showProgress);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try{
                    // The list is replaced before parsing. An unsuccessful response therefore
                    // leaves it empty, and the else branch below clears the selection.
                    mActivities = new ArrayList<>();
                    JSONObject o = new JSONObject(result);
                    if (o.getBoolean("success")) {
                        JSONArray items = o.getJSONArray("activities");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject obj = items.getJSONObject(i);
                            Activity activity = JSONParser.parseActivity(obj);
                            mActivities.add(activity);
                        }
                    }

                    // The buttons are rebuilt first, and bindActivities already selects the first
                    // activity. The selection is repeated below only to set the header name and,
                    // if asked, reload.
                    bindActivities();
                    if (mActivities.size() > 0) {
                        mSelectedActivity = mActivities.get(0);
                        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.activity = mSelectedActivity.name;
                        mAdapter.notifyItemChanged(0);
                        if (requestSessions) {
                            requestData();
                        }
                    } else {
                        // Hides the progress shown by requestDidStart, since no sessions request
                        // follows when there are no activities.
                        showProgressDialog(false);
                        mSelectedActivity = null;
                        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.activity = "";
                        mAdapter.notifyItemChanged(0);
                    }
                }catch (Exception e){e.printStackTrace();}
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The request is scoped to the business read in onCreateView.
        c.activities(mSelectedBusiness.id);
    }

    /**
     * Rebuilds the selector from mActivities. The first activity becomes the selection and its
     * button starts highlighted. Each button carries its Activity as the view tag, so its click
     * handler can recover the activity without an index. With an empty list the loop adds nothing.
     */
    private void bindActivities() {
        mVgActivitySelectorOptions.removeAllViews();
        if (mActivities.size() > 0) {
            mSelectedActivity = mActivities.get(0);
            CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
            item.activity = mSelectedActivity.name;
            mAdapter.notifyItemChanged(0);
        }
        for (Activity activity : mActivities) {
            // Inflated with no parent view, so the root is returned unattached and addView below
            // attaches it.
            final View layout = getLayoutInflater().inflate(R.layout.item_activity_selector, null, true);
            final Button button = (CustomButton) layout.findViewById(R.id.bt_item_activity_selector);
            button.setText(activity.name);
            button.setTag(activity);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Buttons are matched to the selection by id, so only the button of the first activity
            // starts selected.
            button.setSelected(activity.id == mSelectedActivity.id);
            if (activity.id == mSelectedActivity.id) {
                mBtLastSelectedActivity = button;
            }
            mVgActivitySelectorOptions.addView(layout);
            // Only one button stays selected: the previous one turns off and the tapped one turns
            // on. Then the selector closes, list scrolling is re-enabled and sessions reload.
            button.setOnClickListener((view)->{
                if (mBtLastSelectedActivity != null) {
                    mBtLastSelectedActivity.setSelected(false);
                }
                button.setSelected(true);
                mBtLastSelectedActivity = button;
                // The activity comes from the tag set when the button was built, not from the loop
                // variable.
                mSelectedActivity = (Activity) view.getTag();
                isScrollEnabled = true;
                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                item.activityUncollapsed = false;
                item.activity = mSelectedActivity.name;
                mAdapter.notifyItemChanged(0);
                requestData();
            });
        }
    }

    /**
     * Fetches sessions for the current range and rebuilds the list. showProgress only decides
     * whether requestDidStart shows the progress dialog. Both the success path and
     * requestDidFailed hide it.
     */
    private void requestData(boolean showProgress) {
        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showProgress);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    // The progress dialog is hidden before parsing, so even a response that fails
                    // to parse leaves no spinner behind.
                    showProgressDialog(false);
                    CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                    Map<String,List<Date>> days = ContextResourceHelper.getSpecialDays(getContext());
                    data = new JSONObject(result);
                    List<CustomerSessionAdapter.SessionAdapterItem> list = new ArrayList();
                    // The server sends one of two shapes. A flat array goes under the null key and
                    // yields no day headers. An object maps day strings to arrays, and each array
                    // becomes its own group.
                    if (data.get("userTimetableItems") instanceof JSONArray) {
                        JSONArray j = data.getJSONArray("userTimetableItems");

                        List<Session> sessions = parseSessionArray(j);
                        // Cleared before refilling, so days from an earlier range do not linger
                        // when the new range has fewer days.
                        mSessions.clear();
                        mSessions.put(null, sessions);

                        bindSessions(days, mSessions, list);
                    } else {
                        mSessions.clear();

                        JSONObject j2 = data.getJSONObject("userTimetableItems");
                        // JSONObject key order is not fixed, so the days are added in any order
                        // here. bindSessions sorts them.
                        Iterator<String>  iterator = j2.keys();
                        while (iterator.hasNext()) {
                            String day = iterator.next();

                            JSONArray j = j2.getJSONArray(day);

                            List<Session> sessions = parseSessionArray(j);
                            mSessions.put(day, sessions);
                        }

                        bindSessions(days, mSessions, list);
                    }

                    // Without a filter, the header is inserted at index 0. If the header is then
                    // the only row, an empty-state row follows so the list shows a placeholder
                    // rather than nothing.
                    if (TextUtils.isEmpty(mFilterText)) {
                        list.add(0, item);
                        if (list.size() == 1) {
                            CustomerSessionAdapter.SessionAdapterItem emptyItem = new CustomerSessionAdapter.SessionAdapterItem();
                            emptyItem.isEmptyView = true;
                            list.add(emptyItem);
                        }

                        mAdapter.setList(list);
                    } else {
                        // With a filter active, applyFilter rebuilds the rows from the mSessions
                        // just stored, using the remembered text.
                        applyFilter(mFilterText);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The activity id is sent only when start differs from end, which is week mode. In day
        // mode setDate makes them equal, so the id is null whatever activity is selected. In week
        // mode it is null until activities have loaded.
        c.customerEventSessions(mTimetableStart, mTimetableEnd, mSelectedBusiness.id,
                mTimetableStart != mTimetableEnd ? mSelectedActivity != null ? mSelectedActivity.id : null : null, null);
    }

    /**
     * Creates the adapter over the given rows and attaches it to the RecyclerView, replacing any
     * earlier adapter. The listener routes every header and row interaction back into this
     * fragment. Each handler first closes the activity selector and re-enables scrolling, then
     * does its own work.
     */
    public void prepareAdapter(List<CustomerSessionAdapter.SessionAdapterItem> list) {
        mAdapter = new CustomerSessionAdapter(list, new OnCustomerSessionsFragmentInteractionListener() {
            @Override
            public void onItemSelected(CustomerSessionAdapter.SessionAdapterItem item) {
                // Closes the activity selector before handling the tap, so a dialog never opens
                // over an open panel.
                isScrollEnabled = true;
                CustomerSessionAdapter.SessionAdapterItem allItem = mAdapter.getItem(0);
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                allItem.activityUncollapsed = false;
                mAdapter.notifyItemChanged(0);

                // The order of checks sets the action. An existing booking offers cancellation.
                // Otherwise bookingInfo leads to the waiting list, the pass flow or a plain
                // booking. If a session has neither booking nor bookingInfo, the tap only closes
                // the selector.
                if (item.session.booking != null) {
                    String message1 = getString(R.string.cancel_booking);
                    // The message carries the session title and its start time, formatted with the
                    // default locale.
                    String message2 = String.format(getString(R.string.cancel_booking_text), item.session.title, new SimpleDateFormat("dd 'de' MMMM 'a las' HH:mm'h'").format(item.session.start));
                    String message3 = getString(R.string.cancel_booking_text2);
                    String okTitle = getString(R.string.cancel_booking);
                    String cancelTitle = getString(R.string.cancel);
                    int okBackgroundColor = ContextResourceHelper.getPrincipalColor(getContext());
                    int okTextColor = ContextResourceHelper.getPrincipalColor(getContext());

                    ConfirmationDialog fragment = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                            // Runs only after the user confirms, and passes the booking's own id
                            // rather than the session id.
                            cancelBooking(item.session.booking.id);
                        }

                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                        }
                    }, message1, message2, message3, okTitle, cancelTitle, okBackgroundColor, okTextColor);
                    fragment.show(getParentFragmentManager(), "dialog");
                } else if (item.session.bookingInfo != null) {
                    // The waiting list is offered only when the session is sold out and its
                    // waiting list is available. A sold-out session whose waiting list is
                    // unavailable falls through to the pass check or the plain booking dialog.
                    if (item.session.bookingInfo.soldOut && item.session.bookingWaitingListInfo.available) {
                        showWaitingListDialog(item);
                    } else {
                        // Pass-required sessions first fetch which passes can be bought or
                        // redeemed. A failed request, a malformed response or a missing array
                        // shows an error; an unsuccessful response ends without any dialog.
                        if (item.session.bookingInfo.passRequired) {
                            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                                @Override
                                public void requestDidFinishOK(String result) {
                                    try {
                                        // optBoolean yields false when "success" is missing, so
                                        // such a response ends the same way as an unsuccessful
                                        // one, silently.
                                        JSONObject object = new JSONObject(result);
                                        if (object.optBoolean("success")) {
                                            JSONObject info = object.optJSONObject("info");
                                            if (info != null) {
                                                List<Pass> passes = new ArrayList<>();
                                                // Passes that can be bought are parsed for the
                                                // dialog. Passes the customer can redeem are parsed
                                                // next, and only their count is used.
                                                JSONArray jsonArray = info.optJSONArray("available_passes_to_buy");
                                                for (int index = 0; index < jsonArray.length(); index++) {
                                                    passes.add(JSONParser.parsePass(jsonArray.optJSONObject(index)));
                                                }
                                                List customerPasses = new ArrayList<>();
                                                jsonArray = info.optJSONArray("available_passes_to_redeem");
                                                for (int index = 0; index < jsonArray.length(); index++) {
                                                    customerPasses.add(JSONParser.parseCustomerPass(jsonArray.optJSONObject(index)));
                                                }

                                                // A pass the customer already owns can be redeemed directly
                                                if (customerPasses.size() > 0) {
                                                    // The "es_" prefix is removed before the number is
                                                    // parsed, so a session id of "es_42" books event
                                                    // session 42. Anything else left in the string makes
                                                    // Long.valueOf throw, and the catch below shows the
                                                    // generic error.
                                                    createBooking(Long.valueOf(item.session.id.replace("es_","")), null);
                                                } else {
                                                    // Without a pass to redeem, the user chooses one of
                                                    // the passes on sale in the pass dialog. Booking
                                                    // then goes through with that pass's id.
                                                    showPassBookingDialog(item, passes);
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                        // Any exception while reading the response, a missing
                                        // array included, shows the generic error message.
                                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                                .setTitle("Error")
                                                .setMessage(getString(R.string.generic_error))
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    }
                                }

                                @Override
                                public void requestDidFailed(String error) {
                                    try {
                                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                                .setTitle("Error")
                                                .setMessage(getString(R.string.generic_error))
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void requestDidStart() {

                                }

                                @Override
                                public boolean shouldAbort() {
                                    return false;
                                }
                            });
                            // Asks the server which passes apply to this session, using the
                            // numeric id without its "es_" prefix.
                            httpClient.eventSessionPassableInfoForUserBooking(Long.valueOf(item.session.id.replace("es_","")));
                        } else {
                            showBookingDialog(item);
                        }
                    }
                }
            }

            // Switches to week mode and drops the filter. setDates snaps the range to the week
            // that contains currentDay, the calendar highlights that week, and the sessions
            // reload.
            @Override
            public void onWeekClick() {
                mFilterText = null;
                isScrollEnabled = true;
                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                item.activityUncollapsed = false;
                item.isDaySelection = false;
                mAdapter.notifyItemChanged(0);
                // currentDay stays the chosen day, so switching back to day mode later returns to
                // it rather than to the week start.
                setDates(currentDay);

                gymupCalendar.setSelectedWeek(currentDay.getCalendar());
                requestData();
            }

            // Switches to day mode and drops the filter. The range becomes currentDay alone, and
            // the sessions reload.
            @Override
            public void onDayClick() {
                mFilterText = null;
                isScrollEnabled = true;
                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                item.activityUncollapsed = false;
                item.isDaySelection = true;
                mAdapter.notifyItemChanged(0);
                setDate(currentDay);

                gymupCalendar.setSelectedDay(currentDay.getCalendar());
                requestData();
            }

            // The text is stored as well as applied, so later reloads through requestData filter
            // the new data with it.
            @Override
            public void applyTextFilter(String text) {
                mFilterText = text;
                applyFilter(text);
            }

            // Moves the range back by one step: one day in day mode, seven in week mode.
            @Override
            public void onCalendarPrevClick() {
                isScrollEnabled = true;
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                mAdapter.getItem(0).activityUncollapsed = false;
                mAdapter.notifyItemChanged(0);

                if (mAdapter.getItem(0).isDaySelection) {

                    Calendar calendar = Calendar.getInstance();
                    // Steps from currentDay, not from the zone-shifted mTimetableStart; setDates
                    // snaps a week back to its first day.
                    currentDay.copyTo(calendar);
                    calendar.add(Calendar.DATE, -1);
                    CalendarDay day = CalendarDay.from(calendar);
                    setDate(day);

                } else {
                    Calendar calendar = Calendar.getInstance();
                    currentDay.copyTo(calendar);
                    // In week mode the anchor moves back seven days, and setDates then snaps to
                    // the start of that earlier week.
                    calendar.add(Calendar.DATE, -7);
                    CalendarDay day = CalendarDay.from(calendar);
                    setDates(day);
                }

                // The request runs asynchronously. notifyDataSetChanged redraws the rows at once
                // so the header shows the new range while the response is pending.
                requestData();
                mAdapter.notifyDataSetChanged();
            }

            // Moves the range forward by one step, mirroring onCalendarPrevClick.
            @Override
            public void onCalendarNextClick() {
                isScrollEnabled = true;
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                mAdapter.getItem(0).activityUncollapsed = false;
                mAdapter.notifyItemChanged(0);

                if (mAdapter.getItem(0).isDaySelection) {
                    Calendar calendar = Calendar.getInstance();
                    // Moves forward one day, or seven in week mode, from currentDay.
                    currentDay.copyTo(calendar);
                    calendar.add(Calendar.DATE, 1);
                    CalendarDay day = CalendarDay.from(calendar);
                    setDate(day);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    currentDay.copyTo(calendar);
                    // In week mode the anchor moves seven days forward, and setDates snaps to the
                    // start of that week.
                    calendar.add(Calendar.DATE, 7);
                    CalendarDay day = CalendarDay.from(calendar);
                    setDates(day);
                }

                // The new range is fetched while the rows are redrawn at once with the updated
                // header.
                requestData();
                mAdapter.notifyDataSetChanged();
            }

            // Toggles the activity selector panel. The list is scrolled to the top first, so the
            // header that opened the panel is on screen.
            @Override
            public void onActivitySelectorClick() {
                mRvSessions.scrollToPosition(0);
                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                item.activityUncollapsed = !item.activityUncollapsed;
                if (item.activityUncollapsed) {
                    // Opening always starts the options at their top, even when the panel was
                    // scrolled before it was closed.
                    mSvActivitySelectorOptions.scrollTo(0, 0);
                    // List scrolling is locked while the panel is open and unlocked again when it
                    // closes. Every other handler unlocks it as well.
                    isScrollEnabled = false;
                    mSvActivitySelectorOptions.setVisibility(View.VISIBLE);
                } else {
                    isScrollEnabled = true;
                    mSvActivitySelectorOptions.setVisibility(View.GONE);
                }

                mAdapter.notifyItemChanged(0);
            }

            // Opens the calendar picker. The selector is closed and the list scrolled to its top,
            // then the pointer is tinted and given the left margin that the adapter reports.
            @Override
            public void onCalendarPickerClick() {
                isScrollEnabled = true;
                mSvActivitySelectorOptions.setVisibility(View.GONE);
                mAdapter.getItem(0).activityUncollapsed = false;
                mAdapter.notifyItemChanged(0);
                mRvSessions.scrollToPosition(0);
                int principalColor2 = ContextResourceHelper.getPrincipalColor(getContext());
                ColorStateList tintList2 = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                principalColor2
                        }
                );
                mVCalendarTriangle.setBackgroundTintList(tintList2);
                ((LinearLayout.LayoutParams)mVCalendarTriangle.getLayoutParams()).leftMargin = mAdapter.getCalendarMarginLeft();
                calendarContainer.setVisibility(View.VISIBLE);
            }
        });
        mRvSessions.setAdapter(mAdapter);
    }

    /**
     * Asks for confirmation of a plain booking. On confirm, the session is booked with no pass id,
     * and any payment step is left to createBooking.
     */
    public void showBookingDialog(CustomerSessionAdapter.SessionAdapterItem item) {
        String message1 = getString(R.string.make_booking);
        String message2 = String.format(getString(R.string.make_booking_text), item.session.title, new SimpleDateFormat("dd 'de' MMMM 'a las' HH:mm'h'").format(item.session.start));
        String message3 = getString(R.string.make_booking_text2);
        String okTitle = getString(R.string.book);
        String cancelTitle = getString(R.string.cancel);
        int okBackgroundColor = ContextResourceHelper.getPrincipalColor(getContext());
        int okTextColor = ContextResourceHelper.getPrincipalColor(getContext());

        ConfirmationDialog fragment = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                dialog.dismiss();
                // The "es_" prefix is removed from the session id, the same as in the pass flow.
                createBooking(Long.valueOf(item.session.id.replace("es_","")), null);
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, message1, message2, message3, okTitle, cancelTitle, okBackgroundColor, okTextColor);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Shows the passes on sale for this session. The second message is styled by highlighting the
     * third inside it. On confirm, the session is booked with the chosen pass's id.
     */
    public void showPassBookingDialog(CustomerSessionAdapter.SessionAdapterItem item, List<Pass> passes) {
        String message1 = getString(R.string.buy_pass_and_book);
        String message2 = String.format(getString(R.string.make_booking_pass_text), item.session.title, new SimpleDateFormat("dd 'de' MMMM 'a las' HH:mm'h'").format(item.session.start));
        String message3 = String.format(getString(R.string.make_booking_pass_text_high), item.session.title, new SimpleDateFormat("dd 'de' MMMM 'a las' HH:mm'h'").format(item.session.start));
        SpannableString sp = ContextResourceHelper.getSpannableString(getContext(), message2, message3);
        String okTitle = getString(R.string.book);
        String cancelTitle = getString(R.string.cancel);
        int okBackgroundColor = ContextResourceHelper.getPrincipalColor(getContext());
        int okTextColor = ContextResourceHelper.getPrincipalColor(getContext());

        PassConfirmationDialog fragment = PassConfirmationDialog.newInstance(new PassConfirmationDialog.PassConfirmationDialogListener() {

            @Override
            public void onOkClick(PassConfirmationDialog dialog, Pass selectedPass) {
                dialog.dismiss();
                // The chosen pass's id is the second argument of createBooking, so the server
                // books the session with that pass.
                createBooking(Long.valueOf(item.session.id.replace("es_", "")), selectedPass.id);
            }

            @Override
            public void onCancelClick(PassConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, message1, (Spannable) sp, passes, okTitle, cancelTitle, okBackgroundColor, okTextColor);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * An information-only dialog shown after joining a waiting list. Both of its buttons only
     * dismiss it.
     */
    public void showEnteredWaitingListDialog() {
        String message1 = getString(R.string.entered_waiting_list_title);
        String message2 = getString(R.string.entered_waiting_list_text);
        String message3 = getString(R.string.entered_waiting_list_text2);
        String okTitle = getString(R.string.ok);
        int okBackgroundColor = ContextResourceHelper.getPrincipalColor(getContext());
        int okTextColor = ContextResourceHelper.getPrincipalColor(getContext());

        MessageDialog fragment = MessageDialog.newInstance(new MessageDialog.MessageDialogListener() {
            @Override
            public void onOkClick(MessageDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        }, message1, message2, message3, okTitle, okBackgroundColor, okTextColor);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Asks whether to join the waiting list of a sold-out session. In the body text, the title and
     * start time are highlighted as spans. Confirming calls createBookingWaitingList with the
     * session.
     */
    public void showWaitingListDialog(CustomerSessionAdapter.SessionAdapterItem item) {
        String message1 = String.format(getString(R.string.waiting_list_session), item.session.title);
        String start = new SimpleDateFormat("dd 'de' MMMM 'a las' HH:mm'h'").format(item.session.start);
        String message2 = String.format(getString(R.string.waiting_list_session_text), item.session.title, start);
        SpannableString sp = ContextResourceHelper.getSpannableString(getContext(), message2, new String[]{item.session.title, start});
        String message3 = getString(R.string.waiting_list_session_text2);
        // The whole of the second text is highlighted, since the same string is passed as both the
        // text and its highlighted part.
        SpannableString sp2 = ContextResourceHelper.getSpannableString(getContext(), message3, message3);
        String okTitle = getString(R.string.enter_wl);
        String cancelTitle = getString(R.string.cancel);
        int okBackgroundColor = ContextResourceHelper.getPrincipalColor(getContext());
        int okTextColor = ContextResourceHelper.getPrincipalColor(getContext());

        ConfirmationDialog fragment = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                dialog.dismiss();
                createBookingWaitingList(item.session);
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, message1, sp, sp2, okTitle, cancelTitle, okBackgroundColor, okTextColor);
        fragment.show(getParentFragmentManager(), "dialog");
        // Redraws every row when the dialog opens. The data itself does not change here.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels a booking by its id. Success clears the header's filter text and reloads. The
     * progress dialog stays up until that reload's response hides it.
     */
    private void cancelBooking(Long bookingId) {
        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    JSONObject o = new JSONObject(result);
                    if (o.optBoolean("success")) {
                        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                        item.textFilter = "";
                        mAdapter.notifyItemChanged(0);

                        requestData();

                    } else {
                        showProgressDialog(false);

                        // Server errors are joined with ":", so an errors array of "a" and "b"
                        // gives the message "a:b". A missing or unreadable array falls back to the
                        // generic error.
                        String errorString = "";
                        try {
                            JSONArray errors = o.getJSONArray("errors");
                            for (int index = 0; index < errors.length(); index++) {
                                errorString += errors.get(index);
                                if (index < errors.length() - 1) {
                                    errorString += ":";
                                }
                            }
                        } catch (Exception e) {
                            errorString = getString(R.string.generic_error);
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle("Error")
                                .setMessage(errorString)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);

                    // A response that cannot be parsed shows the exception's own message.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                // Wrapped so that an exception while hiding the progress dialog or building the
                // alert is ignored, rather than thrown from the network callback.
                try {
                    showProgressDialog(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage("Error inesperado")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        c.cancelBooking(bookingId);
    }

    /**
     * Books a session, with a pass id when one is given, then handles the payment step if one is
     * needed. A response with no payment info means the booking is done, so the list just reloads.
     * With payment options, PayOrderFragment lets the user pay or pick an option. Without them,
     * NoPaymentOptionFragment is shown. Closing either one without paying undoes the order or the
     * booking.
     */
    private void createBooking(Long eventSessionId, Long passId) {
        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    JSONObject o = new JSONObject(result);
                    // optBoolean with false as the default treats a response without "success" as
                    // a failure, and shows its errors.
                    if (o.optBoolean("success", false)) {
                        CustomerCreateBookingResponse res = JSONParser.parseCustomerCreateBookingResponse(o);
                        if (res.payment_info != null) {
                            showProgressDialog(false);
                            // The number of payment options decides which payment fragment opens.
                            if (res.payment_info.payment_options.size() > 0) {
                                PayOrderFragment fragment = PayOrderFragment.newInstance(res.payment_info, null, new PayOrderFragment.PayOrderFragmentListener() {
                                    @Override
                                    public void onPaymentDone(PayOrderFragment fragment) {
                                        fragment.dismiss();

                                        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                                        item.textFilter = "";
                                        mAdapter.notifyItemChanged(0);

                                        requestData();
                                    }

                                    @Override
                                    public void onPaymentOptionSelected(PayOrderFragment fragment, PaymentInfo.PaymentOption paymentOption) {
                                        // Choosing an option books again, this time with that
                                        // option's pass. createBooking reads
                                        // mSelectedPaymentOption into the request and then clears
                                        // it.
                                        mSelectedPaymentOption = paymentOption;
                                        createBooking(eventSessionId, null);
                                    }

                                    @Override
                                    public void onClose(PayOrderFragment fragment) {

                                        fragment.dismiss();

                                        // Closing without paying undoes the pending order or booking
                                        if (res.payment_info.order_id != null && res.payment_info.order_id > 0) {
                                            // An order id above zero means a pending order was
                                            // created. Cancelling the order and then reloading
                                            // restores the list. A failed cancel is ignored, and
                                            // the list is left as it was.
                                            HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
                                                @Override
                                                public void requestDidStart() {
                                                }

                                                @Override
                                                public void requestDidFinishOK(String result) {
                                                    CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                                                    item.textFilter = "";
                                                    mAdapter.notifyItemChanged(0);

                                                    requestData();
                                                }

                                                @Override
                                                public void requestDidFailed(String error) {
                                                }

                                                @Override
                                                public boolean shouldAbort() {
                                                    return false;
                                                }
                                            });
                                            // The order is cancelled with the customer id from
                                            // shared preferences and a null second argument.
                                            c.cancelOrder(res.payment_info.order_id, null, SharedPreferencesHelper.customerId());
                                        } else {

                                            HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
                                                @Override
                                                public void requestDidStart() {
                                                }

                                                @Override
                                                public void requestDidFinishOK(String result) {
                                                    CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                                                    item.textFilter = "";
                                                    mAdapter.notifyItemChanged(0);

                                                    requestData();
                                                }

                                                @Override
                                                public void requestDidFailed(String error) {
                                                }

                                                @Override
                                                public boolean shouldAbort() {
                                                    return false;
                                                }
                                            });
                                            // Without an order, the booking returned in the
                                            // response is cancelled instead.
                                            c.cancelBooking(Long.valueOf(res.booking.id));
                                        }
                                    }
                                });
                                fragment.show(getParentFragmentManager(), "dialog");
                            } else {
                                // Shown when payment is needed but the server lists no options.
                                // Closing it cancels the booking created above.
                                NoPaymentOptionFragment fragment = NoPaymentOptionFragment.newInstance(res.payment_info, null, new NoPaymentOptionFragment.NoPaymentOptionFragmentListener() {
                                    @Override
                                    public void onPaymentDone(NoPaymentOptionFragment fragment) {
                                        fragment.dismiss();

                                        CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                                        item.textFilter = "";
                                        mAdapter.notifyItemChanged(0);

                                        requestData();
                                    }

                                    @Override
                                    public void onClose(NoPaymentOptionFragment fragment) {

                                        fragment.dismiss();

                                        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
                                            @Override
                                            public void requestDidStart() {
                                            }

                                            @Override
                                            public void requestDidFinishOK(String result) {
                                                CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                                                item.textFilter = "";
                                                mAdapter.notifyItemChanged(0);

                                                requestData();
                                            }

                                            @Override
                                            public void requestDidFailed(String error) {
                                            }

                                            @Override
                                            public boolean shouldAbort() {
                                                return false;
                                            }
                                        });
                                        c.cancelBooking(Long.valueOf(res.booking.id));
                                    }
                                });
                                fragment.show(getParentFragmentManager(), "dialog");
                            }
                        } else {
                            // Booked with nothing to pay: the header's filter text is cleared and
                            // the list reloads.
                            CustomerSessionAdapter.SessionAdapterItem item = mAdapter.getItem(0);
                            item.textFilter = "";
                            mAdapter.notifyItemChanged(0);

                            requestData();
                        }
                    } else {
                        // An unsuccessful booking shows the server's errors joined with ":", or
                        // the generic error when they cannot be read.
                        showProgressDialog(false);

                        String errorString = "";
                        try {
                            JSONArray errors = o.getJSONArray("errors");
                            for (int index = 0; index < errors.length(); index++) {
                                errorString += errors.get(index);
                                if (index < errors.length() - 1) {
                                    errorString += ":";
                                }
                            }
                        } catch (Exception e) {
                            errorString = getString(R.string.generic_error);
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle("Error")
                                .setMessage(errorString)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    showProgressDialog(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage("Error inesperado")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The third argument is the pass of the payment option chosen in PayOrderFragment, or null
        // when no option is pending or the option has no pass.
        c.createBooking(eventSessionId, passId, mSelectedPaymentOption != null && mSelectedPaymentOption.passInfo != null ? mSelectedPaymentOption.passInfo.id : null);
        // Cleared right after the request is built, so the option applies to exactly one booking
        // request.
        mSelectedPaymentOption = null;
    }

    /**
     * Joins the waiting list of a sold-out session. On success, the entered-waiting-list dialog
     * appears and the sessions reload with progress. On failure, the server's errors appear,
     * joined with ":".
     */
    private void createBookingWaitingList(Session session) {
        // The same "es_" prefix removal as for bookings, so "es_42" gives 42. A non-numeric
        // remainder throws before any request is made.
        Long eventSessionId = Long.valueOf(session.id.replace("es_", ""));
        HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    JSONObject o = new JSONObject(result);
                    if (o.optBoolean("success", false)) {
                        showEnteredWaitingListDialog();
                        requestData(true);
                    } else {
                        showProgressDialog(false);

                        String errorString = "";
                        try {
                            JSONArray errors = o.getJSONArray("errors");
                            for (int index = 0; index < errors.length(); index++) {
                                errorString += errors.get(index);
                                if (index < errors.length() - 1) {
                                    errorString += ":";
                                }
                            }
                        } catch (Exception e) {
                            errorString = getString(R.string.generic_error);
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle("Error")
                                .setMessage(errorString)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    showProgressDialog(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage("Error inesperado")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        c.createWaitingList(eventSessionId);
    }

    /**
     * Appends rows to list: for each day, a day header row, then one row per session of that day.
     * Holiday and closed flags come from matching the day against the special-days map. Every key
     * of sessions must map to a non-null list. Keys with a day string also need "holidays" and
     * "closed" entries in days.
     */
    private void bindSessions(Map<String, List<Date>> days, Map<String, List<Session>> sessions, List<CustomerSessionAdapter.SessionAdapterItem> list) throws Exception {
        List<String> dayKeys = new ArrayList<>(sessions.keySet());
        // Day strings in the zero-padded "yyyy-MM-dd" form sort as plain text in date order, so
        // the groups appear in chronological order.
        Collections.sort(dayKeys);
        for (String day : dayKeys) {
            CustomerSessionAdapter.SessionAdapterItem dayItem = new CustomerSessionAdapter.SessionAdapterItem();
            // The null key of a flat response gets no header row. Its sessions are appended
            // directly.
            if (day != null) {
                dayItem.day = day;
                // The day string is parsed to midnight in the local time zone. It matches only if
                // the special-days list holds a Date at that same instant.
                if (days.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(day))) {
                    dayItem.holidays = true;
                }

                if (days.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(day))) {
                    dayItem.closed = true;
                }
                list.add(dayItem);
            }

            // Every session row gets the normal line color. Its hour color depends on the flags of
            // the day it belongs to.
            for (Session session : sessions.get(day)) {
                CustomerSessionAdapter.SessionAdapterItem adapterItem = new CustomerSessionAdapter.SessionAdapterItem();
                adapterItem.session = session;
                list.add(adapterItem);
                adapterItem.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                // Holidays and closed days share the holiday text color. Other days use the
                // regular schedule color.
                if (dayItem.holidays) {
                    adapterItem.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                } else if (dayItem.closed) {
                    adapterItem.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                } else {
                    adapterItem.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_text_color);
                }
            }
        }
    }
    /**
     * Parses a JSON array of sessions in order and gives each the normal day background color. An
     * event session with no slots receives one slot built from its own fields, so it still has a
     * slot to render.
     */
    private List<Session> parseSessionArray(JSONArray j) throws Exception{
        List<Session> sessions = new ArrayList<>();
        for (int index = 0; index < j.length(); index++) {
            JSONObject jo = j.getJSONObject(index);
            Session session = JSONParser.parseSession(jo);
            // Every parsed session gets the normal background color. Nothing in this class sets
            // any other dayColor.
            session.dayColor = ContextCompat.getColor(getContext(), R.color.normal_day_bg_color);
            CustomerSessionAdapter.SessionAdapterItem item = new CustomerSessionAdapter.SessionAdapterItem();
            item.session = session;
            // An event session without slots gets a single slot built from the session itself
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
                session.slots.add(slot);
            }

            sessions.add(session);
        }
        return sessions;
    }
    /**
     * Reloads the current range with no progress dialog.
     */
    @Override
    public void refreshData() {
        requestData(false);
    }

    /**
     * Reloads the current range and shows the progress dialog.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData(true);
    }

    /**
     * Keeps, day by day, only the sessions whose instructor full name or title contains the text.
     * Matching ignores case and accents. Days left with no match are dropped. Empty or null text
     * returns mSessions itself rather than a copy.
     */
    public Map<String, List<Session>> filterSessions(String text) {
        if (TextUtils.isEmpty(text)) {
            return mSessions;
        } else {
            HashMap<String, List<Session>> filteredSessions = new HashMap<>();
            for (String day : mSessions.keySet()) {
                List<Session> allSessions = mSessions.get(day);
                List<Session> newSessions = new ArrayList<>();
                for (Session session : allSessions) {
                    // Name and surname are joined with a space and trimmed before comparing, so a
                    // missing surname leaves no trailing space.
                    String fullname = stripAccents((session.instructor.name + " " + session.instructor.surname).trim());
                    String title = stripAccents(session.title);
                    String filterText = stripAccents(text);
                    // A substring match on either field is enough: "yoga" matches the title "Yóga
                    // Flow" after both are stripped to lowercase without accents.
                    if (fullname.contains(filterText) || title.contains(filterText)) {
                        newSessions.add(session);
                    }
                }

                // A day without matches gets no entry, so bindSessions adds no empty header for
                // it.
                if (newSessions.size() > 0) {
                    filteredSessions.put(day, newSessions);
                }
            }

            return filteredSessions;
        }
    }

    private void bindData(JSONObject newData) {

    }
    @Override
    public void onBackPressed() {

    }
}
