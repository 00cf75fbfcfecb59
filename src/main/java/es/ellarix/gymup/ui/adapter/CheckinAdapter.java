/*
 * Renders weekly check-in reports in a RecyclerView, with one collapsible card per week built from
 * a list of reports that the adapter keeps as its backing store. Binding a week fills its header
 * and totals, then inflates one row per day entry. Each day row holds a row per punch-in/out form
 * and per event session, with status and device glyphs looked up as string resources by name. A
 * week whose end date has passed and whose status is pending shows a validate button, and tapping
 * it passes the holder and its report to the listener. The listener can then drive the holder's
 * startProgress and endProgress animation. The list-changing methods modify the shared list and
 * send the matching change notice.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class CheckinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list given to the constructor is kept by reference, so add, removeItem, clear and
     * setList change the caller's list as well, and the caller's own edits only show after a
     * notify call.
     */
    private final List<Checkin.InOutsReport.Report> mValues;
    private final OnCheckinsFragmentInteractionListener mListener;
    /**
     * Set only through setList and false until then, so the registered-sessions block stays hidden
     * on every card before the first setList call.
     */
    private boolean mIsInstructor;

    public CheckinAdapter(List<Checkin.InOutsReport.Report> items, OnCheckinsFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkin, parent, false);
        // getItemViewType returns the same value for every position, so every row is a week card.
        return new CheckinAdapter.ViewHolderWeek(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vholder, final int position) {
        // The cast holds because onCreateViewHolder only creates ViewHolderWeek. The report is
        // stored in item so the validate click can pass it to the listener.
        ViewHolderWeek holder  = (ViewHolderWeek) vholder;
        holder.item = mValues.get(position);

        bindReport(holder, holder.itemView.getContext(), position);
    }

    /**
     * Rebuilds the whole card on every bind, so day rows from an earlier bind are never reused. It
     * is public and can be called directly, but position must be valid in mValues.
     */
    public void bindReport(ViewHolderWeek holder, Context context, int position) {
        String dayLabel;
        // Index 0 is padding because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so
        // index 1 is Sunday and index 2 is Monday.
        String[] daysOfWeek = new String[] {"D", "D", "L", "M", "X", "J", "V", "S"};

        Checkin.InOutsReport.Report report = mValues.get(position);

        // The week string needs at least two space-separated tokens. The first must end in a
        // number after its last dash, and the second must be a yyyy-MM-dd date, which
        // isCompleteWeek also relies on.
        String[] weeks =  report.week.split(" ");

        // d MMMM (26 December)
        SimpleDateFormat month_date = new SimpleDateFormat("d MMMM");
        SimpleDateFormat month_date2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The header is the number after the last dash of the first token, with leading zeros
            // dropped by parseInt, then a dash and the second token shown as day and month name. A
            // first token ending in "-07" gives "7-" followed by that day and month. Any parse
            // failure is swallowed and the header text is left unchanged.
            holder.tvHeader.setText(String.format("%d-%s", Integer.parseInt(weeks[0].substring(weeks[0].lastIndexOf("-") + 1)), month_date.format(month_date2.parse(weeks[1]))));
        } catch (Exception e) {
        }
        // Every card starts expanded, and the status checks at the end of this method may collapse
        // it again.
        holder.vgWeekContainer.setVisibility(View.VISIBLE);
        holder.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));

        // Toggles the week body and swaps the arrow glyph. The listener is set again on each bind,
        // so it always acts on the current holder.
        holder.vgHeader.setOnClickListener(v -> {
            if (holder.vgWeekContainer.getVisibility() == View.VISIBLE) {
                holder.vgWeekContainer.setVisibility(View.GONE);
                holder.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            } else {
                holder.vgWeekContainer.setVisibility(View.VISIBLE);
                holder.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            }
        });

        holder.tvHours.setText(report.recordedSecondsFormatted);
        holder.tvSessions.setText( String.valueOf(report.conductedSessions));
        holder.vgRegisteredSessions.setVisibility(mIsInstructor ? View.VISIBLE : View.GONE);

        ContextResourceHelper.preparePrincipalColorButton(context, holder.btValidateReport);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Drops the day rows left by an earlier bind of this recycled holder before the new rows
        // are added.
        holder.vgDays.removeAllViews();
        for (Checkin.InOutsReport.Report.Data data : report.data) {
            // Inflating with a null root ignores the layout's own root layout parameters, so the
            // row gets default parameters when it is added to vgDays.
            ViewHolderDay holderDay = new ViewHolderDay(inflater.inflate(R.layout.la_check_in_day, null, false));
            // All three icon views start hidden, and only the branches below make them visible.
            // tvIconConflict gets a default glyph that later steps may overwrite.
            holderDay.tvIcon.setVisibility(View.GONE);
            holderDay.tvIcon2.setVisibility(View.GONE);
            holderDay.tvIconConflict.setVisibility(View.GONE);
            holderDay.tvIconConflict.setText(Html.fromHtml(context.getString(R.string.reports_icon_checkingin)));

            Calendar c = Calendar.getInstance();
            c.setTime(data.date);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            // week days start at 1
            dayLabel = String.format("%s%s%s", daysOfWeek[dayOfWeek]," · ", new SimpleDateFormat("dd/MM").format(data.date));

            int color = ContextCompat.getColor(context, R.color.picker_date_separator);
            int separatorPosition = dayLabel.indexOf("·");
            // The helper receives the dot and the first letter as the parts to style. The span
            // added next colours the dot alone with the separator colour.
            Spannable spannable = ContextResourceHelper.getSpannableString(context, dayLabel, dayLabel.substring(separatorPosition,separatorPosition+1), dayLabel.substring(0, 1));
            spannable.setSpan(new ForegroundColorSpan(color), dayLabel.indexOf("·"), dayLabel.indexOf("·")+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holderDay.tvDay.setText(spannable);

            // In the first chain each branch matches on either absentType or klass, and the first
            // match in order wins, so a "holidays" absentType beats any other klass. personal_day
            // reuses the paid-leave glyph and colour.
            if (data.specialDaysInfo != null && !TextUtils.isEmpty(data.specialDaysInfo.klass)) {
                holderDay.tvIcon.setVisibility(View.VISIBLE);
                holderDay.tvType.setVisibility(View.VISIBLE);
                holderDay.tvType.setText(data.specialDaysInfo.text + ":");
                if ("holidays".equals(data.absentType) || data.specialDaysInfo.klass.equals("holidays")) {
                    holderDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_holidays)));
                    holderDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.selected_holidays_icon_color));
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.selected_holidays_icon_color));
                } else if ("incapacitation".equals(data.absentType) || data.specialDaysInfo.klass.equals("incapacitation")) {
                    holderDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_incapacitation)));
                    holderDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink));
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.rosy_pink));
                } else if ("paid_leave_permission".equals(data.absentType) || data.specialDaysInfo.klass.equals("paid_leave_permission")) {
                    holderDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_paid_leave_permission)));
                    holderDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                } else if ("personal_day".equals(data.absentType) || data.specialDaysInfo.klass.equals("personal_day")) {
                    holderDay.tvIcon.setText(Html.fromHtml(context.getString(R.string.alert_paid_leave_permission)));
                    holderDay.tvIcon.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.greenish_teal));
                }

                // This chain checks klass only. For these three kinds the icon text is cleared
                // unless an absence type is set, which leaves tvIcon visible but empty, and the
                // type label takes the colour for that kind.
                if (data.specialDaysInfo.klass.equals("gym_holidays")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        holderDay.tvIcon.setText("");
                    }
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.holiday_title_bg_color));
                } else if (data.specialDaysInfo.klass.equals("modified_after_weekly_report_unvalidation")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        holderDay.tvIcon.setText("");
                    }
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.modified_report_text_color));
                } else if (data.specialDaysInfo.klass.equals("closed")) {
                    if (TextUtils.isEmpty(data.absentType)) {
                        holderDay.tvIcon.setText("");
                    }
                    holderDay.tvType.setTextColor(ContextCompat.getColor(context, R.color.closed_title_bg_color));
                }
            } else {
                // With no special-day class, both the type label and the icon stay hidden.
                holderDay.tvType.setVisibility(View.GONE);
                holderDay.tvIcon.setVisibility(View.GONE);
            }

            // color, and icon just below, carry over through the icon steps that follow. A lookup
            // that finds no resource therefore keeps the previous glyph and colour.
            color = context.getColor(R.color.rosy_pink);
            // A day with any unsigned session counts as open, and then a conflicting timetable
            // form does not preset the check-in glyph.
            boolean openCheckin = data.inOutsUnsignedSessionsNumber.intValue() > 0;

                String icon = "";
                // The preset glyph is not shown by itself. It only appears if a later step writes
                // icon into a view while its own resource lookup fails.
                for (Checkin.InOutsReport.Report.Data.FormsData form : data.formsData) {
                    if ("timetable_session".equals(form.type) && form.conflicts && !openCheckin) {
                        icon = context.getString(R.string.reports_icon_checkingin);
                    }
                }
                if (data.inOutsIconsInfo.size() > 0) {
                    for (Checkin.InOutsReport.Report.Data.InOutsIconsInfo iconsInfo : data.inOutsIconsInfo) {
                        if (iconsInfo.incidentInfo.iconClass != null) {
                            // For "icon icon-name extra", removing "icon " leaves "icon-name
                            // extra", and the first token without "icon-" gives "name", which is
                            // looked up as a string resource of this package. Every entry with an
                            // incident class overwrites tvIconConflict, so the last such entry is
                            // the one shown, and incidentInfo must be non-null on every entry.
                            String iconResource = iconsInfo.incidentInfo.iconClass.trim().replace("icon ", "");
                            String iconFirst = iconResource.split(" ")[0].replace("icon-", "");
                            int resId = context.getResources().getIdentifier(iconFirst,"string", context.getPackageName());
                            if (resId != 0) {
                                icon = context.getString(resId);
                                color = context.getColor(R.color.rosy_pink);
                            }
                            holderDay.tvIconConflict.setVisibility(View.VISIBLE);
                            holderDay.tvIconConflict.setText(Html.fromHtml(icon));
                            holderDay.tvIconConflict.setTextColor(color);
                        }
                    }
                }

            // This no-op listener is replaced a few lines below.
            holderDay.tvIcon.setOnClickListener(v -> {});

            holderDay.tvHours.setText(data.inOutsTimeDataText);

            holderDay.vgCheckinSessionContainer.setVisibility(View.GONE);
            // Device icon classes already shown for this day, so each device glyph is placed at
            // most once per day.
            List<String> iconsAdded = new ArrayList<>();
            holderDay.tvIcon.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mListener.onHeaderIconClick(data.inOutsIconsInfo);
                }
            });

            holderDay.tvIcon2.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mListener.onHeaderIconClick(data.inOutsIconsInfo);
                }
            });

            if (data.formsData.size() > 0) {
                // index is the form's position and pairs the form with the icon info at the same
                // position. The size check skips the pairing when there are fewer icon infos than
                // forms.
                int index = -1;
                for (Checkin.InOutsReport.Report.Data.FormsData form : data.formsData) {
                    index++;

                    // A conflicting form replaces any incident glyph set above with the conflict
                    // alert.
                    if (form.conflicts) {
                        holderDay.tvIconConflict.setVisibility(View.VISIBLE);
                        holderDay.tvIconConflict.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                    }

                    if (form.type.equals("timetable_session")) {
                        // checkin
                        ViewHolderCheckin holderCheckin = new ViewHolderCheckin(inflater.inflate(R.layout.item_checkins_checkin, null, false));

                        boolean deviceSelected = false;

                        // The paired entry's deviceInfo must be non-null here, and in the icon
                        // loop below for every entry.
                        if (data.inOutsIconsInfo.size() > index && data.inOutsIconsInfo.get(index).deviceInfo.iconClass != null) {
                            // A class containing "geolocation" anywhere, such as "icon
                            // icon-geolocation", matches. Any other result keeps the plain circles
                            // set just below.
                            if (data.inOutsIconsInfo.get(index).deviceInfo.iconClass.indexOf("geolocation") >= 0) {
                                deviceSelected = true;

                                holderCheckin.ivCircleIn.setVisibility(View.GONE);
                                holderCheckin.ivCircleOut.setVisibility(View.GONE);
                                holderCheckin.tvGeoLocationIn.setVisibility(View.VISIBLE);
                                holderCheckin.tvGeoLocationOut.setVisibility(View.VISIBLE);
                            }
                        }

                        // Any other device, or no paired entry, sets the circles explicitly, so
                        // each freshly inflated check-in row gets a definite state.
                        if (!deviceSelected) {
                            holderCheckin.ivCircleIn.setVisibility(View.VISIBLE);
                            holderCheckin.ivCircleOut.setVisibility(View.VISIBLE);
                            holderCheckin.tvGeoLocationIn.setVisibility(View.GONE);
                            holderCheckin.tvGeoLocationOut.setVisibility(View.GONE);
                        }



                        // Both times are formatted in the device's default time zone, and both
                        // must be set, because formatting a null date throws.
                        holderCheckin.tvDateIn.setText(new SimpleDateFormat("HH:mm'h'").format(form.punchInOut.datetimeIn));
                        holderCheckin.tvDateOut.setText(new SimpleDateFormat("HH:mm'h'").format(form.punchInOut.datetimeOut));

                        // Only the check-in time and circle switch to the pending colour when the
                        // form conflicts. The check-out side keeps its layout colours.
                        holderCheckin.tvDateIn.setTextColor(ContextCompat.getColor(context, form.conflicts ? R.color.checkins_pending_sessions_icon_color : R.color.slate));

                        holderCheckin.ivCircleIn.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, form.conflicts ? R.color.checkins_pending_sessions_icon_color : R.color.greenish_teal));



                        holderDay.vgCheckins.addView(holderCheckin.itemView);
                    } else if (form.type.equals("event_session")) {
                        ViewHolderSession holderSession = new ViewHolderSession(inflater.inflate(R.layout.item_checkins_session, null, false));
                        holderSession.tvDate.setText(new SimpleDateFormat("HH:mm'h'").format(form.eventSession.date));
                        holderSession.tvSession.setText(form.eventSession.title);
                        // getStandardMinutes truncates partial minutes. A session from 10:00 to
                        // 11:30 gives 90, and a session from 10:00 to 11:29:59 gives 89.
                        Duration duration = new Duration(new Instant(form.eventSession.date), new Instant(form.eventSession.dateEnd));
                        long minutes = duration.getStandardMinutes();
                        holderSession.tvDuration.setText(String.format(context.getString(R.string.session_duration), minutes));
                        // A ColorStateList with a single empty state set matches every state, so
                        // the event colour applies in all states. parseColor throws on a string it
                        // cannot read.
                        holderSession.vCircle.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}},new int[]{Color.parseColor(form.eventSession.color)}));
                        holderDay.vgSessions.addView(holderSession.itemView);
                    }

                    // iconsCount restarts for each form, but iconsAdded persists, so all device
                    // glyphs are placed while the first form is handled and later forms add none.
                    // The first new class goes to tvIcon2, and each later one overwrites tvIcon,
                    // so at most two device glyphs show.
                    int iconsCount = 0;
                    // iconos
                    for (Checkin.InOutsReport.Report.Data.InOutsIconsInfo iconsInfo : data.inOutsIconsInfo) {
                        if (iconsInfo.deviceInfo.iconClass != null) {
                            if (!iconsAdded.contains(iconsInfo.deviceInfo.iconClass)) {
                                iconsAdded.add(iconsInfo.deviceInfo.iconClass);
                                // "icon icon-name" becomes "name" for the lookup. When no string
                                // resource has that name, resId is 0 and the icon and colour left
                                // from earlier steps are shown instead.
                                String iconResource = iconsInfo.deviceInfo.iconClass.trim().replace("icon icon-","");

                                int resId = context.getResources().getIdentifier(iconResource,"string", context.getPackageName());
                                if (resId != 0) {
                                    icon = context.getString(resId);
                                    color = context.getColor(R.color.greenish_teal);
                                }

                                if (iconsCount == 0) {
                                    holderDay.tvIcon2.setVisibility(View.VISIBLE);
                                    holderDay.tvIcon2.setText(Html.fromHtml(icon));
                                    holderDay.tvIcon2.setTextColor(color);
                                } else {
                                    holderDay.tvIcon.setVisibility(View.VISIBLE);
                                    holderDay.tvIcon.setText(Html.fromHtml(icon));
                                    holderDay.tvIcon.setTextColor(color);
                                }

                                iconsCount++;
                            }
                        }
                    }
                }
            } else {
                // Without forms, only the first icon info is considered, and its glyph goes into
                // tvIcon rather than tvIcon2.
                if (data.inOutsIconsInfo.size() > 0) {

                    Checkin.InOutsReport.Report.Data.InOutsIconsInfo iconsInfo = data.inOutsIconsInfo.get(0);
                    if (iconsInfo.deviceInfo.iconClass != null) {
                        if (!iconsAdded.contains(iconsInfo.deviceInfo.iconClass)) {
                            iconsAdded.add(iconsInfo.deviceInfo.iconClass);
                            String iconResource = iconsInfo.deviceInfo.iconClass.trim().replace("icon icon-","");

                            int resId = context.getResources().getIdentifier(iconResource,"string", context.getPackageName());
                            if (resId != 0) {
                                icon = context.getString(resId);
                                color = context.getColor(R.color.greenish_teal);
                            }
                            holderDay.tvIcon.setVisibility(View.VISIBLE);
                            holderDay.tvIcon.setText(Html.fromHtml(icon));
                            holderDay.tvIcon.setTextColor(color);
                        }
                    }
                }
            }

            holderDay.vgOpen.setVisibility(View.GONE);
            holder.vgDays.addView(holderDay.itemView);

            // Day details start collapsed. The header toggles them only when the day has forms, so
            // taps on days without forms do nothing.
            holderDay.vgCheckinSessionContainer.setVisibility(View.GONE);
            holderDay.vgHeader.setOnClickListener(v -> {
                if (data.formsData.size() > 0) {
                    if (holderDay.vgCheckinSessionContainer.getVisibility() == View.VISIBLE) {
                        holderDay.vgCheckinSessionContainer.setVisibility(View.GONE);
                    } else {
                        holderDay.vgCheckinSessionContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // if week is complete, could be validated...
        if (isCompleteWeek(report)) {
            holder.vgWeekComplete.setVisibility(View.VISIBLE);
            // In the pending branch, canValidate is true because both of its conditions already
            // hold, and the card stays expanded. Status 1 hides the button, shows the checked
            // block and collapses the card. Any other status leaves both visibilities as the
            // layout or the last bind set them.
            if (report.inOutWeeklyReport.status == 0) {
                // display validate
                if (canValidate(report)) {
                    holder.btValidateReport.setVisibility(View.VISIBLE);
                } else {
                    holder.btValidateReport.setVisibility(View.GONE);
                }

                holder.vgCheckedReport.setVisibility(View.GONE);
                holder.vgWeekContainer.setVisibility(View.VISIBLE);
                holder.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            } else if (report.inOutWeeklyReport.status == 1) {
                // display checked
                holder.btValidateReport.setVisibility(View.GONE);
                holder.vgCheckedReport.setVisibility(View.VISIBLE);
                holder.vgWeekContainer.setVisibility(View.GONE);
                holder.tvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            }
        } else {
            holder.vgWeekComplete.setVisibility(View.GONE);
        }

        // The progress views are hidden on every bind so a recycled holder does not show another
        // week's progress. A timer already running in the holder is not stopped here.
        holder.pbValidateProgress.setVisibility(View.GONE);
        holder.tvValidateProgress.setVisibility(View.GONE);

        // The check is repeated at tap time because updateItem replaces inOutWeeklyReport on this
        // same report object, and the date also moves on. This keeps a stale card from validating
        // twice.
        holder.btValidateReport.setOnClickListener( v -> {
            if (canValidate(report))
                this.mListener.onValidate(holder, holder.item);
        });
    }

    public boolean canValidate(Checkin.InOutsReport.Report report) {
        // Validation needs a pending status (0) and a week whose end date is before today.
        return report.inOutWeeklyReport.status == 0 && isCompleteWeek(report);
    }

    private boolean isCompleteWeek(Checkin.InOutsReport.Report report) {
        String[] weeks = report.week.split(" ");
        // String comparison works because both sides are zero-padded yyyy-MM-dd, so string order
        // matches date order. Strictly less means that on the end date itself, in the device's
        // time zone, the week is still incomplete.
        return weeks[1].compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant type, matching the single holder kind created in onCreateViewHolder.
        return 1;
    }

    public Checkin.InOutsReport.Report getItem(int position) {
        // Exceptions might occur!
        return mValues.get(position);
    }

    public void removeItem(int position) {
        // Removing from the shared list and then notifying lets the RecyclerView animate the
        // removal and shift the later rows up.
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void add(Checkin.InOutsReport.Report report) {

        mValues.add(report);

        // After the append, the new report sits at the last index, size minus one.
        notifyItemInserted(mValues.size() - 1);

    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the shared list rather than the list itself and stores the
     * instructor flag, then redraws every card with both.
     */
    public void setList(List<Checkin.InOutsReport.Report> results, boolean mIsInstructor) {
        mValues.clear();
        mValues.addAll(results);
        this.mIsInstructor = mIsInstructor;
        notifyDataSetChanged();
    }

    /**
     * Matches weekly reports by id and swaps in the new one on each match without stopping, so
     * duplicate ids are all updated and each gets its own change notice.
     */
    public void updateItem(Checkin.InOutsReport.Report.InOutWeeklyReport item) {
        for (int i = 0; i < mValues.size(); i++) {
            Checkin.InOutsReport.Report it = mValues.get(i);
            if (it.inOutWeeklyReport.id == item.id) {
                it.inOutWeeklyReport = item;
                notifyItemChanged(i);
            }
        }
    }

    public static class ViewHolderWeek extends RecyclerView.ViewHolder {
        public final View mView;

        public final ViewGroup vgHeader;
        public final TextView    tvHeader;
        public final TextView    tvArrow;

        public final TextView tvHours;
        public final TextView tvSessions;

        public final CustomButton btValidateReport;
        public final ViewGroup     vgCheckedReport;

        public final ViewGroup vgDays;
        public final ViewGroup vgRegisteredSessions;
        public final ViewGroup vgWeekContainer;

        public final ProgressBar pbValidateProgress;
        public final TextView tvValidateProgress;
        public final ViewGroup vgWeekComplete;
        /**
         * Non-null only while the progress animation runs, which stops a second startProgress from
         * starting a second timer.
         */
        private CountDownTimer cdt;

        public Checkin.InOutsReport.Report item;

        public ViewHolderWeek(@NonNull View view) {
            super(view);
            mView = view;
            vgHeader  = view.findViewById(R.id.la_item_checkin_week_header);
            tvHeader  = view.findViewById(R.id.tv_item_checkin_week_header);
            tvArrow   = view.findViewById(R.id.tv_item_checkin_week_arrow);
            tvHours   = view.findViewById(R.id.tv_item_checkin_week_registered_hours);
            tvSessions       = view.findViewById(R.id.tv_item_checkin_week_registered_sessions);
            btValidateReport = view.findViewById(R.id.bt_item_checkin_week_validate_report);
            vgCheckedReport  = view.findViewById(R.id.la_item_checkin_week_checked_report);
            vgDays = view.findViewById(R.id.la_item_checkin_week_registered_days);
            vgRegisteredSessions = view.findViewById(R.id.la_item_checkin_week_registered_sessions);
            vgWeekContainer = view.findViewById(R.id.la_item_checkin_week_container);

            pbValidateProgress = view.findViewById(R.id.pb_item_checkin_week_validate_report);
            tvValidateProgress = view.findViewById(R.id.tv_item_checkin_week_validate_report);
            vgWeekComplete = view.findViewById(R.id.la_item_checkin_week_complete);
        }

        /**
         * Must only be called after startProgress and before the timer finishes, because cdt is
         * dereferenced. It stops the ticks and runs the finish step at once, which also clears
         * cdt.
         */
        public void endProgress() {
            cdt.cancel();
            cdt.onFinish();
        }

        public void startProgress() {
            if (cdt == null) {
                btValidateReport.setVisibility(View.GONE);
                pbValidateProgress.setProgress(0);
                pbValidateProgress.setVisibility(View.VISIBLE);
                tvValidateProgress.setVisibility(View.VISIBLE);

                // 7 seg
                cdt = new CountDownTimer(7000, 83) {

                    public void onTick(long millisUntilFinished) {
                        if (pbValidateProgress.getProgress() < 80)
                            pbValidateProgress.setProgress(pbValidateProgress.getProgress() + 1);
                    }

                    public void onFinish() {
                        pbValidateProgress.setProgress(100);

                        AlphaAnimation animFadeIn = new AlphaAnimation(0, 1);
                        AlphaAnimation animFadeOut = new AlphaAnimation(1, 0);

                        animFadeOut.setDuration(300);
                        animFadeIn.setDuration(300);
                        // fillAfter keeps the final alpha, so the faded-out views stay invisible
                        // even though their visibility is not changed.
                        animFadeOut.setFillAfter(true);
                        animFadeIn.setFillAfter(true);

                        vgCheckedReport.setVisibility(View.VISIBLE);
                        pbValidateProgress.startAnimation(animFadeOut);
                        tvValidateProgress.startAnimation(animFadeOut);
                        btValidateReport.startAnimation(animFadeOut);
                        vgCheckedReport.startAnimation(animFadeIn);
                        // Clearing the timer lets startProgress run again on this holder.
                        cdt = null;
                    }
                }.start();
            }
        }
    }

    /**
     * Wraps one day row that bindReport inflates and adds to a week card by hand. The RecyclerView
     * never creates or recycles it.
     */
    public static class ViewHolderDay extends RecyclerView.ViewHolder {
        private final ViewGroup vgCheckinSessionContainer;
        private final TextView tvDay;
        private final TextView tvHours;
        private final TextView tvType;
        private final TextView tvIcon;
        private final TextView tvIcon2;
        private final TextView tvIconConflict;
        private final ViewGroup vgCheckins;
        private final ViewGroup vgSessions;
        private final ViewGroup vgHeader;
        private final ViewGroup vgOpen;


        public ViewHolderDay(@NonNull View view) {
            super(view);
            vgCheckinSessionContainer = view.findViewById(R.id.la_item_checkin_day_checkin_session_container);
            tvDay  = view.findViewById(R.id.tv_item_checkin_day);
            tvType  = view.findViewById(R.id.tv_item_checkin_day_type);
            tvHours   = view.findViewById(R.id.tv_item_checkin_day_hours);
            tvIcon   = view.findViewById(R.id.tv_item_checkin_day_icon);
            tvIcon2   = view.findViewById(R.id.tv_item_checkin_day_icon2);
            tvIconConflict   = view.findViewById(R.id.tv_item_checkin_day_conflict);
            vgCheckins = view.findViewById(R.id.la_checkins_checkins);
            vgSessions = view.findViewById(R.id.la_checkins_sessions);
            vgHeader = view.findViewById(R.id.la_item_checkin_day_header);
            vgOpen = view.findViewById(R.id.la_item_open_inout);
        }
    }

    /**
     * Wraps one punch-in/out row that bindReport adds to a day row's check-in group.
     */
    public static class ViewHolderCheckin extends RecyclerView.ViewHolder {

        private final TextView tvDateIn;
        private final TextView tvDateOut;
        private final AppCompatImageView ivCircleIn;
        private final AppCompatImageView ivCircleOut;
        private final TextView tvGeoLocationIn;
        private final TextView tvGeoLocationOut;

        public ViewHolderCheckin(@NonNull View view) {
            super(view);
            tvDateIn = view.findViewById(R.id.tv_item_checkin_checkin_date);
            tvDateOut = view.findViewById(R.id.tv_item_checkin_checkout_date);
            ivCircleIn = view.findViewById(R.id.iv_item_checkin_checkin_circle);
            ivCircleOut = view.findViewById(R.id.iv_item_checkin_checkout_circle);
            tvGeoLocationIn = view.findViewById(R.id.tv_item_checkin_checkin_mobility_icon);
            tvGeoLocationOut = view.findViewById(R.id.tv_item_checkin_checkout_mobility_icon);
        }
    }

    /**
     * Wraps one event-session row that bindReport adds to a day row's session group.
     */
    public static class ViewHolderSession extends RecyclerView.ViewHolder {

        private final TextView tvSession;
        private final TextView tvDate;
        private final AppCompatImageView vCircle;
        private final TextView tvDuration;

        public ViewHolderSession(@NonNull View view) {
            super(view);
            tvSession = view.findViewById(R.id.tv_item_checkin_session_name);
            tvDate = view.findViewById(R.id.tv_item_checkin_session_date);
            vCircle = view.findViewById(R.id.v_item_checkin_session_circle);
            tvDuration = view.findViewById(R.id.tv_item_checkin_session_duration);
        }
    }

}
