/*
 * Shows a list with a header row above a list of employee rows: adapter position 0 is the header
 * and positions 1..n map to mValues at index position-1. getItemViewType picks the header type,
 * type 1 for rows whose state value is "IN" and type 2 for all others; onCreateViewHolder inflates
 * a layout per type and onBindViewHolder sends each holder to bindHeader or bindInOutView. The
 * header reads counts, filters and the selected panel from the shared HeaderInfo and writes the
 * normalised state and the typed search text back into it, while taps, searches and business
 * toggles go to mListener. Each row merges the user's punches, signature-required event sessions
 * and unpunched timetable sessions into one time-sorted list, then draws a status text and one
 * progress bar per entry. Binding the last row calls onLastItemReached.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CheckInsData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Every public index needs care: getItem takes an adapter position, while removeItem takes a list
 * index and shifts it by one for the notification.
 */
public class WhoIsInAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's list itself, so clear, setList, add and removeItem
     * change that same list object.
     */
    private final List<CheckInsData> mValues;

    private final OnWhoIsInFragmentInteractionListener mListener;
    /**
     * Shared with the caller through getmHeaderInfo; bindHeader both reads it and writes state and
     * textFilter into it.
     */
    private final HeaderInfo mHeaderInfo;
    /**
     * Minutes; every lateness check multiplies it by 60 and compares it with seconds.
     */
    private long mPunchLimit;

    public WhoIsInAdapter(HeaderInfo headerInfo, List<CheckInsData> items, int punchLimit, OnWhoIsInFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mPunchLimit = punchLimit;
        mHeaderInfo = headerInfo;

    }

    /**
     * Returns the live instance, so changes made through it appear on the next header bind.
     */
    public HeaderInfo getmHeaderInfo() {
        return mHeaderInfo;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 0 is the header; types 1 and 2 inflate different row layouts but both use
        // ViewHolderIn, so bindInOutView handles either.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_who_is_in_header, parent, false);

            return new HeaderViewHolder(view);
        }else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_who_is_in_in, parent, false);

            return new ViewHolderIn(view);
        }else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_who_is_in_out, parent, false);

            return new ViewHolderIn(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's view type, which getItemViewType sets to 0 only for position
        // 0.
        if(holder.getItemViewType() == 0) {

            bindHeader(holder, position);

        }else {

            bindInOutView((ViewHolderIn) holder, position);

        }

    }

    /**
     * mHeaderInfo.mSelectedBusiness must be non-null here, because its name is read directly for
     * the business label.
     */
    private void bindHeader(@NonNull RecyclerView.ViewHolder vHolder, int position){
        Context context = vHolder.itemView.getContext();
        HeaderViewHolder holder = (HeaderViewHolder) vHolder;

        // A single entry under an empty state set matches every view state, so each list applies
        // one fixed tint whatever state the panel is in.
        ColorStateList csl_enabled = new ColorStateList(
                new int[][]{new int[]{}}, // empty state set -> default state
                new int[]{ContextCompat.getColor(context, R.color.white) });

        ColorStateList csl_disabled = new ColorStateList(
                new int[][]{new int[]{}}, // empty state set -> default state
                new int[]{Color.parseColor("#77ffffff")});

        holder.mTvWorkingEmployees.setText(String.valueOf(mHeaderInfo.workingEmployees));
        holder.mTvPermissionEmployees.setText(String.valueOf(mHeaderInfo.permissionEmployees));
        holder.mTvOutEmployees.setText(String.valueOf(mHeaderInfo.outEmployees));

        // state picks the highlighted panel: 2 for permission, 1 for working, 4 for out. The
        // chosen panel gets the enabled tint and alpha 1, while the other two panels and their
        // texts drop to alpha 0.5.
        if(mHeaderInfo.state == 2){

            holder.mLaWorkingEmployees.setBackgroundTintList(csl_disabled);
            holder.mLaPermissionEmployees.setBackgroundTintList(csl_enabled);
            holder.mLaOutEmployees.setBackgroundTintList(csl_disabled);

            holder.mLaWorkingEmployees.setAlpha((float) 0.5);
            holder.mLaPermissionEmployees.setAlpha((float) 1);
            holder.mLaOutEmployees.setAlpha((float) 0.5);
            holder.mTvPermissionEmployees.setAlpha((float) 1);
            holder.mTvPermissionEmployeesLabel.setAlpha((float) 1);
            holder.mTvOutEmployees.setAlpha((float) 0.5);
            holder.mTvOutEmployeesLabel.setAlpha((float) 0.5);
            holder.mTvWorkingEmployees.setAlpha((float) 0.5);
            holder.mTvWorkingEmployeesLabel.setAlpha((float) 0.5);

        }else if(mHeaderInfo.state == 1){

            holder.mLaWorkingEmployees.setBackgroundTintList(csl_enabled);
            holder.mLaPermissionEmployees.setBackgroundTintList(csl_disabled);
            holder.mLaOutEmployees.setBackgroundTintList(csl_disabled);

            holder.mLaWorkingEmployees.setAlpha((float) 1);
            holder.mLaPermissionEmployees.setAlpha((float) 0.5);
            holder.mLaOutEmployees.setAlpha((float) 0.5);
            holder.mTvPermissionEmployees.setAlpha((float) 0.5);
            holder.mTvPermissionEmployeesLabel.setAlpha((float) 0.5);
            holder.mTvOutEmployees.setAlpha((float) 0.5);
            holder.mTvOutEmployeesLabel.setAlpha((float) 0.5);
            holder.mTvWorkingEmployees.setAlpha((float) 1);
            holder.mTvWorkingEmployeesLabel.setAlpha((float) 1);

        }else if(mHeaderInfo.state == 4){

            holder.mLaWorkingEmployees.setBackgroundTintList(csl_disabled);
            holder.mLaPermissionEmployees.setBackgroundTintList(csl_disabled);
            holder.mLaOutEmployees.setBackgroundTintList(csl_enabled);

            holder.mLaWorkingEmployees.setAlpha((float) 0.5);
            holder.mLaPermissionEmployees.setAlpha((float) 0.5);
            holder.mLaOutEmployees.setAlpha((float) 1);
            holder.mTvPermissionEmployees.setAlpha((float) 0.5);
            holder.mTvPermissionEmployeesLabel.setAlpha((float) 0.5);
            holder.mTvOutEmployees.setAlpha((float) 1);
            holder.mTvOutEmployeesLabel.setAlpha((float) 1);
            holder.mTvWorkingEmployees.setAlpha((float) 0.5);
            holder.mTvWorkingEmployeesLabel.setAlpha((float) 0.5);

        }else {

            // Any other value is written back as 0, so HeaderInfo.state never keeps an unknown
            // value after a bind, and all three panels show at full strength.
            mHeaderInfo.state = 0;

            holder.mLaWorkingEmployees.setBackgroundTintList(csl_enabled);
            holder.mLaPermissionEmployees.setBackgroundTintList(csl_enabled);
            holder.mLaOutEmployees.setBackgroundTintList(csl_enabled);

            holder.mLaWorkingEmployees.setAlpha((float) 1);
            holder.mLaPermissionEmployees.setAlpha((float) 1);
            holder.mLaOutEmployees.setAlpha((float) 1);
            holder.mTvPermissionEmployees.setAlpha((float) 1);
            holder.mTvPermissionEmployeesLabel.setAlpha((float) 1);
            holder.mTvOutEmployees.setAlpha((float) 1);
            holder.mTvOutEmployeesLabel.setAlpha((float) 1);
            holder.mTvWorkingEmployees.setAlpha((float) 1);
            holder.mTvWorkingEmployeesLabel.setAlpha((float) 1);
        }

        // listeners

        holder.mLaPermissionEmployees.setOnClickListener(view -> {
            // setOnClickListener keeps one listener per view, so rebinding a recycled header
            // replaces these callbacks instead of stacking them.
            mListener.onPermissionEmployeesClick();
        });

        holder.mLaWorkingEmployees.setOnClickListener(view -> {
            mListener.onWorkingEmployeesClick();
        });

        holder.mLaOutEmployees.setOnClickListener(view -> {
            mListener.onOutEmployeesClick();
        });

        // BUSINESSES || ENTERPRISES
        holder.mVgBusiness.setVisibility(mHeaderInfo.businesses != null && mHeaderInfo.businesses.size() >= 2? View.VISIBLE : View.GONE);
        // The flag is only read here and is never changed anywhere in this adapter, so the arrow
        // and the callback follow whatever the caller sets before the next bind.
        holder.mVgBusiness.setOnClickListener( view -> {
            if(mHeaderInfo.mBusinessCollapsed) {
                mListener.onUnCollapseBusinessFilter();
            }else {
                mListener.onCollapseBusinessFilter();
            }
        });


        // The search action sends the current text to the listener and hides the keyboard, and
        // returning true consumes the action. Any other action returns false, so the default
        // handling still runs.
        holder.etSearch.setOnEditorActionListener((v, actionId, event) -> {

            if(actionId == EditorInfo.IME_ACTION_SEARCH){

                mListener.onSearchEmployee(holder.etSearch.getText().toString());
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.etSearch.getWindowToken(), 0);

                return true;
            }

            return false;
        });

        // BUSINESSES || ENTERPRISES
        holder.mTvBusiness.setText(mHeaderInfo.mSelectedBusiness.name);
        holder.mTvBusiness.setTextColor(context.getResources().getColor(R.color.slate, null));
        // The arrow points up while the selector is expanded and down while it is collapsed.
        if(!mHeaderInfo.mBusinessCollapsed)
            holder.mTvBusinessArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
        else
            holder.mTvBusinessArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));

        // This runs before the previous watcher is removed, so that watcher fires and writes the
        // same text back into textFilter; the clear button and icon visibility are set again at
        // the end of this method.
        holder.etSearch.setText(mHeaderInfo.textFilter);

        // Only the permission panel hides on a zero count; the working and out panels always stay
        // visible.
        holder.mLaPermissionEmployees.setVisibility(mHeaderInfo.permissionEmployees > 0 ? View.VISIBLE : View.GONE);

        //LISTENERS
        if (holder.mSearchWatcher != null) {
            // addTextChangedListener accumulates watchers, so without this removal each rebind of
            // a recycled header would add one more watcher to the same field.
            holder.etSearch.removeTextChangedListener(holder.mSearchWatcher);
        }
        holder.mSearchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing only toggles the clear button and stores the text so it survives
                // rebinding; the listener hears about a search only through the search action or
                // the clear button.
                if(s.length() >= 1){
                    holder.mBtClear.setVisibility(View.VISIBLE);
                }else {
                    holder.mBtClear.setVisibility(View.GONE);
                }

                mHeaderInfo.textFilter = s.toString();
            }
        };
        holder.etSearch.addTextChangedListener(holder.mSearchWatcher);

        holder.mBtClear.setOnClickListener( view -> {
            holder.mTvSearchIcon.setVisibility(View.VISIBLE);
            holder.mBtClear.setVisibility(View.GONE);
            // This setText fires the watcher, which hides the button and empties textFilter, so
            // the listener then receives an empty string.
            holder.etSearch.setText("");
            mListener.onSearchEmployee(holder.etSearch.getText().toString());
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.etSearch.getWindowToken(), 0);
        });

        // Final visibility comes from the stored filter: a null or empty textFilter hides the
        // clear button and shows the search icon.
        holder.mBtClear.setVisibility(TextUtils.isEmpty(mHeaderInfo.textFilter) ? View.GONE : View.VISIBLE);

        holder.mTvSearchIcon.setVisibility(TextUtils.isEmpty(mHeaderInfo.textFilter) ? View.VISIBLE : View.GONE);

    }

    /**
     * pos is the adapter position, so index 0 of mValues is at position 1. The merged checkIns
     * list drives both the status text and the bars drawn at the end.
     */
    public void bindInOutView(@NonNull final ViewHolderIn holder, int pos){

        int position = pos - 1;

        final CheckInsData item =  mValues.get(position);
        Context context = holder.itemView.getContext();
        holder.item = item;
        holder.mTvTitle.setText(item.user.fullname);

        if(item.user.timetableRoles.size() == 1) {
            holder.mTvSubtitle.setText(item.user.timetableRoles.get(0).name);
        }else {
            holder.mTvSubtitle.setText(R.string.many_roles);
        }

        // A new list, so the synthetic entries added below never reach item.inOuts.
        ArrayList<CheckInsData.InOut> checkIns = new ArrayList<>();
        checkIns.addAll(item.inOuts);

        for(CheckInsData.EventSession event : item.eventSessions) {

            // Only events that require a signature become bars. A signed event is drawn as done
            // and an unsigned one as pending.
            if(event.signature_required) {
                CheckInsData.InOut in = new CheckInsData.InOut();
                in.datetimeIn = event.date;
                in.type = event.signature != null || (!event.signature_required && event.dateEnd.getTime() < System.currentTimeMillis()) ? "event_session_done" : "event_session";
                in.timetableSessionEnd = event.dateEnd;
                checkIns.add(in);
                // Sorts ascending by datetimeIn after each addition, so every entry must have a
                // non-null start date.
                Collections.sort(checkIns, new Comparator<CheckInsData.InOut>() {
                    public int compare(CheckInsData.InOut obj1, CheckInsData.InOut obj2) {
                        return obj1.datetimeIn.compareTo(obj2.datetimeIn);
                    }
                });
            }
        }

        // Each timetable session gets a synthetic "fake" entry spanning its start and end unless
        // some real punch in item.inOuts already carries its id.
        for(CheckInsData.TimetableSession session : item.timetableSessions) {

            boolean yaesta = false;


            for (CheckInsData.InOut in : item.inOuts) {

                // yaesta stays true once any punch matches; later punches cannot reset it.
                if (in.timetableSessionId != null && session.id.longValue() == in.timetableSessionId.longValue()) {
                    yaesta = true;
                }

            }


            if (!yaesta) {
                CheckInsData.InOut in = new CheckInsData.InOut();
                in.timetableSessionId = session.id;
                in.datetimeIn = session.date;
                in.type = "fake";
                in.timetableSessionEnd = session.dateEnd;
                checkIns.add(in);
                Collections.sort(checkIns, (obj1, obj2) -> obj1.datetimeIn.compareTo(obj2.datetimeIn));
            }

        }

        // The placeholder shows until the avatar loads and stays if loading fails.
        Picasso.get().load(item.user.full_avatar_url)
                .placeholder(R.drawable.staff_default_user)
                .into(holder.mIvAvatar);

        // The four leave states share one layout: the permission panel replaces the activity area
        // and shows the return date in dd/MM/yyyy. item.nextIncorporation must be non-null for
        // these states.
        if("INCAPACITATION".equals(item.state.value)){

            holder.mLaPermission.setVisibility(View.VISIBLE);
            holder.mTvWithoutActivity.setVisibility(View.GONE);
            holder.mLaActivity.setVisibility(View.GONE);
            holder.mTvPermissionIcon.setText(R.string.alert_incapacitation);
            holder.mTvPermissionIcon.setTextColor(context.getResources().getColor(R.color.rosy_pink, null));
            holder.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(item.nextIncorporation)));

        }else if("HOLIDAYS".equals(item.state.value)){

            holder.mLaPermission.setVisibility(View.VISIBLE);
            holder.mTvWithoutActivity.setVisibility(View.GONE);
            holder.mLaActivity.setVisibility(View.GONE);
            holder.mTvPermissionIcon.setText(R.string.alert_holidays);
            holder.mTvPermissionIcon.setTextColor(context.getResources().getColor(R.color.rosy_pink, null));
            holder.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(item.nextIncorporation)));

        }else if("PAID_LEAVE_PERMISSION".equals(item.state.value)){

            holder.mLaPermission.setVisibility(View.VISIBLE);
            holder.mTvWithoutActivity.setVisibility(View.GONE);
            holder.mLaActivity.setVisibility(View.GONE);
            holder.mTvPermissionIcon.setText(R.string.alert_paid_leave_permission);
            // Only the label text and its colour differ between the leave states.
            holder.mTvPermissionIcon.setTextColor(context.getResources().getColor(R.color.greenish_teal, null));
            holder.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(item.nextIncorporation)));

        }else if("EXTRA_HOURS_COMPENSATION".equals(item.state.value)){

            holder.mLaPermission.setVisibility(View.VISIBLE);
            holder.mTvWithoutActivity.setVisibility(View.GONE);
            holder.mLaActivity.setVisibility(View.GONE);
            holder.mTvPermissionIcon.setText(R.string.alert_extra_hours_compensation);
            holder.mTvPermissionIcon.setTextColor(context.getResources().getColor(R.color.extra_hour_compensation_color, null));
            holder.mTvPermissionBack.setText(String.format("Vuelve el %s", new SimpleDateFormat("dd/MM/yyyy").format(item.nextIncorporation)));

        }else {

            holder.mLaPermission.setVisibility(View.GONE);


            // The activity area appears when the user has timetable sessions or events, or is
            // currently in; otherwise the row shows the no-activity text and hides both bar
            // containers.
            if (item.timetableSessions.size() > 0 || item.eventSessions.size() > 0 || "IN".equals(item.state.value)) {

                holder.mLaActivity.setVisibility(View.VISIBLE);
                holder.mTvDevice.setVisibility(View.GONE);
                holder.mTvWithoutActivity.setVisibility(View.GONE);
                String alertMessage = "";
                boolean late = false;

                if (item.timetableSessions.size() > 0) {

                    // For each session, only the first entry in checkIns with the same id is
                    // examined; the break further down stops the inner loop there.
                    for (CheckInsData.TimetableSession session : item.timetableSessions) {

                        for (CheckInsData.InOut in : checkIns) {

                            if (in.timetableSessionId != null && session.id.longValue() == in.timetableSessionId.longValue()) {

                                // A real punch after the session start means the user arrived
                                // late. A "fake" entry starts exactly at session.date, so it never
                                // passes this test and goes to the else branch.
                                if (in.datetimeIn.after(session.date)) {

                                     if("LATE_ARRIVAL".equals(item.state.value)){

                                         // Example: session at 09:00 and punch at 09:47 give a
                                         // duration of 47 minutes, so the text is "(00:47 tarde)";
                                         // the minutes are taken modulo 60 because the hours are
                                         // shown separately.
                                         Duration d = new Duration(new Instant(session.date), new Instant(in.datetimeIn));
                                         alertMessage =  String.format("(%02d:%02d tarde)", d.getStandardHours(), (d.getStandardMinutes()) % 60);
                                         holder.mTvTime.setText(alertMessage);

                                     }else if("IN".equals(item.state.value)){
                                         Duration fromLimitTime = new Duration(new Instant(session.date), new Instant(in.datetimeIn));
                                         // mPunchLimit is in minutes and is compared in seconds. A
                                         // limit of 5 means more than 300 s late before the
                                         // lateness is shown. Below that, alertMessage stays empty and the
                                         // worked time alone is shown further down.
                                         if(fromLimitTime.getStandardSeconds() > (mPunchLimit * 60)){
                                             // Example: 70 minutes late with a 5-minute limit
                                             // gives 4200 s > 300, so the worked time is followed
                                             // by "(01:10 tarde)".
                                             alertMessage =  String.format("(%02d:%02d tarde)", fromLimitTime.getStandardHours(), (fromLimitTime.getStandardMinutes()) % 60);
                                             holder.mTvTime.setText(formatDuration(item.currentDayWorkedTime) + alertMessage);
                                         }

                                     }else {
                                        // For states other than late arrival or in, d is the late
                                        // entry and durationOut is the time between the punch out
                                        // and the session end.
                                        Duration d = new Duration(new Instant(session.date), new Instant(in.datetimeIn));
                                        Duration durationOut = new Duration(new Instant(in.datetimeOut), new Instant(session.dateEnd));

                                        // Leaving less than the limit before the end, or after the
                                        // end (a negative duration), shows only the lateness.
                                        // Example with a 5-minute limit: 10 minutes late and out
                                        // 20 minutes early gives 1200 s ≥ 300, so the text ends
                                        // with "(00:10 / 00:20)".
                                        if(durationOut.getStandardSeconds() < mPunchLimit * 60){

                                            alertMessage =  String.format("(%02d:%02d tarde)", d.getStandardHours(), (d.getStandardMinutes()) % 60);
                                            holder.mTvTime.setText(formatDuration(item.currentDayWorkedTime) + alertMessage);

                                        }else {

                                            alertMessage =  String.format("(%02d:%02d / %02d:%02d)", d.getStandardHours(), (d.getStandardMinutes()) % 60,durationOut.getStandardHours(), (durationOut.getStandardMinutes()) % 60);

                                            holder.mTvTime.setText(formatDuration(item.currentDayWorkedTime) + alertMessage);

                                        }

                                    }
                                } else {

                                    // Only a session with no punch can be flagged here; it is late
                                    // when now is more than the limit past its start. Before the
                                    // session starts, d is negative and nothing is shown.
                                    if (in.type.equals("fake")) {

                                        Duration d = new Duration(new Instant(session.date), new Instant(System.currentTimeMillis()));

                                        if(d.getStandardSeconds() > mPunchLimit * 60){
                                            alertMessage =  String.format("(%02d:%02d tarde)", d.getStandardHours(), (d.getStandardMinutes()) % 60);
                                            holder.mTvTime.setText(alertMessage);
                                            holder.mTvTime.setTextColor(context.getResources().getColor(R.color.rosy_pink));
                                            // late makes the colour line below choose pink for
                                            // this row.
                                            late = true;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // Pink when a session without punch is late, green only for someone currently in
                // with no lateness text; everything else is grey.
                holder.mTvTime.setTextColor(late ? context.getResources().getColor(R.color.rosy_pink) : "IN".equals(item.state.value) && TextUtils.isEmpty(alertMessage) ? context.getResources().getColor(R.color.greenish_teal) : context.getResources().getColor(R.color.cool_grey));

                //EVENTOS
                long seconds = 0;
                // Counts signed events and adds up their scheduled length. Example: two signed
                // 45-minute events give count 2 and seconds 5400.
                int count = 0;
                for (CheckInsData.EventSession event : item.eventSessions) {

                    if (event.signature != null) {
                        count++;
                        Duration duration = new Duration(new Instant(event.date), new Instant(event.dateEnd));
                        seconds += duration.getStandardSeconds();
                    }
                }

                // When any signed event exists, this text replaces whatever the timetable loop
                // wrote, including the lateness alertMessage.
                if (count > 0) {
                    holder.mTvTime.setTextColor("IN".equals(item.state.value) && TextUtils.isEmpty(alertMessage) ? context.getResources().getColor(R.color.greenish_teal) : context.getResources().getColor(R.color.slate));
                    // currentDayWorkedTime and seconds are both in seconds, so their sum goes
                    // straight to formatDuration.
                    holder.mTvTime.setText(String.format("%d sesiones ", count) + formatDuration(item.currentDayWorkedTime + seconds));
                } else {
                    // With no events and no alertMessage, only the worked time is shown. Example: 3725 s
                    // shows "01:02:05".
                    if (TextUtils.isEmpty(alertMessage)) {
                        holder.mTvTime.setText(formatDuration(item.currentDayWorkedTime));
                    }
                }

            } else {

                // With no sessions, no events and a state other than in, there is nothing to draw,
                // so both bar containers are hidden.
                holder.mLaActivity.setVisibility(View.GONE);
                holder.mTvWithoutActivity.setVisibility(View.VISIBLE);

                holder.mVgCheckInOuts.setVisibility(View.GONE);
                holder.mVgSvCheckInOuts.setVisibility(View.GONE);

            }
        }



        // The holder is recycled, so bars from the row it showed before must be removed before new
        // ones are added.
        holder.mVgCheckInOuts.removeAllViews();
        holder.mVgSvCheckInOuts.removeAllViews();

        Point size = new Point();
        // Uses the full physical screen width, not the width of the list itself.
        context.getDisplay().getRealSize(size);
        boolean isEnoughSpace = false;
        if(checkIns.size() > 0) {
            // Each entry gets an equal share of the screen width, and the threshold is 102 dp
            // converted to pixels. Example: 1080 px at density 3 gives a 306 px threshold; 3
            // entries get 360 px each and fit, while 4 get 270 px and scroll.
            int width = size.x / checkIns.size();

            //==> List of bar inside su space. 72: size of item in dp that we need to keep the format. 30 padding
            isEnoughSpace = width >= 72 * context.getResources().getDisplayMetrics().density + 30 * context.getResources().getDisplayMetrics().density;
        }

        // If there is space to show all the CheckIns/Outs, it will show it in a container, otherwise it will
        // show it in a scrollviews container allowing scrolling along X axe
        if(isEnoughSpace) {
            // The fixed container uses the bar2 layout; the scrolling branch below uses the other
            // bar layout.
            holder.mVgCheckInOuts.setVisibility(View.VISIBLE);
            holder.mSv.setVisibility(View.GONE);
            boolean first = true;

            for(CheckInsData.InOut in : checkIns) {

                ViewGroup vgWhoIsInTime = (ViewGroup) LayoutInflater.from(context)
                        .inflate(R.layout.item_who_is_in_check_in_out_bar2, holder.mVgCheckInOuts, false);

                ProgressBar pbCheckInOutBar = vgWhoIsInTime.findViewById(R.id.pb_item_who_is_in_check_in_out_bar);
                TextView tvCheckIn = vgWhoIsInTime.findViewById(R.id.tv_item_who_is_in_check_in_out_bar_in);
                TextView tvCheckOut = vgWhoIsInTime.findViewById(R.id.tv_item_who_is_in_check_in_out_bar_out);

                Date checkInTime = in.datetimeIn;
                // A bar ends at the punch out, or else at the session end, or else 8 hours after
                // its start.
                Date checkOutTime = in.datetimeOut != null ? in.datetimeOut : in.timetableSessionEnd;

                if(checkOutTime == null) {
                    // 8 * 60 * 60 * 1000 is 28,800,000 ms, well within int range.
                    checkOutTime = new Date(checkInTime.getTime() + 8 * 60 * 60 * 1000);
                }

                tvCheckIn.setTextColor(context.getResources().getColor(R.color.white));
                tvCheckOut.setTextColor(context.getResources().getColor(R.color.white));

                // Configure check in/out bar appearance
                if(in.type.equals("event_session_done")){
                    // A signed event is always drawn full, whatever the current time.
                    pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    pbCheckInOutBar.setProgress(100);
                }else if(in.type.equals("event_session")) {
                    pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    pbCheckInOutBar.setProgress(0);
                    tvCheckIn.setTextColor(context.getResources().getColor(R.color.cool_grey));
                    tvCheckOut.setTextColor(context.getResources().getColor(R.color.cool_grey));
                }else {
                    if (in.type.equals("fake")) {
                        // An unpunched timetable session uses the late drawable so it stands apart
                        // from real punches.
                        pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_late_progress));
                    } else {
                        pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    }

                    // Calculate bar progress
                    if (System.currentTimeMillis() > checkOutTime.getTime()) {
                        pbCheckInOutBar.setProgress(100);
                    } else {
                        // Progress is the elapsed share of the bar. Example: a bar from 09:00 to
                        // 17:00 at 13:00 gives 4 h * 100 / 8 h = 50.
                        pbCheckInOutBar.setProgress((int) (((System.currentTimeMillis() - checkInTime.getTime()) * 100L) / (checkOutTime.getTime() - checkInTime.getTime())));
                    }

                    // An entry that has not started yet gets grey time labels.
                    if(System.currentTimeMillis() < checkInTime.getTime()){
                        tvCheckIn.setTextColor(context.getResources().getColor(R.color.cool_grey));
                        tvCheckOut.setTextColor(context.getResources().getColor(R.color.cool_grey));
                    }
                }

                tvCheckIn.setText(new SimpleDateFormat("HH:mm").format(checkInTime));
                tvCheckOut.setText(new SimpleDateFormat("HH:mm").format(checkOutTime));

                // The separator is hidden only on the first bar, so separators appear only between
                // bars.
                vgWhoIsInTime.findViewById(R.id.v_item_who_is_in_check_in_out_separator).setVisibility(first ? View.GONE : View.VISIBLE);

                holder.mVgCheckInOuts.addView(vgWhoIsInTime);
                first = false;
            }
        } else {
            holder.mVgCheckInOuts.setVisibility(View.GONE);
            // The fixed container is hidden and the bars go inside the horizontal scroll view
            // instead.
            holder.mSv.setVisibility(View.VISIBLE);
            holder.mVgSvCheckInOuts.setVisibility(View.VISIBLE);
            boolean first = true;

            for(CheckInsData.InOut in : checkIns) {

                ViewGroup vgWhoIsInTime = (ViewGroup) LayoutInflater.from(context)
                        .inflate(R.layout.item_who_is_in_check_in_out_bar, holder.mVgSvCheckInOuts, false);

                ProgressBar pbCheckInOutBar = vgWhoIsInTime.findViewById(R.id.pb_item_who_is_in_check_in_out_bar);
                TextView tvCheckIn = vgWhoIsInTime.findViewById(R.id.tv_item_who_is_in_check_in_out_bar_in);
                TextView tvCheckOut = vgWhoIsInTime.findViewById(R.id.tv_item_who_is_in_check_in_out_bar_out);

                Date checkInTime = in.datetimeIn;
                Date checkOutTime = in.datetimeOut != null ? in.datetimeOut : in.timetableSessionEnd;

                if(checkOutTime == null) {
                    checkOutTime = new Date(checkInTime.getTime() + 8 * 60 * 60 * 1000);
                }

                tvCheckIn.setTextColor(context.getResources().getColor(R.color.white));
                tvCheckOut.setTextColor(context.getResources().getColor(R.color.white));

                // Configure check in/out bar appearance
                if(in.type.equals("event_session_done")){
                    pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    pbCheckInOutBar.setProgress(100);
                }else if(in.type.equals("event_session")) {
                    pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    pbCheckInOutBar.setProgress(0);
                    tvCheckIn.setTextColor(context.getResources().getColor(R.color.cool_grey));
                    tvCheckOut.setTextColor(context.getResources().getColor(R.color.cool_grey));
                }else {

                    if (in.type.equals("fake")) {
                        pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_late_progress));
                    } else {
                        pbCheckInOutBar.setProgressDrawable(context.getDrawable(R.drawable.who_is_in_progress));
                    }

                    // Calculate bar progress
                    if (System.currentTimeMillis() > checkOutTime.getTime()) {
                        pbCheckInOutBar.setProgress(100);
                    } else{
                        pbCheckInOutBar.setProgress((int) (((System.currentTimeMillis() - checkInTime.getTime()) * 100L) / (checkOutTime.getTime() - checkInTime.getTime())));
                    }
                }

                tvCheckIn.setText(new SimpleDateFormat("HH:mm").format(checkInTime));
                tvCheckOut.setText(new SimpleDateFormat("HH:mm").format(checkOutTime));

                vgWhoIsInTime.findViewById(R.id.v_item_who_is_in_check_in_out_separator).setVisibility(first ? View.GONE : View.VISIBLE);
                holder.mVgSvCheckInOuts.addView(vgWhoIsInTime);
                first = false;
            }
        }

        // position is the list index here. This fires each time the last row is bound, including
        // when it is scrolled back into view.
        if(position == mValues.size() - 1){
            mListener.onLastItemReached();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }else {

            // Rows are typed by the list entry one below the position, matching the header offset.
            if("IN".equals(mValues.get(position - 1).state.value)){
                return 1;
            }else return 2;

        }

    }

    @Override
    public int getItemCount() { return mValues.size() + 1; }

    /**
     * Takes an adapter position; position 0 (the header) gives index -1 and throws.
     */
    public CheckInsData getItem(int position){
        return mValues.get(position - 1);
    }

    public void removeItem(int position) {
        mValues.remove(position);
        // Takes a list index, and the header offset is added only for the notification.
        notifyItemRemoved(position + 1);
    }

    public void add(CheckInsData data){
        mValues.add(data);
        // After the add, the new entry's list index is size-1, so its adapter position is size.
        notifyItemInserted(mValues.size());
    }

    public void clear(){
        mValues.clear();
        // The header row remains, since getItemCount still returns 1.
        notifyDataSetChanged();
    }

    /**
     * Copies the entries into the adapter's existing list instead of replacing the reference.
     */
    public void setList(List<CheckInsData> list){
        mValues.clear();
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The views of the single header row. bindHeader looks them up once here and reuses them on
     * every bind.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        private final View mView;
        private final TextView mTvPermissionEmployees;
        private final TextView mTvOutEmployees;
        private final TextView mTvWorkingEmployees;
        private final TextView mTvPermissionEmployeesLabel;
        private final TextView mTvOutEmployeesLabel;
        private final TextView mTvWorkingEmployeesLabel;

        private final ViewGroup mLaPermissionEmployees;
        private final ViewGroup mLaWorkingEmployees;
        private final ViewGroup mLaOutEmployees;

        private final TextView mTvBusinessArrow;
        private final TextView mTvBusiness;
        private final ViewGroup mVgBusinessSelector;
        private final ViewGroup mVgBusinessOptions;
        private final ViewGroup mVgBusiness;
        private final EditText etSearch;
        private final TextView mTvSearchIcon;
        private final View mBtClear;
        /**
         * Kept so the next bind can remove it before adding a new watcher.
         */
        private TextWatcher mSearchWatcher;

        public HeaderViewHolder(@NonNull View view) {
            super(view);
            mView = view;
            mTvPermissionEmployees = mView.findViewById(R.id.tv_who_is_in_permission_employees);
            mTvOutEmployees = mView.findViewById(R.id.tv_who_is_in_out_employees);
            mTvWorkingEmployees = mView.findViewById(R.id.tv_who_is_in_working_employees);
            mTvPermissionEmployeesLabel = mView.findViewById(R.id.tv_who_is_in_permission_employees_label);
            mTvOutEmployeesLabel = mView.findViewById(R.id.tv_who_is_in_out_employees_label);
            mTvWorkingEmployeesLabel = mView.findViewById(R.id.tv_who_is_in_working_employees_label);
            mLaPermissionEmployees = mView.findViewById(R.id.la_who_is_in_permission_employees);
            mLaWorkingEmployees = mView.findViewById(R.id.la_who_is_in_working_employees);
            mLaOutEmployees = mView.findViewById(R.id.la_who_is_in_out_employees);

            // Business
            mTvBusinessArrow = mView.findViewById(R.id.tv_who_is_in_create_business_arrow);
            mTvBusiness = mView.findViewById(R.id.tv_who_is_in_create_business);
            mVgBusinessSelector = mView.findViewById(R.id.la_who_is_in_create_business_selector);
            mVgBusinessOptions = mView.findViewById(R.id.la_who_is_in_create_business_selector_options);
            // This looks up the same view id as mVgBusinessSelector, so both fields refer to the
            // same view.
            mVgBusiness = mView.findViewById(R.id.la_who_is_in_create_business_selector);

            //Filter
            etSearch = mView.findViewById(R.id.et_who_is_in_search);
            mTvSearchIcon = mView.findViewById(R.id.tv_who_is_in_search_icon);
            mBtClear = mView.findViewById(R.id.bt_who_is_in_clear);
        }

    }

    /**
     * Used for both the in and the out row layouts, so bindInOutView fills the same fields for
     * either type.
     */
    public static class ViewHolderIn extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvSubtitle;
        public final TextView mTvTitle;
        public final ImageView mIvAvatar;
        public final TextView mTvTime;
        private final ViewGroup mLaActivity;
        private final ViewGroup mLaPermission;
        public TextView mTvWithoutActivity;
        private final TextView mTvDevice;
        public ViewGroup mVgCheckInOuts;
        public ViewGroup mVgSvCheckInOuts;
        public HorizontalScrollView mSv;
        public TextView mTvPermissionIcon;
        public TextView mTvPermissionBack;
        /**
         * Set on every bind to the CheckInsData shown in this row.
         */
        public CheckInsData item;

        public ViewHolderIn(View view) {
            super(view);
            mView = view;
            mTvTitle = mView.findViewById(R.id.tv_who_is_in_item_title);
            mTvSubtitle = mView.findViewById(R.id.tv_who_is_in_item_subtitle);
            mIvAvatar = mView.findViewById(R.id.iv_who_is_in_item_avatar);
            mTvTime = mView.findViewById(R.id.tv_who_is_in_item_time);
            mLaActivity = mView.findViewById(R.id.la_item_who_is_in_activity);
            mLaPermission = mView.findViewById(R.id.la_who_is_in_item_permission);
            mTvWithoutActivity = mView.findViewById(R.id.tv_who_is_in_item_without_activity);
            mTvDevice = mView.findViewById(R.id.tv_who_is_in_item_device);
            mTvPermissionIcon = mView.findViewById(R.id.tv_who_is_in_item_permission_icon);
            mTvPermissionBack = mView.findViewById(R.id.tv_who_is_in_item_permission_back);
            mVgCheckInOuts = mView.findViewById(R.id.la_who_is_in_item_check_ins);
            mVgSvCheckInOuts = mView.findViewById(R.id.la_sv_who_is_in_item_check_ins);
            mSv = mView.findViewById(R.id.sv_who_is_in_item_check_ins);
        }

        @Override
        public String toString() {
            // Adds the subtitle text for debugging output.
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }


    /**
     * Turns seconds into HH:MM:SS and wraps at 24 hours. Example: 90000 s is 90,000,000 ms; modulo
     * 86,400,000 that leaves 3,600,000 ms, so the result is "01:00:00".
     */
    private String formatDuration(long duration) {
        long miliseconds = (duration * 1000) % 86400000;
        long hour = miliseconds / 3600000;
        long minutes = (miliseconds % 3600000) / 60000;
        long seconds = (miliseconds % 60000) / 1000;

        String durationString = String.format("%02d:%02d:%02d", hour, minutes, seconds);

        return durationString;
    }

    /**
     * Unboxing throws a NullPointerException on null. No notify is sent, so the new limit applies
     * only to rows bound afterwards.
     */
    public void setPunchLimit(Long punchLimit) {
        mPunchLimit = punchLimit;
    }

    /**
     * Mutable state shared between the caller and the header; the adapter reads all of its fields
     * and writes state and textFilter.
     */
    public static class HeaderInfo{
        public int workingEmployees;
        public int permissionEmployees;
        public int outEmployees;

        /**
         * 1, 2 and 4 each highlight one panel; any other value is reset to 0 on bind and leaves
         * all panels fully shown.
         */
        public int state;

        /**
         * The business selector shows only when this list holds two or more entries; a null list
         * hides it.
         */
        public List<Business> businesses = new ArrayList<>();

        // FILTERS
        public Business mSelectedBusiness;
        /**
         * The adapter only reads this; its value picks the arrow and which collapse callback a tap
         * sends.
         */
        public boolean mBusinessCollapsed;
        /**
         * Holds the last text typed in the search field and is restored into it on rebind; null
         * counts as empty for the clear button and icon.
         */
        public String textFilter;

    }
}
