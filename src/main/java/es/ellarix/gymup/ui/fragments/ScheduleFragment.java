/*
 * Shows one week of the user's timetable as a single list whose first row is a calendar header for
 * that week, followed by one header row per day and one row per session. setDates turns any chosen
 * date into the week's start and end, keeps them in seconds for the request and writes them into
 * the adapter's first item. requestData fetches that range, groups the sessions by local day,
 * marks conflict, holiday and closed days, and rebuilds the list behind the same first item.
 * prepareAdapter and the one-item list in onCreateView must exist before setDates runs, and
 * setDates must run before each request so the range is current.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.EmptyDay;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.OnScheduleFragmentInteractionListener;
import es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment {
    private RecyclerView mRvSessions;
    private View mVCalendarTriangle;
    /**
     * Week bounds in epoch seconds, written only by setDates and sent as the range of the
     * timetable request.
     */
    long mTimetableStart;
    long mTimetableEnd;
    private View calendarContainer;
    private ScheduleSessionAdapter mAdapter;
    /**
     * Filled from each successful response and used by the download action, so it is null until
     * the first request succeeds.
     */
    private String pdf_url;
    private String slot_pdf_url;
    private GymupCalendar gymupCalendar;
    /**
     * Most recent response parsed as JSON; on restore it is rebuilt from the saved
     * "dashboard_data" string instead.
     */
    JSONObject data = null;
    /**
     * Date last passed to setDates; the previous and next week buttons step seven days from it.
     */
    CalendarDay currentDay;

    public static ScheduleFragment newInstance(String param1, String param2) {
        return new ScheduleFragment();
    }

    public ScheduleFragment() {
        currentDay = CalendarDay.today();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);

        ImageView iv = v.findViewById(R.id.iv_schedule_sessions_no_sessions);
        // Recolours the empty-state image on a worker thread and posts the result back through a
        // main-looper Handler, since views may only be touched on the main thread. Calling
        // shutdown right after submitting still lets the one queued task finish before the thread
        // is released.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The cast assumes the layout gives this ImageView a bitmap drawable; any other
            // drawable type throws on the worker thread.
            BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            Bitmap adaptedImage = ContextResourceHelper.getPrincipalColorBitmap(v.getContext(), bitmap);
            handler.post(() -> {
                iv.setImageBitmap(adaptedImage);
            });
        });
        executor.shutdown();


        mRvSessions = v.findViewById(R.id.rv_schedule_sessions);
        mRvSessions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        TextView mTvNoSessionsText = v.findViewById(R.id.tv_schedule_sessions_no_sessions);
        // Renders the empty-state text in the regular font, with the phrase from
        // no_sessions_text_bold drawn in the bold font.
        ContextResourceHelper.spanText(getContext(),mTvNoSessionsText,getString(R.string.no_sessions_text),new String[]{getString(R.string.no_sessions_text_bold)},"fonts/SourceSansPro-Regular.ttf","fonts/SourceSansPro-Bold.ttf",1.0F);

        calendarContainer = v.findViewById(R.id.la_schedule_calendar_container);
        calendarContainer.setOnClickListener(v1 -> {
            calendarContainer.setVisibility(View.GONE); // Oculta el calendario cuando se hace clic en su fondo recubridor
        });
        gymupCalendar = v.findViewById(R.id.v_schedule_calendar);
        gymupCalendar.setCurrentDate(new Date());
        // Picking a date moves the list header to that date's week and highlights the week in the
        // picker. The picker then stays open for 500 ms before it closes and the new week is
        // fetched.
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

                setDates(date);

                Calendar calendar = Calendar.getInstance();
                date.copyTo(calendar);

                gymupCalendar.setSelectedWeek(calendar);

                // Interval and total are both 500 ms, so onTick does nothing useful and only
                // onFinish matters.
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        calendarContainer.setVisibility(View.GONE);
                        requestData(); // Request data when the calendar is closed
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });


        // Needs mRvSessions to be set already, and must come before setList and setDates below,
        // which both use mAdapter.
        prepareAdapter();

        // Index 0 is always the calendar header item; setDates and requestData read and write it
        // by that position.
        List<ScheduleSessionAdapter.SessionAdapterItem> list = new ArrayList<>();
        ScheduleSessionAdapter.SessionAdapterItem item = new ScheduleSessionAdapter.SessionAdapterItem();
        item.start = Calendar.getInstance();
        item.end = Calendar.getInstance();
        // These times are replaced by setDates at the end of this method, which puts the real week
        // range into item 0.
        item.start.setTimeInMillis(mTimetableStart);
        item.end.setTimeInMillis(mTimetableEnd);
        list.add(item);

        mAdapter.setList(list);

        mVCalendarTriangle = v.findViewById(R.id.iv_schedule_calendar_triangle);
        mVCalendarTriangle.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{ContextResourceHelper.getPrincipalColor(getContext())}
        ));



        Calendar calendar = Calendar.getInstance();
        // Starts the view on the week that contains today.
        setDates(CalendarDay.from(calendar));

        return v;
    }

    /**
     * Finds the first day of the week holding date, following the default locale's first weekday,
     * and builds the week from it. It updates currentDay, both timetable bounds, item 0's range
     * and the picker.
     */
    private void setDates(CalendarDay date) {

        this.currentDay = date;

        Calendar calDay = Calendar.getInstance(); // selected date
        Calendar calInit = Calendar.getInstance(); // start of week
        Calendar calEnd = Calendar.getInstance(); // end of week


        date.copyTo(calDay);
        date.copyTo(calInit);


        int days = 0;
        int startDay=calInit.get(Calendar.DAY_OF_WEEK);
        int firstDay=calInit.getFirstDayOfWeek();

        // This is the number of days back to the first day of the week. With Monday (2) as the
        // first day, a Thursday (5) gives 3 days. A day below the first day wraps around the week,
        // so 7 is added: a Sunday (1) gives 6.
        if(startDay>=firstDay){
            days = startDay-firstDay;
        }
        else{
            days=startDay-firstDay+7;							//Calculating the number of days before first day of week
        }
        // The offset comes from the default time zone and is taken at the selected date, so a
        // daylight-saving change inside the week is not considered.
        TimeZone tZone = Calendar.getInstance().getTimeZone ();


        calInit.add(Calendar.DATE, -days); // Subtracting number of days
        calInit.set(Calendar.HOUR_OF_DAY, 0); // set Zero hour
        calInit.clear(Calendar.MINUTE);       // set Zero minutes
        calInit.clear(Calendar.SECOND);       // set Zero seconds
        // Adding the zone offset moves local midnight to midnight UTC of the same date. In a UTC+1
        // zone the offset is 3600000 ms, so 00:00 local becomes 01:00 local, which is 00:00 UTC.
        // In a UTC-5 zone it becomes 19:00 local on the previous day, which is also 00:00 UTC of
        // the first day.
        calInit.add(Calendar.MILLISECOND,tZone.getOffset(calDay.getTimeInMillis())); // adding the time zone offset
        // Clearing milliseconds after the shift drops any fraction carried over from the copied
        // date, so the seconds value below is exact.
        calInit.clear(Calendar.MILLISECOND);                         // calInit will point to start date of week now.
        calEnd.setTime(calInit.getTime());// calEnd Instance also have same time as calInit


        // calEnd keeps the same time of day, so the range ends at the start of the seventh day
        // rather than at the end of it.
        calEnd.add(Calendar.DAY_OF_MONTH, 6); // adding 6 days in calEnd Instance
        // calEnd points to last date of week now.

        mTimetableStart = calInit.getTimeInMillis() / 1000;
        mTimetableEnd = calEnd.getTimeInMillis() / 1000;

        // The Calendar objects themselves are stored in item 0, and the next call to setDates
        // builds new ones. Item 0 must already exist, so this cannot run before onCreateView has
        // called setList.
        mAdapter.getItem(0).start = calInit;
        mAdapter.getItem(0).end = calEnd;

        // Only the header row is redrawn; the session rows keep the old week until requestData
        // replaces the list.
        mAdapter.notifyItemChanged(0);

        gymupCalendar.setCurrentDate(currentDay);
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adding the observer now brings it up to the view lifecycle's current state, so its
        // onCreate runs once for this view.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {

                if (getView() != null) {
                    // With a saved "dashboard_data" string the response is parsed and passed to
                    // bindData without a request. Otherwise the list is reset to this week and
                    // fetched. A parse error is only logged.
                    if (savedInstanceState != null && savedInstanceState.containsKey("dashboard_data")) {
                        try {
                            data = savedInstanceState.containsKey("dashboard_data")
                                    ? new JSONObject(savedInstanceState.getString("dashboard_data")) : null;
                            bindData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        setDates(CalendarDay.today());
                        requestData();
                    }
                }
            }
        });
    }

    /**
     * Default refresh, with the progress dialog shown.
     */
    private void requestData() {
        requestData(true);
    }

    /**
     * Sends mTimetableStart and mTimetableEnd as they are when called. The progress dialog is
     * shown at start and hidden on both success and failure.
     */
    private void requestData(boolean showProgress) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showProgress);
            }

            @Override
            public void requestDidFinishOK(String data) {
                try {
                    showProgressDialog(false);

                    // The lookups below call contains on the "holidays" and "closed" entries, so
                    // both keys must be present in this map; a missing key ends in the catch
                    // block.
                    Map<String, List<Date>> specialDays = ContextResourceHelper.getSpecialDays(getContext());

                    ScheduleFragment.this.data = new JSONObject(data);

                    //LinkedHashMap preserve the ordering of elements in which they are inserted
                    Map<String,List<Session>> sessionMap = new LinkedHashMap<>();
                    // getJSONArray and getString throw when the key is missing, which abandons the
                    // whole update and leaves the current list on screen. "empty_days" is optional
                    // and is read with optJSONArray.
                    JSONArray array = ScheduleFragment.this.data.getJSONArray("userTimetableItems");
                    pdf_url = ScheduleFragment.this.data.getString("pdf_url");
                    slot_pdf_url = ScheduleFragment.this.data.getString("slot_pdf_url");
                    Map<String,Integer> conflicts = new LinkedHashMap<>();

                    List<EmptyDay> emptyDays = new ArrayList<>();
                    if (ScheduleFragment.this.data.optJSONArray("empty_days") != null) {
                        JSONArray daysArray = ScheduleFragment.this.data.optJSONArray("empty_days");
                        for (int i = 0; i < daysArray.length(); ++i) {
                            emptyDays.add(JSONParser.parseEmptyDay(daysArray.optJSONObject(i)));
                        }
                    }
                    // Each empty day gets an empty bucket so it still gets a header row even with
                    // no sessions.
                    for (EmptyDay day : emptyDays) {
                        sessionMap.put(new SimpleDateFormat("yyyy-MM-dd").format(day.start), new ArrayList<>());
                    }
                    for (int i = 0; i < array.length(); i++) {
                        Session session = JSONParser.parseSession(array.getJSONObject(i));
                        // SimpleDateFormat uses the default time zone, so the key is the session's
                        // local calendar date.
                        String date = new SimpleDateFormat("yyyy-MM-dd").format(session.start);

                        if (sessionMap.get(date) == null) {
                            sessionMap.put(date, new ArrayList<>());
                        }
                        session.dayColor = ContextCompat.getColor(getContext(),R.color.normal_day_bg_color);
                        sessionMap.get(date).add(session);



                        // For other sessions, conflicts holds the highest conflict level seen that
                        // day, starting from -1. For example, levels 1 and then 2 leave 2, and
                        // only a value of 2 marks the header as a conflict. PT sessions have their
                        // conflicts cleared and take no part in this.
                        if(!session.isPtSession) {

                            for (Session.Conflict conflict : session.conflicts) {
                                if (conflicts.get(date) == null) {
                                    conflicts.put(date, -1);
                                }
                                conflicts.put(date, Math.max(conflicts.get(date), conflict.level));
                            }
                        } else {

                            session.conflicts = new ArrayList<>();
                            // A PT session with no slots throws here; the exception is swallowed
                            // and the session is kept.
                            try {
                                session.slots.get(0).conflicts = new ArrayList<>();
                            } catch (Exception ignored) {}
                        }

                    }


                    // Reusing item 0 keeps the week range that setDates put there.
                    ScheduleSessionAdapter.SessionAdapterItem calendarItem = mAdapter.getItem(0);
                    List<ScheduleSessionAdapter.SessionAdapterItem> list = new ArrayList<>();
                    list.add(calendarItem);
                    List<String> keys = new ArrayList<>(sessionMap.keySet());
                    // The keys are zero-padded year-month-day strings, so sorting them as text
                    // puts them in date order whatever order they were inserted.
                    Collections.sort(keys);
                    for (String key : keys) {
                        ScheduleSessionAdapter.SessionAdapterItem headerItem = new ScheduleSessionAdapter.SessionAdapterItem();
                        headerItem.day = key;

                        if (conflicts.get(key) != null && conflicts.get(key) == 2) {
                            headerItem.conflict = true;
                        }

                        // The key is parsed back to local midnight. Only Dates equal to that exact
                        // instant match, so a special day stored with a time of day is not found.
                        if (specialDays.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(key))) {
                            headerItem.holidays = true;
                        }
                        if (specialDays.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(key))) {
                            headerItem.closed = true;
                        }
                        list.add(headerItem);
                        // Collects every conflict of the day's sessions; PT sessions add nothing
                        // because their lists were emptied above.
                        headerItem.conflicts = new ArrayList<>();

                        // si counts the sessions within one day. The first session always gets the
                        // normal line colour; later ones get the holiday line colour on holiday or
                        // closed days.
                        int si = 0;
                        for (Session session : sessionMap.get(key)) {
                            ScheduleSessionAdapter.SessionAdapterItem item = new ScheduleSessionAdapter.SessionAdapterItem();
                            item.session = session;

                            // An Event or Group session with no slots gets one slot built from its
                            // own fields, so every such row has a slot. The slot shares the
                            // session's list and object references rather than copies of them.
                            if(item.session.slots.size()==0 && (item.session.type.equals("EventSession") || item.session.type.equals(("GroupSession")))) {
                                Session.Slot slotCreated = new Session.Slot();
                                slotCreated.summon_longitude = session.summon_longitude;
                                slotCreated.summon_latitude = session.summon_latitude;
                                slotCreated.location = session.location;
                                slotCreated.responsibleEmployees = session.responsibleEmployees;
                                slotCreated.participants = session.participants;
                                slotCreated.summon = session.summon;
                                slotCreated.title = session.title;
                                slotCreated.subtitle = session.subtitle;
                                slotCreated.duration = session.duration;
                                slotCreated.start = session.start;
                                slotCreated.startTime = session.startTime;
                                slotCreated.end = session.end;
                                slotCreated.color = session.color;
                                slotCreated.target = session.target;
                                slotCreated.conflicts = session.conflicts;
                                session.slots.add(slotCreated);

                            }

                            list.add(item);
                            headerItem.conflicts.addAll(session.conflicts);

                            if (si > 0) {
                                if (headerItem.holidays) {
                                    item.lineColor = ContextCompat.getColor(getContext(),R.color.holiday_day_line_color);
                                } else if (headerItem.closed) {
                                    item.lineColor = ContextCompat.getColor(getContext(),R.color.holiday_day_line_color);
                                } else {
                                    item.lineColor = ContextCompat.getColor(getContext(),R.color.normal_title_line_color);
                                }
                            } else {
                                item.lineColor = ContextCompat.getColor(getContext(),R.color.normal_title_line_color);
                            }

                            if (headerItem.holidays) {
                                item.hColor = ContextCompat.getColor(getContext(),R.color.schedule_h_holiday_text_color);
                            } else if (headerItem.closed) {
                                item.hColor = ContextCompat.getColor(getContext(),R.color.schedule_h_holiday_text_color);
                            } else {
                                item.hColor = ContextCompat.getColor(getContext(),R.color.schedule_h_text_color);
                            }

                            si += 1;
                        }
                    }
                    // Replaces every row after a successful parse; any exception above leaves the
                    // old list in place.
                    mAdapter.setList(list);

                    // The empty-state layout shows only when there are neither sessions nor empty
                    // days in the response.
                    getView().findViewById(R.id.la_schedule_no_sessions)
                            .setVisibility(sessionMap.size() > 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // On failure only the dialog is hidden, and the previous week's rows stay on
                // screen.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).eventSessionsTimetable(mTimetableStart, mTimetableEnd);
    }

    /**
     * Creates the adapter and attaches it to mRvSessions, which must already have been found in
     * onCreateView.
     */
    public void prepareAdapter() {
        mAdapter = new ScheduleSessionAdapter(new ArrayList<>(), new OnScheduleFragmentInteractionListener() {
            @Override
            public void onItemSelected(ScheduleSessionAdapter.SessionAdapterItem item) {
                // A session with a related booking is not opened; a dialog names its
                // autoPtLocationName instead. The host activity must be a MainActivity.
                if (!item.session.has_related_booking) {
                    ((MainActivity) getActivity()).onSessionInfo(item.session);
                } else {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(String.format(getString(R.string.error_edit_pt_from_booking), item.session.autoPtLocationName))
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
            }

            @Override
            public void onCreatePtSession(String day) {
                // After a session is created the week is fetched again and the dialog is closed.
                CreatePtSessionFragment.newInstance(day, new CreatePtSessionFragment.CreateExpenseFragmentListener() {
                    @Override
                    public void onClose(CreatePtSessionFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onSessionCreated(CreatePtSessionFragment dialogFragment) {
                        requestData();
                        dialogFragment.dismiss();
                    }
                }).show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onCalendarPickerClick() {
                // Tints the picker's pointer triangle and lines its left margin up with the
                // header's calendar button, as reported by the adapter, before the picker is
                // shown.
                mVCalendarTriangle = getView().findViewById(R.id.iv_schedule_calendar_triangle);
                mVCalendarTriangle.setBackgroundTintList(new ColorStateList(
                        new int[][]{new int[]{}},
                        new int[]{ContextResourceHelper.getPrincipalColor(getContext())}
                ));

                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) mVCalendarTriangle.getLayoutParams();

                params.leftMargin = mAdapter.getCalendarMarginLeft();

                calendarContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCalendarPrevClick() {
                // The new week is found by stepping 7 days from currentDay, not from the zone-shifted
                // week start. setDates then snaps that date back to its week start.
                Calendar date = Calendar.getInstance();
                currentDay.copyTo(date);
                // For example, if currentDay is a Wednesday, this gives the Wednesday before it,
                // which setDates then moves back to the start of that week.
                date.add(Calendar.DATE, -7);

                CalendarDay calendarDay = CalendarDay.from(date);
                setDates(calendarDay);
                requestData();

            }

            @Override
            public void onCalendarNextClick() {

                // Same as the previous-week action, but seven days forward.
                Calendar date = Calendar.getInstance();
                currentDay.copyTo(date);
                date.add(Calendar.DATE, 7);


                CalendarDay calendarDay = CalendarDay.from(date);
                setDates(calendarDay);
                requestData();
            }

            @Override
            public void onDownloadClick() {
                // Opens the PDF link from the last successful response.
                downloadAndPreviewAndSave(ScheduleFragment.this.pdf_url, "application/pdf");
            }
        });
        mRvSessions.setAdapter(mAdapter);
    }




    @Override
    public void refreshData() {
        requestData();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData();
    }

    private void bindData(JSONObject data) {
    }

    /**
     * Back presses are not handled by this fragment.
     */
    @Override
    public void onBackPressed() {}
}
