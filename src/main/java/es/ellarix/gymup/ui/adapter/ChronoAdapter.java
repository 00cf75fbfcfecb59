/*
 * Lists chrono rounds under a fixed header row. Position 0 is the header with its add action, and
 * each later position p shows round p − 1 of the list. Taps on the header, on a round or on its
 * delete button are only reported to the listener when one is set; the adapter never changes its
 * list itself, and new data arrives through setList.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.ChronoRound;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.List;

public class ChronoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds only rounds, not the header, so every adapter position is one ahead of its list index.
     */
    private List<ChronoRound> mValues;
    private final OnChronoRoundSelectedListener mListener;

    public ChronoRound getItem(int position) {
        return mValues.get(position);
    }

    public ChronoAdapter(List<ChronoRound> items, OnChronoRoundSelectedListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Code 0 is the header; every other code gets a round layout, matching getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chrono_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chrono_round, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));

            // The add action works only through the listener. Without a listener the tap does
            // nothing.
            headerViewHolder.mVgAdd.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onAddItemClick();
                }
            });

            headerViewHolder.mTvPlus.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));
        } else {

            ViewHolder chronoViewHolder = (ViewHolder) holder;
            // The header takes position 0, so position 1 maps to index 0 and position 3 to index
            // 2.
            chronoViewHolder.mItem = mValues.get(position - 1);

            chronoViewHolder.mTvExerciseTime.setText(chronoViewHolder.mItem.getFormattedExerciseTime());
            chronoViewHolder.mTvRestTime.setText(chronoViewHolder.mItem.getFormattedRestTime());
            chronoViewHolder.mTvPreparingTime.setText(chronoViewHolder.mItem.getFormattedPreparingTime());
            chronoViewHolder.mTvTime.setText(chronoViewHolder.mItem.getFormattedTotalTime());

            chronoViewHolder.mTvLabel.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));
            // The adapter position serves as a 1-based round number: the round at index 0, shown
            // at position 1, is labelled with 1 through the round_idx string.
            chronoViewHolder.mTvLabel.setText(String.format(chronoViewHolder.itemView.getContext().getString(R.string.round_idx), position));

            // Delete only reports the round. The row goes away only if the listener changes the
            // data and calls setList.
            chronoViewHolder.mBtDelete.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemDeleted(chronoViewHolder.mItem);
                }
            });

            // The listeners read mItem when tapped, so a recycled holder reports the round it was
            // last bound to.
            chronoViewHolder.mView.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemSelected(chronoViewHolder.mItem);
                }
            });
        }
    }

    public void setList(List<ChronoRound> list) {
        mValues = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty list still shows one row with the add action.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so this must match the position − 1 offset used when
        // binding rounds.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Lays out one round's preparing, exercise, rest and total times, with a numbered label and a
     * delete button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvRestTime;
        public final TextView mTvExerciseTime;
        public final TextView mTvPreparingTime;
        public final TextView mTvTime;
        public final TextView mTvLabel;
        private final CustomButton mBtDelete;
        public ChronoRound mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvLabel = mView.findViewById(R.id.tv_item_chrono_round_label);
            mTvRestTime = mView.findViewById(R.id.tv_item_chrono_round_rest_time);
            mTvExerciseTime = mView.findViewById(R.id.tv_item_chrono_round_exercise_time);
            mTvPreparingTime = mView.findViewById(R.id.tv_item_chrono_round_preparing_time);
            mTvTime = mView.findViewById(R.id.tv_item_chrono_round_time);
            mBtDelete = mView.findViewById(R.id.bt_item_chrono_round_delete);
        }
    }

    /**
     * The header's title and plus sign take the principal color on each bind, and its add area
     * reports clicks.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mTvTitle;
        public final ViewGroup mVgAdd;
        public final TextView mTvPlus;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = mView.findViewById(R.id.tv_item_chrono_header_title);
            mVgAdd = mView.findViewById(R.id.vg_item_chrono_header_add);
            mTvPlus = mView.findViewById(R.id.tv_item_chrono_header_plus);
        }
    }
}
