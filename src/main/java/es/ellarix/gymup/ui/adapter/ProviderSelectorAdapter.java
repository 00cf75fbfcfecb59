/*
 * Shows providers as rows of names in a RecyclerView and lets the user toggle them. Selected rows
 * get the principal color as background with white text, and unselected rows get white with slate
 * text. A tap flips the provider's own selected flag, redraws every row, then passes that provider
 * to the listener. Taps do nothing when the listener is null. The adapter keeps the caller's list
 * by reference, so selection changes are written into the caller's Provider objects.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Provider;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class ProviderSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Provider> mValues;
    private final OnProviderSelectorListener mListener;

    public ProviderSelectorAdapter(List<Provider> items, OnProviderSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public Provider getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_business, parent, false);
        return new ProviderSelectorAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mItem = mValues.get(position);

        final Provider provider = mValues.get(position);
        viewHolder.mTvName.setText(provider.name);

        if (provider.selected) {
            viewHolder.mTvName.setBackgroundColor(ContextResourceHelper.getPrincipalColor(viewHolder.itemView.getContext()));
            // 0xffffffff is opaque white in ARGB form.
            viewHolder.mTvName.setTextColor(0xffffffff);
        } else {
            viewHolder.mTvName.setBackgroundColor(0xffffffff);
            viewHolder.mTvName.setTextColor(viewHolder.itemView.getContext().getResources().getColor(R.color.slate));
        }

        // The click handler reads viewHolder.mItem when the tap happens, so after recycling it
        // acts on whichever provider was bound last.
        holder.itemView.setOnClickListener(v -> {
            if (null != mListener) {
                // The flag is flipped before notifyDataSetChanged so the rebind shows the new
                // colors. No other provider's flag is cleared, so several can be selected at once.
                viewHolder.mItem.selected = !viewHolder.mItem.selected;
                notifyDataSetChanged();
                mListener.onItemSelected(viewHolder.mItem);
            }
        });
    }

    /**
     * The new list is kept by reference, not copied. It must not be null, because getItemCount
     * calls size on it.
     */
    public void setList(List<Provider> list) {
        mValues = list;
        notifyDataSetChanged();
}

    @Override
    public int getItemCount() {
            return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;

        public Provider mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_name);
        }
    }
}
