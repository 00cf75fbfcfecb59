/*
 * Shows one user's monthly in/out report: header counters, hour balance, avatar, a list of report
 * rows and an optional PDF download. The selected day lives in currentDay and, as seconds, in
 * mTimetableStart; setDates updates both and the month labels, and is called from the initial
 * setup, the prev/next buttons and the calendar picker. Each of those changes is followed by
 * requestData, which fetches the report for mUserId and mTimetableStart and, on success, stores it
 * in checkin and fills every view. setDates writes to views, so it can only run once onCreateView
 * has bound them.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.ui.adapter.CheckinAdapter;
import es.ellarix.gymup.ui.adapter.InOutsReportDetailAdapter;
import es.ellarix.gymup.ui.adapter.OnCheckinsFragmentInteractionListener;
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

public class InOutReportsDetailFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private InOutsReportDetailAdapter mCheckinAdapter;
    /**
     * Last parsed report; null until the first successful response, and replaced on every later
     * one.
     */
    private Checkin checkin;
    private TextView tvRegisteredSessions;
    private TextView mTvRegisteredHours;
    private TextView mTvUserName;
    private TextView mTvUserRole;
    private ImageView mIvUserAvatar;
    private TextView mTvBalance;
    private long mUserId;
    private TextView mTvMonth;
    private TextView mTvWeek;
    private CustomButton btCalendarPickerNext;
    /**
     * Derived in setDates from currentDay through a Calendar, then sent as the request parameter
     * and used as the base for the prev/next month steps.
     */
    private long mTimetableStart;//en segundos
    private CustomButton mBtDownload;
    /**
     * Its year is compared with the current year to decide whether a balance number or "-" is
     * shown.
     */
    private CalendarDay currentDay;
    private GymupCalendar gymupCalendar;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InOutReportsDetailFragment.
     */
    public static InOutReportsDetailFragment newInstance(long userId, Date currentDay) {
        // The user id and start day are kept in fields and in the arguments bundle.
        InOutReportsDetailFragment fragment = new InOutReportsDetailFragment();
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putSerializable("currentDay", currentDay);
        fragment.setArguments(args);

        // Fields are also set directly so the view can be built without reading the bundle; when
        // they come back null after recreation, onCreateView restores them from the arguments.
        fragment.mUserId = userId;
        fragment.currentDay = CalendarDay.from(currentDay);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_outs_reports_detail, container, false);
        mRecyclerView = view.findViewById(R.id.rv_in_outs_reports_in_outs_reports_detail);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL,false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, R.drawable.divider_checkins));
        // Row selection and validation callbacks do nothing here; only the header icon click has
        // an effect.
        mCheckinAdapter = new InOutsReportDetailAdapter(new ArrayList<>(), new OnCheckinsFragmentInteractionListener() {
            @Override
            public void onItemSelected(Checkin.InOutsReport.Report report) {}

            @Override
            public void onValidate(CheckinAdapter.ViewHolderWeek vh, Checkin.InOutsReport.Report report) {}

            @Override
            public void onHeaderIconClick(List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> inOutsIconsInfos) {
                // Only the first entry is examined, because the return at the end of the body
                // leaves after one pass; an empty list does nothing. The map dialog receives the
                // whole list, not just that entry.
                for (Checkin.InOutsReport.Report.Data.InOutsIconsInfo infos:inOutsIconsInfos) {
                    // Only a class string containing "geolocation" opens
                    // the map. Any other entry shows its record time and device name as a toast.
                    if(infos.deviceInfo.iconClass != null && infos.deviceInfo.iconClass.indexOf("geolocation")>=0){
                        CheckInMapDialogFragment mapDialog = CheckInMapDialogFragment.newInstance(inOutsIconsInfos, new CheckInMapDialogFragment.CheckInMapDialogFragmentListener() {
                            @Override
                            public void onClose(CheckInMapDialogFragment checkInMapDialogFragment) {
                                checkInMapDialogFragment.dismiss();
                            }
                        });
                        mapDialog.show(getParentFragmentManager(), "map");
                    }else{
                        Toast.makeText(getContext(), infos.deviceInfo.recordedOnAt + infos.deviceInfo.deviceName, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
        });
        mRecyclerView.setAdapter(mCheckinAdapter);
        tvRegisteredSessions = view.findViewById(R.id.tv_in_outs_reports_registered_sessions);
        mTvRegisteredHours = view.findViewById(R.id.tv_in_outs_reports_registered_hours);
        mTvUserName = view.findViewById(R.id.tv_in_outs_reports_name);
        mTvUserRole = view.findViewById(R.id.tv_in_outs_reports_role);
        mIvUserAvatar = view.findViewById(R.id.iv_in_outs_reports_avatar);
        mTvBalance = view.findViewById(R.id.tv_in_outs_reports_balance);

        AppCompatImageView ivTriangle = view.findViewById(R.id.iv_checkins_triangle);
        int mActiveIiconColor = ContextResourceHelper.getPrincipalColor(getContext());
        // A ColorStateList whose only state set is empty matches every state, so the triangle is
        // always tinted with the principal color.
        ivTriangle.setBackgroundTintList(new ColorStateList(new int[][]{{}}, new int[]{mActiveIiconColor}));
        /*******************************Calendario*************************************/
        final View calendarContainer = view.findViewById(R.id.la_in_outs_reports_detail_calendar_container);
        view.findViewById(R.id.la_checkins_calendar_picker).setOnClickListener((v)->{
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(mTimetableStart*1000);

            calendarContainer.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.iv_checkins_triangle).setVisibility(View.VISIBLE);

            // Posting defers the title click until the container, just made visible, has been laid
            // out.
            calendarContainer.post(()->{
                TextView titleChanger = calendarContainer.findViewById(R.id.tv_calendar_title);
                titleChanger.performClick();
            });
        });

        CustomButton btPrev = view.findViewById(R.id.bt_calendar_picker_prev);
        // Steps one month back from the loaded day; Calendar.add clamps the day, so 31 March
        // becomes 28 or 29 February.
        btPrev.setOnClickListener((v)->{
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(mTimetableStart * 1000);
            currentTime.add(Calendar.MONTH, -1);
            setDates(CalendarDay.from(currentTime));
            requestData();
        });
        btCalendarPickerNext = view.findViewById(R.id.bt_calendar_picker_next);
        // Enabled only while the selected month is before the current one (see setDates), so this
        // never moves past today's month.
        btCalendarPickerNext.setOnClickListener((v)->{
            Calendar currentTime = Calendar.getInstance();
            currentTime.setTimeInMillis(mTimetableStart * 1000);
            currentTime.add(Calendar.MONTH, 1);
            setDates(CalendarDay.from(currentTime));
            requestData();
        });

        gymupCalendar = view.findViewById(R.id.v_in_outs_reports_detail_calendar);

        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.setCalendarMode(GymupCalendar.CALENDAR_MODE_MONTH);
        // Caps the picker at today, so future days cannot be chosen.
        gymupCalendar.setMaxDate(Calendar.getInstance());

        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Updates the dates and highlights the chosen week at once; hiding the picker and
                // loading data wait for the 100 ms timer below.
                setDates(date);
                Calendar calendar = Calendar.getInstance();
                date.copyTo(calendar);
                gymupCalendar.setSelectedWeek(calendar);
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        // The view may be gone by the time the timer fires.
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_in_outs_reports_detail_calendar_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.iv_checkins_triangle).setVisibility(View.GONE);
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {}
        });

        /*********************************Calendario*****************************************/
        mTvWeek = view.findViewById(R.id.tv_checkins_week);
        mTvMonth = view.findViewById(R.id.tv_checkins_month);

        mBtDownload = view.findViewById(R.id.bt_in_outs_reports_download_report);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtDownload);

        // Prefers the complete report URL and falls back to the incomplete one; with both null the
        // click does nothing.
        mBtDownload.setOnClickListener(v-> {
            if(checkin.inOutsReport.pdfUrl != null){
                downloadAndPreviewAndSave(checkin.inOutsReport.pdfUrl, "application/pdf");
            }else if(checkin.inOutsReport.pdfIncompleteUrl != null){
                downloadAndPreviewAndSave(checkin.inOutsReport.pdfIncompleteUrl, "application/pdf");
            }

        });
        // Stays hidden until a response carries at least one PDF URL, so the click handler never
        // runs while checkin is null.
        mBtDownload.setVisibility(View.GONE);

        /*********************************Calendario*****************************************/
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.DAY_OF_MONTH, 1);

        // Covers recreation, where the fields set in newInstance are lost but the arguments bundle
        // survives.
        if (currentDay == null && getArguments() != null) {
            mUserId = getArguments().getLong("userId");
            currentDay = CalendarDay.from((Date) getArguments().getSerializable("currentDay"));
        }
        setDates(currentDay);

        View linearLayout = view.findViewById(R.id.la_in_outs_reports_registered_sessions);
        // Shows the registered-sessions block from the stored instructor flag, not from the roles
        // in the loaded report.
        linearLayout.setVisibility(SharedPreferencesHelper.isInstructor()?View.VISIBLE:View.GONE);
        return view;
    }

    private void setDates(CalendarDay currentTime) {
        currentDay = currentTime;

        // Other years show "-". For the current year the balance comes from the last loaded
        // header, or 0 before any response, so the first display reads "+0"; "%+d" turns 3 into
        // "+3" and -2 into "-2".
        if(currentTime.getYear() != Calendar.getInstance().get(Calendar.YEAR)){
            mTvBalance.setText("-");
        }else {
            mTvBalance.setText(String.format("%+d", checkin!=null&&checkin.header!=null?checkin.header.balanceHours:0));
        }

        Calendar selectedCal = Calendar.getInstance();
        currentTime.copyTo(selectedCal);

        // Milliseconds to seconds, the unit the request and the month steps expect.
        this.mTimetableStart = selectedCal.getTimeInMillis() / 1000;

        mTvMonth.setText(new SimpleDateFormat("MMMM").format(selectedCal.getTime()));
        // Two-digit year with a leading apostrophe: 2024 becomes "'24".
        mTvWeek.setText(String.format("'%d", selectedCal.get(Calendar.YEAR)%100));

        // Compares first days of months. With today in June, a selected May enables the button; a
        // selected June disables it.
        btCalendarPickerNext.setEnabled(
                CalendarDay.from(currentTime.getYear(), currentTime.getMonth(), 1)
                .compareTo(CalendarDay.from(CalendarDay.today().getYear(), CalendarDay.today().getMonth(), 1))
                < 0);

        gymupCalendar.setCurrentDate(currentDay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content stays invisible until a successful response sets alpha back to 1; a failure
        // leaves it hidden.
        getView().findViewById(R.id.sv_in_outs_reports_detail).setAlpha(0);
        requestData();
    }

    @Override
    public void onBackPressed() {
        /*NO HACE NADA*/
    }

    void requestData() {
        boolean progressVisible = true;
        requestData(progressVisible);
    }

    /**
     * Each call starts a new request; nothing cancels an earlier one still in flight, and
     * shouldAbort always answers false.
     */
    void requestData(boolean progressVisible) {
        new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public void requestDidStart() {
                showProgressDialog(progressVisible);
            }

            @Override
            public void requestDidFinishOK(String response) {
                // The response can arrive after the view is destroyed; nothing is updated then.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.sv_in_outs_reports_detail).setAlpha(1);
                showProgressDialog(false);
                try {
                    // Any exception in this block, from parsing or from a missing field, is only
                    // printed, and views already updated keep their new values.
                    checkin = JSONParser.parseCheckIn(new JSONObject(response));

                    mBtDownload.setVisibility((checkin.inOutsReport.pdfUrl == null && checkin.inOutsReport.pdfIncompleteUrl == null)?View.GONE:View.VISIBLE);

                    String strRegisteredSessions = String.format("%d/%d",
                            checkin.header.userUnsignedEventSessionsToNow,
                            checkin.header.userConductedEventSessionsToNow);
                    Spannable coloredSpannable = new SpannableString(strRegisteredSessions);
                    // Colors only the part before "/": for "2/10" the "2" turns rosy pink, and for
                    // "0/10" nothing is colored.
                    if(checkin.header.userUnsignedEventSessionsToNow > 0){
                        coloredSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.rosy_pink)), 0,strRegisteredSessions.indexOf("/"),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    tvRegisteredSessions.setText(coloredSpannable);

                    mTvRegisteredHours.setText(String.format("%d/%d", checkin.header.thisMonthHours, checkin.header.thisMonthExpectedHours));

                    mTvUserName.setText(checkin.user.fullname);
                    mTvUserRole.setText(checkin.user.category);

                    // Same year rule as setDates, now using the fresh balance. The color below
                    // follows the sign of balanceHours even when "-" is shown.
                    if(currentDay.getYear() != Calendar.getInstance().get(Calendar.YEAR)){
                        mTvBalance.setText("-");
                    }else {
                        mTvBalance.setText(String.format("%+d", checkin.header.balanceHours));
                    }

                    if (checkin.header.balanceHours > 0) {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.greenish_teal));
                    } else if (checkin.header.balanceHours == 0) {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                    } else {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.rosy_pink));
                    }


                    // Avatar URLs that do not start with "http" are treated as relative and
                    // prefixed with the manager host.
                    Picasso
                            .get()
                            .load(String.format("%s%s",
                                    checkin.user.full_avatar_url.startsWith("http")?"":"https://manager.example",
                                    checkin.user.full_avatar_url))
                            .into(mIvUserAvatar);

                    // The adapter's instructor mode comes from the report user's timetable roles,
                    // matched on the exact key "instructor".
                    boolean isInstructor = false;
                    for(TimetableRole role: checkin.user.timetableRoles ) {
                        if("instructor".equals(role.key)) {
                            isInstructor = true;
                            break;
                        }
                    }

                    mCheckinAdapter.setList(checkin.inOutsReport.reports, isInstructor);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // A failure only hides the progress indicator; fields and views keep their
                // previous values.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

        }).getInOutsReport(mUserId, mTimetableStart);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Reloads only when that request code returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
            requestData();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData();
    }
}
