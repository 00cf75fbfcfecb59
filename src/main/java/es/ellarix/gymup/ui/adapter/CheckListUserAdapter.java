/*
 * Shows a session's bookings as a list of users. Tapping a row flips that booking's selected flag,
 * redraws the list to show or hide the overlay and tick, and reports the booking to the listener
 * if one is set. The list object given to the constructor is kept for the adapter's life, and
 * setList empties and refills it in place, so that list must be mutable.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;

import java.util.List;

public class CheckListUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object passed to the constructor. setList clears and refills it, so
     * those changes also reach whoever else holds it.
     */
    private final List<Session.Bookings.Data> mValues;
    private final OnCheckListSelectorListener mListener;

    public Session.Bookings.Data getItem(int position) {
        return mValues.get(position);
    }

    public CheckListUserAdapter(List<Session.Bookings.Data> items, OnCheckListSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_check_list_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = ((ViewHolder) holder);
        // The booking fetched here and in the next lines is the same object, so flipping
        // mItem.selected changes the booking reported to the listener.
        viewHolder.mItem = mValues.get(position);

        holder.itemView.setSelected(true);

        final Session.Bookings.Data booking = mValues.get(position);

        // The overlay and tick both follow booking.selected, so every rebind reflects the current
        // toggle state.
        viewHolder.mIvOverlay.setVisibility(booking.selected ? View.VISIBLE : View.GONE);
        viewHolder.mTvTick.setVisibility(booking.selected ? View.VISIBLE : View.GONE);
        viewHolder.mTvEmail.setText(booking.user.email);
        viewHolder.mTvName.setText(booking.user.fullname);

        // The flag is flipped before the full redraw and before the listener call, so the listener
        // sees the new state. A null listener only skips the report.
        viewHolder.mView.setOnClickListener(view -> {
            viewHolder.mItem.selected = !viewHolder.mItem.selected;
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onItemSelected(booking);
            }
        });
    }

    /**
     * With a different list, the contents are cleared and refilled from it; a null list leaves the
     * adapter empty. When the same list is passed again, nothing is cleared and only a redraw
     * happens.
     */
    public void setList(List<Session.Bookings.Data> list) {
        if (mValues != list) {
            mValues.clear();
        }
        if (null != list && mValues != list) {
            mValues.addAll(list);
        }
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * mItem is reassigned on each bind, so the click listener always toggles the booking now
     * shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Session.Bookings.Data mItem;
        public final ImageView mIvAvatar;
        public final ImageView mIvOverlay;
        public final TextView mTvName;
        public final TextView mTvEmail;
        public final TextView mTvTick;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTick = mView.findViewById(R.id.tv_item_check_list_user_tick);
            mIvAvatar = mView.findViewById(R.id.iv_item_check_list_user_avatar);
            mIvOverlay = mView.findViewById(R.id.iv_item_check_list_user_overlay);
            mTvEmail = mView.findViewById(R.id.tv_item_check_list_user_email);
            mTvName = mView.findViewById(R.id.tv_item_check_list_user_name);
        }

    }
}
