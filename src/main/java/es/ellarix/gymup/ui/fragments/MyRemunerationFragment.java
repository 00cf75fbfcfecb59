/*
 * Shows a staff member's remuneration for one chosen month: pay lines per role, commissions, info
 * and alert rows, and the tax breakdown for self-employed staff. The month comes from a calendar
 * overlay or from previous and next buttons, and every path first calls setDates, which updates
 * currentDay, the labels and mTimetableStart, and then calls requestData. requestData sends
 * mTimetableStart to my_remuneration, drops any response that a newer request has superseded,
 * parses the rest into mRemuneration and calls bindRemuneration to rebuild the views. formatPrice
 * reads mRemuneration.user, so prices can only be formatted after a successful response has been
 * parsed.
 */
package es.ellarix.gymup.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Commission;
import es.ellarix.gymup.model.Remuneration;
import es.ellarix.gymup.model.RemunerationInfo;
import es.ellarix.gymup.model.RoleInfo;
import es.ellarix.gymup.model.RoleInfoItem;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class MyRemunerationFragment extends BaseFragment {

    /**
     * Midnight of the selected day, shifted by the time zone offset in setDates, so its epoch
     * value is that date's midnight in UTC.
     */
    private Calendar mCalendarTimetableStart;
    private long mTimetableStart;
    private ViewGroup mVgSessionInfo;
    private TextView mTvSessionCount;
    private TextView mTvSessionDuration;
    private TextView mTvTotal;
    private TextView mTvAmount;
    private CustomButton mBtDownloadInvoice;
    private CustomButton mBtDownloadPayslip;
    /**
     * Null until the first successful response. The download buttons and formatPrice read it, and
     * each response replaces it.
     */
    private Remuneration mRemuneration;
    private ViewGroup mVgInfos;
    private ViewGroup mVgAlerts;
    private TextView mTvYearLabel;
    private TextView mTvMonthLabel;
    private GymupCalendar gymupCalendar;
    /**
     * The selected day. The previous and next buttons step from it, and the picker reopens the
     * calendar on it.
     */
    private CalendarDay currentDay;
    private TextView mTvName;
    private ImageView mIvAvatar;
    private TextView mTvCategory;
    private TextView mTvContractHours;
    private TextView mTvContractProfile;
    /**
     * Incremented by each requestData call. A response is applied only if its captured value still
     * equals this one.
     */
    private int mRequestSeq;

    public static MyRemunerationFragment newInstance() {
        MyRemunerationFragment fragment = new MyRemunerationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up the views, wires the download, calendar and month-step listeners, and selects the
     * first day of the current month through setDates before onViewCreated issues the first
     * request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_remuneration, container, false);
        mVgSessionInfo = view.findViewById(R.id.la_my_remuneration_session_info);
        mTvSessionCount = view.findViewById(R.id.tv_my_remuneration_session_count);
        mTvSessionDuration = view.findViewById(R.id.tv_my_remuneration_session_duration);
        mBtDownloadPayslip = view.findViewById(R.id.bt_my_remuneration_download_payslip);
        mBtDownloadInvoice = view.findViewById(R.id.bt_my_remuneration_download_invoice);

        TextView mTvSessionsHeader = view.findViewById(R.id.tv_my_remuneration_sessions_header);
        mTvSessionsHeader.setBackgroundColor( ContextResourceHelper.getPrincipalColor( getContext() ) );

        // The URL is read from mRemuneration when the button is clicked, so it belongs to the
        // remuneration bound most recently. bindRemuneration hides each button while its URL is
        // empty.
        mBtDownloadPayslip.setOnClickListener( view1 -> {
            downloadAndPreviewAndSave( mRemuneration.payslipUrl, "application/pdf" );
        });
        mBtDownloadInvoice.setOnClickListener( view1 -> {
            downloadAndPreviewAndSave( mRemuneration.invoiceUrl, "application/pdf" );
        });

        ContextResourceHelper.preparePrincipalColorButton( getContext(), mBtDownloadInvoice );
        ContextResourceHelper.preparePrincipalColorButton( getContext(), mBtDownloadPayslip );

        // staff
        mTvName = view.findViewById( R.id.tv_my_remuneration_user_name );
        mTvCategory = view.findViewById( R.id.tv_my_remuneration_category );
        mTvAmount = view.findViewById( R.id.tv_my_remuneration_amount );
        mTvContractProfile = view.findViewById( R.id.tv_my_remuneration_contract_profile );
        mIvAvatar = view.findViewById( R.id.iv_my_remuneration_avatar );
        mTvContractHours = view.findViewById( R.id.tv_my_remuneration_contract_hours_per_week );
        mTvTotal = view.findViewById( R.id.tv_my_remuneration_total );
        mTvMonthLabel = view.findViewById(R.id.tv_my_remuneration_month_label);
        mTvYearLabel = view.findViewById(R.id.tv_my_remuneration_year_label);
        mTvYearLabel.setTextColor( ContextResourceHelper.getPrincipalColor(getContext() ));
        // These labels start at today's month and year, and setDates overwrites them straight away
        // with the selected month.
        mTvYearLabel.setText( new SimpleDateFormat("yyyy").format(new Date()) );
        mTvMonthLabel.setText( new SimpleDateFormat("MMMM").format(new Date()) );
        mVgInfos = view.findViewById(R.id.la_my_remuneration_infos);
        mVgAlerts = view.findViewById(R.id.la_my_remuneration_alerts);

        gymupCalendar = view.findViewById(R.id.v_my_remuneration_calendar);
        gymupCalendar.setCurrentDate(new Date());
        // A tap on a date updates the labels and week at once, then after a short pause closes the
        // overlay and reloads, so the selection is visible before the overlay goes.
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                setDates( date );

                // The timer serves as a one-shot 500 ms delay: both the duration and the tick
                // interval are 500, and onTick does nothing.
                new CountDownTimer( 500 , 500 ) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The fragment's view may have been destroyed during the delay. In that
                        // case nothing is hidden and no request is sent.
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_my_remuneration_calendar_container).setVisibility( View.GONE );
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {
            }
        });

        // Starts from the first day of the current month. On the 17th, DAY_OF_MONTH is set to 1,
        // and that day becomes currentDay before the first request.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        CalendarDay firstOfMonth = CalendarDay.from(cal);

        setDates( firstOfMonth );

        // calendar events
        final View calendarContainer = view.findViewById(R.id.la_my_remuneration_calendar_container);

        View calendarDateView = view.findViewById( R.id.la_my_remuneration_calendar_picker );
        // Reopens the calendar overlay in month mode on currentDay. After 500 ms it performs a
        // click on the calendar title view, which the layout must contain.
        calendarDateView.setOnClickListener( view14 -> {

            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis( mTimetableStart * 1000 );
            gymupCalendar.setCurrentDate( currentDay );
            gymupCalendar.setCalendarMode(GymupCalendar.CALENDAR_MODE_MONTH);
            calendarContainer.setVisibility( View.VISIBLE );
            calendarContainer.postDelayed(() -> {
                view.findViewById(R.id.tv_calendar_title).performClick();
            }, 500);
        });

        CustomButton mBtPickerPrev = view.findViewById( R.id.bt_calendar_picker_prev );
        mBtPickerPrev.setOnClickListener( view13 -> {
            Calendar c = Calendar.getInstance();
            // Starts from currentDay, steps one month back, then re-derives every
            // date field through setDates before reloading.
            currentDay.copyTo( c );
            // Calendar.add clamps the day to the target month's length. If a date picked on the
            // calendar was 31 March, one month back gives 28 or 29 February, not a March date.
            c.add( Calendar.MONTH , -1 );
            CalendarDay calendarDay = CalendarDay.from( c );
            setDates( calendarDay );
            requestData();
        });

        ContextResourceHelper.prepareCustomButton( getContext(), mBtPickerPrev );

        CustomButton mBtPickerNext = view.findViewById( R.id.bt_calendar_picker_next );
        mBtPickerNext.setOnClickListener( view13 -> {
            Calendar c = Calendar.getInstance();
            currentDay.copyTo( c );
            // Same clamping going forward: 31 January becomes the last day of February, and the
            // month after that keeps the clamped day, 28 or 29.
            c.add( Calendar.MONTH , 1 );

            CalendarDay calendarDay = CalendarDay.from( c );
            setDates( calendarDay );
            requestData();
        });

        ContextResourceHelper.prepareCustomButton( getContext(), mBtPickerNext );

        // Tapping the overlay background only hides it. currentDay and the loaded data stay as
        // they were.
        calendarContainer.setOnClickListener( view15 -> {
            calendarContainer.setVisibility( View.GONE );
        });

        return view;
    }

    /**
     * Every month change passes through here. It keeps currentDay and derives the request
     * timestamp, the month and year labels and the calendar's selected week from that one day.
     */
    private void setDates(CalendarDay currentDay) {
        this.currentDay = currentDay;
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        // c keeps the day as copied and supplies the label dates and the time zone offset. c2 is
        // reset to midnight and becomes the request time.
        currentDay.copyTo(c);
        currentDay.copyTo(c2);

        TimeZone timeZone = c.getTimeZone();
        c2.set( Calendar.HOUR_OF_DAY, 0);
        c2.clear( Calendar.MINUTE );
        c2.clear( Calendar.SECOND );
        c2.clear( Calendar.MILLISECOND );
        // With an offset of +1 h, local midnight on 1 March is 23:00 UTC on 28 February. Adding
        // 3,600,000 ms moves it to 00:00 UTC on 1 March. The offset is taken at c's instant, so
        // daylight saving time for that date is included.
        c2.add(Calendar.MILLISECOND, timeZone.getOffset(c.getTimeInMillis()) );

        mCalendarTimetableStart = c2;
        // Stored in seconds, not milliseconds. The picker multiplies it
        // back by 1000, and it is the only date sent to my_remuneration.
        mTimetableStart = mCalendarTimetableStart.getTimeInMillis() /1000;

        // The labels are formatted with the device's default locale, so month names follow it.
        mTvYearLabel.setText( new SimpleDateFormat("yyyy").format(c.getTime()) );
        mTvMonthLabel.setText( new SimpleDateFormat("MMMM").format(c.getTime()) );

        Calendar c3 = Calendar.getInstance();
        currentDay.copyTo(c3);

        // A separate Calendar is passed to the widget, so the widget gets neither c nor c2.
        gymupCalendar.setSelectedWeek( c3 );
    }

    /**
     * Keeps the scroll view invisible until a successful response arrives, then sends the first
     * request with the timestamp that onCreateView set through setDates.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sv).setVisibility( View.INVISIBLE);
        this.requestData();
    }

    void requestData() {
        // Example: request 3 is pending when the user steps a month and request 4 starts. When 3
        // finishes, 3 != 4, so its data is dropped.
        final int requestSeq = ++mRequestSeq;
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog( true );
            }

            @Override
            public void requestDidFinishOK(String response) {
                // The progress dialog is hidden before the sequence check, so a stale response
                // also hides it, even while a newer request is still running.
                showProgressDialog( false );
                if ( requestSeq != mRequestSeq ) return;
                try {
                    JSONObject object = new JSONObject(response);
                    // Only responses with success true change the screen. Any other reply leaves
                    // the previous data, or the still-hidden scroll view, unchanged.
                    if ( object.optBoolean( "success" ) ) {
                        getView().findViewById(R.id.sv).setVisibility( View.VISIBLE );
                        mRemuneration = JSONParser.parseRemuneration( object );
                        bindRemuneration();
                    }
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // A failure only hides the dialog. Data from the previous month stays on screen.
                showProgressDialog( false );
            }

            @Override
            public boolean shouldAbort() {
                // Requests are never aborted, so a response from an older month can still arrive,
                // but it is ignored once a newer request has been made.
                return false;
            }
        });

        // The timestamp is in seconds, as setDates stores it.
        httpClient.my_remuneration( mTimetableStart );
    }


    /**
     * Rebuilds the whole screen from mRemuneration, which must already be set because formatPrice
     * reads it. Dynamic containers are emptied before new rows are inflated, so repeated loads do
     * not stack rows.
     */
    private void bindRemuneration() {

        mVgSessionInfo.setVisibility( mRemuneration.sessionsInfoNumber > 0 ? View.VISIBLE : View.GONE);
        mBtDownloadPayslip.setVisibility( TextUtils.isEmpty( mRemuneration.payslipUrl ) ? View.GONE : View.VISIBLE );
        mBtDownloadInvoice.setVisibility( TextUtils.isEmpty( mRemuneration.invoiceUrl ) ? View.GONE : View.VISIBLE );

        // The duration is passed through formatHour, so 2.5 is shown as "2h 30m". Its value is
        // truncated to an int first, so a fraction such as 2.5 ends up as "2h".
        mTvSessionDuration.setText( String.format( formatHour( mRemuneration.sessionsInfoDuration.intValue() ) ) );
        mTvSessionCount.setText( String.format( getString( R.string.number_sessions ) , mRemuneration.sessionsInfoNumber ) );

        mVgInfos.removeAllViews();
        mVgInfos.setVisibility( mRemuneration.infos.size() > 0 ? View.VISIBLE : View.GONE );
        for ( RemunerationInfo item : mRemuneration.infos ) {

            ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate( R.layout.item_my_remuneration_infos, null , false );
            mVgInfos.addView(view);

            TextView mTvIcon = view.findViewById( R.id.item_my_remuneration_infos_icon );
            TextView mTvLabel = view.findViewById( R.id.item_my_remuneration_infos_label );
            TextView mTvValue = view.findViewById( R.id.item_my_remuneration_infos_value );
            // A non-empty iconText is shown as is. Otherwise the icon is resolved through
            // ContextResourceHelper.getHtmlFromIcon.
            if ( TextUtils.isEmpty( item.iconText ) ) {
                mTvIcon.setText( ContextResourceHelper.getHtmlFromIcon(getContext() , item.icon ) );
            }
            else {
                mTvIcon.setText( item.iconText );
            }
            // Color.parseColor throws IllegalArgumentException for an unknown colour string, which
            // stops binding at this row.
            mTvIcon.setTextColor( Color.parseColor( item.color ));
            mTvLabel.setText( item.text );
            mTvValue.setText( item.value );
        }

        mVgAlerts.removeAllViews();
        mVgAlerts.setVisibility( mRemuneration.alerts.size() > 0 ? View.VISIBLE : View.GONE );
        // Alerts use the same row layout as infos, but their value text is also tinted with the
        // item colour.
        for ( RemunerationInfo item : mRemuneration.alerts) {

            ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate( R.layout.item_my_remuneration_infos, null , false );
            mVgAlerts.addView(view);

            TextView mTvIcon = view.findViewById( R.id.item_my_remuneration_infos_icon );
            TextView mTvLabel = view.findViewById( R.id.item_my_remuneration_infos_label );
            TextView mTvValue = view.findViewById( R.id.item_my_remuneration_infos_value );

            mTvValue.setTextColor( Color.parseColor( item.color ));

            if ( TextUtils.isEmpty( item.iconText ) ) {
                mTvIcon.setText( ContextResourceHelper.getHtmlFromIcon(getContext() , item.icon ) );
            }
            else {
                mTvIcon.setText( item.iconText );
            }
            mTvIcon.setTextColor( Color.parseColor( item.color ));
            mTvLabel.setText( item.text );
            mTvValue.setText( item.value );
        }

        mTvAmount.setText( formatPrice( mRemuneration.totalPrice ));

        mTvName.setText( mRemuneration.user.fullname );

        String avatarUrl = mRemuneration.user.full_avatar_url;
        // A relative avatar path gets a host prefix. Values that already start with "http",
        // including https ones, and empty values are left as they are.
        if ( !TextUtils.isEmpty( avatarUrl ) && !avatarUrl.startsWith( "http") ) {
            avatarUrl = "https://manager.example" + avatarUrl;
        }

        // Picasso shows the placeholder while the image loads and the staff default image if
        // loading fails.
        Picasso.get().load( avatarUrl ).error( R.drawable.staff_default_user ).placeholder( R.drawable.default_customer ).into( mIvAvatar );
        mTvCategory.setText( mRemuneration.user.category );
        // A contractProfile of 0 shows the contract label and the weekly hours. Any other value
        // shows the self-employed label and hides the hours.
        mTvContractProfile.setText( getString( mRemuneration.contractProfile == 0 ? R.string.contract  : R.string.self_employed ) );
        mTvContractHours.setVisibility( mRemuneration.contractProfile == 0 ? View.VISIBLE : View.GONE );
        if ( mRemuneration.contractHoursPerWeek != null ) {
            // A whole number of hours uses the integer format string: 40.0 is passed as 40. A
            // value like 37.5 is passed as a Double to the other format string. If the value is
            // null, the text is left as it was.
            if ( mRemuneration.contractHoursPerWeek.intValue() == mRemuneration.contractHoursPerWeek.doubleValue() ) {
                mTvContractHours.setText( getString( R.string.contract_hours_per_week2 , mRemuneration.contractHoursPerWeek.intValue() ));
            }
            else {
                mTvContractHours.setText( getString( R.string.contract_hours_per_week , mRemuneration.contractHoursPerWeek ));
            }
        }

        mTvContractHours.setTextColor( ContextResourceHelper.getPrincipalColor( getContext() ) );

        // A null total is shown as 0. The same value fills both the amount and the total views.
        mTvAmount.setText( formatPrice( mRemuneration.totalPrice != null ? mRemuneration.totalPrice : 0 ) );
        mTvAmount.setTextColor( ContextResourceHelper.getPrincipalColor( getContext() ) );

        mTvTotal.setText( formatPrice( mRemuneration.totalPrice != null ? mRemuneration.totalPrice : 0 ) );
        mTvTotal.setTextColor( ContextResourceHelper.getPrincipalColor( getContext() ) );
        getView().findViewById( R.id.v_my_remuneration_bottom_line ).setBackgroundColor( ContextResourceHelper.getPrincipalColor(getContext()) );

        // crear role infos
        ViewGroup mLaRoleInfos = getView().findViewById( R.id.la_my_remuneration_role_infos );
        mLaRoleInfos.removeAllViews();

        // Becomes true only if some line of some role has numHours > 0. It decides between the
        // amount section and the without-activity message.
        boolean hasActivity = false;
        for ( RoleInfo item : mRemuneration.roleInfos ) {

            ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate( R.layout.item_my_remuneration_role_info , null , false );
            mLaRoleInfos.addView(view);

            TextView mTvSubtotalCommisions = view.findViewById( R.id.tv_my_remuneration_role_info_subtotal_commissions );
            mTvSubtotalCommisions.setText( formatPrice( item.commissionsTotal ) );

            ViewGroup mLaSubtotalCommision = view.findViewById( R.id.la_item_my_remuneration_role_info_subtotal_commisions );
            ViewGroup mLaCommissionLines = view.findViewById( R.id.la_item_my_remuneration_role_info_commision_lines );
            // The commission subtotal and lines are visible only for a total above zero.
            // Commission rows are still inflated into the hidden container otherwise.
            mLaSubtotalCommision.setVisibility( item.commissionsTotal != null && item.commissionsTotal > 0 ? View.VISIBLE : View.GONE );
            mLaCommissionLines.setVisibility( item.commissionsTotal != null && item.commissionsTotal > 0 ? View.VISIBLE : View.GONE );

            for ( Commission commission : item.commissions ) {

                ViewGroup commissionLine = (ViewGroup) LayoutInflater.from(getContext()).inflate( R.layout.item_my_remuneration_commision_line , null , false );
                mLaCommissionLines.addView( commissionLine );

                TextView mTvCommissionName = commissionLine.findViewById( R.id.tv_item_my_remuneration_commission_line_label );
                TextView mTvCommissionAmount = commissionLine.findViewById( R.id.tv_item_my_remuneration_commission_line_amount );

                mTvCommissionName.setText( commission.name );
                mTvCommissionAmount.setText( formatPrice( commission.total) );
            }

            ViewGroup laHeader = view.findViewById( R.id.la_role_info_header );
            laHeader.setBackgroundColor( ContextResourceHelper.getPrincipalColor( getContext() ) );

            TextView tvIcon = view.findViewById( R.id.tv_role_info_header_icon );
            tvIcon.setText( ContextResourceHelper.getHtmlFromIcon(getContext() , item.icon ) );

            TextView tvName = view.findViewById( R.id.tv_role_info_header_name );
            tvName.setText( item.name );

            ViewGroup mLaRoleLines = view.findViewById( R.id.la_item_my_remuneration_role_info_lines );

            for ( RoleInfoItem item2 : item.items) {
                // Lines with zero or negative hours are skipped, but the role header and the role
                // totals below are still shown.
                if ( item2.numHours > 0 ) {

                    hasActivity = true;

                    ViewGroup viewLine = (ViewGroup) LayoutInflater.from(getContext()).inflate( R.layout.item_my_remuneration_role_info_line, null, false);
                    mLaRoleLines.addView(viewLine);

                    TextView tvLineLabel = viewLine.findViewById( R.id.tv_item_my_remuneration_role_info_line_label );
                    tvLineLabel.setText( item2.name );


                    TextView mTvHours = viewLine.findViewById( R.id.tv_item_my_remuneration_role_info_line_hours );
                    mTvHours.setText( formatHour( item2.numHours ));

                    TextView tvLineAmount = viewLine.findViewById( R.id.tv_item_my_remuneration_role_info_line_amount );
                    tvLineAmount.setText( formatPrice( item2.total ));
                }
            }

            TextView mTvTotalHours = view.findViewById( R.id.tv_item_my_remuneration_role_info_hours );
            mTvTotalHours.setText( formatHour( item.totalHours ) );

            TextView mTvTotalLine = view.findViewById( R.id.tv_item_my_remuneration_role_info_total );
            mTvTotalLine.setText( formatPrice( item.totalPrice ));
        }

        // With no activity, every amount and tax row is hidden and the without-activity text is
        // shown instead. This holds even if the totals are non-zero.
        if ( !hasActivity ) {

            getView().findViewById(R.id.la_my_remuneration_amount ).setVisibility( View.GONE );
            getView().findViewById(R.id.la_my_remuneration_subtotal ).setVisibility( View.GONE );
            getView().findViewById(R.id.la_my_remuneration_iva ).setVisibility( View.GONE );
            getView().findViewById(R.id.la_my_remuneration_irpf ).setVisibility( View.GONE );
            getView().findViewById(R.id.v_my_remuneration_bottom_line ).setVisibility( View.GONE );

            getView().findViewById(R.id.tv_my_remuneration_without_activity ).setVisibility( View.VISIBLE );
            getView().findViewById(R.id.tv_my_remuneration_amount).setVisibility( View.GONE );
            getView().findViewById(R.id.tv_my_remuneration_remuneration_label).setVisibility( View.GONE );
        }
        else {
            getView().findViewById(R.id.la_my_remuneration_amount).setVisibility( View.VISIBLE );
            getView().findViewById(R.id.v_my_remuneration_bottom_line).setVisibility( View.VISIBLE );
            getView().findViewById(R.id.tv_my_remuneration_without_activity ).setVisibility( View.GONE );
            getView().findViewById(R.id.tv_my_remuneration_amount).setVisibility( View.VISIBLE );
            getView().findViewById(R.id.tv_my_remuneration_remuneration_label).setVisibility( View.VISIBLE );

            // A contractProfile of 0 has no subtotal or tax rows. Other profiles show the subtotal
            // before taxes and the two tax amounts.
            if ( mRemuneration.contractProfile == 0 ) {
                getView().findViewById(R.id.la_my_remuneration_subtotal ).setVisibility( View.GONE );
                getView().findViewById(R.id.la_my_remuneration_iva ).setVisibility( View.GONE );
                getView().findViewById(R.id.la_my_remuneration_irpf ).setVisibility( View.GONE );
            }
            else {
                getView().findViewById(R.id.la_my_remuneration_subtotal   ).setVisibility( View.VISIBLE );
                getView().findViewById(R.id.la_my_remuneration_iva   ).setVisibility( View.VISIBLE );
                getView().findViewById(R.id.la_my_remuneration_irpf   ).setVisibility( View.VISIBLE );

                TextView mTvSubtotal = getView().findViewById( R.id.tv_my_remuneration_subtotal );
                TextView mTvIva = getView().findViewById( R.id.tv_my_remuneration_iva );
                TextView mTvIrpf = getView().findViewById( R.id.tv_my_remuneration_irpf );

                TextView mTvIvaLabel = getView().findViewById( R.id.tv_my_remuneration_iva_label );
                TextView mTvIrpfLabel = getView().findViewById( R.id.tv_my_remuneration_irpf_label );

                mTvSubtotal.setText( formatPrice(mRemuneration.selfEmployedTotalWithoutTaxes ) );
                mTvIva.setText( formatPrice(mRemuneration.selfEmployedDataTotalIva) );
                mTvIrpf.setText( formatPrice(mRemuneration.selfEmployedDataTotalIrpf) );

                // Integer labels are used only when both percentages are whole: 21.0 and 15.0
                // print as 21 and 15. If either one has a fraction, such as 7.5, both labels use
                // the decimal format strings.
                if ( mRemuneration.user.irpf_perc == (int) mRemuneration.user.irpf_perc
                        && mRemuneration.user.iva_perc == (int) mRemuneration.user.iva_perc ) {
                    mTvIvaLabel.setText( String.format( getString( R.string.iva_perc ), (int) mRemuneration.user.iva_perc) );
                    mTvIrpfLabel.setText( String.format( getString( R.string.irpf_perc ), (int) mRemuneration.user.irpf_perc) );
                }
                else {
                    mTvIvaLabel.setText( String.format( getString( R.string.iva_perc2 ), mRemuneration.user.iva_perc) );
                    mTvIrpfLabel.setText( String.format( getString( R.string.irpf_perc2 ), mRemuneration.user.irpf_perc) );
                }
            }
        }
    }

    /**
     * Splits decimal hours into whole hours and truncated minutes. 1.5 gives "1h 30m", 0.25 gives
     * "15m", 2.0 and 0 give "2h" and "0h", and 1.999 gives "1h 59m" because the 59.94 minutes are
     * truncated.
     */
    String formatHour( double value ) {

        int hours = (int)value;
        int minutes = (int) (( value - hours ) * 60);
        if ( minutes == 0 )
        {
            return String.format( "%dh" , hours );
        }
        else if ( hours != 0) {
            return String.format( "%dh %dm" , hours , minutes );
        }
        else {
            return String.format( "%dm" , minutes );
        }
    }

    /**
     * Returns "-" for every price when payslip_amount_visible is false. Otherwise a fractional
     * price gets two decimals, so 12.5 becomes "12.50 €", and whole, zero or null prices become
     * integers such as "12 €" or "0 €". The decimal separator follows the default locale.
     */
    String formatPrice( Double price ) {

        if ( mRemuneration.user.payslip_amount_visible ) {
            if ( price != null && price != 0 && price != price.intValue() ) {
                return String.format( "%.2f €", price );
            }
            else {
                return String.format( "%d €", price != null && price != 0 ? price.intValue(): 0 );
            }
        }
        else {
            return "-";
        }
    }

    /**
     * Left empty, so this fragment adds no action of its own on back press.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Reloads the currently selected month. The new sequence number makes any still-pending
        // response stale.
        requestData();
    }
}
