/*
 * Shows one RecyclerView row per CheckInsData record, choosing between two row layouts by the
 * record's state. Binding fills in the name, role and avatar, then builds a date-sorted list that
 * merges real punches with extra entries for event sessions and for unpunched timetable sessions.
 * For leave states it shows a leave panel; otherwise it compares punches with the schedule, using
 * the mPunchLimit tolerance to decide whether to show a lateness or early-leave alert and the
 * worked time. It then draws one progress bar per merged entry, in either a fixed row or a
 * horizontal scroll row depending on screen width. The listener gets row taps, map requests and a
 * call when the last position is bound, and add, removeItem, clear and setList change the backing
 * list in place and notify the adapter.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.CheckInsData;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class InOutsReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, stored as the same reference the caller passed in, so the mutators below also
     * change the caller's list.
     */
    private final List<CheckInsData> mValues;
    /**
     * Tolerance in minutes; each comparison multiplies it by 60 to match Joda seconds, and it is
     * unboxed there, so it must be non-null before any row reaches an alert check.
     */
    private Long mPunchLimit;
    /**
     * Receives row taps, map requests for mobility punches and the last-row signal; it is called
     * without a null check.
     */
    private final OnInOutsReportFragmentInteractionListener mListener;


    /**
     * Keeps the given list by reference rather than copying it.
     */
    public InOutsReportAdapter(List<CheckInsData> items, Long punchLimit, OnInOutsReportFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mPunchLimit = punchLimit;
    }

    /**
     * Only stores the new tolerance and does not notify the adapter, so rows already on screen
     * keep their old alerts until they are bound again.
     */
    public void setPunchLimit(Long punchLimit) {
        mPunchLimit = punchLimit;
    }

    /**
     * viewType 1 inflates the "in" row layout and any other value inflates the "out" layout; both
     * are wrapped in the same ViewHolder, so both layouts need the same view ids.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_outs_in_report, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_outs_out_report, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact state "IN" gets type 1; every other state, including LATE_ARRIVAL and the
        // leave states, gets type 2.
        if ("IN".equals(mValues.get(position).state.value)) {
            return 1;
        } else {
            return 2;
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final ViewHolder holderDate = (ViewHolder) holder;
        final CheckInsData cid = mValues.get(position);
        holderDate.item = cid;
        // Holders are recycled, so bars added for an earlier record must be cleared before this
        // record's bars are added.
        holderDate.mVgCheckInOuts.removeAllViews();
        holderDate.mVgSvCheckInOuts.removeAllViews();
        // The lambdas capture cid and holderDate for this bind; rebinding the holder replaces them
        // with new listeners.
        holderDate.itemView.setOnClickListener(view -> mListener.onItemSelected(cid));
        holderDate.mTvTitle.setText(cid.user.fullname);
        holderDate.mTvDevice.setOnClickListener(v -> {
            // A tap on the device label opens the map only when the first raw punch has type
            // "mobility"; otherwise it shows inOutsMessage as a tinted banner.
            if (cid.inOuts.size() > 0 && cid.inOuts.get(0).type.equals("mobility")) {
                mListener.showMap(cid);
            } else {
                holderDate.mTvInOutMessage.setText(cid.inOutsMessage);
                holderDate.mTvInOutMessage.setBackgroundColor(ContextResourceHelper.getPrincipalColor(context));
                holderDate.mTvInOutMessage.setVisibility(View.VISIBLE);
                // Total time and tick interval are both 3000 ms and onTick does nothing, so the
                // only effect is hiding the banner after about three seconds. The timer holds
                // holderDate, so it hides the banner in whatever row that holder shows at that
                // moment.
                new CountDownTimer(3000, 3000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        holderDate.mTvInOutMessage.setVisibility(View.GONE);
                    }
                }.start();
            }

        });
        // Exactly one role shows that role's name; an empty list or more than one role shows the
        // many_roles string.
        if (cid.user.timetableRoles.size() == 1) {
            holderDate.mTvSubtitle.setText(cid.user.timetableRoles.get(0).name);
        } else {
            holderDate.mTvSubtitle.setText(R.string.many_roles);

        }

        // A copy, so the extra entries added below never enter cid.inOuts, which later checks
        // still read as the real punches only.
        ArrayList<CheckInsData.InOut> inOutsCorrected = new ArrayList<>(cid.inOuts);
        for (CheckInsData.EventSession eventSession : cid.eventSessions) {
            // Only signature-required event sessions become bars; each is added as a synthetic
            // entry that starts at the session date and ends at the session end.
            if (eventSession.signature_required) {
                CheckInsData.InOut c = new CheckInsData.InOut();
                c.datetimeIn = eventSession.date;
                // This branch only runs when signature_required is true, so here the type is
                // event_session_done exactly when a signature is present, and event_session
                // otherwise.
                c.type = eventSession.signature != null || (!eventSession.signature_required && eventSession.dateEnd.getTime() < System.currentTimeMillis()) ? "event_session_done" : "event_session";
                c.timetableSessionEnd = eventSession.dateEnd;
                inOutsCorrected.add(c);
                // Orders entries by start time ascending; Collections.sort is stable, so entries
                // with equal starts keep the order they were added in. Every entry must have a
                // non-null datetimeIn or the comparator throws.
                Collections.sort(inOutsCorrected, (lhs, rhs) -> lhs.datetimeIn.compareTo(rhs.datetimeIn));
            }

        }
        // Timetable sessions without any punch get a placeholder entry
        for (CheckInsData.TimetableSession timeTableSession : cid.timetableSessions) {
            // A session counts as covered when any real punch carries its id; ids are compared
            // with longValue() because == on two Long objects compares references.
            boolean wasCorrected = false;
            for (CheckInsData.InOut correction : cid.inOuts) {
                if (correction.timetableSessionId != null && timeTableSession.id.longValue() == correction.timetableSessionId.longValue()) {
                    wasCorrected = true;
                    break;
                }
            }
            if (!wasCorrected) {
                CheckInsData.InOut c = new CheckInsData.InOut();
                c.timetableSessionId = timeTableSession.id;
                c.datetimeIn = timeTableSession.date;
                // The "fake" type marks a scheduled session with no punch. It starts exactly at
                // the session start, which sends it into the not-late branch of the alert loop,
                // and it is drawn with the late progress drawable.
                c.type = "fake";
                c.timetableSessionEnd = timeTableSession.dateEnd;
                inOutsCorrected.add(c);
                Collections.sort(inOutsCorrected, (lhs, rhs) -> lhs.datetimeIn.compareTo(rhs.datetimeIn));
            }
        }

        // Picasso shows the default staff image until the avatar URL loads, and it also falls back
        // to it when the URL gives no image.
        Picasso.get().load(cid.user.full_avatar_url).placeholder(R.drawable.staff_default_user).into(holderDate.mIvAvatar);
        // Overlay views are reset to hidden because a recycled holder may still show the overlay
        // from a leave state; only the leave branches below show them again.
        holderDate.mIvOverlay.setVisibility(View.GONE);
        holderDate.mTvOverlayIcon.setVisibility(View.GONE);
        // The four leave states use the same layout: the permission panel is shown, the activity
        // area is hidden, and the overlay is tinted with a state color. Each also shows a return
        // date taken from nextIncorporation.
        if ("INCAPACITATION".equals(cid.state.value)) {
            holderDate.mLaPermission.setVisibility(View.VISIBLE);
            holderDate.mTvWithoutActivity.setVisibility(View.GONE);
            holderDate.mLaActivity.setVisibility(View.GONE);
            holderDate.mTvPermissionIcon.setText(R.string.alert_incapacitation);
            holderDate.mTvPermissionIcon.setTextColor(context.getColor(R.color.rosy_pink));
            holderDate.mTvOverlayIcon.setText(R.string.alert_incapacitation);
            holderDate.mTvOverlayIcon.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.rosy_pink));
            // nextIncorporation is formatted as dd/MM/yyyy in the device's default time zone; the
            // bar section at the end of this method still runs for leave states.
            holderDate.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(cid.nextIncorporation)));
        } else if ("HOLIDAYS".equals(cid.state.value)) {
            holderDate.mLaPermission.setVisibility(View.VISIBLE);
            holderDate.mTvWithoutActivity.setVisibility(View.GONE);
            holderDate.mLaActivity.setVisibility(View.GONE);
            holderDate.mTvPermissionIcon.setText(R.string.alert_holidays);
            holderDate.mTvPermissionIcon.setTextColor(context.getColor(R.color.rosy_pink));
            holderDate.mTvOverlayIcon.setText(R.string.alert_holidays);
            holderDate.mTvOverlayIcon.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.rosy_pink));
            holderDate.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(cid.nextIncorporation)));
        } else if ("PAID_LEAVE_PERMISSION".equals(cid.state.value)) {
            // Same layout as the leave states above, but with the greenish_teal color.
            holderDate.mLaPermission.setVisibility(View.VISIBLE);
            holderDate.mTvWithoutActivity.setVisibility(View.GONE);
            holderDate.mLaActivity.setVisibility(View.GONE);
            holderDate.mTvPermissionIcon.setText(R.string.alert_paid_leave_permission);
            holderDate.mTvPermissionIcon.setTextColor(context.getColor(R.color.greenish_teal));
            holderDate.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(cid.nextIncorporation)));
            holderDate.mTvOverlayIcon.setText(R.string.alert_paid_leave_permission);
            holderDate.mTvOverlayIcon.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));
        } else if ("EXTRA_HOURS_COMPENSATION".equals(cid.state.value)) {
            // Same layout again, with the color reserved for extra-hours compensation.
            holderDate.mLaPermission.setVisibility(View.VISIBLE);
            holderDate.mTvWithoutActivity.setVisibility(View.GONE);
            holderDate.mLaActivity.setVisibility(View.GONE);
            holderDate.mTvPermissionIcon.setText(R.string.alert_extra_hours_compensation);
            holderDate.mTvPermissionIcon.setTextColor(context.getColor(R.color.extra_hour_compensation_color));
            holderDate.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(cid.nextIncorporation)));
            holderDate.mTvOverlayIcon.setText(R.string.alert_extra_hours_compensation);
            holderDate.mIvOverlay.setVisibility(View.VISIBLE);
            holderDate.mTvOverlayIcon.setVisibility(View.VISIBLE);
            holderDate.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.extra_hour_compensation_color));
        } else {
            // Any other state (IN, LATE_ARRIVAL or an out state) shows either a "without activity"
            // message or the activity summary.
            holderDate.mLaPermission.setVisibility(View.GONE);
            // With no timetable sessions and no event sessions there is nothing to check, so only
            // the "without activity" text is shown; the bar containers' visibility is set again at
            // the end of the method.
            if (cid.timetableSessions.size() <= 0 && cid.eventSessions.size() <= 0) {
                holderDate.mLaActivity.setVisibility(View.GONE);
                holderDate.mTvWithoutActivity.setVisibility(View.VISIBLE);
                holderDate.mVgCheckInOuts.setVisibility(View.GONE);
                holderDate.mVgSvCheckInOuts.setVisibility(View.GONE);
            } else {
                holderDate.mLaActivity.setVisibility(View.VISIBLE);
                // The device label is shown only when the user has at least one real punch, and it
                // starts green; any alert below turns it rosy_pink.
                if (cid.inOuts.size() == 0) {
                    holderDate.mTvDevice.setVisibility(View.GONE);
                } else {
                    holderDate.mTvDevice.setVisibility(View.VISIBLE);
                    holderDate.mTvDevice.setTextColor(context.getColor(R.color.greenish_teal));
                }
                try {
                    // Device label taken from the type of the first punch
                    if (cid.inOuts.size() > 0) {
                        // The label comes from a string resource whose name is built from the
                        // first punch's type; "mobility" is mapped to the geolocation name, so
                        // "punch_in_out_mobility" looks up "punch_in_out_geolocation".
                        String resourceString = "punch_in_out_" + cid.inOuts.get(0).type;
                        if (resourceString.equals("punch_in_out_mobility"))
                            resourceString = "punch_in_out_geolocation";
                        int resId = context.getResources().getIdentifier(resourceString, "string", context.getPackageName());
                        // getIdentifier returns 0 when no string has that name, and the label then
                        // keeps whatever text it already had; any exception during the lookup is
                        // ignored in the same way.
                        if (resId != 0) {
                            String resourceValue = context.getString(resId);
                            holderDate.mTvDevice.setText(resourceValue);
                        }
                    }

                } catch (Exception ignored) {
                }

                holderDate.mTvWithoutActivity.setVisibility(View.GONE);
                // An empty alertMessage means no alert was raised. The worked-time block below
                // uses it to decide whether to replace mTvTime and which color to use.
                String alertMessage = "";
                // For each scheduled session, the first merged entry with that session id is
                // checked (the break below stops the inner loop), and its timing is compared with
                // the schedule.
                if (cid.timetableSessions.size() > 0) {
                    for (CheckInsData.TimetableSession
                            timeTableSession : cid.timetableSessions
                    ) {
                        for (CheckInsData.InOut
                                inOut : inOutsCorrected
                        ) {
                            if (inOut.timetableSessionId != null && inOut.timetableSessionId.longValue() == timeTableSession.id.longValue()) {
                                // A start strictly after the scheduled start is a late arrival. An
                                // entry that starts exactly on time, including every "fake"
                                // placeholder, goes to the else branch.
                                if (inOut.datetimeIn.after(timeTableSession.date)) {
                                    // In LATE_ARRIVAL state the delay is shown without checking
                                    // the tolerance, and the time text is only the delay, without
                                    // the worked time.
                                    if ("LATE_ARRIVAL".equals(cid.state.value)) {
                                        Duration duration = new Duration(new Instant(timeTableSession.date), new Instant(inOut.datetimeIn));
                                        // Hours and minutes within the hour: a delay of 75 minutes
                                        // is 1 standard hour and 75 % 60 = 15 minutes, so the text
                                        // reads "(01:15 tarde)".
                                        alertMessage = String.format("(%02d:%02d tarde)", duration.getStandardHours(), duration.getStandardMinutes() % 60);
                                        holderDate.mTvTime.setText(alertMessage);
                                        holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                        holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                        holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                    } else if ("IN".equals(cid.state.value)) {
                                        Duration duration = new Duration(new Instant(timeTableSession.date), new Instant(inOut.datetimeIn));
                                        // In IN state the delay must exceed the tolerance. For
                                        // example, a 09:00 session, a 09:17 punch and a limit of
                                        // 10 give 1020 s > 600 s, so the text becomes the worked
                                        // time plus "(00:17 tarde)".
                                        if (duration.getStandardSeconds() > mPunchLimit * 60) {
                                            alertMessage = String.format("(%02d:%02d tarde)", duration.getStandardHours(), duration.getStandardMinutes() % 60);
                                            holderDate.mTvTime.setText(formatDuration(cid.currentDayWorkedTime) + alertMessage);
                                            holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                        }

                                    } else {
                                        // For out states a late start is checked first, and early
                                        // leave only when the start was within tolerance, so a row
                                        // shows at most one of the two alerts.
                                        Duration durationIn = new Duration(new Instant(timeTableSession.date), new Instant(inOut.datetimeIn));
                                        // A punch-out after the scheduled end gives a negative
                                        // duration, which never exceeds the tolerance, so leaving
                                        // late raises no alert.
                                        Duration durationOut = new Duration(new Instant(inOut.datetimeOut), new Instant(timeTableSession.dateEnd));
                                        if (durationIn.getStandardSeconds() > mPunchLimit * 60) {
                                            alertMessage = String.format("(%02d:%02d tarde)", durationIn.getStandardHours(), durationIn.getStandardMinutes() % 60);
                                            holderDate.mTvTime.setText(formatDuration(cid.currentDayWorkedTime) + alertMessage);
                                            holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                        } else if (durationOut.getStandardSeconds() > mPunchLimit * 60) {
                                            alertMessage = String.format("(%02d:%02d antes)", durationOut.getStandardHours(), durationOut.getStandardMinutes() % 60);
                                            holderDate.mTvTime.setText(formatDuration(cid.currentDayWorkedTime) + alertMessage);
                                            holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                        }

                                    }
                                } else {
                                    // A placeholder dated today measures the delay from the
                                    // session start to now. An upcoming session gives a negative
                                    // duration and no alert, and a placeholder from another day is
                                    // reported as an uncovered journey.
                                    if (inOut.type.equals("fake")) {
                                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                                        String dateIn = fmt.format(inOut.datetimeIn);
                                        // Both dates are formatted as yyyy-MM-dd in the default
                                        // time zone, so the check compares calendar days, not
                                        // exact instants.
                                        if (dateIn.equals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()))) {
                                            Duration duration = new Duration(new Instant(timeTableSession.date), new Instant(System.currentTimeMillis()));
                                            if (duration.getStandardSeconds() > mPunchLimit * 60) {
                                                alertMessage = String.format("(%02d:%02d tarde)", duration.getStandardHours(), duration.getStandardMinutes() % 60);
                                                holderDate.mTvTime.setText(alertMessage);
                                                holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                                // The conflict text goes on the device label only if
                                                // the user has real punches, because the label is
                                                // hidden when there are none.
                                                if (cid.inOuts.size() > 0) {
                                                    holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                                    holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                                }
                                            }
                                        } else {
                                            alertMessage = context.getString(R.string.uncovered_journey);
                                            holderDate.mTvTime.setText(alertMessage);
                                            holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));

                                        }

                                    } else if (!"IN".equals(cid.state.value) && !"LATE_ARRIVAL".equals(cid.state.value)) {
                                        Duration durationOut = new Duration(new Instant(inOut.datetimeOut), new Instant(timeTableSession.dateEnd));
                                        if (durationOut.getStandardSeconds() > mPunchLimit * 60) {
                                            alertMessage = String.format("(%02d:%02d antes)", durationOut.getStandardHours(), durationOut.getStandardMinutes() % 60);
                                            holderDate.mTvTime.setText(formatDuration(cid.currentDayWorkedTime) + alertMessage);
                                            holderDate.mTvTime.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setTextColor(context.getColor(R.color.rosy_pink));
                                            holderDate.mTvDevice.setText(Html.fromHtml(context.getString(R.string.alert_conflict)));
                                        }
                                    }
                                }
                                // Only the first merged entry matching the session is evaluated;
                                // later entries with the same session id are ignored.
                                break;
                            }
                        }
                    }
                }
                // Adds up the scheduled length of each signed event session. Unsigned sessions are
                // neither counted nor timed.
                long totalSeconds = 0;
                int checkedCHeckIns = 0;
                for (CheckInsData.EventSession item : cid.eventSessions
                ) {
                    if (item.signature != null) {
                        checkedCHeckIns++;
                        Duration d = new Duration(new Instant(item.date), new Instant(item.dateEnd));
                        totalSeconds += d.getStandardSeconds();
                    }
                }
                // When any signed session exists, this text replaces any alert text set above. For
                // example, two signed 45-minute sessions give "2 sesiones " followed by
                // formatDuration(worked + 5400). The text is rosy_pink-free here: it is green only
                // for IN with no alert, and slate otherwise.
                if (checkedCHeckIns > 0) {
                    holderDate.mTvTime.setTextColor("IN".equals(cid.state.value) && TextUtils.isEmpty(alertMessage) ? context.getColor(R.color.greenish_teal) : context.getColor(R.color.slate));
                    holderDate.mTvTime.setText(String.format("%d sesiones ", checkedCHeckIns) + formatDuration(cid.currentDayWorkedTime + totalSeconds));
                } else {
                    // With no signed sessions, an existing alert text stays as it is; otherwise
                    // the plain worked time is shown.
                    if (TextUtils.isEmpty(alertMessage)) {
                        holderDate.mTvTime.setText(formatDuration(cid.currentDayWorkedTime));
                        // Zero worked time is grey, an open IN row is green, and any other row is
                        // slate.
                        if (cid.currentDayWorkedTime == 0l)
                            holderDate.mTvTime.setTextColor(context.getColor(R.color.cool_grey));
                        else if ("IN".equals(cid.state.value)) {
                            holderDate.mTvTime.setTextColor(context.getColor(R.color.greenish_teal));
                        } else
                            holderDate.mTvTime.setTextColor(context.getColor(R.color.slate));
                        holderDate.mTvTime.setTextColor(cid.currentDayWorkedTime == 0l ? context.getColor(R.color.cool_grey) : "IN".equals(cid.state.value) && TextUtils.isEmpty(alertMessage) ? context.getColor(R.color.greenish_teal) : context.getColor(R.color.slate));

                    }
                }
            }
        }
        // The scroll container is emptied right before bars are added, so it holds only this
        // record's entries.
        holderDate.mVgSvCheckInOuts.removeAllViews();
        holderDate.mVgSvCheckInOuts.removeAllViews();
        // getRealSize gives the full display width in pixels, which is the width the layout choice
        // below is based on.
        Point point = new Point();
        context.getDisplay().getRealSize(point);
        int width = point.x;
        // Bars fit on screen only if each gets at least 102dp; otherwise use the scroll view
        if (inOutsCorrected.size() > 0 && width / inOutsCorrected.size() >= context.getResources().getDisplayMetrics().density * 102) {
            holderDate.mVgCheckInOuts.setVisibility(View.VISIBLE);
            holderDate.mSv.setVisibility(View.GONE);
            boolean isFirst = true;
            for (CheckInsData.InOut inOut : inOutsCorrected
            ) {

                // Inflated with attachToRoot false so the parent's layout params apply, then added
                // explicitly further down.
                ViewGroup checkInOutBar = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_in_outs_report_check_in_out_bar2, holderDate.mVgCheckInOuts, false);
                ProgressBar progressBar = checkInOutBar.findViewById(R.id.pb_item_in_outs_report_check_in_out_bar);
                TextView tvIn = checkInOutBar.findViewById(R.id.tv_item_in_outs_report_check_in_out_bar_in);
                TextView tvOut = checkInOutBar.findViewById(R.id.tv_item_in_outs_report_check_in_out_bar_out);
                Date dateIn = inOut.datetimeIn;
                // The bar ends at the punch-out, or else at the session end, or else 8 hours after
                // the start, so an open punch at 22:00 with no session shows 06:00 as its end.
                Date dateOut = inOut.datetimeOut != null ? inOut.datetimeOut : inOut.timetableSessionEnd;
                if (dateOut == null)
                    dateOut = new Date(dateIn.getTime() + (8 * 60 * 60 * 1000));
                tvIn.setTextColor(context.getColor(R.color.white));
                tvOut.setTextColor(context.getColor(R.color.white));
                // A signed event session shows full progress, an unsigned one shows empty progress
                // with grey labels, and punches and placeholders show elapsed time.
                if (inOut.type.equals("event_session_done")) {
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.in_outs_progress));
                    progressBar.setProgress(100);
                } else if (inOut.type.equals("event_session")) {
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.in_outs_progress));
                    progressBar.setProgress(0);
                    tvIn.setTextColor(context.getColor(R.color.cool_grey));
                    tvOut.setTextColor(context.getColor(R.color.cool_grey));
                } else {
                    progressBar.setProgressDrawable(inOut.type.equals("fake") ? context.getDrawable(R.drawable.check_in_late_progress) : context.getDrawable(R.drawable.in_outs_progress));
                    // Progress is the elapsed share of the span. For example, for 09:00–17:00 at
                    // 13:00 it is 4h × 100 / 8h = 50. Once the end has passed it is fixed at 100.
                    if (System.currentTimeMillis() > dateOut.getTime())
                        progressBar.setProgress(100);
                    else progressBar.setProgress(Long.valueOf(((System.currentTimeMillis() - dateIn.getTime()) * 100) / (dateOut.getTime() - dateIn.getTime())).intValue());
                    // Labels turn grey for entries that have not started yet.
                    if (System.currentTimeMillis() < dateIn.getTime()) {
                        tvIn.setTextColor(context.getColor(R.color.cool_grey));
                        tvOut.setTextColor(context.getColor(R.color.cool_grey));
                    }
                }
                // Times are shown in 24-hour HH:mm in the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                tvIn.setText(format.format(dateIn));
                tvOut.setText(format.format(dateOut));
                // The separator is hidden on the first bar so dividers appear only between bars.
                checkInOutBar.findViewById(R.id.v_item_in_outs_report_check_in_out_separator).setVisibility(isFirst ? View.GONE : View.VISIBLE);
                holderDate.mVgCheckInOuts.addView(checkInOutBar);
                isFirst = false;
            }
        } else {
            // Same bar logic as above, but using the scroll-row layout and its container, so long
            // lists can be scrolled sideways instead of squeezed.
            holderDate.mVgCheckInOuts.setVisibility(View.GONE);
            holderDate.mSv.setVisibility(View.VISIBLE);
            boolean isFirst = true;
            for (CheckInsData.InOut inOut : inOutsCorrected
            ) {

                ViewGroup checkInOutBar = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_in_outs_report_check_in_out_bar, holderDate.mVgSvCheckInOuts, false);
                ProgressBar progressBar = checkInOutBar.findViewById(R.id.pb_item_in_outs_report_check_in_out_bar);
                TextView tvIn = checkInOutBar.findViewById(R.id.tv_item_in_outs_report_check_in_out_bar_in);
                TextView tvOut = checkInOutBar.findViewById(R.id.tv_item_in_outs_report_check_in_out_bar_out);
                Date dateIn = inOut.datetimeIn;
                Date dateOut = inOut.datetimeOut != null ? inOut.datetimeOut : inOut.timetableSessionEnd;
                if (dateOut == null)
                    dateOut = new Date(dateIn.getTime() + (8 * 60 * 60 * 1000));
                tvIn.setTextColor(context.getColor(R.color.white));
                tvOut.setTextColor(context.getColor(R.color.white));
                if (inOut.type.equals("event_session_done")) {
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.in_outs_progress));
                    progressBar.setProgress(100);
                } else if (inOut.type.equals("event_session")) {
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.in_outs_progress));
                    progressBar.setProgress(0);
                    tvIn.setTextColor(context.getColor(R.color.cool_grey));
                    tvOut.setTextColor(context.getColor(R.color.cool_grey));
                } else {
                    progressBar.setProgressDrawable(inOut.type.equals("fake") ? context.getDrawable(R.drawable.check_in_late_progress) : context.getDrawable(R.drawable.in_outs_progress));
                    if (System.currentTimeMillis() > dateOut.getTime())
                        progressBar.setProgress(100);
                    else progressBar.setProgress(Long.valueOf(((System.currentTimeMillis() - dateIn.getTime()) * 100) / (dateOut.getTime() - dateIn.getTime())).intValue());
                    if (System.currentTimeMillis() < dateIn.getTime()) {
                        tvIn.setTextColor(context.getColor(R.color.cool_grey));
                        tvOut.setTextColor(context.getColor(R.color.cool_grey));
                    }
                }
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                tvIn.setText(format.format(dateIn));
                tvOut.setText(format.format(dateOut));
                checkInOutBar.findViewById(R.id.v_item_in_outs_report_check_in_out_separator).setVisibility(isFirst ? View.GONE : View.VISIBLE);
                holderDate.mVgSvCheckInOuts.addView(checkInOutBar);
                isFirst = false;
            }
        }


        // Fires each time the last position is bound, including rebinds after scrolling back, so
        // the listener may receive it more than once for the same list.
        if (position == mValues.size() - 1) {
            mListener.onLastItemReached();
        }
    }



    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Index errors come straight from List.get; no range check is done here.
     */
    public CheckInsData getItem(int pos){return mValues.get(pos);}

    /**
     * Removes the item and notifies that exact position, so RecyclerView can animate the removal
     * and keep the other rows bound.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Appends to the end and notifies the new last index, which is size - 1 after the add.
     */
    public void add(CheckInsData data){
        mValues.add(data);
        notifyItemInserted(mValues.size() - 1);
    }

    /**
     * Empties the shared list and triggers a full rebind.
     */
    public void clear(){
        mValues.clear();
        notifyDataSetChanged();
    }



    /**
     * Copies the elements into the existing backing list instead of replacing it, so the reference
     * given to the constructor stays the one in use.
     */
    public void setList(List<CheckInsData> list){
        mValues.clear();
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Takes seconds and returns HH:MM:SS wrapped to one day. For example, 30600 s gives 30,600,000
     * ms, then 8 hours, 30 minutes and 0 seconds, so "08:30:00". 90000 s (25 hours) wraps to
     * "01:00:00".
     */
    private String formatDuration(long seconds){

        seconds = seconds * 1000 % 86400000; // To milliseconds, wrapped to a single day
        long hours = seconds / 3600000;
        seconds = seconds % 3600000;
        long min = seconds / 60000;
        seconds = seconds % 60000;
        seconds = seconds / 1000;
        String duration = String.format("%02d:%02d:%02d", hours, min, seconds);
        return duration;
    }


    /**
     * Holds the views of both row layouts. Binding uses every field without a null check, so each
     * id looked up here must exist in both layouts.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTitle;
        public TextView mTvInOutMessage;
        private final TextView mTvDevice;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        public final TextView mTvTime;
        private final ViewGroup mLaActivity;
        public ViewGroup mVgCheckInOuts;
        public ViewGroup mVgSvCheckInOuts;
        private final ViewGroup mLaPermission;
        public RoundedImageView mIvOverlay;
        public TextView mTvPermissionIcon;
        public TextView mTvPermissionBack;
        public TextView mTvOverlayIcon, mTvWithoutActivity;
        /**
         * Set to the record bound to this holder on each bind.
         */
        public CheckInsData item;
        public HorizontalScrollView mSv;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_in_outs_report_item_title);
            mTvSubtitle = view.findViewById(R.id.tv_in_outs_report_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_in_outs_report_item_avatar);
            mTvTime = view.findViewById(R.id.tv_in_outs_report_item_time);
            mLaActivity = view.findViewById(R.id.la_item_in_outs_report_activity);
            mLaPermission = view.findViewById(R.id.la_in_outs_report_item_permission);
            mTvWithoutActivity = view.findViewById(R.id.tv_in_outs_report_item_without_activity);
            mTvDevice = view.findViewById(R.id.tv_in_outs_report_item_device);
            mTvPermissionIcon = view.findViewById(R.id.tv_in_outs_report_item_permission_icon);
            mTvPermissionBack = view.findViewById(R.id.tv_in_outs_report_item_permission_back);
            mIvOverlay = view.findViewById(R.id.iv_in_outs_report_item_overlay);
            mTvOverlayIcon = view.findViewById(R.id.tv_in_outs_report_item_overlay_icon);
            mTvInOutMessage = view.findViewById(R.id.tv_in_outs_report_item_in_outs_message);

            // The fixed row and the scroll row's inner container; binding shows one of them at a
            // time by toggling mVgCheckInOuts and mSv.
            mVgCheckInOuts = view.findViewById(R.id.la_in_outs_report_item_check_ins);
            mVgSvCheckInOuts = view.findViewById(R.id.la_sv_in_outs_report_item_check_ins);
            mSv = view.findViewById(R.id.sv_in_outs_report_item_check_ins);
        }

        @Override
        public String toString() {
            // Adds the current subtitle text in quotes to the default holder string.
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }

    }


}
