/*
 * Renders a schedule as one flat list that mixes day header rows and session rows. The type of
 * each row comes from whether its item carries a `day` string. A session row shows a coloured
 * header with title, duration and time range, and under it a collapsible group of slot views,
 * rebuilt on every bind with one view per slot of the session. Tapping a slot builds a fresh
 * `Session` that joins the parent session's shared fields with the slot's own times and display
 * fields, and passes it, wrapped in a new item, to the listener. Each bind rereads the signed-in
 * user's id from default preferences, and slot binding uses it to leave that user out of the
 * participant names.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerScheduleSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SessionAdapterItem> mValues;
    private final OnCustomerScheduleFragmentInteractionListener mListener;

    /**
     * Set at the start of every bind, before `bindSlot` reads it. If the stored user JSON has no
     * `id`, the exception is only logged and the previous value stays, null at first. A null id
     * matches no participant, so then every name is listed.
     */
    private Long mUserId;

    public CustomerScheduleSessionAdapter(List<SessionAdapterItem> items, OnCustomerScheduleFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 0 is a session row and any other value is a day header, matching
        // `getItemViewType`, which returns 1 for items that have a `day`.
        if(viewType == 0){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_schedule_session, parent, false);

            return new SessionViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_schedule_day_header, parent, false);

            return new HeaderViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, int position) {

        Context context = holder_.itemView.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            mUserId = new JSONObject(prefs.getString("user", "{}")).getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SessionAdapterItem item = mValues.get(position);

        // Both sides are formatted with the same `yyyy-MM-dd` pattern, so a plain string
        // comparison decides whether the row belongs to today. Items with neither a day nor a
        // session never count as today.
        boolean is_today; // Pintar/no pintar div por el dia de hoy
        if(item.day != null){ //item.day formato 'yyyy-MM-dd'
            is_today = item.day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        } else if(item.session != null) {
            is_today = new SimpleDateFormat("yyyy-MM-dd").format(item.session.start).equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        } else {
            is_today = false;
        }

        if(holder_.getItemViewType() == 0){
            String title = item.session.title;
            // PT sessions take their title from the first slot. If the slot list is empty or
            // missing, the access throws and the title falls back to the PT label, with the client
            // name appended after " · " when one is set.
            if(item.session.isPtSession){
                try{
                    title = item.session.slots.get(0).title;
                } catch (Exception ex) {
                    if(!TextUtils.isEmpty(item.session.autoPtClientName)) {
                        title = context.getString(R.string.pt_session) + " · " + item.session.autoPtClientName;
                    }else{
                        title = context.getString(R.string.pt_session);
                    }
                }
            }

            SessionViewHolder holder = ((SessionViewHolder) holder_);

            // The holder is recycled, and slot views are added again further down, so old ones
            // must be removed first or they would pile up across binds.
            holder.mVgSlots.removeAllViews();

            // Group sessions hide the header and always show their slots. Other sessions show the
            // header and start collapsed, with the arrow at -90. For today's sessions,
            // `doCollapseSlots` then flips the group from hidden to shown and turns the arrow to
            // 90.
            if("GroupSession".equals(item.session.type)){ //Sesión grupal
                holder.mVgHeader.setVisibility(View.GONE);
                holder.mVgSlots.setVisibility(View.VISIBLE);
            } else {
                holder.mVgHeader.setVisibility(View.VISIBLE);
                holder.mVgSlots.setVisibility(View.GONE);
                holder.mBtCollapse.setRotation(-90);
                //Si pintamos div y es hoy expandimos de primeras
                if(is_today){
                    doCollapseSlots(holder);
                    holder.mVgSlots.setVisibility(View.VISIBLE);
                }
            }

            // A null or malformed colour throws, and the header gets the layout's default
            // principal colour.
            try{ //si el color tiene un formato válido
                holder.mVgHeader.setBackgroundColor(Color.parseColor(item.session.color));
            } catch (Exception ex) { holder.mVgHeader.setBackgroundColor(context.getColor(R.color.principalColor)); } //color por defecto del div

            // Builds e.g. "YOGA · 60 min" and colours everything from the first "·" to the end. If
            // the title itself contains "·", the coloured span starts there instead.
            String header_title = String.format("%s · %s", title.toUpperCase(), item.session.duration).trim();
            SpannableString ss1 = new SpannableString(header_title);
            ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#99ffffff")), header_title.indexOf("·"), header_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTvHeaderTitle.setText(ss1);
            // Start and end are each shown as hours and minutes with an "h" suffix, e.g. 09:00 and
            // 10:30 give "09:00h-10:30h".
            holder.mTvHeaderSubtitle.setText(String.format("%sh-%sh", new SimpleDateFormat("HH:mm").format(item.session.start), new SimpleDateFormat("HH:mm").format(item.session.end)));

            // Both the arrow and the whole header toggle the same slot group.
            holder.mBtCollapse.setOnClickListener(v -> doCollapseSlots(holder));
            holder.mVgHeader.setOnClickListener(v -> doCollapseSlots(holder));
            // Each slot view is inflated against the item view only for layout parameters, not
            // attached to it, then added to the slot group. Its `SlotViewHolder` is created here
            // and is not managed by the RecyclerView.
            for(int i = 0; i < item.session.slots.size(); i ++) {
                View view = LayoutInflater.from(holder.itemView.getContext())
                        .inflate(R.layout.item_customer_schedule_slot, (ViewGroup) holder.itemView, false);

                SlotViewHolder slot_holder = new SlotViewHolder(view);
                holder.mVgSlots.addView(view);
                bindSlot(slot_holder, context, item, i);
            }
        } else {
            HeaderViewHolder holder = ((HeaderViewHolder) holder_);

            try {
                // Parses the item's day and shows it as the upper-cased weekday name, a "·" and
                // the day of the month, with only the separator in the principal colour. On any
                // failure the error is only logged, and a recycled header keeps the text and today
                // marker it showed before.
                String head_time = new SimpleDateFormat("EEEE '·' dd").format(JSONParser.parseDate(item.day)).toUpperCase();
                SpannableString ss1 = new SpannableString(head_time);
                ss1.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(holder_.itemView.getContext())), head_time.indexOf("·"), head_time.indexOf("·") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mTvTitle.setText(ss1);

                holder.mVgToday.setVisibility(is_today ? View.VISIBLE : View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the slot group. The arrow rotation marks the state: -90 when collapsed, 90 when
     * expanded.
     */
    private void doCollapseSlots(SessionViewHolder holder) {
        if(holder.mVgSlots.getVisibility() == View.VISIBLE){
            holder.mVgSlots.setVisibility(View.GONE);
            holder.mBtCollapse.setRotation(-90);
        }else{
            holder.mVgSlots.setVisibility(View.VISIBLE);
            holder.mBtCollapse.setRotation(90);
        }
    }

    /**
     * Binds slot `i` of the item's session into a freshly inflated slot view. Display values come
     * from the slot, while participants, the end-time tick and the icon come from the parent
     * session.
     */
    private void bindSlot(SlotViewHolder holder, Context context, SessionAdapterItem item, int i) {
        holder.item = item;
        final Session.Slot slot = item.session.slots.get(i);

        // Fields marked General are copied from the parent session, and times and display fields
        // from the slot. Type and target fall back to the parent's when the slot has none, and
        // room order and month day keep the `Session` defaults when the slot's are null. The
        // listener is called without a null check.
        holder.mView.setOnClickListener(v -> {
            final SessionAdapterItem sub_item = new SessionAdapterItem();
            Session session = new Session();

            if(slot.type != null){
                session.type = slot.type;
            }else{
                session.type = item.session.type;
            }

            session.responsibleEmployees = item.session.responsibleEmployees;
            session.summon_location = item.session.summon_location; //General
            session.summon_longitude = item.session.summon_longitude; //General
            session.summon_latitude = item.session.summon_latitude; //General
            session.summon = item.session.summon; //General
            session.participants = item.session.participants; //General
            session.isPtSession = item.session.isPtSession; //General
            session.summon = item.session.summon; //General
            session.autoPtClientName = item.session.autoPtClientName; //General
            session.autoPtPrice = item.session.autoPtPrice;     //General
            session.autoPtLocationName = item.session.autoPtLocationName; //General
            session.id = item.session.id; //General
            session.start = slot.start;
            session.end = slot.end;
            session.startTime = slot.startTime;
            session.bookings = item.session.bookings;
            session.bookingInfo = item.session.bookingInfo;
            session.booking = item.session.booking;
            session.weekDay = slot.weekDay;
            session.weekDayShort = slot.weekDayShort;
            if(slot.monthDay != null){
                session.monthDay = Integer.valueOf(slot.monthDay);
            }
            session.icon = slot.icon;
            session.color = slot.color;
            session.title = slot.title;
            session.subtitle = slot.subtitle;
            session.duration = slot.duration;
            if(slot.roomOrder != null){
                session.roomOrder = slot.roomOrder;
            }
            session.conflicts = slot.conflicts;
            if(slot.target != null){
                session.target = slot.target;
            }else{
                session.target = item.session.target;
            }
            session.attendance = item.session.attendance; //General

            sub_item.session = session;
            mListener.onItemSelected(sub_item);
        });

        String title = slot.title;
        // PT slots all show the first slot's title, matching the PT header title chosen in
        // `onBindViewHolder`.
        if(slot.isPtSession){
            title = item.session.slots.get(0).title;
        }
        holder.mTvTitle.setText(title);
        holder.mTvSubtitle.setText(String.format("%s · %s", slot.subtitle, slot.duration));

        // Participantes de la sesión sin contar al usuario actual
        List<String> participants = new ArrayList<>();
        // Uses `equals` on the participant's id, so a null `mUserId` excludes nobody.
        for(Summon.SummonedGroupSessionParticipant.Participant p : item.session.participants){
            if(p.id.equals(mUserId)) {
            } else {
                participants.add(p.fullname);
            }
        }
        // `Arrays.toString` gives "[Ann, Bob]", and removing the brackets leaves "Ann, Bob". An
        // empty list gives an empty string.
        String participants_parse = Arrays.toString(participants.toArray()).replace("[", "").replace("]","");
        holder.mTvDuration.setText(participants_parse);
        holder.mTvDate.setText(slot.startTime);
        holder.mVgTimeBox.setBackgroundColor(item.session.dayColor);
        // An invalid slot colour leaves the container's background as it was, which on a fresh
        // inflate is the layout's default.
        try{ //si el color tiene un formato válido
            holder.mVgSessionsContainer.setBackgroundColor(Color.parseColor(slot.color));
        } catch (Exception ex) { } //color por defecto del div
        holder.mVDayLine.setBackgroundColor(item.lineColor);

        // Keeps the highest-level conflict for each icon, and on a tie the first one seen. The
        // next loop counts conflicts per icon. E.g. two conflicts with the same icon at levels 1
        // and 3 give the level-3 conflict and a count of 2.
        Map<String, Session.Conflict> conflictByIcon = new HashMap<>();
        for(Session.Conflict c : slot.conflicts){
            Session.Conflict existingConflict = conflictByIcon.get(c.icon);
            if(existingConflict != null){
                if(c.level > existingConflict.level){
                    conflictByIcon.put(c.icon, c);
                }
            } else {
                conflictByIcon.put(c.icon, c);
            }
        }
        Map<String, Integer> countByIcon = new HashMap<>();
        for(Session.Conflict c : slot.conflicts){
            Integer count = countByIcon.get(c.icon);
            if(count != null){
                countByIcon.put(c.icon, count + 1);
            } else {
                countByIcon.put(c.icon, 1);
            }
        }


        // The tick depends on the parent session's end time, so every slot of a finished session
        // shows it.
        holder.mTvTick.setVisibility(item.session.end.getTime() < System.currentTimeMillis() ? View.VISIBLE : View.GONE);

        try{
            // The session's icon name is looked up as a string resource. `getIdentifier` returns 0
            // when no resource has that name, and `getString(0)` then throws, so the personal
            // trainer icon is shown instead.
            String icon = context.getString(context.getResources().getIdentifier(item.session.icon, "string", context.getPackageName()));
            holder.mTvIcon.setText(Html.fromHtml(icon));
        }catch(Exception ex){
            holder.mTvIcon.setText(Html.fromHtml(context.getString(R.string.staff_icon_personaltrainer)));
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Any item with a `day` is a header (1); everything else is a session row (0) and must
        // carry a session.
        return mValues.get(position).day != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    public SessionAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    public void add(SessionAdapterItem item) {
        mValues.add(item);
        // Appends and notifies only the new last position, so rows already shown are not rebound.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }


    /**
     * Copies the entries into the adapter's own list instead of keeping the passed one, so later
     * changes to `list` do not reach the adapter.
     */
    public void setList(List<SessionAdapterItem> list) {
        mValues.clear();
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one slot row inside a session's slot group.
     */
    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        public SessionAdapterItem item;
        public final View mView;

        private final View mVgTimeBox;
        private final CustomTextView mTvTick;
        private TextView mTvDate;
        private TextView mTvIcon;
        private TextView mTvTitle;
        private TextView mTvSubtitle;
        public final TextView mTvLabelH;
        private TextView mTvDuration;
        private ViewGroup mVgSessionsContainer;
        public final View mVDayLine;

        public SlotViewHolder(View view) {
            super(view);
            mView = view;

            mVgTimeBox = view.findViewById(R.id.la_customer_schedule_time_box);
            mTvTick = (CustomTextView) view.findViewById(R.id.tv_item_customer_schedule_tick);
            mTvDate = (TextView) view.findViewById(R.id.tv_item_customer_schedule_session_date);
            mTvIcon = (TextView) view.findViewById(R.id.tv_item_customer_schedule_session_icon);
            mTvTitle = (TextView) view.findViewById(R.id.tv_item_customer_schedule_session_title);
            mTvSubtitle = (TextView) view.findViewById(R.id.tv_item_customer_schedule_session_subtitle);
            mTvDuration = (TextView) view.findViewById(R.id.tv_item_customer_schedule_session_duration);
            mVgSessionsContainer = (ViewGroup) view.findViewById(R.id.la_item_customer_schedule_sessions_container);
            mVDayLine = view.findViewById(R.id.v_item_customer_schedule_day_line);
            mTvLabelH = (TextView) view.findViewById(R.id.tv_item_customer_schedule_h);

        }
    }

    public static class SessionViewHolder extends RecyclerView.ViewHolder {
        public SessionAdapterItem item;
        public final View mView;

        private final ViewGroup mVgHeader;
        private final TextView mTvHeaderTitle;
        private final TextView mTvHeaderSubtitle;
        private final Button mBtCollapse;
        private final ViewGroup mVgSlots;

        public SessionViewHolder(View view) {
            super(view);
            mView = view;

            mVgHeader = (ViewGroup) view.findViewById(R.id.la_customer_schedule_sessions_header);
            mVgSlots = (ViewGroup) view.findViewById(R.id.la_customer_schedule_sessions_slots);
            mTvHeaderTitle = (TextView) view.findViewById(R.id.tv_customer_schedule_sessions_title);
            mTvHeaderSubtitle = (TextView) view.findViewById(R.id.tv_customer_schedule_sessions_subtitle);
            mBtCollapse = (Button) view.findViewById(R.id.bt_customer_schedule_sessions_collapse);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public SessionAdapterItem item;
        public final View mView;

        public TextView mTvTitle;
        public ViewGroup mVgToday;
        public CustomTextView mTvTick;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;

            mTvTitle = (TextView) view.findViewById(R.id.tv_customer_schedule_sessions_day);
            mVgToday = (ViewGroup) view.findViewById(R.id.vg_customer_schedule_sessions_today);
            mTvTick = (CustomTextView) view.findViewById(R.id.tv_item_customer_schedule_tick);
        }
    }

    /**
     * One row of the schedule: header rows set `day`, and session rows set `session`. `lineColor`
     * colours each slot's day line.
     */
    public static class SessionAdapterItem {
        public Session session;
        public String day;
        public List<Session.Conflict> conflicts;
        public int lineColor;
        public int hColor;
        public boolean conflict;
        public boolean holidays;
        public boolean closed;
    }

}
