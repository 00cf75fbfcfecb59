/*
 * Shows the customer's sessions for one week at a time, moving by a week with the previous and
 * next buttons or jumping to a week picked in the pop-up calendar. setDates turns a chosen day
 * into the week window: it stores currentDay, start and end Calendars and their epoch seconds, and
 * updates the week and month labels. requestData sends those seconds to
 * HttpClient.customerSchedule. On success it groups the returned sessions by day and fills the
 * RecyclerView with a day header followed by that day's sessions. setDates must run before
 * requestData, because requestData reads the window fields that setDates writes.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.adapter.CustomerScheduleSessionAdapter;
import es.ellarix.gymup.ui.adapter.CustomerScheduleSessionAdapter.SessionAdapterItem;
import es.ellarix.gymup.ui.adapter.OnCustomerScheduleFragmentInteractionListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerScheduleFragment extends BaseFragment {

    /**
     * The most recently parsed response; it is replaced on every successful request.
     */
    JSONObject data = null;
    private RecyclerView mRvSessions;
    private Button mBtDownload;
    /**
     * Read by the download button and set from the response's pdf_url, so it stays null until a
     * response arrives or when the response has no such key.
     */
    private String pdf_url;
    private String slot_pdf_url;
    private GymupCalendar gymupCalendar;
    private TextView mTvWeek;
    private TextView mTvMonth;
    /**
     * Start of the shown week, set only by setDates; requestData builds its list of day keys from
     * this field and mCalendarTimetableEnd.
     */
    private Calendar mCalendarTimetableStart;
    private Calendar mCalendarTimetableEnd;
    /**
     * Window bounds in epoch seconds (milliseconds divided by 1000), sent to customerSchedule; the
     * picker handler multiplies the start by 1000 again to get milliseconds.
     */
    long mTimetableStart;
    long mTimetableEnd;

    /**
     * The last day passed to setDates; the previous and next buttons step 7 days from it.
     */
    CalendarDay currentDay = CalendarDay.today();


    public static CustomerScheduleFragment newInstance() {
        return new CustomerScheduleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_customer_schedule, container, false);
        ImageView headerImage = view.findViewById(R.id.iv_customer_schedule_sessions_no_sessions);

        // The header bitmap is recoloured on a single worker thread and the result is posted
        // through a main-looper Handler, because views may only be changed on the UI thread;
        // shutdown lets the already queued task finish.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            // The header drawable must be a BitmapDrawable, otherwise this cast throws on the
            // worker thread and the image keeps its original colours.
            Bitmap paintedBitmap = ContextResourceHelper.getPrincipalColorBitmap(view.getContext(), ((BitmapDrawable) headerImage.getDrawable()).getBitmap());

            handler.post(() -> {
                headerImage.setImageBitmap(paintedBitmap);
            });
        });
        executorService.shutdown();

        // WEEK CALENDAR

        mRvSessions = view.findViewById(R.id.rv_customer_schedule_sessions);
        mRvSessions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mBtDownload = view.findViewById(R.id.bt_customer_schedule_sessions_download);
        mBtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Uses the pdf_url of the most recent response, not of the week currently
                    // shown if a later request failed.
                    downloadAndPreviewAndSave(pdf_url,"application/pdf");

            }
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) mBtDownload);
        TextView tvNoSessions = (TextView) view.findViewById(R.id.tv_customer_schedule_sessions_no_sessions);
        ContextResourceHelper.spanText(getContext(), tvNoSessions, getString(R.string.no_sessions_text), new String[]{getString(R.string.no_sessions_text_bold)}, "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Bold.ttf", 1f);

        final View calendarContainer = view.findViewById(R.id.la_customer_schedule_calendar_container);
        View pickerButton = view.findViewById(R.id.la_customer_schedule_calendar_picker);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mTimetableStart * 1000);
                // Shows the calendar overlay and its pointer triangle; a tap on the overlay or the
                // timer after a date pick hides them again.
                calendarContainer.setVisibility(View.VISIBLE);
                view.findViewById(R.id.iv_customer_schedule_triangle).setVisibility(View.VISIBLE);
            }
        });

        CustomButton btPickerPrev = (CustomButton) view.findViewById(R.id.bt_calendar_picker_prev);
        btPickerPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Goes back 7 days from currentDay. setDates then snaps to that week's start again,
                // e.g. a week starting on the 10th becomes the one starting on the 3rd.
                Calendar cal = Calendar.getInstance();
                currentDay.copyTo(cal);
                cal.add(Calendar.DATE, -7);
                setDates(CalendarDay.from(cal));
                requestData();

            }
        });
        ContextResourceHelper.prepareCustomButton(getContext(), btPickerPrev);

        CustomButton btPickerNext = (CustomButton) view.findViewById(R.id.bt_calendar_picker_next);
        btPickerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the previous button but 7 days forward, e.g. a week starting on the 10th
                // becomes the one starting on the 17th.
                Calendar cal = Calendar.getInstance();
                currentDay.copyTo(cal);
                cal.add(Calendar.DATE, 7);
                setDates(CalendarDay.from(cal));
                requestData();

            }
        });
        ContextResourceHelper.prepareCustomButton(getContext(), btPickerNext);

        // A tap on the overlay background closes it without changing the week or reloading.
        calendarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calendarContainer.setVisibility(View.GONE);
                view.findViewById(R.id.iv_customer_schedule_triangle).setVisibility(View.GONE);
            }
        });

        gymupCalendar = (GymupCalendar) view.findViewById(R.id.v_customer_schedule_calendar);
        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                // The window is updated at once so the delayed requestData in the timer sends the
                // newly picked week.
                setDates(date);

                Calendar cal = Calendar.getInstance();
                date.copyTo(cal);

                gymupCalendar.setSelectedWeek(cal);

                // A single 500 ms delay (interval equals total, so onTick does nothing useful)
                // before closing the picker and loading. Nothing is done if the fragment's view
                // is gone when the timer fires.
                CountDownTimer timer = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_customer_schedule_calendar_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.iv_customer_schedule_triangle).setVisibility(View.GONE);

                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });

        mTvWeek = (TextView) view.findViewById(R.id.tv_customer_schedule_week);
        mTvMonth = (TextView) view.findViewById(R.id.tv_customer_schedule_month);

        // Must run after mTvWeek and mTvMonth are assigned, since setDates writes to both labels.
        setDates(CalendarDay.from(Calendar.getInstance()));

        // A ColorStateList with a single empty state set matches every state, so the triangle
        // always has the principal colour.
        view.findViewById(R.id.iv_customer_schedule_triangle).setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{ContextResourceHelper.getPrincipalColor(getContext())}));
        return view;
    }

    /**
     * Picks the week containing day, with its first day taken from the default Calendar locale,
     * and publishes it to the fields, the labels and the calendar widget.
     */
    private void setDates(CalendarDay day)
    {
        currentDay = day;

        // Kept unshifted so the time-zone offset below is measured at the selected day, not at the
        // moved start.
        Calendar startCalClone = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        day.copyTo(startCalClone);
        day.copyTo(startCal);
        // Move back to the first day of the week containing the selected day
        int offset = startCal.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = startCal.getFirstDayOfWeek();
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). With Monday (2) as first day, Wednesday (4)
        // gives offset 2. A day below the first day wraps around the week, so 7 is added: Sunday
        // (1) goes back 6, to the previous Monday.
        offset = (offset >= firstDayOfWeek ? offset - firstDayOfWeek : offset - firstDayOfWeek + 7);
        TimeZone tz = Calendar.getInstance().getTimeZone();
        startCal.add(Calendar.DATE, -offset);
        // Hour 0 with minutes and seconds cleared gives local midnight of the week's first day.
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.clear(Calendar.MINUTE);
        startCal.clear(Calendar.SECOND);
        // Adds the zone's UTC offset, e.g. 3 600 000 ms in UTC+1 turns 00:00 local into 01:00
        // local, which is 00:00 UTC, so the start seconds mark midnight UTC of that date.
        startCal.add(Calendar.MILLISECOND, tz.getOffset(startCalClone.getTimeInMillis()));
        startCal.clear(Calendar.MILLISECOND);
        endCal.setTime(startCal.getTime());
        // The end is six days after the start at the same time, so a week starting on Monday the
        // 10th ends on Sunday the 16th.
        endCal.add(Calendar.DATE, +6);

        mCalendarTimetableStart = startCal;
        mCalendarTimetableEnd = endCal;

        mTimetableStart = mCalendarTimetableStart.getTimeInMillis() / 1000L;
        mTimetableEnd = mCalendarTimetableEnd.getTimeInMillis() / 1000L;

        SimpleDateFormat date_format_finish = new SimpleDateFormat("MMMM");
        // The month is taken from the end of the week, so a week from 30 March to 5 April is
        // labelled with April.
        mTvMonth.setText(date_format_finish.format(mCalendarTimetableEnd.getTime()));
        // Only the two day numbers are shown, e.g. "10·16", or "30·05" across a month boundary.
        String dateInterval = String.format("%02d·%02d", mCalendarTimetableStart.get(Calendar.DAY_OF_MONTH), mCalendarTimetableEnd.get(Calendar.DAY_OF_MONTH));
        SpannableString sn = new SpannableString(dateInterval);
        // Only the middle dot gets the separator colour; the digits cannot contain it, so indexOf
        // finds the single dot.
        sn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.picker_date_separator)), dateInterval.indexOf("·"), dateInterval.indexOf("·") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvWeek.setText(sn);

        // Keeps the calendar widget on the same day the window was built from.
        gymupCalendar.setCurrentDate(currentDay);

    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();

        // Each time this runs the schedule goes back to the current week and reloads it.
        setDates(CalendarDay.today());
        requestData();
    }

    private void requestData()
    {
        requestData(true);
    }

    /**
     * showInfo only decides whether requestDidStart shows the progress dialog; every call in this
     * class passes true.
     */
    private void requestData(boolean showInfo)
    {

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showInfo);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {

                    showProgressDialog(false);

                    // The map must have "holidays" and "closed" entries: the header loop calls
                    // contains on both, and a missing one throws into the catch below, so nothing
                    // is shown for that response.
                    Map<String, List<Date>> specialDays = ContextResourceHelper.getSpecialDays(getContext());

                    data = new JSONObject(result);
                    pdf_url = data.optString("pdf_url", null);

                    // A LinkedHashMap keeps the order in which days are seeded, so the headers
                    // come out in date order.
                    Map<String, List<Session>> dataFinal = new LinkedHashMap<>();
                    JSONArray userTimetableItems = data.getJSONArray("userTimetableItems");

                    String currentSessionDay = null;
                    // Dates formatted as yyyy-MM-dd sort as strings in date order, so the loop can
                    // compare strings; it seeds one empty list per day from start to end
                    // inclusive, seven days for a normal week.
                    String lastDay= new SimpleDateFormat("yyyy-MM-dd").format(mCalendarTimetableEnd.getTime());
                    currentSessionDay = new SimpleDateFormat("yyyy-MM-dd").format(mCalendarTimetableStart.getTime());
                    Calendar tmpCal = Calendar.getInstance();
                    tmpCal.setTime(mCalendarTimetableStart.getTime());
                    while (currentSessionDay.compareTo(lastDay) <= 0)
                    {
                        if (!dataFinal.containsKey(currentSessionDay))
                        {
                            dataFinal.put(currentSessionDay, new ArrayList<>());
                        }
                        tmpCal.add(Calendar.DATE, 1);
                        currentSessionDay = new SimpleDateFormat("yyyy-MM-dd").format(tmpCal.getTime());
                    }

                    // Each session is filed under the local date of its start; sessions whose day
                    // is not one of the seeded keys are dropped.
                    for (int i = 0; i < userTimetableItems.length(); i++)
                    {
                        Session session = JSONParser.parseSession(userTimetableItems.getJSONObject(i));
                        String day = new SimpleDateFormat("yyyy-MM-dd").format(session.start);

                        if (dataFinal.get(day) != null)
                        {
                            session.dayColor = ContextCompat.getColor(getContext(), R.color.normal_day_bg_color);
                            dataFinal.get(day).add(session);

                            // Each kept session starts with an empty conflicts list, which the
                            // header later merges into its own list.
                            session.conflicts = new ArrayList<>();

                        }
                    }

                    // The keys are copied to an array first, because removing entries while
                    // iterating the key set directly would throw ConcurrentModificationException;
                    // only days with at least one session remain.
                    Object[] keys = dataFinal.keySet().toArray();
                    for (Object key : keys) {
                        String day = (String) key;
                        if (dataFinal.get(day) == null || dataFinal.get(day).size() == 0) {
                            dataFinal.remove(day);
                        }
                    }

                    // Flat adapter list: for each day, one header item carrying the day and its
                    // holiday or closed flags, followed by one item per session.
                    List<SessionAdapterItem> elements = new ArrayList<>();
                    for (String day : dataFinal.keySet()) {

                        SessionAdapterItem holder = new SessionAdapterItem();
                        holder.day = day;
                        // The day string is parsed back to local midnight, so it matches only if
                        // the special-day list holds a Date for that exact instant.
                        if (specialDays.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(day)))
                        {
                            holder.holidays = true;
                        }
                        if (specialDays.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(day)))
                        {
                            holder.closed = true;
                        }

                        elements.add(holder);
                        holder.conflicts = new ArrayList<>();
                        int position = 0;
                        for(Session session : dataFinal.get(day)) {

                            SessionAdapterItem element = new SessionAdapterItem();
                            element.session = session;

                            // A GroupSession with no slots gets one slot copied from the session's
                            // own fields, so the adapter always finds at least one slot for it.
                            if (element.session.slots.size() == 0 && element.session.type.equals("GroupSession"))
                            {
                                Session.Slot slot = new Session.Slot();

                                slot.summon_longitude = session.summon_longitude;
                                slot.summon_latitude = session.summon_latitude;
                                slot.location = session.location;
                                slot.responsibleEmployees = session.responsibleEmployees;
                                slot.participants = session.participants;
                                slot.summon = session.summon;

                                slot.title = session.title;
                                slot.subtitle = session.subtitle;
                                slot.duration = session.duration;
                                slot.start = session.start;
                                slot.startTime = session.startTime;
                                slot.end = session.end;
                                slot.color = session.color;
                                slot.target = session.target;

                                slot.conflicts = session.conflicts;
                                session.slots.add(slot);
                            }
                            elements.add(element);
                            holder.conflicts.addAll(session.conflicts);

                            // The first session of a day always gets the normal line colour; later
                            // sessions of a holiday or closed day get the holiday line colour.
                            if (position > 0) {
                                if (holder.holidays) {
                                    element.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                }else if (holder.closed) {
                                    element.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                } else
                                    element.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                            } else {
                                element.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                            }

                            // Holiday and closed days share one text colour; every other day gets
                            // the normal one.
                            if (holder.holidays) {
                                element.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                            } else if (holder.closed) {
                                element.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                            } else {
                                element.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_text_color);
                            }

                            position += 1;
                        }
                    }

                    // A new adapter replaces the previous one on every successful response.
                    mRvSessions.setAdapter(new CustomerScheduleSessionAdapter(elements, new OnCustomerScheduleFragmentInteractionListener() {
                        @Override
                        public void onItemSelected(SessionAdapterItem item) {
                            // Only summon sessions react to a tap; taps on other sessions do
                            // nothing.
                            if (item.session.summon)
                            {
                                Session summon = item.session;

                                Summon.SummonedGroupSessionParticipant summonedGroupSessionParticipant = new Summon.SummonedGroupSessionParticipant();
                                summonedGroupSessionParticipant.summon_longitude = summon.summon_longitude;
                                summonedGroupSessionParticipant.summon_latitude = summon.summon_latitude;
                                summonedGroupSessionParticipant.location = summon.summon_location;
                                summonedGroupSessionParticipant.duration = summon.duration;
                                summonedGroupSessionParticipant.title = summon.title;
                                summonedGroupSessionParticipant.subtitle = summon.subtitle;
                                summonedGroupSessionParticipant.responsibleEmployees = summon.responsibleEmployees;
                                summonedGroupSessionParticipant.participants = summon.participants;
                                // The id comes from the first participant, so a summon session
                                // needs at least one participant or this line throws.
                                summonedGroupSessionParticipant.id = summon.participants.get(0).id;

                                summonedGroupSessionParticipant.participantName = "";
                                List<String> participants = new ArrayList<>();
                                for (Summon.SummonedGroupSessionParticipant.Participant participant : summonedGroupSessionParticipant.participants) {
                                    participants.add(participant.fullname);
                                }
                                // Arrays.toString gives "[Ann, Bob]", and removing the brackets
                                // leaves "Ann, Bob"; brackets inside a name are removed as well.
                                summonedGroupSessionParticipant.participantName = Arrays.toString(participants.toArray()).replace("[","").replace("]","");

                                // The start is formatted in the device's time zone.
                                summonedGroupSessionParticipant.initialDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(summon.start);
                                summonedGroupSessionParticipant.startTime = summon.startTime;

                                SummonDetailFragment summonFragment = SummonDetailFragment.newInstance(summonedGroupSessionParticipant, new SummonDetailFragment.SummonDetailListener() {
                                    @Override
                                    public void onCloseClick(SummonDetailFragment dialogFragment) {
                                        dialogFragment.dismiss();
                                    }

                                    @Override
                                    public void onNoAttendanceNotified(SummonDetailFragment dialogFragment) {
                                        dialogFragment.dismiss();
                                        // After a no-attendance notice the current week is fetched
                                        // again, so the list shows the updated state.
                                        refreshData();
                                    }
                                });
                                summonFragment.show(getParentFragmentManager(), "dialog");

                            }
                        }

                        @Override
                        public void onCreatePtSession(String intentType) {

                        }
                    }));

                    // The no-sessions layout is shown only when every day of the week was removed
                    // for having no sessions.
                    getView().findViewById(R.id.la_customer_schedule_no_sessions).setVisibility(dataFinal.size() > 0 ? View.GONE : View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String message) {
                // On failure only the dialog is hidden; the labels already show the new week, but
                // the list still holds the previous data.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                // Always false, so this listener never asks HttpClient to abort the request.
                return false;
            }
        }).customerSchedule(mTimetableStart, mTimetableEnd);
    }

    private void bindData(JSONObject customerShipDashboard)
    {

    }


    @Override
    public void refreshData() {
        requestData(true);
    }

    /**
     * Runs the base refresh first, then reloads the current week with the progress dialog.
     */
    @Override
    public void onRefresh() {

        super.onRefresh();
        requestData(true);
    }

    @Override
    public void onBackPressed() {

    }
}
