/*
 * Shows the participants of a group session check list, one row per participant with the name and
 * an overlay whose tint and icon reflect attendance. onBindViewHolder picks one of three states
 * from each participant's attendee and delay flags. A tap on the row passes the participant to the
 * listener when one is set. setList refills the list given to the constructor in place.
 */
package es.ellarix.gymup.ui.adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.RoundedImageView;

import java.util.List;

/**
 * Participants of a group session check list
 */
public class GroupSessionCheckListUserAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object as the one passed to the constructor, and setList modifies it
     * directly.
     */
    private final List<Summon.SummonedGroupSessionParticipant.Participant> mValues;
    private final OnGroupSessionCheckListSelectorListener mListener;

    public GroupSessionCheckListUserAdapter(List<Summon.SummonedGroupSessionParticipant.Participant> items,
                                            OnGroupSessionCheckListSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public Summon.SummonedGroupSessionParticipant.Participant getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gs_check_list_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.mItem = mValues.get(position);
        // Every bound row is put in the selected state, whatever the participant's status.
        holder.itemView.setSelected(true);

        final Summon.SummonedGroupSessionParticipant.Participant item = mValues.get(position);

        viewHolder.mTvName.setText(item.fullname);

        // Image background and icon (checked/unchecked) is updated on each bind
        viewHolder.mIvOverlay.setVisibility(View.VISIBLE);
        viewHolder.mTvTick.setVisibility(View.VISIBLE);
        // Attendee
        if (item.attendee) {
            // With delay
            if (item.delay) {
                // A late attendee gets a fixed tint and the clock icon. The icon's resource string
                // is parsed as HTML before being set as text.
                viewHolder.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorStateList(
                        Color.parseColor("#FF714D")));
                viewHolder.mTvTick.setText(Html.fromHtml(
                        viewHolder.itemView.getContext().getString(R.string.room_app_icon_clock)));
            }
            // On time
            else {
                // An attendee on time gets a different fixed tint and the tick icon.
                viewHolder.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorStateList(
                        Color.parseColor("#3ACCAF")));
                viewHolder.mTvTick.setText(Html.fromHtml(
                        viewHolder.itemView.getContext().getString(R.string.room_app_icon_tick)));
            }
        }
        // No attendee
        else {
            // Non-attendees always get the close icon, because the delay flag is read only for
            // attendees.
            viewHolder.mIvOverlay.setBackgroundTintList(ContextResourceHelper.getColorStateList(
                    Color.parseColor("#F6676B")));
            viewHolder.mTvTick.setText(Html.fromHtml(
                    viewHolder.itemView.getContext().getString(R.string.app_room_icon_close)));
        }

        viewHolder.mView.setOnClickListener(v -> {
            // The listener may be null, in which case taps are ignored.
            if (null != mListener) {
                mListener.onItemSelected(item);
            }
        });
    }

    public void setList(List<Summon.SummonedGroupSessionParticipant.Participant> newItems) {
        // Passing the adapter's own list skips the clear so the contents are kept. A null argument
        // leaves the list empty.
        if (mValues != newItems) {
            mValues.clear();
        }
        if (newItems != null && mValues != newItems) {
            mValues.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTick;
        public final ImageView mIvAvatar;
        public final RoundedImageView mIvOverlay;
        public final TextView mTvName;
        public Summon.SummonedGroupSessionParticipant.Participant mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTick = view.findViewById(R.id.tv_item_gs_check_list_user_tick);
            mIvAvatar = view.findViewById(R.id.iv_item_gs_check_list_user_avatar);
            mIvOverlay = view.findViewById(R.id.iv_item_gs_check_list_user_overlay);
            mTvName = view.findViewById(R.id.tv_item_gs_check_list_user_name);
        }
    }
}
