/*
 * Binds a flat list of schedule rows to a RecyclerView using two row kinds: day headers, which are
 * items with a label, and session cards, which are items without one. getItemViewType returns 1 or
 * 0 from that label, and onCreateViewHolder inflates the matching layout. For a session card,
 * onBindViewHolder fills a collapsible header and inflates one slot row that bindSlot fills; the
 * header and the collapse button both toggle that slot area through doCollapseSlots. Header and
 * slot bindings both group conflicts by icon, keeping the highest level per icon, and then show
 * either a count badge or a single alert text. Taps go to the listener given at construction.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminScheduleSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference, so add, clear and setList change that same list object
     * in place before notifying.
     */
    private final List<SessionAdapterItem> mValues;
    /**
     * Receives create-session taps from day headers and selection taps from slot rows; it is
     * called without a null check.
     */
    private final OnAdminScheduleFragmentInteractionListener mListener;

    public AdminScheduleSessionAdapter(
            List<SessionAdapterItem> items,
            OnAdminScheduleFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a session card; every other value, which from getItemViewType can only be 1,
        // builds a day header.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_schedule_session, parent, false);
            return new SessionViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_schedule_day_header, parent, false);
            return new HeaderViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // isToday compares calendar days as "yyyy-MM-dd" strings in the default time zone. A
        // header's label therefore matches only if it is written in exactly that form, and a
        // session compares the day of its start.
        final Context context = holder.itemView.getContext();
        SessionAdapterItem item = mValues.get(position);
        boolean isToday;
        if (item.label != null) {
            isToday = item.label.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        } else {
            if (item.session != null) {
                isToday = new SimpleDateFormat("yyyy-MM-dd").format(item.session.start).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            } else {
                isToday = false;
            }
        }
        // Session card branch; it reads item.session without a check, so card items must carry a
        // session.
        if (holder.getItemViewType() == 0) {
            String title = item.session.title;
            // For a PT session the card title comes from the first slot. An empty or missing slot
            // list throws, and the fallback is the PT label, with " · " and the auto client name
            // appended when that name is non-empty.
            if (item.session.isPtSession) {
                try {
                    title = item.session.slots.get(0).title;
                } catch (Exception e) {
                    title = !TextUtils.isEmpty(item.session.autoPtClientName)
                            ? context.getString(R.string.pt_session) + " · " + item.session.autoPtClientName
                            : context.getString(R.string.pt_session);
                }
            }
            ((SessionViewHolder) holder).mVgSlots.removeAllViews();
            ((SessionViewHolder) holder).mVgHeader.setVisibility(View.GONE);
            ((SessionViewHolder) holder).mVgSlots.setVisibility(View.VISIBLE);
            // The slots were just made visible, so this toggle hides them and turns the button to
            // -90. The next line shows them again, and the button is then set to 90 to match the
            // expanded slots.
            if (isToday) {
                doCollapseSlots((SessionViewHolder) holder);
                ((SessionViewHolder) holder).mVgSlots.setVisibility(View.VISIBLE);
            }
            ((SessionViewHolder) holder).mBtCollapse.setRotation(90);
            // A color that can't be parsed, or a missing one, gives the header the layout's default
            // principal color.
            try {
                ((SessionViewHolder) holder).mVgHeader.setBackgroundColor(Color.parseColor(item.session.color));
            } catch (Exception e) {
                ((SessionViewHolder) holder).mVgHeader.setBackgroundColor(ContextCompat.getColor(context, R.color.principalColor));
            }
            // The header text is the uppercased title, " · " and the duration. For example, title
            // "Yoga" with duration "60 min" gives "YOGA · 60 min". trim only strips outer
            // whitespace.
            String text = String.format("%s · %s", title.toUpperCase(), item.session.duration).trim();
            SpannableString coloredText = new SpannableString(text);
            // The format always inserts "·", so indexOf is never -1 here. The span runs from the
            // first "·" to the end, which means the separator and duration take the lighter color.
            // If the title itself contains "·", the span starts at that earlier point instead.
            coloredText.setSpan(new ForegroundColorSpan(Color.parseColor("#99ffffff")), text.indexOf("·"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((SessionViewHolder) holder).mTvHeaderTitle.setText(coloredText);
            ((SessionViewHolder) holder).mTvHeaderSubtitle.setText(String.format("%sh-%sh",
                    new SimpleDateFormat("HH:mm").format(item.session.start),
                    new SimpleDateFormat("HH:mm").format(item.session.end)));
            ((SessionViewHolder) holder).mBtCollapse.setOnClickListener(v -> doCollapseSlots((SessionViewHolder) holder));
            ((SessionViewHolder) holder).mVgHeader.setOnClickListener(v -> doCollapseSlots((SessionViewHolder) holder));
            // The slot container was emptied with removeAllViews above, so each bind leaves
            // exactly one slot row. The item view is passed only as the parent for layout params,
            // and the row is added to mVgSlots instead.
            View slotView = LayoutInflater.from(holder.itemView.getContext())
                    .inflate(R.layout.item_schedule_slot, (ViewGroup) holder.itemView, false);
            // This holder only gathers the slot row's views for bindSlot. The RecyclerView never
            // sees it, so it is rebuilt on every bind.
            final SlotViewHolder holder1 = new SlotViewHolder(slotView);
            ((SessionViewHolder) holder).mVgSlots.addView(slotView);
            bindSlot(holder1, context, item);

        } else {
            // An exception while setting the create button or title is printed, and binding still
            // goes on to the conflict section.
            try {
                ((HeaderViewHolder) holder).mVgCreatePt.setVisibility(item.showCreate ? View.VISIBLE : View.GONE);
                ((HeaderViewHolder) holder).mVgCreatePt.setOnClickListener(v -> {
                    // The tap reports the date string and location id captured from this item at
                    // bind time.
                    mListener.onCreatePtSession(item.date, item.locationId);
                });
                ((HeaderViewHolder) holder).mTvTitle.setText(item.label);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((HeaderViewHolder) holder).mTvConflict2.setVisibility(View.GONE);
            // pestaña de conflictos
            Map<String, Session.Conflict> groupedConflicts = new HashMap<>();
            // Header items must carry a non-null conflicts list. Per icon, the first conflict with
            // the highest level is kept, because only a strictly greater level replaces it; levels
            // 1, 2, 2 on one icon keep the first level-2 entry.
            for (Session.Conflict conflict : item.conflicts) {
                Session.Conflict currentConflict = groupedConflicts.get(conflict.icon);

                if (currentConflict != null) {
                    // si el nivel del conflicto actual es mayor, reemplazarlo en el mapa
                    if (conflict.level > currentConflict.level) {
                        groupedConflicts.put(conflict.icon, conflict);
                    }
                } else {
                    // si no existe, agregarlo directamente
                    groupedConflicts.put(conflict.icon, conflict);
                }
            }
            // ahora `groupedConflicts` contiene el conflicto más grave por icono
            int[] levelColors = {R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};
            // The key order follows HashMap iteration, so icons.get(0) is meaningful only when
            // there is a single group.
            List<String> icons = new ArrayList<>(groupedConflicts.keySet());
            // With two or more distinct icons, the badge shows how many icons there are, tinted by
            // the highest level. The level indexes levelColors directly: icons A at level 0 and B
            // at level 2 give badge "2" in conflict_level_3.
            if (groupedConflicts.size() > 1) {
                ((HeaderViewHolder) holder).mTvConflictBadge.setText(String.valueOf(groupedConflicts.size()));
                ((HeaderViewHolder) holder).mTvConflictBadge.setVisibility(View.VISIBLE);
                // Starting at 0 means the tint uses the first conflict color at least.
                int maxLevel = 0;
                for (Session.Conflict conflict : groupedConflicts.values()) {
                    maxLevel = Math.max(maxLevel, conflict.level);
                }
                ((HeaderViewHolder) holder).mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
                ((HeaderViewHolder) holder).mTvConflict1.setVisibility(View.GONE);
                ((HeaderViewHolder) holder).mTvConflict2.setVisibility(View.GONE);
            } else {
                ((HeaderViewHolder) holder).mTvConflictBadge.setVisibility(View.GONE);
                // With exactly one icon, its alert text is shown, colored by that conflict's
                // level.
                if (groupedConflicts.size() > 0) {
                    ((HeaderViewHolder) holder).mTvConflict1.setVisibility(View.VISIBLE);
                    ((HeaderViewHolder) holder).mTvConflict1.setTextColor(ContextCompat.getColor(context, levelColors[groupedConflicts.get(icons.get(0)).level]));
                    try {
                        // The alert string is looked up by the name "alert_" plus the icon. An
                        // unknown name makes getIdentifier return 0, getString(0) then throws
                        // Resources.NotFoundException, and the catch shows the PT icon text
                        // instead.
                        String text = context.getString(context.getResources().getIdentifier("alert_" + icons.get(0), "string", context.getPackageName()));
                        ((HeaderViewHolder) holder).mTvConflict1.setText(Html.fromHtml(text));
                    } catch (Exception e) {
                        ((HeaderViewHolder) holder).mTvConflict1.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
                    }
                } else {
                    ((HeaderViewHolder) holder).mTvConflict1.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Flips the slot area: a visible area becomes GONE with the button at -90, and any other state
     * becomes VISIBLE at 90. It is shared by the collapse button, the header tap and the today
     * step during binding.
     */
    private void doCollapseSlots(SessionViewHolder viewHolder) {
        if (viewHolder.mVgSlots.getVisibility() == View.VISIBLE) {
            viewHolder.mVgSlots.setVisibility(View.GONE);
            viewHolder.mBtCollapse.setRotation(-90);
        } else {
            viewHolder.mVgSlots.setVisibility(View.VISIBLE);
            viewHolder.mBtCollapse.setRotation(90);
        }
    }

    /**
     * Fills one slot row from the item's session. Besides grouping conflicts like the header does,
     * it counts how often each icon occurs, so a single icon repeated several times still gets a
     * badge.
     */
    private void bindSlot(SlotViewHolder holder, Context context, SessionAdapterItem item) {
        holder.item = item;
        final Session session = item.session;
        // The listener gets a new item that carries only the session, so label, date, location,
        // colors and flags are left at their defaults.
        holder.mView.setOnClickListener(view1 -> {
            SessionAdapterItem modifiedItem = new SessionAdapterItem();
            modifiedItem.session = session;
            mListener.onItemSelected(modifiedItem);
        });
        // Null or empty surnames print as "", but the separating spaces stay, so the name can end
        // in one or two spaces.
        if (item.session.user != null) {
            holder.mTvTitle.setText(String.format("%s %s %s", item.session.user.name, TextUtils.isEmpty(item.session.user.surname) ? "" : item.session.user.surname, TextUtils.isEmpty(item.session.user.surname2) ? "" : item.session.user.surname2));
        } else {
            holder.mTvTitle.setText("");
        }
        String text = String.format("%s · %s", item.session.subtitle, item.session.duration);
        holder.mTvDuration.setText(ContextResourceHelper.getSpannableString(context, text, item.session.duration));
        // type must be non-null. Group and event sessions show their subtitle; any other type
        // shows its first role, or nothing when there are no roles.
        if (item.session.type.equals("GroupSession") || item.session.type.equals("EventSession")) {
            holder.mTvSubtitle.setText(item.session.subtitle);
        } else {
            holder.mTvSubtitle.setText(item.session.roles.size() > 0 ? item.session.roles.get(0) : "");
        }
        holder.mTvDate.setText(item.session.startTime);
        // dayColor is already a color int and is applied without parsing.
        holder.mVgTimeBox.setBackgroundColor(item.session.dayColor);
        // Because the slot row is freshly inflated on each bind, a color that can't be parsed
        // leaves the layout's own background rather than one left over from another row.
        try {
            holder.mVgSessionsContainer.setBackgroundColor(Color.parseColor(item.session.color));
        } catch (Exception e) {
            //ignore
        }
        // The day line takes its color from the adapter item, not from the session.
        holder.mVDayLine.setBackgroundColor(item.lineColor);

        // pestaña de conflictos
        int[] levelColors = {R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};
        Map<String, Session.Conflict> groupedConflicts = new HashMap<>();
        for (Session.Conflict conflict : item.session.conflicts) {
            Session.Conflict currentConflict = groupedConflicts.get(conflict.icon);

            if (currentConflict != null) {
                // si el nivel del conflicto actual es mayor, reemplazarlo en el mapa
                if (conflict.level > currentConflict.level) {
                    groupedConflicts.put(conflict.icon, conflict);
                }
            } else {
                // si no existe, agregarlo directamente
                groupedConflicts.put(conflict.icon, conflict);
            }
        }

        // para identificar cuántas veces aparece cada icon
        Map<String, Integer> iconCounts = new HashMap<>();
        // Counts every conflict per icon. Its keys are the same set as groupedConflicts, so both
        // maps always have the same size.
        for (Session.Conflict conflict : item.session.conflicts) {
            Integer count = iconCounts.get(conflict.icon);
            if (count != null) {
                iconCounts.put(conflict.icon, count + 1);
            } else {
                iconCounts.put(conflict.icon, 1);
            }
        }
        List<String> icons = new ArrayList<>(groupedConflicts.keySet());
        // Badge and alert start hidden, and each branch below shows only what applies.
        holder.mTvConflict1.setVisibility(View.GONE);
        holder.mTvConflictBadge.setVisibility(View.GONE);
        // Two or more distinct icons give a badge with the number of icons, tinted by the highest
        // level, exactly as on the day header.
        if (groupedConflicts.size() > 1) {
            holder.mTvConflictBadge.setText(String.valueOf(groupedConflicts.size()));
            holder.mTvConflictBadge.setVisibility(View.VISIBLE);
            int maxLevel = 0;
            for (Session.Conflict conflict : groupedConflicts.values()) {
                maxLevel = Math.max(maxLevel, conflict.level);
            }
            holder.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
            holder.mTvConflict1.setVisibility(View.GONE);
        } else {
            // Reaching here with a non-empty map means there is exactly one icon.
            if (iconCounts.size() > 0) {
                // A single icon that occurs more than once gets a badge with its number of
                // occurrences. For example, three conflicts on icon X at levels 0, 2 and 1 give
                // badge "3" tinted conflict_level_3.
                if (iconCounts.get(icons.get(0)) > 1) {
                    holder.mTvConflictBadge.setText(String.valueOf(iconCounts.get(icons.get(0))));
                    holder.mTvConflictBadge.setVisibility(View.VISIBLE);
                    int maxLevel = 0;
                    for (Session.Conflict conflict : groupedConflicts.values()) {
                        maxLevel = Math.max(maxLevel, conflict.level);
                    }
                    holder.mTvConflictBadge.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextCompat.getColor(context, levelColors[maxLevel])}));
                    holder.mTvConflict1.setVisibility(View.GONE);
                } else {
                    holder.mTvConflictBadge.setVisibility(View.GONE);
                    if (iconCounts.size() > 0) {
                        holder.mTvConflict1.setVisibility(View.VISIBLE);
                        // A single occurrence shows that icon's alert text, colored by its level,
                        // with the same name-based lookup and PT fallback as the header.
                        holder.mTvConflict1.setTextColor(ContextCompat.getColor(context, levelColors[groupedConflicts.get(icons.get(0)).level]));
                        try {
                            String text1 = context.getString(context.getResources().getIdentifier("alert_" + icons.get(0), "string", context.getPackageName()));
                            holder.mTvConflict1.setText(Html.fromHtml(text1));
                        } catch (Exception e) {
                            holder.mTvConflict1.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
                        }
                    } else {
                        holder.mTvConflict1.setVisibility(View.GONE);
                    }
                }
            }
        }

        // The tick shows once the session's end time is earlier than the current clock time.
        holder.mTvTick.setVisibility(item.session.end.getTime() < System.currentTimeMillis() ? View.VISIBLE : View.GONE);

        try {
            // session.icon is used directly as a string resource name, with no "alert_" prefix. An
            // unknown name falls back to the PT icon text.
            String text1 = context.getString(context.getResources().getIdentifier(item.session.icon, "string", context.getPackageName()));
            holder.mTvIcon.setText(Html.fromHtml(text1));
        } catch (Exception e) {
            holder.mTvIcon.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A non-null label makes the row a day header (type 1); any other item is a session card
        // (type 0).
        return mValues.get(position).label != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public SessionAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    public void add(SessionAdapterItem data) {
        mValues.add(data);
        // Only the appended last position is announced, so existing rows are not rebound.
        this.notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Passing the adapter's own list leaves it empty, because clear runs before addAll reads from
     * that same object.
     */
    public void setList(List<SessionAdapterItem> list) {
        this.mValues.clear();
        this.mValues.addAll(list);
        this.notifyDataSetChanged();
    }


    /**
     * Holds the day header's views, looked up once when the header layout is inflated and reused
     * across binds.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        public SessionAdapterItem item;
        public TextView mTvTitle;
        public ViewGroup mVgToday;
        public CustomTextView mTvConflictBadge;
        public CustomTextView mTvTick;
        public CustomTextView mTvConflict1;
        public CustomTextView mTvConflict2;
        public ViewGroup mVgCreatePt;

        public HeaderViewHolder(View view) {
            super(view);
            this.mView = view;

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
     * Its private view fields are read directly by the enclosing adapter, which Java allows for
     * nested classes.
     */
    public static class SessionViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        public SessionAdapterItem item;
        private final ViewGroup mVgSlots;
        private final ViewGroup mVgHeader;
        private final TextView mTvHeaderTitle;
        private final TextView mTvHeaderSubtitle;
        private final Button mBtCollapse;

        public SessionViewHolder(View view) {
            super(view);
            this.mView = view;

            mVgHeader = view.findViewById(R.id.la_schedule_sessions_header);
            mVgSlots = view.findViewById(R.id.la_schedule_sessions_slots);
            mTvHeaderTitle = view.findViewById(R.id.tv_schedule_sessions_title);
            mTvHeaderSubtitle = view.findViewById(R.id.tv_schedule_sessions_subtitle);
            mBtCollapse = view.findViewById(R.id.bt_schedule_sessions_collapse);
        }
    }

    /**
     * Wraps one inflated slot row; the adapter builds it by hand on every bind of a session card.
     */
    public static class SlotViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        private TextView mTvDate;
        private TextView mTvIcon;
        private TextView mTvTitle;
        private TextView mTvSubtitle;
        private TextView mTvDuration;
        public SessionAdapterItem item;

        private final View mVgTimeBox;
        private final CustomTextView mTvConflictBadge;
        private final CustomTextView mTvTick;
        private final CustomTextView mTvConflict1;
        private ViewGroup mVgSessionsContainer;
        public final View mVDayLine;
        public final TextView mTvLabelH;

        public SlotViewHolder(View view) {
            super(view);
            this.mView = view;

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

    /**
     * Mutable row model: a non-null label marks a header, which uses label, showCreate, date,
     * locationId and conflicts, while a session card uses session and lineColor.
     */
    public static class SessionAdapterItem {
        public String label;
        public boolean showCreate;
        public int locationId;
        public String date;
        public Session session;
        public List<Session.Conflict> conflicts;
        public int hColor;
        public int lineColor;
        public boolean conflict;
        public boolean closed;
        public boolean holidays;
    }
}
