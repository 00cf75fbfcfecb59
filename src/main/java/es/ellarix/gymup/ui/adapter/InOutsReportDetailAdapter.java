/*
 * Shows weekly in/out reports in a RecyclerView, one expandable card per week, and builds one row
 * per day inside it by hand while binding. For each day it adds child rows for timetable-session
 * punch records and for event sessions. It chooses marker icons from the day's special-day info,
 * form data and icon info, and sends icon taps to the listener. Weeks whose date has passed show a
 * validation area: status 0 opens the week and status 1 closes it. setList, add, removeItem, clear
 * and updateItem change the backing list and notify the RecyclerView, and setList also sets the
 * instructor flag that binding reads.
 */
package es.ellarix.gymup.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.model.Checkin.InOutsReport.Report;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class InOutsReportDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor keeps the caller's list object itself, so add, removeItem, clear and setList
     * change that same list.
     */
    private final List<Checkin.InOutsReport.Report> mValues;
    /**
     * Both day icon click handlers call this listener directly, passing the day's full icon-info
     * list.
     */
    private final OnCheckinsFragmentInteractionListener mListener;
    /**
     * Stays false until setList supplies a value; each bind reads it to show or hide the
     * registered-sessions block.
     */
    private boolean mIsInstructor;

    public InOutsReportDetailAdapter(List<Checkin.InOutsReport.Report> items, OnCheckinsFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; every position
        // uses this one week layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_out_report_detail, parent, false);
        return new ViewHolderWeek(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolderWeek.
        final ViewHolderWeek vh = (ViewHolderWeek) holder;
        vh.item = mValues.get(position);
        Context context = vh.itemView.getContext();

        Report report = mValues.get(position);
        // week must contain two space-separated parts: a key whose last hyphen-separated piece is
        // the week number, then a yyyy-MM-dd date shown in the header and used by isCompleteWeek.
        String[] parts = report.week.split(" ");
        String week = parts[0];
        String monday = parts[1];

        // Any parse failure is swallowed and the header text is left as it was.
        try {
            // parseInt drops leading zeros, so a key ending in "-07" prints as "7-" followed by
            // the day and full month name in the default locale.
            vh.tvHeader.setText(String.format("%d-%s",
                    Integer.parseInt(week.substring(week.lastIndexOf("-") + 1)),
                    new SimpleDateFormat("d MMMM")
                            .format(new SimpleDateFormat("yyyy-MM-dd").parse(monday))
            ));
        } catch (Exception ignored) {
        }

        // Every bind starts with the week open and the up arrow; the completion check at the end
        // of this method can override that.
        vh.vgWeekContainer.setVisibility(View.VISIBLE);
        vh.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
        // The toggle is set again on each bind, so it always acts on this holder's current views.
        vh.vgHeader.setOnClickListener(v -> {
            if (vh.vgWeekContainer.getVisibility() == View.VISIBLE) {
                vh.vgWeekContainer.setVisibility(View.GONE);
                vh.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            } else {
                vh.vgWeekContainer.setVisibility(View.VISIBLE);
                vh.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            }
        });

        // The hours text comes ready-formatted on the report, and the session count is converted
        // to text.
        vh.tvHours.setText(report.recordedSecondsFormatted);
        vh.tvSessions.setText(String.valueOf(report.conductedSessions));
        vh.vgRegisteredSessions.setVisibility(mIsInstructor ? View.VISIBLE : View.GONE);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Holders are recycled, so the previous week's day rows must be removed; otherwise the new
        // rows would be appended after them.
        vh.vgDays.removeAllViews();

        for (Report.Data data : report.data) {
            // Inflated with no parent; the row only joins the hierarchy through the addView
            // further down.
            ViewHolderDay vhDay = new ViewHolderDay(layoutInflater.inflate(R.layout.la_in_out_report_detail_day, null, false));
            // All three icons start hidden, and the blocks below show them as needed.
            vhDay.tvIcon.setVisibility(View.GONE);
            vhDay.tvIcon2.setVisibility(View.GONE);
            vhDay.tvIconConflict.setVisibility(View.GONE);
            // Default text for the conflict view; it appears only if a later step makes the view
            // visible.
            vhDay.tvIconConflict.setText(Html.fromHtml(context.getString(R.string.reports_icon_checkingin)));

            Date date = data.date;
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is filler:
            // Sunday gives "D" and Monday (2) gives "L".
            String[] daysOfWeek = {"D", "D", "L", "M", "X", "J", "V", "S"};

            // Calendar.getInstance uses the default time zone and locale to pick the weekday.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            String dayOfWeek = daysOfWeek[calendar.get(Calendar.DAY_OF_WEEK)];
            String formattedDate = new SimpleDateFormat("dd/MM").format(date);

            // The result is the letter, a space, a middle dot and the dd/MM day; the dot always
            // sits at index 2 because the letter is one character.
            String infoText = String.format("%s \u00B7 %s", dayOfWeek, formattedDate);
            // The helper gets the dot and the first letter as the substrings to style, and then
            // the dot alone is coloured over [2, 3).
            Spannable infoTextSpannable = ContextResourceHelper.getSpannableString(context, infoText, infoText.substring(infoText.indexOf("·"), infoText.indexOf("·") + 1), infoText.substring(0, 1));
            infoTextSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)), infoText.indexOf("·"), infoText.indexOf("·") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vhDay.tvDay.setText(infoTextSpannable);

            // Special-day styling applies only when specialDaysInfo exists with a non-empty klass;
            // otherwise the type label and first icon are hidden.
            if (data.specialDaysInfo != null && !TextUtils.isEmpty(data.specialDaysInfo.klass)) {
                vhDay.tvIcon.setVisibility(View.VISIBLE);
                vhDay.tvType.setVisibility(View.VISIBLE);
                vhDay.tvType.setText(data.specialDaysInfo.text + ":");
                // absentType is tested before klass and through a literal's equals, so a null
                // absentType is fine; personal_day reuses the paid-leave icon and colour, and with
                // no match the icon keeps its layout text.
                if ("holidays".equals(data.absentType) || data.specialDaysInfo.klass.equals("holidays")) {
                    vhDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_holidays)));
                    vhDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.selected_holidays_icon_color));
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.selected_holidays_icon_color));
                } else if ("incapacitation".equals(data.absentType) || data.specialDaysInfo.klass.equals("incapacitation")) {
                    vhDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_incapacitation)));
                    vhDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink));
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink));

                } else if ("paid_leave_permission".equals(data.absentType)  || data.specialDaysInfo.klass.equals("paid_leave_permission")) {
                    vhDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_paid_leave_permission)));
                    vhDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                } else if ("personal_day".equals(data.absentType) || data.specialDaysInfo.klass.equals("personal_day")) {
                    vhDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_paid_leave_permission)));
                    vhDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                }

                // This chain runs separately from the one above and only sets the label colour.
                // The icon is cleared unless absentType gave one: klass "closed" with absentType
                // "holidays" keeps the holidays icon but uses the closed colour.
                if (data.specialDaysInfo.klass.equals("gym_holidays")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        vhDay.tvIcon.setText("");
                    }
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.holiday_title_bg_color));
                } else if (data.specialDaysInfo.klass.equals("modified_after_weekly_report_unvalidation")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        vhDay.tvIcon.setText("");
                    }
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.modified_report_text_color));
                } else if (data.specialDaysInfo.klass.equals("closed")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        vhDay.tvIcon.setText("");
                    }
                    vhDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.closed_title_bg_color));
                }
            } else {
                vhDay.tvType.setVisibility(View.GONE);
                vhDay.tvIcon.setVisibility(View.GONE);
            }

            // conflict and color are shared by all the icon steps below, and each match overwrites
            // them. When a later lookup finds no resource, the text left by an earlier step is
            // shown again.
            String conflict = "";
            int color = context.getColor(R.color.rosy_pink);
            // A day with any unsigned in/out session takes no conflict text from its timetable
            // forms.
            boolean isOpenInOut = data.inOutsUnsignedSessionsNumber > 0;
            // This loop only sets the text; it does not change visibility.
            for (Report.Data.FormsData formsData : data.formsData) {
                if ("timetable_session".equals(formsData.type)) {
                    if (formsData.conflicts && !isOpenInOut) {
                        conflict = context.getString(R.string.reports_icon_checkingin);
                    }
                }
            }
            // Each incident icon class becomes a string resource name: trim, drop "icon ", keep
            // the first word, drop "icon-". For example "icon icon-warning big" becomes "warning".
            if (data.inOutsIconsInfo.size() > 0) {
                for (Report.Data.InOutsIconsInfo ii : data.inOutsIconsInfo) {
                    if (ii.incidentInfo.iconClass != null) {
                        int resConflict = context.getResources().getIdentifier(ii.incidentInfo.iconClass.trim().replace("icon ", "").split(" ")[0].replace("icon-", ""), "string", context.getPackageName());
                        // An unresolved name still shows the conflict view, using whatever text
                        // conflict already held.
                        if (resConflict != 0) {
                            conflict = context.getString(resConflict);
                            color = context.getColor(R.color.rosy_pink);
                        }
                        vhDay.tvIconConflict.setVisibility(View.VISIBLE);
                        vhDay.tvIconConflict.setText(Html.fromHtml(conflict));
                        vhDay.tvIconConflict.setTextColor(color);
                    }
                }
            }
            vhDay.tvIcon.setOnClickListener(v -> {
            });

            // The day's time summary comes ready-formatted; the check-in/session container starts
            // closed.
            vhDay.tvHours.setText(data.inOutsTimeDataText);
            vhDay.vgCheckinSessionContainer.setVisibility(View.GONE);

            // Records which device icon classes have been drawn for this day, across every pass of
            // the forms loop, so each class is drawn at most once.
            List<String> addedIcons = new ArrayList<>();
            // Both icons pass the same day-level icon list to the listener, whichever one is
            // tapped.
            vhDay.tvIcon.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mListener.onHeaderIconClick(data.inOutsIconsInfo);
                }
            });
            vhDay.tvIcon2.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mListener.onHeaderIconClick(data.inOutsIconsInfo);
                }
            });
            if (data.formsData.size() > 0) {
                // Starts at -1 so the first increment gives 0; it pairs each form with the
                // icon-info entry at the same index.
                int position1 = -1;
                for (Report.Data.FormsData formsData : data.formsData) {
                    position1++;
                    // Any conflicted form shows the conflict view with the conflict alert,
                    // replacing earlier text.
                    if (formsData.conflicts) {
                        vhDay.tvIconConflict.setVisibility(View.VISIBLE);
                        vhDay.tvIconConflict.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                    }
                    if (formsData.type.equals("timetable_session")) {
                        ViewHolderCheckin vhCheckin = new ViewHolderCheckin(layoutInflater.inflate(R.layout.item_in_out_report_detail_checkin, null, false));
                        // Forms and icon entries are paired by list index. A class containing
                        // "geolocation" anywhere shows the geolocation labels.
                        if (data.inOutsIconsInfo.size() > position1 && data.inOutsIconsInfo.get(position1).deviceInfo.iconClass != null && data.inOutsIconsInfo.get(position1).deviceInfo.iconClass.indexOf("geolocation") >= 0) {
                            vhCheckin.ivCircleIn.setVisibility(View.GONE);
                            vhCheckin.ivCircleOut.setVisibility(View.GONE);
                            vhCheckin.tvGeoLocationIn.setVisibility(View.VISIBLE);
                            vhCheckin.tvGeoLocationOut.setVisibility(View.VISIBLE);
                        } else {
                            vhCheckin.ivCircleIn.setVisibility(View.VISIBLE);
                            vhCheckin.ivCircleOut.setVisibility(View.VISIBLE);
                            vhCheckin.tvGeoLocationIn.setVisibility(View.GONE);
                            vhCheckin.tvGeoLocationOut.setVisibility(View.GONE);
                        }
                        // The quoted 'h' is literal, so 9:30 prints as "09:30h".
                        vhCheckin.tvDateIn.setText(new SimpleDateFormat("HH:mm'h'").format(formsData.punchInOut.datetimeIn));
                        vhCheckin.tvDateOut.setText(new SimpleDateFormat("HH:mm'h'").format(formsData.punchInOut.datetimeOut));
                        // A conflicted timetable entry gets the pending colour on its check-in
                        // time and circle; otherwise slate text and a teal circle.
                        vhCheckin.tvDateIn.setTextColor(ContextCompat.getColor(context, formsData.conflicts ? R.color.checkins_pending_sessions_icon_color : R.color.slate));
                        vhCheckin.ivCircleIn.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, formsData.conflicts ? R.color.checkins_pending_sessions_icon_color : R.color.greenish_teal));
                        vhDay.vgCheckins.addView(vhCheckin.itemView);
                    } else if (formsData.type.equals("event_session")) {
                        ViewHolderSession vhSession = new ViewHolderSession(layoutInflater.inflate(R.layout.item_in_out_report_detail_session, null, false));
                        vhSession.tvDate.setText(new SimpleDateFormat("HH:mm'h'").format(formsData.eventSession.date));
                        vhSession.tvSession.setText(formsData.eventSession.title);
                        // Whole minutes from start to end, with partial minutes dropped; 10:00 to
                        // 11:45 gives 105, which fills the session_duration format.
                        long duration = new Duration(new Instant(formsData.eventSession.date),
                                new Instant(formsData.eventSession.dateEnd)).getStandardMinutes();
                        vhSession.tvDuration.setText(String.format(context.getString(R.string.session_duration), duration));
                        // One empty state set matches every state, so the session colour applies
                        // whatever state the view is in.
                        int[][] states = new int[][]{
                                new int[]{},
                        };

                        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws
                        // IllegalArgumentException on any other form.
                        int[] colors = new int[]{
                                Color.parseColor(formsData.eventSession.color)
                        };

                        ColorStateList myColorStateList = new ColorStateList(states, colors);
                        vhSession.vCircle.setBackgroundTintList(myColorStateList);
                        vhDay.vgSessions.addView(vhSession.itemView);
                    }
                    // This runs once per form, but addedIcons persists, so only the first pass
                    // draws icons and later passes skip every class already added.
                    int position2 = 0;
                    for (Report.Data.InOutsIconsInfo ii : data.inOutsIconsInfo) {
                        if (ii.deviceInfo.iconClass != null && addedIcons.contains(ii.deviceInfo.iconClass)) {
                            continue;
                        }
                        if (ii.deviceInfo.iconClass != null) {
                            addedIcons.add(ii.deviceInfo.iconClass);
                            // Only the "icon icon-" prefix is removed after trimming, so "icon
                            // icon-mobile" becomes "mobile".
                            int resId = context.getResources().getIdentifier(ii.deviceInfo.iconClass.trim().replace("icon icon-", ""), "string", context.getPackageName());
                            if (resId != 0) {
                                conflict = context.getString(resId);
                                color = context.getColor(R.color.greenish_teal);
                            }
                            // The first distinct device class goes to tvIcon2 and later ones go to
                            // tvIcon, each overwriting the one before. An unresolved class keeps
                            // the previous text and colour.
                            if (position2 == 0) {
                                vhDay.tvIcon2.setVisibility(View.VISIBLE);
                                vhDay.tvIcon2.setText(Html.fromHtml(conflict));
                                vhDay.tvIcon2.setTextColor(color);
                            } else {
                                vhDay.tvIcon.setVisibility(View.VISIBLE);
                                vhDay.tvIcon.setText(Html.fromHtml(conflict));
                                vhDay.tvIcon.setTextColor(color);
                            }

                            position2++;
                        }
                    }
                }
            } else if (data.inOutsIconsInfo.size() > 0) {
                // Without forms, only the first icon-info entry is considered, and it goes to
                // tvIcon.
                Report.Data.InOutsIconsInfo ii = data.inOutsIconsInfo.get(0);
                if (ii.deviceInfo.iconClass != null && addedIcons.contains(ii.deviceInfo.iconClass)) {
                } else if (ii.deviceInfo.iconClass != null) {
                    addedIcons.add(ii.deviceInfo.iconClass);
                    int resId = context.getResources().getIdentifier(ii.deviceInfo.iconClass.trim().replace("icon icon-", ""), "string", context.getPackageName());
                    if (resId != 0) {
                        conflict = context.getString(resId);
                        color = context.getColor(R.color.greenish_teal);
                    }
                    vhDay.tvIcon.setVisibility(View.VISIBLE);
                    vhDay.tvIcon.setText(Html.fromHtml(conflict));
                    vhDay.tvIcon.setTextColor(color);
                }
            }
            // The open in/out block is always hidden here.
            vhDay.vgOpen.setVisibility(View.GONE);
            vh.vgDays.addView(vhDay.itemView);
            vhDay.vgCheckinSessionContainer.setVisibility(View.GONE); // Ocultar el contenedor de check-in y sesiones al inicio
            // Only days with forms can open their check-in/session container; days without forms
            // stay closed.
            vhDay.vgHeader.setOnClickListener(v -> {
                if (data.formsData.size() > 0) {
                    if (vhDay.vgCheckinSessionContainer.getVisibility() == View.VISIBLE) {
                        vhDay.vgCheckinSessionContainer.setVisibility(View.GONE);
                    } else {
                        vhDay.vgCheckinSessionContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // This runs after the day rows so that its visibility and arrow choice replace the open
        // default set at the top of the method.
        if (isCompleteWeek(report)) {
            vh.vgWeekComplete.setVisibility(View.VISIBLE);
            // Status 0, the state canValidate accepts, shows the unchecked area and opens the
            // week; status 1 shows the checked area and closes it. Any other status leaves both
            // areas as they were.
            if (report.inOutWeeklyReport.status == 0) {
                vh.vgCheckedReport.setVisibility(View.GONE);
                vh.vgUnCheckedReport.setVisibility(View.VISIBLE);
                vh.vgWeekContainer.setVisibility(View.VISIBLE);
                vh.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            } else if (report.inOutWeeklyReport.status == 1) {
                vh.vgCheckedReport.setVisibility(View.VISIBLE);
                vh.vgUnCheckedReport.setVisibility(View.GONE);
                vh.vgWeekContainer.setVisibility(View.GONE);
                vh.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            }
        } else {
            vh.vgWeekComplete.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the weekly report has status 0 and isCompleteWeek holds.
     */
    public boolean canValidate(Report item) {
        return item.inOutWeeklyReport.status == 0 && isCompleteWeek(item);
    }

    /**
     * yyyy-MM-dd strings sort in date order, so a negative compareTo means the week's date is
     * strictly before today's date on the device clock.
     */
    private boolean isCompleteWeek(Report item) {
        return item.week.split(" ")[1].compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares view type 1, which matches the single holder type created above.
        return 1;
    }

    public Report getItem(int index) {
        return mValues.get(index);
    }

    /**
     * Rows after index shift down by one, and the RecyclerView animates the removal.
     */
    public void removeItem(int index) {
        mValues.remove(index);
        notifyItemRemoved(index);
    }

    public void add(Report item) {
        mValues.add(item);
        // The new item is always the last element, so its index is size - 1 after adding.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Contents are replaced in place and the flag is stored before the full refresh, so the rebind
     * reads the new instructor value.
     */
    public void setList(List<Report> items, boolean isInstructor) {
        mValues.clear();
        mValues.addAll(items);
        mIsInstructor = isInstructor;
        notifyDataSetChanged();
    }

    /**
     * Reports are matched by weekly-report id. Every match gets the new object and is rebound,
     * with no stop after the first.
     */
    public void updateItem(Report.InOutWeeklyReport iowr) {
        for (int i = 0; i < mValues.size(); i++) {
            Report report = mValues.get(i);
            if (report.inOutWeeklyReport.id == iowr.id) {
                report.inOutWeeklyReport = iowr;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Holds the week card's views; item is set again on each bind.
     */
    public static class ViewHolderWeek extends RecyclerView.ViewHolder {
        public final View mView;
        public final ViewGroup vgHeader;
        public final TextView tvHeader;
        public final TextView tvArrow;
        public final TextView tvHours;
        public final TextView tvSessions;
        public final ViewGroup vgCheckedReport;
        public final ViewGroup vgUnCheckedReport;
        public final ViewGroup vgDays;
        public final ViewGroup vgRegisteredSessions;
        public final ViewGroup vgWeekContainer;
        public final ViewGroup vgWeekComplete;
        public Report item;
        private CountDownTimer cdt;

        public ViewHolderWeek(View view) {
            super(view);
            mView = view;
            vgHeader = view.findViewById(R.id.la_item_in_outs_reports_detail_week_header);
            tvHeader = view.findViewById(R.id.tv_item_in_outs_reports_detail_week_header);
            tvArrow = view.findViewById(R.id.tv_item_in_outs_reports_detail_week_arrow);
            tvHours = view.findViewById(R.id.tv_item_in_outs_reports_detail_week_registered_hours);
            tvSessions = view.findViewById(R.id.tv_item_in_outs_reports_detail_week_registered_sessions);
            vgCheckedReport = view.findViewById(R.id.la_item_in_outs_reports_detail_week_checked_report);
            vgUnCheckedReport = view.findViewById(R.id.la_item_in_outs_reports_detail_week_unchecked_report);
            vgDays = view.findViewById(R.id.la_item_in_outs_reports_detail_week_registered_days);
            vgRegisteredSessions = view.findViewById(R.id.la_item_in_outs_reports_detail_week_registered_sessions);
            vgWeekContainer = view.findViewById(R.id.la_item_in_outs_reports_detail_week_container);
            vgWeekComplete = view.findViewById(R.id.la_item_in_outs_reports_detail_week_complete);
        }
    }

    /**
     * A new one is made for each day on every bind; it only looks up the row's views and is never
     * recycled by the RecyclerView.
     */
    public static class ViewHolderDay extends RecyclerView.ViewHolder {
        private final TextView tvDay;
        private final TextView tvType;
        private final TextView tvHours;
        private final TextView tvIcon;
        private final TextView tvIcon2;
        private final TextView tvIconConflict;
        private final TextView tvOpenIcon;
        private final TextView tvOpenConflict;
        private final ViewGroup vgCheckinSessionContainer;
        private final ViewGroup vgCheckins;
        private final ViewGroup vgSessions;
        private final ViewGroup vgHeader;
        private final ViewGroup vgOpen;

        public ViewHolderDay(View view) {
            super(view);

            vgCheckinSessionContainer = view.findViewById(R.id.la_item_in_outs_reports_detail_day_checkin_session_container);
            tvDay = view.findViewById(R.id.tv_item_in_outs_reports_detail_day);
            tvType = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_type);
            tvHours = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_hours);
            tvIcon = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_icon);
            tvIcon2 = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_icon2);
            tvIconConflict = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_conflict);
            vgCheckins = view.findViewById(R.id.la_in_outs_reports_details_checkins);
            vgSessions = view.findViewById(R.id.la_item_in_outs_reports_detail_day_checkin_session_container);
            vgHeader = view.findViewById(R.id.la_item_in_outs_reports_detail_day_header);
            vgOpen = view.findViewById(R.id.la_item_open_inout);
            tvOpenIcon = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_open_icon);
            tvOpenConflict = view.findViewById(R.id.tv_item_in_outs_reports_detail_day_conflict);
        }
    }

    /**
     * Built once per timetable-session form and added to that day's check-in group.
     */
    public static class ViewHolderCheckin extends RecyclerView.ViewHolder {
        private final TextView tvDateIn;
        private final TextView tvDateOut;
        private final AppCompatImageView ivCircleIn;
        private final AppCompatImageView ivCircleOut;
        private final TextView tvGeoLocationIn;
        private final TextView tvGeoLocationOut;

        public ViewHolderCheckin(View view) {
            super(view);

            tvDateIn = view.findViewById(R.id.tv_item_in_outs_reports_detail_checkin_date);
            tvDateOut = view.findViewById(R.id.tv_item_in_outs_reports_detail_checkout_date);
            ivCircleIn = view.findViewById(R.id.iv_item_in_outs_reports_detail_checkin_circle);
            ivCircleOut = view.findViewById(R.id.iv_item_in_outs_reports_detail_checkout_circle);
            tvGeoLocationIn = view.findViewById(R.id.tv_item_in_outs_reports_detail_checkin_mobility_icon);
            tvGeoLocationOut = view.findViewById(R.id.tv_item_in_outs_reports_detail_checkout_mobility_icon);
        }
    }

    /**
     * Built once per event session and added to that day's session group.
     */
    public static class ViewHolderSession extends RecyclerView.ViewHolder {
        private final TextView tvSession;
        private final TextView tvDate;
        private final AppCompatImageView vCircle;
        private final TextView tvDuration;

        public ViewHolderSession(View view) {
            super(view);

            tvSession = view.findViewById(R.id.tv_item_in_outs_reports_detail_session_name);
            tvDate = view.findViewById(R.id.tv_item_in_outs_reports_detail_session_date);
            vCircle = view.findViewById(R.id.v_item_in_outs_reports_detail_session_circle);
            tvDuration = view.findViewById(R.id.tv_item_in_outs_reports_detail_session_duration);
        }
    }
}
