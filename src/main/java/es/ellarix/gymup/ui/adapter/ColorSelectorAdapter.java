/*
 * Lists selectable colours as swatches in a RecyclerView, each painted from its hex string, with a
 * tick shown when its selected flag is set. A tap marks the colour as selected, shows its tick at
 * once and passes it to the listener.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Color;

import java.util.List;

public class ColorSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnColorSelectorListener mListener;
    /**
     * Final, so setList edits this list in place instead of replacing it; the list passed to the
     * constructor is the one modified.
     */
    private final List<Color> mValues;

    public ColorSelectorAdapter(List<Color> items, OnColorSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public Color getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.mItem = mValues.get(position);
        Color color = mValues.get(position);
        // Visibility is set in both branches because a recycled holder keeps the state of the item
        // it showed last.
        if (vh.mItem.selected) {
            vh.mTvTick.setVisibility(View.VISIBLE);
        } else {
            vh.mTvTick.setVisibility(View.GONE);
        }
        // Color.parseColor throws IllegalArgumentException if the hex string is not in a form it
        // accepts, such as #RRGGBB.
        vh.mVBg.setBackgroundColor(android.graphics.Color.parseColor(color.hex));
        vh.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Updates only the model flag and this row's tick, without a rebind; nothing
                // happens at all when no listener is set.
                vh.mItem.selected = true;
                vh.mTvTick.setVisibility(View.VISIBLE);
                mListener.onItemSelected(vh.mItem);
            }
        });
    }

    public void setList(List<Color> list) {
        // A null list leaves the adapter empty, since clearing still runs and nothing is added.
        if (mValues != list) {
            mValues.clear();
        }

        // The same list is already held; adding it again would duplicate its items
        if (list != null && mValues != list) {
            mValues.addAll(list);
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
        public final View mVBg;
        public Color mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvTick = (TextView) itemView.findViewById(R.id.tv_tick);
            mVBg = itemView.findViewById(R.id.v_bg);
        }
    }

}
