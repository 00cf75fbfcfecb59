/*
 * Shows a product's name, its line total (quantity times unit price) and an editable discount
 * percentage, and recalculates the discounted total on every edit. OK hands the last parsed
 * percentage to the listener. Both cancel controls report a cancel, and so does a dismissal while
 * a parent fragment is present. newInstance puts its values straight into fields, so an instance
 * rebuilt by the system has no listener and closes itself before bindView runs. bindView must look
 * up the views before refreshAmountText writes to mTvFinalPrice.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.Locale;

/**
 * Dialogo para aplicar un porcentaje de descuento a una linea de pedido; el resultado se notifica al ApplyOrderLineDiscountListener
 */

public class ApplyOrderLineDiscountDialog extends BaseDialogFragment {
    /**
     * Receives the OK and cancel callbacks; it is set only by newInstance, so it is null in an
     * instance the system recreated.
     */
    ApplyOrderLineDiscountListener mListener;
    TextView mTvTitle, mTvFinalPrice, mTvPrice;

    TextView mTvName;

    Button mBtCancel;

    Button mBtOk;

    ImageView mIvCancelBig;
    private EditText mEtPercentage;
    private int mQuantity;
    private double mPrice;
    /**
     * Starts as the discount already applied and then follows the text field; an empty field
     * counts as 0.
     */
    private double mPercentage = 0;
    private String mProductName;
    TextView mTvHighLighted;

    /**
     * actualDiscount pre-fills the percentage field; qty and price only feed the two displayed
     * totals.
     */
    public static ApplyOrderLineDiscountDialog newInstance(ApplyOrderLineDiscountListener listener, int qty, double price, String productName, double actualDiscount) {
        ApplyOrderLineDiscountDialog fragment = new ApplyOrderLineDiscountDialog();
        Bundle args = new Bundle();
        fragment.mQuantity = qty;
        fragment.mPrice = price;
        fragment.mProductName = productName;
        fragment.mPercentage = actualDiscount;
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_percentage, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once the view is up: onDismiss reads it to hide the keyboard.
        if (closedAfterProcessEnd(mListener))
            return;
        bindView(view);
    }

    private void bindView(View view) {

        mBtOk = (Button) view.findViewById(R.id.bt_ok);
        mBtCancel = (Button) view.findViewById(R.id.bt_cancel);
        mIvCancelBig = (ImageView) view.findViewById(R.id.iv_cancel_big);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvName = (TextView) view.findViewById(R.id.tv_name);
        mTvPrice = (TextView) view.findViewById(R.id.tv_price);
        mTvFinalPrice = (TextView) view.findViewById(R.id.tv_final_price);
        mIvCancelBig = (ImageView) view.findViewById(R.id.iv_cancel_big);
        mTvHighLighted = (TextView) view.findViewById(R.id.tv_message_highlighted);
        mEtPercentage = (EditText) view.findViewById(R.id.et_percentage);

        // MoneyValueFilter from CreateExpenseFragment is given the bounds 0 and 100 for what may
        // be typed.
        mEtPercentage.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0,100)});
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        mBtOk.setBackgroundColor(color);
        mTvTitle.setTextColor(color);

        // Only a positive discount is written into the field; 0 or less leaves it empty.
        String discountPercentageS = "";
        if (mPercentage > 0) {
            // Locale.US forces a dot as the decimal separator, which Double.parseDouble in the
            // watcher can read back.
            discountPercentageS =  String.format(Locale.US,"%.2f",mPercentage);
            String discountPercentageS1 = String.format(Locale.US,"%.1f",mPercentage);
            // Trailing zeros are trimmed: 10.0 gives "10.00", which becomes "10"; 12.5 gives
            // "12.50", which equals "12.5" + "0" and becomes "12.5"; 12.34 stays "12.34".
            if (discountPercentageS.endsWith(".00")) {
                discountPercentageS = discountPercentageS.replace(".00","");
            } else if (discountPercentageS.equals(discountPercentageS1 + "0")){
                discountPercentageS = discountPercentageS1;
            }
        }

        mEtPercentage.setText(discountPercentageS);
        mTvName.setText(mProductName);
        // The undiscounted line total, for example 3 × 4.50 shown as "13.50€".
        mTvPrice.setText(String.format(Locale.US,"%.2f\u20ac", mQuantity * mPrice));
        view.findViewById(R.id.v_line).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mEtPercentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that does not parse, such as a lone ".", throws; the catch then keeps
                    // the previous mPercentage and the displayed total.
                    mPercentage = s.toString().length() > 0 ? Double.parseDouble(s.toString()) : 0;
                    refreshAmountText();
                } catch (Exception e) {

                }
            }
        });

        // Shows the total with the pre-filled discount before the user types anything.
        refreshAmountText();

        // Sends whatever mPercentage holds, which is the last text that parsed or the initial
        // discount.
        mBtOk.setOnClickListener(v -> mListener.onOkClick(ApplyOrderLineDiscountDialog.this, mPercentage));
        mBtCancel.setOnClickListener(v -> mListener.onCancelClick(ApplyOrderLineDiscountDialog.this));
        mIvCancelBig.setOnClickListener(v -> mListener.onCancelClick(ApplyOrderLineDiscountDialog.this));

    }

    private void refreshAmountText() {
        // Worked example: 3 × 4.50 × (100 − 10) / 100 = 12.15, shown as "12.15€".
        mTvFinalPrice.setText(String.format(Locale.US,"%.2f\u20ac", mQuantity * mPrice * (100 - mPercentage) / 100));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, such as back or a tap outside, is reported as a cancel, but only when a
        // parent fragment exists and a listener is set.
        super.onDismiss(dialog);
        hideKeyboard();
        if (getParentFragment() != null && mListener != null) {
            mListener.onCancelClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, the dialog's dismiss message is cleared, so tearing down the
        // view does not trigger the dismiss callback and its cancel report.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    /**
     * Implemented by the opener; every callback receives this dialog so the opener can dismiss it.
     */
    public interface ApplyOrderLineDiscountListener {
        void onCancelClick(ApplyOrderLineDiscountDialog dialog);
        void onOkClick(ApplyOrderLineDiscountDialog dialog, double percentage);
    }
}
