/*
 * Shows a gym's session list in a RecyclerView with four kinds of row: a filter header at position
 * 0, a day header, a session card holding one or more slot cards, and an empty-state row.
 * getItemViewType picks the kind from each item's fields, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it from the same SessionAdapterItem list. User actions in the
 * header (day or week mode, previous or next, search, activity and calendar pickers) and slot taps
 * go to the OnCustomerSessionsFragmentInteractionListener. The adapter never reloads data itself;
 * the listener's owner changes the list through add, clear or setList. The header row also records
 * the calendar icon's screen x position so other code can read it through getCalendarMarginLeft.
 */
package es.ellarix.gymup.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View types used across the adapter: 0 is a session card, 1 a day header, 2 the filter header and
 * 4 the empty row.
 */
public class CustomerSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Screen x coordinate of the header's calendar icon, in pixels; it stays 0 until the header
     * has been bound and laid out once.
     */
    private int calendarMarginLeft = 0;
    /**
     * Backing list that positions index into directly; item 0 must be the filter-header item,
     * because position 0 is always bound as the header.
     */
    private List<SessionAdapterItem> mValues;
    private final OnCustomerSessionsFragmentInteractionListener mListener;

    /**
     * The list reference is kept, not copied, so the caller and the adapter share one list.
     */
    public CustomerSessionAdapter(List<SessionAdapterItem> items, OnCustomerSessionsFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Filled in asynchronously by the runnable the header posts in onBindViewHolder, so it can
     * still be 0 or an older value right after a bind.
     */
    public int getCalendarMarginLeft() {
        return calendarMarginLeft;
    }

    /**
     * Maps the view types from getItemViewType to layouts; every type not handled here, which in
     * practice is 2, falls through to the filter header.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_sessions_session, parent, false);
            return new SessionViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_sessions_day_header, parent, false);
            return new DayHeaderViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.la_customer_sessions_no_sessions, parent, false);
            return new EmptyViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_sessions_header, parent, false);
            return new FilterHeaderViewHolder(view);
        }
    }

    /**
     * Branches on position 0 first, then on view type; this matches getItemViewType because that
     * method returns 2 for position 0 before checking any item field.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {

        Context context = holder.itemView.getContext();

        final SessionAdapterItem item = mValues.get(position);

        // The header item carries the filter state: isDaySelection, start, end, activity and
        // activityUncollapsed.
        if (position == 0) {
            final FilterHeaderViewHolder h = (FilterHeaderViewHolder) holder;
            // Posting defers the read until after layout; before that, getLocationOnScreen would
            // report an unplaced view.
            h.itemView.post(new Runnable() {
                @Override
                public void run() {
                    final View view = holder.itemView.findViewById(R.id.tv_calendar_picker_calendar_icon);
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    calendarMarginLeft = location[0];
                }
            });
            h.itemView.findViewById(R.id.la_customer_sessions_calendar_picker).setOnClickListener(v -> mListener.onCalendarPickerClick());
            // ColorStateList uses the first matching state set, so selected or pressed buttons get
            // the principal colour and the empty last set catches every other state.
            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            };
            final int[] colors = new int[]{
                    ContextResourceHelper.getPrincipalColor(context),
                    ContextResourceHelper.getPrincipalColor(context),
                    ContextCompat.getColor(context, R.color.button_unselected_bg)
            };
            final int[][] states2 = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            };
            // Text colours follow the same order: white on a selected or pressed button, gunmetal
            // otherwise, so the label stays readable on the tinted background.
            final int[] colors2 = new int[]{
                    ContextCompat.getColor(context, R.color.white),
                    ContextCompat.getColor(context, R.color.white),
                    ContextCompat.getColor(context, R.color.gunmetal)
            };
            ColorStateList csl = new ColorStateList(states, colors);
            ColorStateList csl2 = new ColorStateList(states2, colors2);
            h.mBtWeek.setBackgroundTintList(csl);
            h.mBtDay.setBackgroundTintList(csl);
            // Exactly one of the two mode buttons is selected, driven by isDaySelection.
            h.mBtDay.setSelected(item.isDaySelection);
            h.mBtDay.setTextColor(csl2);
            h.mBtWeek.setTextColor(csl2);
            h.mBtWeek.setSelected(!item.isDaySelection);

            // The activity selector is only offered in week mode.
            h.mVgActivitySelector.setVisibility(item.isDaySelection ? View.GONE : View.VISIBLE);
            // The arrow string is HTML, so it is passed through Html.fromHtml rather than set as
            // plain text.
            if (item.activityUncollapsed)
                h.mTvActivityArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            else h.mTvActivityArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            h.mVgActivitySelector.setOnClickListener(v -> mListener.onActivitySelectorClick());

            // The search box is cleared and the button states changed locally before the listener
            // is told, so the header reflects the new mode right away, even before the data is
            // rebound.
            h.mBtWeek.setOnClickListener(v -> {
                h.mEtSearch.setText("");
                h.mBtWeek.setSelected(true);
                h.mBtDay.setSelected(false);
                h.mVgActivitySelector.setVisibility(View.VISIBLE);
                mListener.onWeekClick();
            });
            // Same as the week handler in reverse: day mode hides the activity selector.
            h.mBtDay.setOnClickListener(v -> {
                h.mEtSearch.setText("");
                h.mBtWeek.setSelected(false);
                h.mBtDay.setSelected(true);
                h.mVgActivitySelector.setVisibility(View.GONE);
                mListener.onDayClick();
            });
            // Day mode shows the weekday name and the dd/MM of the end calendar, with the
            // day-search hint.
            if (item.isDaySelection) {
                h.mEtSearch.setHint(R.string.search_session_holder);
                h.mTvMonth.setText(new SimpleDateFormat("EEEE").format(item.end.getTime()));
                String str1 = new SimpleDateFormat("dd/MM").format(item.end.getTime());
                h.mTvWeek.setText(str1);
            } else {
                h.mEtSearch.setHint(R.string.search_instructor_holder);
                h.mTvMonth.setText(new SimpleDateFormat("MMMM").format(item.end.getTime()));
                // Week mode shows the month of end and the start and end day numbers joined by a
                // middle dot; for start day 3 and end day 9 this gives "03·09".
                String str1 = String.format("%02d\u00B7%02d",
                        item.start.get(Calendar.DAY_OF_MONTH),
                        item.end.get(Calendar.DAY_OF_MONTH));

                SpannableString result = new SpannableString(str1);
                // The span covers only the separator character; in "03·09" that is index 2 up to
                // 3.
                result.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)),
                        str1.indexOf("\u00B7"),
                        str1.indexOf("\u00B7") + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                h.mTvWeek.setText(result);
            }
            // Holders are reused, and addTextChangedListener adds to the existing watchers instead
            // of replacing them, so watchers are only added on the first bind of each holder.
            if (!h.mTextWatchersAdded) h.mEtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                }

                public void afterTextChanged(Editable cs) {
                }
            });
            // setOnEditorActionListener replaces any earlier listener, so it can be set on every
            // bind without piling up.
            h.mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME search action applies the filter: the listener gets the current
                    // text and the soft keyboard is hidden; any exception from either step is
                    // swallowed.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        try {
                            mListener.applyTextFilter(h.mEtSearch.getText().toString());
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(h.mEtSearch.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                        // Returning true consumes the search action; for other actions false lets
                        // the default IME handling run.
                        handled = true;
                    }
                    return handled;
                }
            });
            // Clearing resets the filter to an empty string and hides the clear button straight
            // away.
            h.mBtUserClear.setOnClickListener(v -> {
                h.mEtSearch.setText("");
                h.mBtUserClear.setVisibility(View.GONE);
                mListener.applyTextFilter("");
            });

            // Keeps the clear button visible only while the search box holds at least one
            // character; setText("") from the mode buttons therefore also hides it.
            if (!h.mTextWatchersAdded) h.mEtSearch.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if (s.length() >= 1)
                        h.mBtUserClear.setVisibility(View.VISIBLE);
                    else
                        h.mBtUserClear.setVisibility(View.GONE);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

            });
            // Set after both add calls so that later binds of this holder skip them.
            h.mTextWatchersAdded = true;

            // Previous and next only notify the listener; the displayed range changes when the
            // list is rebound with new start and end values.
            h.btCalendarPickerPrev.setOnClickListener(v -> {
                mListener.onCalendarPrevClick();
            });
            ContextResourceHelper.prepareCustomButton(context, h.btCalendarPickerPrev);

            h.btCalendarPickerNext.setOnClickListener(v -> {
                mListener.onCalendarNextClick();
            });
            ContextResourceHelper.prepareCustomButton(context, h.btCalendarPickerNext);

            // The slate colour is applied only when an activity name is present.
            h.mTvActivity.setText(item.activity);
            if (!TextUtils.isEmpty(item.activity))
                h.mTvActivity.setTextColor(context.getResources().getColor(R.color.slate, null));

        } else if (holder.getItemViewType() == 4) {
            EmptyViewHolder eh = (EmptyViewHolder) holder;
            // A fresh single-thread executor and a main-looper handler are created for each bind
            // of the empty row.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            // Tint the icon off the main thread, then show it on the UI thread
            executor.execute(() -> {
                // The icon's drawable must be a BitmapDrawable for this cast; the tinted copy is
                // built off the main thread.
                Bitmap bitmap = ((BitmapDrawable) eh.mIvIcon.getDrawable()).getBitmap();
                Bitmap tintedImage = ContextResourceHelper.getPrincipalColorBitmap(context, bitmap);

                // Views may only be changed on the main thread, so the result goes back through
                // the handler.
                handler.post(() -> eh.mIvIcon.setImageBitmap(tintedImage));
            });
            // shutdown still lets the queued tint task run; it only stops new tasks, so the thread
            // ends once the task is done.
            executor.shutdown();


        } else if (holder.getItemViewType() == 0) {
            final SessionViewHolder h = (SessionViewHolder) holder;
            // Slot views are inflated fresh on every bind, so the ones left over from the previous
            // item on this recycled holder must be removed first.
            h.mVgSlots.removeAllViews();
            // With more than one slot the card starts collapsed: header shown, slots hidden, arrow
            // at -90 degrees. With one slot the header is hidden and the slot is shown with the
            // arrow at 90.
            h.mVgHeader.setVisibility(item.session.slots.size() > 1 ? View.VISIBLE : View.GONE);
            h.mVgSlots.setVisibility(item.session.slots.size() > 1 ? View.GONE : View.VISIBLE);
            h.mBtCollapse.setRotation(item.session.slots.size() > 1 ? -90f : 90f);
            // Color.parseColor throws on text it cannot parse. Such a colour gives the header the
            // layout's default principal colour.
            try {
                // The header background comes from the session's colour string.
                h.mVgHeader.setBackgroundColor(Color.parseColor(item.session.color));
            } catch (Exception e) {
                h.mVgHeader.setBackgroundColor(context.getColor(R.color.principalColor));
            }
            // Builds "TITLE · duration" with the title in upper case; trim only strips the ends.
            String str1 = String.format("%s \u00B7 %s",
                    item.session.title.toUpperCase(), item.session.duration).trim();
            SpannableString result = new SpannableString(str1);
            // The fixed colour runs from the separator to the end, so it covers the dot and the
            // duration but not the title.
            result.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#99ffffff")),
                    str1.indexOf("\u00B7"),
                    str1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            h.mTvHeaderTitle.setText(result);
            // Gives a start-end range in 24-hour time, each followed by h, for example
            // "09:00h-10:00h".
            h.mTvHeaderSubtitle.setText(String.format("%sh-%sh",
                    new SimpleDateFormat("HH:mm").format(item.session.start),
                    new SimpleDateFormat("HH:mm").format(item.session.end)));
            // Both the arrow and the whole header toggle the slot list.
            h.mBtCollapse.setOnClickListener(v -> doCollapseSlots(h));
            h.mVgHeader.setOnClickListener(v -> doCollapseSlots(h));

            // Each slot gets its own holder and is attached before binding; the inflate call
            // passes the card as parent only for layout params, with attachToRoot false.
            for (int i = 0; i < item.session.slots.size(); i++) {
                final View view = LayoutInflater.from(h.itemView.getContext())
                        .inflate(R.layout.item_customer_sessions_slot, (ViewGroup) h.itemView, false);
                SlotViewHolder vh = new SlotViewHolder(view);
                h.mVgSlots.addView(view);
                bindSlot(vh, context, item, i);
            }
        } else {

            // Day header rows are items whose day field is a yyyy-MM-dd string.
            final DayHeaderViewHolder h = (DayHeaderViewHolder) holder;
            try {
                // Reparses the day and formats it as the weekday name and two-digit day of month
                // in upper case, for example "MONDAY · 07", using the device's default locale.
                String str2 =
                        new SimpleDateFormat("EEEE '\u00B7' dd").format(
                                new SimpleDateFormat("yyyy-MM-dd").parse(item.day)).toUpperCase();
                // Holidays take precedence over closed; only one prefix is ever added.
                if (item.holidays)
                    str2 = "F \u00B7 " + str2;
                else if (item.closed)
                    str2 = "C \u00B7 " + str2;
                SpannableString dayOfTheWeek = new SpannableString(str2);
                // Positions 0 to 3 of "F · MONDAY · 07" cover "F ·", the prefix without its
                // trailing space.
                if (str2.startsWith("F \u00B7 "))
                    dayOfTheWeek.setSpan(new ForegroundColorSpan(Color.parseColor("#00bdcc")), 0, 3, 0);
                // lastIndexOf picks the dot between weekday and day, not the one in a prefix; in
                // "F · MONDAY · 07" that is index 11.
                dayOfTheWeek.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)),
                        str2.lastIndexOf("\u00B7"),
                        str2.lastIndexOf("\u00B7") + 1,
                        0
                );
                h.mTvTitle.setText(dayOfTheWeek, TextView.BufferType.SPANNABLE);
            } catch (ParseException e) {
                // On a parse failure the title is left as it was, but the today marker and
                // conflicts below are still set.
                e.printStackTrace();
            }
            // Today is detected by comparing strings in the same yyyy-MM-dd format, so the day
            // field must use exactly that pattern.
            boolean isToday = item.day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            h.mVgToday.setVisibility(isToday ? View.VISIBLE : View.GONE);

            // Keep conflicts without user data or that involve the current user
            List<Session.Conflict> conflictsToShow = new ArrayList<>();
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored user id, or 0 when none is stored, decides which user-specific conflicts
            // are shown.
            int id = sharedpreferences.getInt("id", 0);

            if (item.conflicts != null) {
                // A conflict with no data entries is shown to everyone; otherwise it is shown if
                // any entry names the stored id as userId or newUserId.
                for (Session.Conflict conflict : item.conflicts) {
                    if (conflict.data.isEmpty()) conflictsToShow.add(conflict);
                    else
                        for (Session.Conflict.Data data : conflict.data) {
                            // A conflict can be added once per matching entry; duplicates do not
                            // change the result, since only the highest level per icon is kept
                            // below.
                            if (id == data.userId || id == data.newUserId)
                                conflictsToShow.add(conflict);
                        }
                }
            }

            // Highest conflict level per icon
            LinkedHashMap<String, Integer> iconType = new LinkedHashMap<>();
            int maxLevel = 0;

            // Groups conflicts by icon and keeps each icon's highest level, in first-seen order;
            // for icon a at levels 1 and 2 and icon b at level 0 the map is {a=2, b=0}.
            for (Session.Conflict conflict : conflictsToShow) {
                if (!iconType.keySet().contains(conflict.icon)) {
                    iconType.put(conflict.icon, 0);
                }
                Integer currentMax = iconType.get(conflict.icon);
                iconType.put(conflict.icon, Math.max(currentMax, conflict.level));
            }

            // Levels index this array, so they must fall between 0 and 2.
            int[] colors = new int[]{R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};
            List<String> icons = new ArrayList<>(iconType.keySet());
            // A count badge replaces the separate lines when there are more than two icons, or two
            // or more when the day's session has already ended. With {a=2, b=0} and an ended
            // session the badge shows "2" tinted conflict_level_3.
            if (iconType.size() > 2 || (iconType.size() > 1 && item.session.end != null && item.session.end.getTime() < System.currentTimeMillis())) {
                h.mTvConflictBadge.setText(String.valueOf(iconType.size()));
                h.mTvConflictBadge.setVisibility(View.VISIBLE);
                // The badge tint uses the highest level across all icons.
                for (int level : iconType.values()) {
                    maxLevel = Math.max(maxLevel, level);
                }
                h.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, colors[maxLevel])}));
                h.mTvConflict1.setVisibility(View.GONE);
                h.mTvConflict2.setVisibility(View.GONE);
            } else {
                h.mTvConflictBadge.setVisibility(View.GONE);
                // Otherwise up to two icons get their own line in map order, each coloured by its
                // own highest level.
                if (iconType.size() > 0) {
                    h.mTvConflict1.setVisibility(View.VISIBLE);
                    h.mTvConflict1.setTextColor(ContextCompat.getColor(context, colors[iconType.get(icons.get(0))]));
                    // The text comes from a string resource named "alert_" plus the icon name,
                    // looked up by name at run time.
                    try {
                        @SuppressLint("DiscouragedApi") String id1 = "alert_" + icons.get(0);
                        @SuppressLint("DiscouragedApi") int resId = context.getResources().getIdentifier(id1, "string", context.getPackageName());
                        String text = context.getString(resId);
                        h.mTvConflict1.setText(Html.fromHtml(text));
                    } catch (Exception e) {
                        // getIdentifier returns 0 for an unknown name and getString then throws,
                        // so an unknown icon falls back to this default string.
                        h.mTvConflict1.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
                    }

                } else {
                    h.mTvConflict1.setVisibility(View.GONE);
                }
                // The second line repeats the same lookup and fallback for the second icon in map
                // order.
                if (iconType.size() > 1) {
                    h.mTvConflict2.setVisibility(View.VISIBLE);
                    h.mTvConflict2.setTextColor(ContextCompat.getColor(context, colors[iconType.get(icons.get(1))]));
                    try {
                        @SuppressLint("DiscouragedApi") String id1 = "alert_" + icons.get(1);
                        @SuppressLint("DiscouragedApi") int resId = context.getResources().getIdentifier(id1, "string", context.getPackageName());
                        String text = context.getString(resId);
                        h.mTvConflict2.setText(Html.fromHtml(text));
                    } catch (Exception e) {
                        h.mTvConflict2.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
                    }

                } else {
                    h.mTvConflict2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the slot container's visibility as the collapsed state, so the arrow always ends up
     * matching it: -90 when hidden, 90 when shown.
     */
    private void doCollapseSlots(SessionViewHolder h) {
        if (h.mVgSlots.getVisibility() == View.VISIBLE) {
            h.mVgSlots.setVisibility(View.GONE);
            h.mBtCollapse.setRotation(-90f);
        } else {
            h.mVgSlots.setVisibility(View.VISIBLE);
            h.mBtCollapse.setRotation(90f);
        }
    }

    /**
     * Fills one slot card from slot i of the item's session; card-wide values such as subtitle,
     * instructor, booking state and end time come from the session, while title, duration, start
     * time and colour come from the slot.
     */
    private void bindSlot(SlotViewHolder h, Context context, SessionAdapterItem item, int i) {

        h.item = item;
        Session.Slot itemSlot = item.session.slots.get(i);

        // A tap is only acted on for sessions that have not ended, have booking info, and are
        // bookable, already booked by the user, or open on the waiting list.
        h.mView.setOnClickListener(v -> {
            if (item.session.end.getTime() > System.currentTimeMillis()
                    && item.session.bookingInfo != null) {
                if (item.session.bookingInfo.available
                        || item.session.bookingInfo.iHaveBooked
                        || item.session.bookingWaitingListInfo.available) {
                    // The listener gets a new item whose session merges the card's id and booking
                    // fields with this slot's timing and display fields, so it describes the
                    // tapped slot rather than the whole card.
                    SessionAdapterItem selected = new SessionAdapterItem();
                    selected.session = new Session();
                    selected.session.id = item.session.id;
                    selected.session.booking = item.session.booking;
                    selected.session.bookingInfo = item.session.bookingInfo;
                    selected.session.bookingWaitingListInfo = item.session.bookingWaitingListInfo;
                    selected.session.type = itemSlot.type;
                    selected.session.start = itemSlot.start;
                    selected.session.end = itemSlot.end;
                    selected.session.startTime = itemSlot.startTime;
                    selected.session.weekDay = itemSlot.weekDay;
                    selected.session.weekDayShort = itemSlot.weekDayShort;
                    // monthDay is converted only when present; otherwise the new session keeps its
                    // default.
                    if (itemSlot.monthDay != null) selected.session.monthDay = Integer.valueOf(itemSlot.monthDay);
                    selected.session.icon = itemSlot.icon;
                    selected.session.color = itemSlot.color;
                    selected.session.title = itemSlot.title;
                    selected.session.subtitle = itemSlot.subtitle;
                    selected.session.duration = itemSlot.duration;
                    try {
                        selected.session.roomOrder = itemSlot.roomOrder;
                    } catch (Exception ignored) {
                    }
                    selected.session.conflicts = itemSlot.conflicts;
                    selected.session.target = itemSlot.target;
                    mListener.onItemSelected(selected);

                }
            }
        });
        // Title and duration are joined with a single space here, unlike the dot used in the card
        // header.
        h.mTvTitle.setText(itemSlot.title + " " + itemSlot.duration);
        h.mTvLocation.setText(item.session.subtitle);
        h.mTvDate.setText(itemSlot.startTime);
        h.mVgTimeBox.setBackgroundColor(item.session.dayColor);
        h.mTvInstructor.setText(item.session.instructor.name + " " + item.session.instructor.surname);
        try {
            // An unparsable slot colour leaves the freshly inflated layout's own background in
            // place.
            h.mVgSessionsContainer.setBackgroundColor(Color.parseColor(itemSlot.color));
        } catch (Exception ignored) {
        }
        // lineColor comes from the adapter item, so every slot in one card shares the same day
        // line colour.
        h.mVDayLine.setBackgroundColor(item.lineColor);

        List<Session.Conflict> conflictsToShow = new ArrayList<>();
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int id = sharedpreferences.getInt("id", 0);
        for (Session.Conflict conflict : itemSlot.conflicts) {
            if (conflict.data.isEmpty()) conflictsToShow.add(conflict);
            else
                for (Session.Conflict.Data data : conflict.data) {
                    if (id == data.userId || id == data.newUserId)
                        conflictsToShow.add(conflict);
                }
        }

        LinkedHashMap<String, Integer> iconType = new LinkedHashMap<>();

        for (Session.Conflict conflict : conflictsToShow) {
            if (!iconType.keySet().contains(conflict.icon)) {
                iconType.put(conflict.icon, 0);
            }
            Integer currentMax = iconType.get(conflict.icon);
            iconType.put(conflict.icon, Math.max(currentMax, conflict.level));
        }

        // Sessions whose end time has passed show a result state based on finishedStatus, ignoring
        // booking info.
        if (item.session.end.getTime() < System.currentTimeMillis()) {
            // No result recorded: teal text and icon on a white time box with the finished label.
            if (item.session.finishedStatus == null) {
                h.mTvTick.setVisibility(View.VISIBLE);
                h.mTvFinished.setVisibility(View.VISIBLE);
                h.mTvDate.setTextColor(context.getColor(R.color.greenish_teal));
                h.mTvLabelH.setTextColor(context.getColor(R.color.greenish_teal));
                h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));
                h.mTvFinished.setTextColor(context.getColor(R.color.greenish_teal));
                h.mTvTick.setImageResource(R.drawable.icono_finalizado);
                h.mTvFinished.setText(R.string.finished);
                h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));

            } else if (item.session.finishedStatus) {

                // finishedStatus true: white text on a teal time box with the done label.
                h.mTvTick.setVisibility(View.VISIBLE);
                h.mTvFinished.setVisibility(View.VISIBLE);
                h.mTvDate.setTextColor(context.getColor(R.color.white));
                h.mTvLabelH.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
                h.mTvFinished.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageResource(R.drawable.icono_si_realizado);
                h.mTvFinished.setText(R.string.relaized);
                h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));
            } else {
                // finishedStatus false: white text on a time box tinted with a fixed colour, with
                // the not-done label.
                h.mTvTick.setVisibility(View.VISIBLE);
                h.mTvFinished.setVisibility(View.VISIBLE);
                h.mTvDate.setTextColor(context.getColor(R.color.white));
                h.mTvLabelH.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
                h.mTvFinished.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageResource(R.drawable.icono_no_realizado);
                h.mTvFinished.setText(R.string.not_relaized);
                h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor("#f6676b")));
            }
        } else if (item.session.bookingInfo != null) {
            // A booking object marks the slot as booked: white text on a slate time box.
            if (item.session.booking != null) {
                h.mTvTick.setVisibility(View.VISIBLE);
                h.mTvFinished.setVisibility(View.VISIBLE);
                h.mTvDate.setTextColor(context.getColor(R.color.white));
                h.mTvLabelH.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
                h.mTvFinished.setTextColor(context.getColor(R.color.white));
                h.mTvTick.setImageResource(R.drawable.icono_reservado);
                h.mTvFinished.setText(R.string.booked);
                h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.slate));
            } else {
                // Not booked: slate text on a white box, with an icon that shows whether the user
                // is on the waiting list.
                h.mTvTick.setVisibility(View.VISIBLE);
                h.mTvFinished.setVisibility(View.VISIBLE);
                h.mTvDate.setTextColor(context.getColor(R.color.slate));
                h.mTvLabelH.setTextColor(context.getColor(R.color.slate));
                h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.slate));
                h.mTvFinished.setTextColor(context.getColor(R.color.slate));
                if (item.session.bookingWaitingListInfo.iHaveBooked)
                    h.mTvTick.setImageResource(R.drawable.icono_lista_espera);
                else
                    h.mTvTick.setImageResource(R.drawable.icono_reservable);
                // The label is sold out, available when places are hidden, or booked over total;
                // with 7 of 20 places booked it reads "7/20".
                if (item.session.bookingInfo.soldOut) h.mTvFinished.setText(context.getString(R.string.sold_out));
                else if (item.session.bookingInfo.hidePlaces) h.mTvFinished.setText(context.getString(R.string.available));
                else h.mTvFinished.setText(String.format("%d/%d", item.session.bookingInfo.placesBooked, item.session.bookingInfo.placesTotal));
                h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
            }
            // These checks run after the branch above and replace its label, in priority order:
            // not opened, booked, waiting list, closed when both lists are sold out, then
            // completed; if none match the earlier label stays.
            if (item.session.bookingInfo.tooSoon)
                h.mTvFinished.setText(R.string.not_opened);
            else if (item.session.bookingInfo.iHaveBooked && !item.session.bookingWaitingListInfo.iHaveBooked)
                h.mTvFinished.setText(R.string.booked);
            else if (item.session.bookingWaitingListInfo.iHaveBooked)
                h.mTvFinished.setText(R.string.entered_in_waiting_list);
            else if (item.session.bookingInfo.soldOut && item.session.bookingWaitingListInfo.soldOut)
                h.mTvFinished.setText(R.string.closed);
            else if (item.session.bookingInfo.soldOut)
                h.mTvFinished.setText(R.string.completed);
        } else {
            // Without booking info the tick and status label are hidden and the time box falls
            // back to white with slate text.
            h.mTvTick.setVisibility(View.GONE);
            h.mTvFinished.setVisibility(View.GONE);
            h.mTvDate.setTextColor(context.getColor(R.color.slate));
            h.mTvLabelH.setTextColor(context.getColor(R.color.slate));
            h.mTvTick.setImageTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));
            h.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));

        }

        String avatar = item.session.instructor.avatar;
        // The "no_image" value hides the avatar but keeps its space, since INVISIBLE still takes
        // part in layout.
        if ("no_image".equals(avatar)) {
            h.mIvAvatar.setVisibility(View.INVISIBLE);
        } else {
            h.mIvAvatar.setVisibility(View.VISIBLE);
            // A value starting with "/" is a path and is turned into a full address on the media
            // host; other values are passed to Picasso as given.
            if (avatar != null && avatar.startsWith("/"))
                avatar = "https://media.example" + avatar;
        }
        // The default user image shows while loading and whenever loading fails.
        Picasso.get()
                .load(avatar)
                .error(R.drawable.staff_default_user)
                .placeholder(R.drawable.staff_default_user)
                .into(h.mIvAvatar);
    }

    /**
     * Position 0 is always the filter header whatever its item holds; after that, an empty-view
     * item wins over a day value, and items with neither are session cards.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 2;
        if (getItem(position).isEmptyView) return 4;
        return mValues.get(position).day != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public SessionAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Appends at the end and notifies only that index, so existing rows are not rebound.
     */
    public void add(SessionAdapterItem i) {
        this.mValues.add(i);
        this.notifyItemInserted(this.mValues.size() - 1);
    }

    /**
     * Empties the shared list in place, which also empties the caller's list, and rebinds
     * everything.
     */
    public void clear() {
        this.mValues.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list reference without copying it, then rebinds all rows.
     */
    public void setList(List<SessionAdapterItem> mValues) {
        this.mValues = mValues;
        this.notifyDataSetChanged();
    }


    /**
     * Holds the views of one slot card; these holders are created inside bindSlot rather than by
     * RecyclerView and are not recycled.
     */
    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final View mVgTimeBox;
        private final CustomTextView mTvFinished;
        private final AppCompatImageView mTvTick;
        private TextView mTvDate;
        private ImageView mIvAvatar;
        private TextView mTvTitle;
        private TextView mTvLocation;
        private TextView mTvInstructor;
        private ViewGroup mVgSessionsContainer;
        public final View mVDayLine;
        public final TextView mTvLabelH;
        /**
         * Set to the parent card's item in bindSlot.
         */
        public SessionAdapterItem item;

        public SlotViewHolder(View view) {
            super(view);
            mView = view;
            mVgTimeBox = view.findViewById(R.id.la_customer_sessions_time_box);
            mTvTick = (AppCompatImageView) view.findViewById(R.id.iv_item_customer_sessions_tick);
            mTvFinished = (CustomTextView) view.findViewById(R.id.tv_item_customer_sessions_finished);
            mTvDate = (TextView) view.findViewById(R.id.tv_item_customer_sessions_session_date);
            mIvAvatar = (ImageView) view.findViewById(R.id.iv_item_customer_sessions_session_avatar);
            mTvTitle = (TextView) view.findViewById(R.id.tv_item_customer_sessions_session_title);
            mTvLocation = (TextView) view.findViewById(R.id.tv_item_customer_sessions_session_location);
            mTvInstructor = (TextView) view.findViewById(R.id.tv_item_customer_sessions_session_instructor);
            mVgSessionsContainer = (ViewGroup) view.findViewById(R.id.la_item_customer_sessions_sessions_container);
            mVDayLine = view.findViewById(R.id.v_item_customer_sessions_day_line);
            mTvLabelH = view.findViewById(R.id.tv_item_customer_sessions_h);
        }
    }

    /**
     * Holds the day header views: date title, today marker, conflict count badge and up to two
     * conflict lines.
     */
    public static class DayHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvTitle;
        public CustomTextView mTvConflictBadge;
        public CustomTextView mTvConflict1;
        public CustomTextView mTvConflict2;
        public ViewGroup mVgToday;
        public SessionAdapterItem item;
        public AppCompatImageView mTvTick;

        public DayHeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = (TextView) view.findViewById(R.id.tv_customer_sessions_sessions_day);
            mVgToday = (ViewGroup) view.findViewById(R.id.vg_customer_sessions_sessions_today);
            mTvConflictBadge = view.findViewById(R.id.tv_item_customer_sessions_conflict_badge);
            mTvTick = (AppCompatImageView) view.findViewById(R.id.iv_item_customer_sessions_tick);
            mTvConflict1 = view.findViewById(R.id.tv_item_customer_sessions_conflict_1);
            mTvConflict2 = view.findViewById(R.id.tv_item_customer_sessions_conflict_2);
        }
    }


    /**
     * Holds a session card: a collapsible header plus the container that bindSlot fills with slot
     * views.
     */
    public static class SessionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ViewGroup mVgHeader;
        private final ViewGroup mVgSlots;
        public SessionAdapterItem item;
        private final TextView mTvHeaderTitle;
        private final TextView mTvHeaderSubtitle;
        private final Button mBtCollapse;

        public SessionViewHolder(View view) {
            super(view);
            mView = view;
            mVgHeader = (ViewGroup) view.findViewById(R.id.la_customer_sessions_sessions_header);
            mVgSlots = (ViewGroup) view.findViewById(R.id.la_customer_sessions_sessions_slots);
            mTvHeaderTitle = (TextView) view.findViewById(R.id.tv_customer_sessions_sessions_title);
            mTvHeaderSubtitle = (TextView) view.findViewById(R.id.tv_customer_sessions_sessions_subtitle);
            mBtCollapse = (Button) view.findViewById(R.id.bt_customer_sessions_sessions_collapse);
        }
    }

    /**
     * Holds the filter header: mode buttons, date labels, previous and next buttons, search box
     * with clear button, and activity selector.
     */
    public static class FilterHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvWeek;
        public TextView mTvMonth;
        public CustomButton mBtDay;
        public CustomButton mBtWeek;
        public CustomButton btCalendarPickerPrev;
        public CustomButton btCalendarPickerNext;
        public EditText mEtSearch;
        public View mBtUserClear;
        public ViewGroup mVgActivitySelector;
        public TextView mTvActivity;
        public TextView mTvActivityArrow;
        /**
         * Set after the first bind so that text watchers are added to each holder only once.
         */
        public boolean mTextWatchersAdded;

        public FilterHeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTvWeek = (TextView) view.findViewById(R.id.tv_customer_sessions_week);
            mTvMonth = (TextView) view.findViewById(R.id.tv_customer_sessions_month);
            mBtDay = (CustomButton) view.findViewById(R.id.bt_customer_sessions_day);
            mBtWeek = (CustomButton) view.findViewById(R.id.bt_customer_sessions_week);
            mEtSearch = (EditText) view.findViewById(R.id.et_customer_sessions_activity_search);
            mBtUserClear = view.findViewById(R.id.bt_customer_sessions_clear);
            btCalendarPickerPrev = (CustomButton) view.findViewById(R.id.bt_calendar_picker_prev);
            btCalendarPickerNext = (CustomButton) view.findViewById(R.id.bt_calendar_picker_next);
            mVgActivitySelector = (ViewGroup) mView.findViewById(R.id.la_customer_sessions_activity_selector_header);
            mTvActivity = view.findViewById(R.id.tv_customer_sessions_selected_activity);
            mTvActivityArrow = view.findViewById(R.id.tv_customer_sessions_selected_activity_arrow);

        }
    }

    /**
     * Holds the empty-state icon, which onBindViewHolder tints with the principal colour.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView mIvIcon;

        public EmptyViewHolder(View view) {
            super(view);
            mView = view;
            mIvIcon = (ImageView) view.findViewById(R.id.iv_customer_sessions_sessions_no_sessions);

        }
    }

    /**
     * One row's data; which fields matter depends on the row kind chosen in getItemViewType.
     */
    public static class SessionAdapterItem {
        /**
         * A non-null yyyy-MM-dd string makes the item a day header, unless it is at position 0 or
         * isEmptyView is set.
         */
        public String day;
        public boolean activityUncollapsed = false;
        /**
         * Colour of the day line drawn in each slot of a session card.
         */
        public int lineColor;
        public int hColor;
        public String textFilter;
        public String activity;
        /**
         * Header item only: true for day mode, false for week mode.
         */
        public boolean isDaySelection;
        /**
         * Header item only: start gives the first day number in week mode, end gives the weekday
         * or month and dates shown.
         */
        public Calendar start;
        public Calendar end;
        public Session session;
        public boolean conflict;
        /**
         * Day header only: holidays adds the "F · " prefix and takes precedence over closed, which
         * adds "C · ".
         */
        public boolean holidays;
        public boolean closed;
        /**
         * Marks the empty-state row, checked before day in getItemViewType.
         */
        public boolean isEmptyView = false;
        /**
         * Day header only: may be null, in which case no conflicts are shown.
         */
        public List<Session.Conflict> conflicts;
    }
}
