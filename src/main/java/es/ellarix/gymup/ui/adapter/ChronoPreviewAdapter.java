/*
 * Shows a preview list of chrono rounds in a RecyclerView, with one summary header row placed
 * before one row per round. Adapter positions are shifted by one: position 0 is always the header
 * and position p shows the round at list index p - 1, so getItemCount, getItemViewType and
 * onBindViewHolder must all keep the same offset. The header shows the round count and the sum of
 * every round's total time. Round rows show each phase time and report a tap through the listener.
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

import java.util.List;

public class ChronoPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnChronoRoundPreviewSelectedListener mListener;
    /**
     * Held by reference, not copied; setList swaps in a new list, and the header totals are
     * recomputed from whichever list is held each time the header is bound.
     */
    private List<ChronoRound> mValues;

    public ChronoPreviewAdapter(List<ChronoRound> items, OnChronoRoundPreviewSelectedListener listener) {
        mValues = items;
        mListener = listener;
    }

    public ChronoRound getItem(int index) {
        return mValues.get(index);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is returned by getItemViewType for position 0 only; any other value builds a
        // round row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chrono_preview_header, parent, false);
            return new HeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chrono_preview_round, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            HeaderViewHolder vhh = (HeaderViewHolder) holder;
            vhh.mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));
            // The count excludes the header row, so an empty list still shows a header reading 0
            // rounds.
            vhh.mTvRounds.setText(String.valueOf(mValues.size()));
            // Summed over all rounds on every header bind, e.g. rounds with total times of 90 and
            // 60 give 150; the sum is then passed as the first ChronoRound constructor argument,
            // with the other two zero, and that round's formatter renders it.
            long totalTime = 0;
            for (ChronoRound c : mValues) {
                totalTime += c.getTotalTime();
            }
            vhh.mTvTime.setText(new ChronoRound(totalTime, 0L, 0L).getFormattedTotalTime());
            vhh.mTvReadyNow.setTextColor(ContextResourceHelper.getPrincipalColor(vhh.itemView.getContext()));
        }
        else {
            ViewHolder vh = (ViewHolder) holder;
            // Subtracts one for the header: position 1 binds list index 0.
            vh.mItem = mValues.get(position - 1);

            vh.mTvExerciseTime.setText(vh.mItem.getFormattedExerciseTime());
            vh.mTvRestTime.setText(vh.mItem.getFormattedRestTime());
            vh.mTvPreparingTime.setText(vh.mItem.getFormattedPreparingTime());
            vh.mTvTime.setText(vh.mItem.getFormattedTotalTime());

            vh.mTvLabel.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));
            // The adapter position, not the list index, fills the label, so the first round is
            // numbered 1 rather than 0.
            vh.mTvLabel.setText(String.format(vh.itemView.getContext().getString(R.string.round_idx), position));

            // The lambda reads vh.mItem at click time, so a recycled holder reports the round it
            // was bound to last; with no listener the tap is ignored.
            vh.mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.onItemSelected(vh.mItem);
                }
            });
        }
    }

    public void setList(List<ChronoRound> list) {
        mValues = list;
        // Refreshes every row, including the header totals, because both the count and the sum may
        // change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // E.g. three rounds give four rows.
        return mValues.size() + 1; // +1 Header
    }

    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return 0; // Header
        }

        return 1; // Round
    }

    /**
     * Holds the header views, looked up once when the row is inflated.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTitle;
        public final TextView mTvRounds;
        public final TextView mTvTime;
        public final TextView mTvReadyNow;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvTitle = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_header_title);
            mTvRounds = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_header_total_rounds);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_header_total_time);
            mTvReadyNow = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_header_ready_now);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvLabel;
        public final TextView mTvRestTime;
        public final TextView mTvExerciseTime;
        public final TextView mTvPreparingTime;
        public final TextView mTvTime;
        public ChronoRound mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvLabel = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_round_label);
            mTvRestTime = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_round_rest_time);
            mTvExerciseTime = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_round_exercise_time);
            mTvPreparingTime = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_round_preparing_time);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_item_chrono_preview_round_time);
        }
    }

}
