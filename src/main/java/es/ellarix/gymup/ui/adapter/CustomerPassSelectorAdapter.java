/*
 * Shows customer passes as a list of buttons, one per row, each marked selected from the pass's
 * own `selected` flag. Colours follow that state. Tapping a button sets the tapped pass's flag to
 * true and hands the pass to the listener. The adapter changes no other pass and does not redraw
 * after a tap, so refreshing the rows is left to the listener or to a later `setList` call.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.CustomerPass;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.List;

public class CustomerPassSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so `setList` clears and refills the very list the caller
     * passed to the constructor.
     */
    private final List<CustomerPass> mValues;
    private final OnCustomerPassSelectorListener mListener;

    public CustomerPassSelectorAdapter(List<CustomerPass> items, OnCustomerPassSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }
    public CustomerPass getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_method_selector, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, int position) {
        ViewHolder holder = ((ViewHolder) holder_);

        // The view holder keeps the bound pass so the click handler below updates the pass
        // currently shown, not the one the recycled view first displayed.
        holder.mItem = mValues.get(position);
        CustomerPass customerPass = mValues.get(position);

        Context context = holder_.itemView.getContext();

        // The button's selected state drives both colour lists built below, so it must be set from
        // the pass's flag on every bind.
        holder.mBtPayment.setSelected(holder.mItem.selected);
        holder.mBtPayment.setText(holder.mItem.name);

        // A `ColorStateList` uses the first state set that matches, and the empty set matches
        // every view, so `state_selected` must come first. Selected buttons get the principal
        // colour with white text; the rest get white with the unselected text colour.
        final int[][] states = new int[][] { new int[] { android.R.attr.state_selected}, new int[] {} };
        final int[] colors = new int[] { ContextResourceHelper.getPrincipalColor(context), ContextCompat.getColor(context, R.color.white)  };
        final int[][] states_text = new int[][] { new int[] { android.R.attr.state_selected}, new int[] {} };
        final int[] colors_text = new int[] { ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.unselected_item_text_color) };
        ColorStateList stateList = new ColorStateList(states, colors);
        ColorStateList stateList_text = new ColorStateList(states_text, colors_text);
        holder.mBtPayment.setBackgroundTintList(stateList);
        holder.mBtPayment.setTextColor(stateList_text);

        // With no listener, a tap does nothing at all, not even setting the pass's flag.
        holder.mBtPayment.setOnClickListener(v -> {
            if (null != mListener) {
                holder.mItem.selected = true;
                mListener.onItemSelected(holder.mItem);
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
            }
        });
    }

    /**
     * Passing the adapter's own list skips both the clear and the add, since clearing would empty
     * the source too. A null list leaves the adapter empty.
     */
    public void setList(List<CustomerPass> passes) {
        if(mValues != passes){
            mValues.clear();
        }
        if(passes != null && mValues != passes){
            mValues.addAll(passes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public CustomerPass mItem;
        public final View mView;

        public final CustomButton mBtPayment;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mBtPayment = (CustomButton) view.findViewById(R.id.bt_item_payment_method);
        }
    }
}
