/*
 * Shows payment options as a list of buttons whose colors follow each option's selected flag.
 * onBindViewHolder builds selected and unselected color lists for every row and sends clicks to
 * the listener with the bound option. The adapter never changes selected itself, so a new choice
 * shows only after the data changes and setList or a notify call redraws the rows. setList refills
 * the list given at construction in place, so that list must be mutable.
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
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.List;

public class PaymentOptionSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Final and refilled in place by setList; the constructor keeps the caller's list without
     * copying it.
     */
    private final List<PaymentInfo.PaymentOption> mValues;
    private final OnPaymentOptionSelectorListener mListener;

    public PaymentOptionSelectorAdapter(List<PaymentInfo.PaymentOption> items, OnPaymentOptionSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public PaymentInfo.PaymentOption getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method_selector, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {
        final ViewHolder holder = (ViewHolder) baseHolder;
        holder.mItem = mValues.get(position);
        PaymentInfo.PaymentOption paymentOption = mValues.get(position);
        Context context = holder.itemView.getContext();
        // The selected state decides which entry of the color lists below the button uses.
        holder.mBtPayment.setSelected(holder.mItem.selected);
        holder.mBtPayment.setText(holder.mItem.label);

        // Set different colors for selected and unselected element
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { }  // unselected
        };

        // ColorStateList uses the first state set that matches, and the empty set matches
        // anything. The selected entry must therefore stay first, and index 0 colors pair with the
        // selected state.
        int[] backgroundColors = new int[] {
                ContextResourceHelper.getPrincipalColor(context),
                ContextCompat.getColor(context, R.color.white)
        };

        // Same ordering rule as the background states: the selected entry first, then the empty
        // fallback.
        int[][] textStates = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { }  // unselected
        };

        int[] textColors = new int[] {
                ContextCompat.getColor(context, R.color.white),
                ContextCompat.getColor(context, R.color.unselected_item_text_color),
        };

        ColorStateList buttonTintList = new ColorStateList(states, backgroundColors);
        ColorStateList textTintList = new ColorStateList(textStates, textColors);
        holder.mBtPayment.setBackgroundTintList(buttonTintList);
        holder.mBtPayment.setTextColor(textTintList);

        // Reports the option bound to this holder when clicked; with a null listener the click is
        // ignored.
        holder.mBtPayment.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onItemSelected(holder.mItem);
            }
        });
    }

    /**
     * When given the same list, nothing is cleared or added, because clearing would empty the
     * source before addAll. A different list replaces the contents, for example [C] then [A, B]
     * gives [A, B]. Passing null just empties the list.
     */
    public void setList(List<PaymentInfo.PaymentOption> paymentOptions) {
        if (mValues != paymentOptions) {
            mValues.clear();
        }
        if (paymentOptions != null && mValues != paymentOptions) {
            mValues.addAll(paymentOptions);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the single option button; mItem is refreshed on every bind so clicks report the
     * current option.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CustomButton mBtPayment;
        public PaymentInfo.PaymentOption mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mBtPayment = (CustomButton) view.findViewById(R.id.bt_item_payment_method);
        }

    }
}
