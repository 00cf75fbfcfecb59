/*
 * Adapts a flat list of schedule items into a RecyclerView that has three row kinds: a week header
 * at position 0 with a calendar picker and a download button, day headers, and session rows. Each
 * session row holds one inflated sub-row per slot. getItemViewType chooses the layout, and
 * onBindViewHolder fills each row from the SessionAdapterItem at its position. Session rows hand
 * slot rendering to bindSlot, and doCollapseSlots shows or hides the slots. Clicks are passed to
 * OnScheduleFragmentInteractionListener. Slot clicks send a new Session that merges slot fields
 * over the parent session's fields. The item list passed to the constructor is kept and changed in
 * place by add, clear and setList.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is held directly, so add, clear and setList change it in place, and they
     * notify the adapter of each change.
     */
    private final List<SessionAdapterItem> mValues;
    private final OnScheduleFragmentInteractionListener mListener;
    /**
     * Screen x coordinate of the week header's calendar icon. It is filled in after layout by a
     * posted runnable in onBindViewHolder and stays 0 until then.
     */
    private int calendarMarginLeft = 0;

    /**
     * Returns the last measured icon position, which is 0 if the week header has not been laid out
     * and bound yet.
     */
    public int getCalendarMarginLeft() {
        return calendarMarginLeft;
    }

    public ScheduleSessionAdapter(List<SessionAdapterItem> items, OnScheduleFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        View view;
        // The view type numbers match getItemViewType: 0 for a session row, 1 for a day header,
        // and any other value (2 is used for position 0) for the week header.
        switch (viewType) {
            case 0: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_schedule_session, parent, false);
                vh = new SessionViewHolder(view);
                break;
            }
            case 1: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_schedule_day_header, parent, false);
                vh = new SessionHeaderViewHolder(view);
                break;
            }
            default: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_schedule_header, parent, false);
                vh = new HeaderViewHolder(view);
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 int position) {

        Context context = holder.itemView.getContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The row branch is chosen by whether item.start is set, not by the view type. So only the
        // week header item may carry start, and the HeaderViewHolder cast depends on that.
        final SessionAdapterItem item = mValues.get(position);

        if (item.start != null) {
            // Posting delays the measurement until the row has been laid out, so
            // getLocationOnScreen returns the icon's real screen position rather than zeros.
            holder.itemView.post(() -> {
                View vIcon = holder.itemView.findViewById(R.id.tv_calendar_picker_calendar_icon);
                int[] location = new int[2];
                vIcon.getLocationOnScreen(location);
                calendarMarginLeft = location[0];
            });

            HeaderViewHolder h = (HeaderViewHolder) holder;
            // handle calendar click
            h.mVgCalendarPicker.setOnClickListener(v -> {
                mListener.onCalendarPickerClick();
            });

            // handle prev/next click
            h.btCalendarPickerPrev.setOnClickListener(v -> mListener.onCalendarPrevClick());
            ContextResourceHelper.prepareCustomButton(context, h.btCalendarPickerPrev);
            h.btCalendarPickerNext.setOnClickListener(v -> mListener.onCalendarNextClick());
            ContextResourceHelper.prepareCustomButton(context, h.btCalendarPickerNext);

            // handle download click
            h.mBtDownload.setOnClickListener(v -> mListener.onDownloadClick());
            ContextResourceHelper.preparePrincipalColorButton(context, (CustomButton) h.mBtDownload);

            // The month label comes from the end of the week. A week from 28 January to 3 February
            // shows February.
            h.mTvMonth.setText(new SimpleDateFormat("MMMM").format(item.end.getTime()));

            // Day numbers are zero padded around a middle dot. For the 28th to the 3rd this gives
            // "28·03", and the dot at index 2 is the only character coloured as a separator.
            String txtWeek = String.format("%02d·%02d",
                    item.start.get(Calendar.DAY_OF_MONTH),
                    item.end.get(Calendar.DAY_OF_MONTH));

            Spannable wordtoSpan = new SpannableString(txtWeek);
            wordtoSpan.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(context, R.color.picker_date_separator)),
                    txtWeek.indexOf("·"),
                    txtWeek.indexOf("·") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            h.mTvWeek.setText(wordtoSpan);
        } else {
            // Today is found by comparing yyyy-MM-dd strings. Day headers compare their day field
            // directly, and session rows format session.start first. Rows with neither field stay
            // not today.
            boolean isToday = false;
            if (item.day != null) {
                isToday = item.day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            } else if (item.session != null) {
                isToday = new SimpleDateFormat("yyyy-MM-dd").format(item.session.start).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }

            boolean isEmployeeAutoSession = false;
            // Reads the auto-manage flag from the first employee profile in the user_profiles JSON
            // stored in default preferences. With the "{}" default or any missing key, a JSON
            // exception is caught and the flag stays false.
            try {
                JSONObject jsonProfiles = new JSONObject(sharedPrefs.getString("user_profiles", "{}"));
                JSONObject employee = jsonProfiles.getJSONObject("employee");
                JSONArray employeeProfiles = employee.getJSONArray("employee_profiles");
                // por defecto el primer perfil
                isEmployeeAutoSession = employeeProfiles.getJSONObject(0).getJSONObject("profile")
                        .getJSONObject("employee")
                        .getBoolean("auto_manage_timetable_sessions");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only rows with item.start unset reach this point, so the view type here is either 0
            // (session row) or 1 (day header).
            if (holder.getItemViewType() == 0) {
                String title = item.session.title;
                // A PT session is titled by its first slot. When there are no slots the lookup
                // throws, and the title falls back to the pt_session string, followed by " · " and
                // the client name when one is set.
                if (item.session.isPtSession) {
                    try {
                        title = item.session.slots.get(0).title;
                    } catch (Exception e) {
                        title = !TextUtils.isEmpty(item.session.autoPtClientName) ? context.getString(R.string.pt_session) + " · " + item.session.autoPtClientName : context.getString(R.string.pt_session);
                    }
                }
                final SessionViewHolder h = (SessionViewHolder) holder;

                // Holders are recycled, so the slot sub-rows from a previous binding are removed
                // before the new ones are inflated.
                h.mVgSlots.removeAllViews();
                // Group, event and PT sessions have no collapsible header, and their slots are
                // always shown. Other sessions start collapsed with the arrow at -90 degrees.
                if ("GroupSession".equals(item.session.type) || "EventSession".equals(item.session.type) || item.session.isPtSession) {
                    h.mVgHeader.setVisibility(View.GONE);
                    h.mVgSlots.setVisibility(View.VISIBLE);
                } else {
                    h.mVgHeader.setVisibility(View.VISIBLE);
                    h.mVgSlots.setVisibility(View.GONE);
                    h.mBtCollapse.setRotation(-90f);
                    if (isToday) {
                        // Today's sessions are expanded. The toggle sees the slots hidden, so it
                        // shows them and turns the arrow to 90 degrees.
                        doCollapseSlots(h);
                        h.mVgSlots.setVisibility(View.VISIBLE);
                    }
                }

                try {
                    // A null or unparsable colour gives the header the layout's default principal colour.
                    h.mVgHeader.setBackgroundColor(Color.parseColor(item.session.color));
                } catch (Exception ex) {
                    h.mVgHeader.setBackgroundColor(ContextCompat.getColor(context, R.color.principalColor));
                }

                // Example: title "Yoga" and duration "60'" give "YOGA · 60'". The span runs from
                // the dot at index 5 to the end, so the duration is drawn in translucent white.
                String txtHeader = String.format("%s · %s", title.toUpperCase(), item.session.duration).trim();
                Spannable wordtoSpan = new SpannableString(txtHeader);
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#99ffffff")),
                        txtHeader.indexOf("·"),
                        txtHeader.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                h.mTvHeaderTitle.setText(wordtoSpan);
                // Session time range in 24-hour form, for example "09:00h-10:00h".
                h.mTvHeaderSubtitle.setText(String.format("%sh-%sh",
                        new SimpleDateFormat("HH:mm").format(item.session.start),
                        new SimpleDateFormat("HH:mm").format(item.session.end))
                );

                // The arrow button and the whole header both toggle the slots, using the same
                // holder the row was bound with.
                h.mBtCollapse.setOnClickListener(v -> doCollapseSlots(h));

                h.mVgHeader.setOnClickListener(v -> doCollapseSlots(h));

                // Each slot gets a freshly inflated row that is added to the slot container before
                // bindSlot fills it. The parent item and the slot index are passed so that the
                // slot can fall back to session values.
                for (int i = 0; i < item.session.slots.size(); i++) {
                    View item_schedule_slot = LayoutInflater.from(h.itemView.getContext())
                            .inflate(R.layout.item_schedule_slot, (ViewGroup) h.itemView, false);
                    SlotViewHolder sh = new SlotViewHolder(item_schedule_slot);
                    h.mVgSlots.addView(item_schedule_slot);
                    bindSlot(sh, context, item, i);
                }
            } else {
                SessionHeaderViewHolder h = (SessionHeaderViewHolder) holder;

                try {
                    // The create-PT control appears only when the employee profile auto-manages
                    // timetable sessions. Its click reports this header's day string.
                    h.mVgCreatePt.setVisibility(isEmployeeAutoSession ? View.VISIBLE : View.GONE);
                    h.mVgCreatePt.setOnClickListener(v -> mListener.onCreatePtSession(item.day));
                    // Example: "2024-05-06" parsed and reformatted gives "MONDAY · 06" in the
                    // default locale. If the day cannot be parsed, the catch leaves the title as
                    // it was from the holder's previous binding.
                    String fDate = new SimpleDateFormat("EEEE '·' dd").format(
                            new SimpleDateFormat("yyyy-MM-dd").parse(item.day)).toUpperCase();
                    if (isToday) {
                        // Prefixes stack from the inside out. A holiday that is also today reads
                        // "F · H · MONDAY · 06". Holidays take precedence over closed days.
                        fDate = "H · " + fDate;
                    }

                    if (item.holidays) {
                        fDate = "F · " + fDate;
                    } else if (item.closed) {
                        fDate = "C · " + fDate;
                    }

                    Spannable wordtoSpan = new SpannableString(fDate);
                    if (fDate.startsWith("F · ")) {
                        int cFestive = Color.parseColor("#00bdcc");
                        // Only the first three characters, "F ·", get the festive colour. The
                        // separator span below uses lastIndexOf, so it always colours the dot
                        // between the weekday and the day number, whatever prefixes were added.
                        wordtoSpan.setSpan(new ForegroundColorSpan(cFestive), 0, 3, 0);
                    }
                    wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)),
                            fDate.lastIndexOf("·"),
                            fDate.lastIndexOf("·") + 1,
                            0);
                    h.mTvTitle.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The today marker is hidden for auto-managing employees, who see the create-PT
                // control instead.
                h.mVgToday.setVisibility((isToday && !isEmployeeAutoSession) ? View.VISIBLE : View.GONE);

                // Only the first conflict text and the badge are used for day headers, so the
                // second conflict view is always hidden.
                h.mTvConflict2.setVisibility(View.GONE);

                Map<String, Session.Conflict> mapConflictByIcon = new HashMap<>(); // mapa para almacenar los conflictos por icono
                // item.conflicts must be non-null for day headers. Conflicts are reduced to one
                // per icon, keeping the one with the highest level, so that icon "room" at levels
                // 0 and 2 keeps level 2.
                for (Session.Conflict conflict : item.conflicts) {
                    Session.Conflict existingConflict = mapConflictByIcon.get(conflict.icon);
                    if (existingConflict != null) {
                        // Si ya existe un conflicto con el mismo icono, actualizar solo si el level es mayor
                        if (conflict.level > existingConflict.level) {
                            mapConflictByIcon.put(conflict.icon, conflict);
                        }
                    } else {
                        // Si no existe un conflicto con el mismo icono, agregar el conflicto al mapa
                        mapConflictByIcon.put(conflict.icon, conflict);
                    }
                }

                // Conflict levels index this array directly, so level 0, 1 and 2 map to the first,
                // second and third colour.
                int[] levelColors = new int[]{R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};

                List<String> icons = new ArrayList<>(mapConflictByIcon.keySet());
                // With two or more distinct icons, the badge shows how many icons there are, for
                // example "3". Its tint is the colour of the highest level among them.
                if (mapConflictByIcon.size() > 1) {
                    h.mTvConflictBadge.setText(String.valueOf(mapConflictByIcon.size()));
                    h.mTvConflictBadge.setVisibility(View.VISIBLE);
                    int maxLevel = 0;
                    for (Session.Conflict conflict : mapConflictByIcon.values()) {
                        maxLevel = Math.max(maxLevel, conflict.level);
                    }
                    h.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
                    h.mTvConflict1.setVisibility(View.GONE);
                    h.mTvConflict2.setVisibility(View.GONE);
                } else {
                    h.mTvConflictBadge.setVisibility(View.GONE);
                    // A single icon is shown as text from the string resource named "alert_" plus
                    // the icon. If no such resource exists, getIdentifier returns 0 and getString
                    // throws, so the personal trainer icon string is shown instead.
                    if (mapConflictByIcon.size() > 0) {
                        h.mTvConflict1.setVisibility(View.VISIBLE);
                        h.mTvConflict1.setTextColor(ContextCompat.getColor(context, levelColors[mapConflictByIcon.get(icons.get(0)).level]));
                        try {
                            Spanned spanned;
                            int resId = context.getResources().getIdentifier("alert_" + icons.get(0), "string", context.getPackageName());
                            spanned = Html.fromHtml(context.getString(resId));
                            h.mTvConflict1.setText(spanned);
                        } catch (Exception e) {
                            h.mTvConflict1.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
                        }
                    } else {
                        h.mTvConflict1.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Toggles the slot container and points the arrow to match: 90 degrees when open and -90
     * degrees when closed. The arrow angle always follows the container's visibility.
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
     * Fills one slot sub-row from slot i of item.session and wires its click. The holder's item
     * field is set, but the click handler captures item and slot directly.
     */
    private void bindSlot(final SlotViewHolder h, Context context, final SessionAdapterItem item, int i) {
        h.item = item;
        Session.Slot slot = item.session.slots.get(i);

        // Clicks send a new SessionAdapterItem whose Session merges this slot with its parent
        // session. The list item itself is not passed to the listener.
        h.mView.setOnClickListener(v -> {
            SessionAdapterItem selectedItem = new SessionAdapterItem();
            selectedItem.session = new Session();
            if (slot.type != null) {
                // el slot tiene tipo
                selectedItem.session.type = slot.type;
            } else {
                // el slot toma el tipo de la session
                selectedItem.session.type = item.session.type;
            }

            // These PT, summon and related-booking fields always come from the parent session,
            // whatever the slot holds.
            selectedItem.session.isPtSession = item.session.isPtSession;
            selectedItem.session.summon = item.session.summon;
            selectedItem.session.autoPtClientName = item.session.autoPtClientName;
            selectedItem.session.autoPtPrice = item.session.autoPtPrice;
            selectedItem.session.has_related_booking = item.session.has_related_booking;
            selectedItem.session.autoPtLocationName = item.session.autoPtLocationName;

            // Event slots carry their own id and booking data. The "es_" prefix is removed, so
            // "es_42" becomes "42". Every other slot type uses the parent session's id and booking
            // data.
            if ("EventSession".equals(slot.type)) {
                selectedItem.session.id = slot.id.replace("es_", "");
                selectedItem.session.attendance = slot.attendance;
                selectedItem.session.bookings = slot.bookings;
                selectedItem.session.bookingInfo = slot.bookingInfo;
                selectedItem.session.booking = slot.booking;
            } else {
                selectedItem.session.id = item.session.id;
                selectedItem.session.attendance = item.session.attendance;
                selectedItem.session.bookings = item.session.bookings;
                selectedItem.session.bookingInfo = item.session.bookingInfo;
                selectedItem.session.booking = item.session.booking;
            }

            selectedItem.session.start = slot.start;
            selectedItem.session.end = slot.end;
            selectedItem.session.startTime = slot.startTime;
            selectedItem.session.weekDay = slot.weekDay;
            selectedItem.session.weekDayShort = slot.weekDayShort;
            // monthDay is copied only when the slot has one. Otherwise it keeps the new Session's
            // default.
            if (slot.monthDay != null) {
                selectedItem.session.monthDay = Integer.valueOf(slot.monthDay);
            }
            selectedItem.session.icon = slot.icon;
            // A slot without a colour takes the app's principal colour hex, so the selected
            // session always has a colour string.
            selectedItem.session.color = slot.color != null ? slot.color : ContextResourceHelper.getPrincipalColorHex(context);

            selectedItem.session.title = slot.title;
            selectedItem.session.subtitle = slot.subtitle;
            selectedItem.session.duration = slot.duration;
            // roomOrder is copied only when present. participants always come from the parent
            // session.
            if (slot.roomOrder != null) {
                selectedItem.session.roomOrder = slot.roomOrder;
            }
            selectedItem.session.conflicts = slot.conflicts;

            if (slot.target != null) {
                // el slot tiene target
                selectedItem.session.target = slot.target;
            } else {
                // el slot toma el target de la session
                selectedItem.session.target = item.session.target;
            }
            selectedItem.session.participants = item.session.participants;
            mListener.onItemSelected(selectedItem);
        });

        String title = slot.title;
        // PT slots show the client name when it is set, and otherwise the first slot's title.
        if (slot.isPtSession) {
            title = TextUtils.isEmpty(item.session.autoPtClientName) ? item.session.slots.get(0).title : item.session.autoPtClientName;
        }

        h.mTvTitle.setText(title);

        // item.session.type must not be null here. Group and event slots show the session's
        // subtitle, and other slots show their own time range, such as "18:30h-19:15h".
        if (item.session.type.equals("GroupSession") || item.session.type.equals("EventSession")) {
            h.mTvSubtitle.setText(item.session.subtitle);
        } else {
            h.mTvSubtitle.setText(String.format("%sh-%sh",
                    new SimpleDateFormat("HH:mm").format(slot.start),
                    new SimpleDateFormat("HH:mm").format(slot.end)));
        }

        h.mTvDate.setText(slot.startTime);
        h.mVgTimeBox.setBackgroundColor(item.session.dayColor);
        h.mTvDuration.setText(slot.duration);
        try {
            // An unparsable or null slot colour leaves the container with the freshly inflated
            // layout's background.
            h.mVgSessionsContainer.setBackgroundColor(Color.parseColor(slot.color));
        } catch (Exception ex) {
            // do nothing
        }

        h.mVDayLine.setBackgroundColor(item.lineColor);

        // Crear un mapa de conflictos agrupados por icono
        int[] levelColors = new int[]{R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};
        // As in the day header, conflicts are reduced to the highest-level conflict per icon.
        // slot.conflicts must be non-null.
        Map<String, Session.Conflict> mapConflictByIcon = new HashMap<>();
        for (Session.Conflict conflict : slot.conflicts) {
            Session.Conflict existingConflict = mapConflictByIcon.get(conflict.icon);
            if (existingConflict != null) {
                // Si ya existe un conflicto con el mismo icono, actualizar solo si el level es mayor
                if (conflict.level > existingConflict.level) {
                    mapConflictByIcon.put(conflict.icon, conflict);
                }
            } else {
                // Si no existe un conflicto con el mismo icono, agregar el conflicto al mapa
                mapConflictByIcon.put(conflict.icon, conflict);
            }
        }

        // A second pass counts every conflict per icon, including duplicates, so that one icon
        // repeated several times can still show a badge.
        Map<String, Integer> mapCountByIcon = new HashMap<>();
        for (Session.Conflict conflict : slot.conflicts) {
            Integer count = mapCountByIcon.get(conflict.icon);
            if (count != null) {
                mapCountByIcon.put(conflict.icon, count + 1);
            } else {
                mapCountByIcon.put(conflict.icon, 1);
            }
        }

        List<String> icons = new ArrayList<>(mapConflictByIcon.keySet());
        // Both indicators start hidden, and only the matching case below turns one of them on.
        h.mTvConflict1.setVisibility(View.GONE);
        h.mTvConflictBadge.setVisibility(View.GONE);
        // Two or more distinct icons show the icon count, as in the day header.
        if (mapConflictByIcon.size() > 1) {
            h.mTvConflictBadge.setText(String.valueOf(mapConflictByIcon.size()));
            h.mTvConflictBadge.setVisibility(View.VISIBLE);
            int maxLevel = 0;
            for (Session.Conflict conflict : mapConflictByIcon.values()) {
                maxLevel = Math.max(maxLevel, conflict.level);
            }
            h.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
            h.mTvConflict1.setVisibility(View.GONE);
        } else {
            // For a single icon, its raw count decides the display. Two "room" conflicts show a
            // badge reading "2", tinted by their highest level. A single conflict shows its alert
            // text instead.
            if (mapCountByIcon.size() > 0) {
                int firstIconConflictCount = mapCountByIcon.get(icons.get(0));
                if (firstIconConflictCount > 1) {
                    h.mTvConflictBadge.setText(String.valueOf(mapCountByIcon.get(icons.get(0))));
                    h.mTvConflictBadge.setVisibility(View.VISIBLE);
                    int maxLevel = 0;
                    for (Session.Conflict conflict : mapConflictByIcon.values()) {
                        maxLevel = Math.max(maxLevel, conflict.level);
                    }
                    h.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
                    h.mTvConflict1.setVisibility(View.GONE);
                } else {
                    h.mTvConflictBadge.setVisibility(View.GONE);
                    if (mapCountByIcon.size() > 0) {
                        h.mTvConflict1.setVisibility(View.VISIBLE);
                        h.mTvConflict1.setTextColor(ContextCompat.getColor(context, levelColors[mapConflictByIcon.get(icons.get(0)).level]));
                        try {
                            Spanned spanned;
                            int resId = context.getResources().getIdentifier("alert_" + icons.get(0), "string", context.getPackageName());
                            spanned = Html.fromHtml(context.getString(resId));
                            h.mTvConflict1.setText(spanned);
                        } catch (Exception e) {
                            h.mTvConflict1.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer))); // error en la definición del icono del conflicto
                        }
                    }
                }
            } else {
                h.mTvConflict1.setVisibility(View.GONE);
            }
        }
        // The tick uses the parent session's end time, so every slot of a finished session is
        // ticked and none of a running one are.
        h.mTvTick.setVisibility(item.session.end.getTime() < System.currentTimeMillis() ? View.VISIBLE : View.GONE);
        // The slot icon comes from the parent session's icon, read as a string resource name. An
        // unknown name makes getString throw, and the catch falls back to the personal trainer
        // icon.
        String iconCode = item.session.icon;
        try {
            int resId = context.getResources().getIdentifier(iconCode, "string", context.getPackageName());
            h.mTvIcon.setText(Html.fromHtml(context.getString(resId)));
        } catch (Exception ex) {
            h.mTvIcon.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer))); // error en la definición del icono
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the week header, whatever item is stored there. Items with a day
        // string are day headers, and all others are session rows.
        if (position == 0) {
            return 2;
        }
        SessionAdapterItem item = mValues.get(position);
        return item.day != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public SessionAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Appends to the shared list and notifies only the new last position, so existing rows are not
     * rebound.
     */
    public void add(SessionAdapterItem r) {
        mValues.add(r);
        notifyItemInserted(mValues.size() - 1);
    }

    /**
     * Removes every item from the shared list and rebinds all rows.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the list passed to the constructor rather than swapping the
     * reference, then rebinds everything.
     */
    public void setList(List<SessionAdapterItem> items) {
        mValues.clear();
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * One row of the schedule. The week header uses start and end, day headers use day
     * (yyyy-MM-dd), holidays, closed and conflicts, and session rows use session and lineColor.
     */
    public static class SessionAdapterItem {
        public String day;
        public int lineColor, hColor;
        public Session session;
        public Calendar start, end;
        public boolean conflict;
        public List<Session.Conflict> conflicts;
        public boolean holidays;
        public boolean closed;
    }

    /**
     * Day header views. Its conflict and today views are set from the item on every bind, because
     * holders are reused across days.
     */
    public static class SessionHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvTitle;
        public CustomTextView mTvConflict1, mTvConflict2, mTvConflictBadge;
        public CustomTextView mTvTick;
        public ViewGroup mVgToday, mVgCreatePt;
        public SessionAdapterItem item;

        public SessionHeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_schedule_sessions_day);
            mVgToday = view.findViewById(R.id.vg_schedule_sessions_today);
            mTvConflictBadge = view.findViewById(R.id.tv_item_schedule_conflict_badge);
            mTvTick = view.findViewById(R.id.tv_item_schedule_tick);
            mTvConflict1 = view.findViewById(R.id.tv_item_schedule_conflict_1);
            mTvConflict2 = view.findViewById(R.id.tv_item_schedule_conflict_2);
            mVgCreatePt = view.findViewById(R.id.vg_schedule_sessions_create);
        }
    }

    /**
     * Week header views, with the calendar picker, the previous and next buttons, the download
     * button and the week and month labels. The outer adapter reads its private fields directly.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        private final CustomButton btCalendarPickerPrev;
        private final CustomButton btCalendarPickerNext;
        private Button mBtDownload;
        private TextView mTvWeek, mTvMonth;
        private ViewGroup mVgCalendarPicker;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mBtDownload = view.findViewById(R.id.bt_schedule_sessions_download);
            mTvWeek = view.findViewById(R.id.tv_schedule_week);
            mTvMonth = view.findViewById(R.id.tv_schedule_month);
            mVgCalendarPicker = view.findViewById(R.id.la_schedule_calendar_picker);
            btCalendarPickerPrev = view.findViewById(R.id.bt_calendar_picker_prev);
            btCalendarPickerNext = view.findViewById(R.id.bt_calendar_picker_next);
            mBtDownload = view.findViewById(R.id.bt_schedule_sessions_download);
        }
    }

    /**
     * Session row views: a tappable coloured header with an arrow, and a container that bindSlot
     * fills with slot sub-rows.
     */
    public static class SessionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public SessionAdapterItem item;
        private final ViewGroup mVgSlots;
        private final Button mBtCollapse;
        private final TextView mTvHeaderTitle, mTvHeaderSubtitle;
        private final ViewGroup mVgHeader;


        public SessionViewHolder(View view) {
            super(view);
            mView = view;
            mVgHeader = view.findViewById(R.id.la_schedule_sessions_header);
            mVgSlots = view.findViewById(R.id.la_schedule_sessions_slots);
            mTvHeaderTitle = view.findViewById(R.id.tv_schedule_sessions_title);
            mTvHeaderSubtitle = view.findViewById(R.id.tv_schedule_sessions_subtitle);
            mBtCollapse = view.findViewById(R.id.bt_schedule_sessions_collapse);
        }
    }

    /**
     * Views of one slot sub-row. A new holder is created for each slot on every session bind
     * rather than being recycled by the RecyclerView.
     */
    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView, mVDayLine;
        public final TextView mTvLabelH;
        public SessionAdapterItem item;
        private final CustomTextView mTvTick, mTvConflict1, mTvConflictBadge;
        private final View mVgTimeBox;
        private TextView mTvDate, mTvIcon, mTvTitle, mTvSubtitle, mTvDuration;
        private ViewGroup mVgSessionsContainer;


        public SlotViewHolder(View view) {

            super(view);
            mView = view;
            mVgTimeBox = view.findViewById(R.id.la_schedule_time_box);
            mTvConflictBadge = view.findViewById(R.id.tv_item_schedule_conflict_badge);
            mTvTick = view.findViewById(R.id.tv_item_schedule_tick);
            mTvConflict1 = view.findViewById(R.id.tv_item_schedule_conflict_1);
            mTvDate = view.findViewById(R.id.tv_item_schedule_session_date);
            mTvIcon = view.findViewById(R.id.tv_item_schedule_session_icon);
            mTvTitle = view.findViewById(R.id.tv_item_schedule_session_title);
            mTvSubtitle = view.findViewById(R.id.tv_item_schedule_session_subtitle);
            mTvDuration = view.findViewById(R.id.tv_item_schedule_session_duration);
            mVgSessionsContainer = view.findViewById(R.id.la_item_schedule_sessions_container);
            mVDayLine = view.findViewById(R.id.v_item_schedule_day_line);
            mTvLabelH = view.findViewById(R.id.tv_item_schedule_h);
        }
    }

}
