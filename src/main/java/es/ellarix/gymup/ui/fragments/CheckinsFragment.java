/*
 * Shows one month of check-in reports: a header with the user's name, role, avatar, hours, session
 * counts and balance, and a list of weekly reports rendered by CheckinAdapter. The prev/next
 * buttons and the calendar picker all go through setDates, which stores the selected day in
 * mTimetableStart as epoch seconds; requestData then fetches the report for that value and fills
 * the header and list. Validating a week opens a confirmation dialog. Depending on the last loaded
 * showSignaturePad flag, it then either launches SignatureActivity, whose OK result reloads the
 * report, or calls doValidateRepert directly. The field checkin holds the last parsed response and
 * is read by the download button, the validate flow and setDates; it stays null until the first
 * successful response.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.adapter.CheckinAdapter;
import es.ellarix.gymup.ui.adapter.OnCheckinsFragmentInteractionListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CheckinsFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private TextView tvRegisteredSessions;

    // HEADER
    private TextView mTvRegisteredHours;
    private TextView mTvUserRole;
    private TextView mTvUserName;
    private ImageView mIvUserAvatar;
    private TextView mTvBalance;
    /**
     * Selected day as epoch seconds; written only by setDates and sent to getInOutsReport, so the
     * click handlers multiply it by 1000 to rebuild a Calendar.
     */
    private long mTimetableStart;

    private GymupCalendar gymupCalendar;
    private CustomButton btCalendarPickerNext;
    /**
     * Last date given to setDates; requestData reads its year to decide between a numeric balance
     * and a dash.
     */
    private CalendarDay currentDay;

    private CheckinAdapter mCheckinAdapter;
    private TextView mTvMonth;
    private TextView mTvWeek;
    private CustomButton mBtDownload;
    /**
     * Parsed result of the latest successful requestData, replaced wholesale on each load and
     * mutated by doValidateRepert.
     */
    private Checkin checkin;

    /**
     * Row and report from the most recent onValidate call.
     */
    private CheckinAdapter.ViewHolderWeek holder;
    private Checkin.InOutsReport.Report item;

    /**
     * Arguments bundle is empty; the fragment takes no parameters.
     */
    public static CheckinsFragment newInstance() {
        CheckinsFragment fragment = new CheckinsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_checkins, container, false);

        mRecyclerView = contentView.findViewById(R.id.rv_in_outs_reports_checkins);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        RecyclerView.ItemDecoration div = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, R.drawable.divider_checkins);
        mRecyclerView.addItemDecoration(div);

        // Starts with an empty list; requestData fills it through setList once a response is
        // parsed.
        mCheckinAdapter = new CheckinAdapter(new ArrayList<>(), new OnCheckinsFragmentInteractionListener() {
            @Override
            public void onItemSelected(Checkin.InOutsReport.Report item) {

            }

            @Override
            public void onValidate(CheckinAdapter.ViewHolderWeek holder, Checkin.InOutsReport.Report item) {
                CheckinsFragment.this.holder = holder;
                CheckinsFragment.this.item = item;
                // The week string is split on spaces: the first token is a month token whose part
                // after the last '-' is the month number, and the second is the final report day
                // in yyyy-MM-dd.
                String[] strings = holder.item.week.split(" ");
                String month = strings[0];
                String finalReportDateStr = strings[1];

                // If parsing fails, the exception is swallowed and title stays empty, yet the
                // dialog is still shown with an empty title inserted into validate_report_title.
                // For a month token ending in "-3", monthInt is 3 and the title is "3-" followed
                // by the day number and month name.
                String title = "";
                try {
                    SimpleDateFormat formatDayAndMonth = new SimpleDateFormat("d MMMM");
                    SimpleDateFormat formatYearMonthDay = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = formatYearMonthDay.parse(finalReportDateStr);
                    String dayAndMonStr = formatDayAndMonth.format(date);
                    int monthInt = Integer.parseInt(month.substring(month.lastIndexOf("-") + 1));
                    title = String.format("%d-%s", monthInt, dayAndMonStr);
                } catch (Exception ignore) { }

                ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        // Reads the flag from the last loaded report, so it reflects the most
                        // recent response rather than this row.
                        if (checkin.inOutsReport.showSignaturePad) {
                            Intent intent = new Intent(getActivity(), SignatureActivity.class);
                            if (finalReportDateStr != null) {
                                try {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    Date main_date = format.parse(finalReportDateStr);
                                    // The final report day is passed as a Date extra; on a parse
                                    // error the extra is omitted and the activity still launches.
                                    intent.putExtra("date", main_date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Mode 1 and the weekly report id go to SignatureActivity, whose
                            // result returns through mSignatureAction.
                            intent.putExtra("mode", 1);
                            intent.putExtra("reportId", item.inOutWeeklyReport.id);
                            mSignatureAction.launch(intent);
                        } else {
                            // Without a signature pad the report is validated at once with a null
                            // signature.
                            doValidateRepert(holder, item, null);
                        }
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }, String.format(getContext().getString(R.string.validate_report_title), title),
                        getContext().getString(R.string.validate_report_message),
                        getString(R.string.validate_report_highlighted), getString(R.string.validate_report), getString(R.string.check_errors),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()));
                confirmationDialog.show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onHeaderIconClick(List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> checkins) {
                // Only the first entry decides between the map and the device toast
                Iterator<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> iterator = checkins.iterator();
                if (iterator.hasNext()) {
                    Checkin.InOutsReport.Report.Data.InOutsIconsInfo c = iterator.next();
                    // Only a substring match on "geolocation" opens the map, and the map receives
                    // the whole list; an empty list does nothing.
                    if (c.deviceInfo.iconClass != null && c.deviceInfo.iconClass.indexOf("geolocation") >= 0) {
                        CheckInMapDialogFragment.newInstance(checkins, new CheckInMapDialogFragment.CheckInMapDialogFragmentListener() {
                            @Override
                            public void onClose(CheckInMapDialogFragment dialog) {
                                dialog.dismiss();
                            }
                        }).show(getParentFragmentManager(), "map");
                        return;
                    }

                    // Otherwise, the toast joins recordedOnAt and deviceName with no separator.
                    Toast.makeText(getContext(), c.deviceInfo.recordedOnAt + c.deviceInfo.deviceName, Toast.LENGTH_LONG).show();
                }
            }
        });

        mRecyclerView.setAdapter(mCheckinAdapter);

        tvRegisteredSessions = contentView.findViewById(R.id.tv_in_outs_reports_registered_sessions);
        mTvRegisteredHours = contentView.findViewById(R.id.tv_in_outs_reports_registered_hours);
        mTvUserName = contentView.findViewById(R.id.tv_in_outs_reports_name);
        mTvUserRole = contentView.findViewById(R.id.tv_in_outs_reports_role);
        mIvUserAvatar = contentView.findViewById(R.id.iv_in_outs_reports_avatar);
        mTvBalance = contentView.findViewById(R.id.tv_in_outs_reports_balance);

        AppCompatImageView triangle = contentView.findViewById(R.id.iv_checkins_triangle);
        // A single empty state set matches every view state, so the triangle always takes the
        // principal color.
        triangle.setBackgroundTintList(new ColorStateList(
                new int[][] {
                        new int[] {}
                }, new int[] {
                ContextResourceHelper.getPrincipalColor(getContext())
        }));

        View calendarContainer = contentView.findViewById(R.id.la_checkins_calendar_container);
        // Shows the calendar and its triangle, then posts a click on the calendar title so it runs
        // after the container has been laid out.
        View.OnClickListener onClickCalendarPicker = v -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mTimetableStart * 1000);
            calendarContainer.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.iv_checkins_triangle).setVisibility(View.VISIBLE);
            calendarContainer.post(() -> {
                View year = calendarContainer.findViewById(R.id.tv_calendar_title);
                year.performClick();
            });
        };
        contentView.findViewById(R.id.la_checkins_calendar_picker).setOnClickListener(onClickCalendarPicker);

        CustomButton btCalendarPickerPrev = contentView.findViewById(R.id.bt_calendar_picker_prev);
        // Steps back one month from the stored day. Calendar.add keeps the day of month and clamps
        // it, so day 31 moves to day 30 in a 30-day month.
        btCalendarPickerPrev.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mTimetableStart * 1000);
            c.add(Calendar.MONTH, -1);
            setDates(CalendarDay.from(c));
            requestData();
        });

        btCalendarPickerNext = contentView.findViewById(R.id.bt_calendar_picker_next);
        // Steps forward one month; setDates disables this button once the current month is
        // reached, so future months cannot be requested.
        btCalendarPickerNext.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mTimetableStart * 1000);
            c.add(Calendar.MONTH, 1);
            setDates(CalendarDay.from(c));
            requestData();
        });

        gymupCalendar = contentView.findViewById(R.id.v_checkins_calendar);
        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.setCalendarMode(1);
        // The maximum date is the moment of view creation, which bounds the selectable days to
        // today.
        gymupCalendar.setMaxDate(Calendar.getInstance());
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                setDates(date);
                Calendar c = Calendar.getInstance();
                date.copyTo(c);
                gymupCalendar.setSelectedWeek(c);
                new CountDownTimer(100, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The timer can fire after the view is destroyed, so it stops here in that
                        // case instead of touching views.
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_checkins_calendar_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.iv_checkins_triangle).setVisibility(View.GONE);
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });

        mTvWeek = contentView.findViewById(R.id.tv_checkins_week);
        mTvMonth = contentView.findViewById(R.id.tv_checkins_month);

        mBtDownload = contentView.findViewById(R.id.bt_in_outs_reports_download_report);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtDownload);
        mBtDownload.setOnClickListener(v -> {
            // Downloads only when the last response carried a PDF URL; downloadAndPreviewAndSave
            // is inherited from BaseFragment.
            if (checkin.inOutsReport.pdfUrl != null) {
                downloadAndPreviewAndSave(checkin.inOutsReport.pdfUrl, "application/pdf");
            }
        });

        // Stays hidden until requestData sees a non-null pdfUrl.
        mBtDownload.setVisibility(View.GONE);

        // Starts on the first day of the current month. This must run after mTvBalance,
        // btCalendarPickerNext and gymupCalendar are bound, because setDates uses all three and
        // onViewCreated then requests this month.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        setDates(CalendarDay.from(now));

        View registeredSessionsLayout = contentView.findViewById(R.id.la_in_outs_reports_registered_sessions);

        // The sessions block follows the stored instructor flag, while the adapter's instructor
        // flag is derived separately from the response's timetable roles.
        if (SharedPreferencesHelper.isInstructor()) {
            registeredSessionsLayout.setVisibility(View.VISIBLE);
        } else {
            registeredSessionsLayout.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment starts. Every result is forwarded with code 3000, which
     * _onActivityResult turns into a reload on RESULT_OK.
     */
    ActivityResultLauncher<Intent> mSignatureAction = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(3000, result.getResultCode(), result.getData());
                }
            });


    /**
     * Sends the weekly report id and the optional signature bytes, with progress shown on the row.
     * On success it parses the returned weekly report and updates that one adapter item. It also
     * refreshes showSignaturePad from the response, where optBoolean yields false if the key is
     * missing.
     */
    public void doValidateRepert(CheckinAdapter.ViewHolderWeek holder, Checkin.InOutsReport.Report item, byte[] signatureBitmap) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                holder.startProgress();
            }

            @Override
            public void requestDidFinishOK(String response) {
                try  {
                    // The flag is captured before it is overwritten below, so a full reload
                    // happens only when a signature pad was in use for this validation.
                    boolean show = checkin.inOutsReport.showSignaturePad;
                    holder.endProgress();
                    JSONObject root = new JSONObject(response);
                    Checkin.InOutsReport.Report.InOutWeeklyReport report = JSONParser.parseInOutWeeklyReport(root);
                    checkin.inOutsReport.showSignaturePad = root.optBoolean("show_signature_pad");
                    mCheckinAdapter.updateItem(report);

                    if (show) {
                        // The reload runs without the progress dialog, so the row update stays
                        // visible while the header and list refresh.
                        requestData(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                holder.endProgress();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).validateWeeklyReport(item.inOutWeeklyReport.id, signatureBitmap);
    }

    /**
     * Sets the month title, the year suffix, the next-button state and the calendar position, and
     * recomputes mTimetableStart. Until the first load, the balance shows "+0" because checkin is
     * null; "%+d" prints a balance of -3 as "-3" and 4 as "+4".
     */
    private void setDates(CalendarDay date) {
        currentDay = date;
        if (date.getYear() != Calendar.getInstance().get(Calendar.YEAR)) {
            mTvBalance.setText("-");
        } else {
            mTvBalance.setText(String.format("%+d", checkin != null && checkin.header != null ? checkin.header.balanceHours : 0));
        }
        Calendar c = Calendar.getInstance();
        date.copyTo(c);
        mTimetableStart = c.getTimeInMillis() / 1000;

        mTvMonth.setText(new SimpleDateFormat("MMMM").format(c.getTime()));
        // Shows only the year modulo 100 after an apostrophe.
        mTvWeek.setText(String.format("'%d", c.get(Calendar.YEAR) % 100));

        // Next stays enabled only while the first day of the selected month is strictly before the
        // first day of the current month; comparing first days ignores the selected day of month.
        btCalendarPickerNext.setEnabled(CalendarDay.from(date.getYear(), date.getMonth(), 1).compareTo(CalendarDay.from(CalendarDay.today().getYear(), CalendarDay.today().getMonth(), 1)) < 0);

        gymupCalendar.setCurrentDate(currentDay);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The content stays invisible until the first successful response sets its alpha back to
        // 1.
        view.findViewById(R.id.sv_checkins).setAlpha(0);
        requestData();
    }

    /**
     * The default form shows the progress dialog.
     */
    void requestData() {
        requestData(true);
    }

    /**
     * Fetches the report for mTimetableStart. The progress flag only controls the dialog shown
     * when the request starts; it is always hidden on finish or failure.
     */
    void requestData(boolean progress) {
        new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public void requestDidStart() {
                showProgressDialog(progress);
            }

            @Override
            public void requestDidFinishOK(String response) {
                // Responses arriving after the view is destroyed are dropped before any view is
                // touched.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.sv_checkins).setAlpha(1);
                showProgressDialog(false);
                try {
                    JSONObject root = new JSONObject(response);
                    checkin = JSONParser.parseCheckIn(root);
                    mBtDownload.setVisibility(checkin.inOutsReport.pdfUrl != null ? View.VISIBLE : View.GONE);

                    // Shown as unsigned/conducted. When unsigned is above zero, only the text
                    // before the slash is tinted, so "2/5" colors just the "2".
                    String userRegisteredSessions = String.format("%d/%d", checkin.header.userUnsignedEventSessionsToNow, checkin.header.userConductedEventSessionsToNow);
                    SpannableString span = new SpannableString(userRegisteredSessions);
                    if (checkin.header.userUnsignedEventSessionsToNow > 0) {
                        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.rosy_pink)), 0, userRegisteredSessions.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tvRegisteredSessions.setText(span);

                    mTvRegisteredHours.setText(String.format("%d/%d", checkin.header.thisMonthHours, checkin.header.thisMonthExpectedHours));
                    mTvUserName.setText(checkin.user.fullname);
                    mTvUserRole.setText(checkin.user.category);

                    // Past years show a dash, but the color below still follows the sign of the
                    // balance.
                    if (currentDay.getYear() != Calendar.getInstance().get(Calendar.YEAR)) {
                        mTvBalance.setText("-");
                    } else {
                        mTvBalance.setText(String.format("%+d", checkin.header.balanceHours));
                    }

                    // Positive balances are teal, zero is slate and negative is pink.
                    if (checkin.header.balanceHours > 0) {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.greenish_teal));
                    } else if (checkin.header.balanceHours == 0) {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                    } else {
                        mTvBalance.setTextColor(ContextCompat.getColor(getContext(), R.color.rosy_pink));
                    }

                    // Absolute avatar URLs are used as they are; any other value is prefixed with
                    // the fixed base string.
                    String avatarUrl = checkin.user.full_avatar_url.startsWith("http") ? "" : "https://manager.example";

                    Picasso.get().load(String.format("%s%s", avatarUrl, checkin.user.full_avatar_url)).into(mIvUserAvatar);
                    // Instructor mode for the list is true if any timetable role has the key
                    // "instructor".
                    boolean isInstructor = false;
                    for (TimetableRole r: checkin.user.timetableRoles) {
                        if ("instructor".equals(r.key)) {
                            isInstructor = true;
                            break;
                        }
                    }
                    mCheckinAdapter.setList(checkin.inOutsReport.reports, isInstructor);
                    ((NestedScrollView)getView().findViewById(R.id.sv_checkins)).scrollTo(0, 0);
                } catch (Exception e) {
                    // A parse failure is only logged, leaving whatever fields were already updated
                    // in place.
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // Failure only hides the dialog, so after a failed first load the content keeps
                // alpha 0.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).getInOutsReport(mTimetableStart);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Only the signature launcher uses code 3000; a cancelled signature leaves the list as it
        // is.
        if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
            requestData(true);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData();
    }

    @Override
    public void onActivityCreated() {

    }
}
