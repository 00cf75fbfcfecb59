/*
 * Shows businesses as a single-choice list in a RecyclerView. A tap clears every business's
 * selected flag, sets it on the tapped one and redraws the whole list so the highlight moves. The
 * listener is told after that. setList replaces the contents.
 */
package es.ellarix.gymup.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class BusinessSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself; setList empties and refills it.
     */
    private final List<Business> mValues;
    private final OnBusinessSelectorListener mListener;

    public BusinessSelectorAdapter(List<Business> items, OnBusinessSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public Business getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_business, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mItem = mValues.get(position);

        Business business = mValues.get(position);
        viewHolder.mTvName.setText(business.name);
        // The name view itself carries the highlight: the principal color with white text when
        // selected, and white with slate text otherwise.
        if (business.selected) {
            viewHolder.mTvName.setBackgroundColor(ContextResourceHelper.getPrincipalColor(viewHolder.itemView.getContext()));
            viewHolder.mTvName.setTextColor(Color.WHITE);
        } else {
            viewHolder.mTvName.setBackgroundColor(Color.WHITE);
            viewHolder.mTvName.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.slate));
        }

        viewHolder.mView.setOnClickListener(v -> {
            // With no listener a tap changes nothing, not even the selection.
            if (null != mListener) {
                for (Business other : mValues)
                    other.selected = false;

                viewHolder.mItem.selected = true;
                // A full refresh is needed because the previously selected row may be anywhere in
                // the list.
                notifyDataSetChanged();

                mListener.onItemSelected(viewHolder.mItem);
            }
        });
    }

    public void setList(List<Business> list) {
        // Passing the adapter's own list keeps its contents and null clears it; in both cases the
        // rows are redrawn.
        if (mValues != list)
            mValues.clear();
        if (list != null && mValues != list)
            mValues.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public Business mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_name);
        }
    }
}
