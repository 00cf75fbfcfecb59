package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.Locale;

/**
 * Dialogo para añadir al carrito una linea libre (concepto, precio sin impuestos y porcentaje de
 * impuestos); el resultado se notifica al AddCartExtraLineListener
 */
public class AddCartExtraLineDialog extends BaseDialogFragment {
    /**
     * Set only by newInstance(); the arguments Bundle stays empty.
     */
    AddCartExtraLineListener mListener;
    private EditText mEtName;
    private EditText mEtPrice;
    private EditText mEtTaxes;
    private TextView mTvTotal;
    private Button mBtOk;
    private double mPrice = 0;
    private double mTaxesPercentage = 0;

    public static AddCartExtraLineDialog newInstance(AddCartExtraLineListener listener) {
        AddCartExtraLineDialog fragment = new AddCartExtraLineDialog();
        fragment.setArguments(new Bundle());
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (closedAfterProcessEnd(mListener))
            return null;
        return inflater.inflate(R.layout.fragment_add_cart_extra_line, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }

    private void bindView(View view) {
        mBtOk = view.findViewById(R.id.bt_ok);
        Button btCancel = view.findViewById(R.id.bt_cancel);
        View ivCancelBig = view.findViewById(R.id.iv_cancel_big);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        mEtName = view.findViewById(R.id.et_add_cart_extra_line_name);
        mEtPrice = view.findViewById(R.id.et_add_cart_extra_line_price);
        mEtTaxes = view.findViewById(R.id.et_add_cart_extra_line_taxes);
        mTvTotal = view.findViewById(R.id.tv_add_cart_extra_line_total);

        // Prices take two decimals; the taxes percentage goes from 0 to 100.
        mEtPrice.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, 1000000)});
        mEtTaxes.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, 100)});
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        mBtOk.setBackgroundColor(color);
        tvTitle.setTextColor(color);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshAmount();
            }
        };
        mEtName.addTextChangedListener(watcher);
        mEtPrice.addTextChangedListener(watcher);
        mEtTaxes.addTextChangedListener(watcher);
        refreshAmount();

        mBtOk.setOnClickListener(v -> mListener.onOkClick(AddCartExtraLineDialog.this,
                mEtName.getText().toString().trim(), mPrice, mTaxesPercentage));
        btCancel.setOnClickListener(v -> mListener.onCancelClick(AddCartExtraLineDialog.this));
        ivCancelBig.setOnClickListener(v -> mListener.onCancelClick(AddCartExtraLineDialog.this));
    }

    /**
     * Reads the fields, shows the line total with taxes and enables OK once the line has a
     * concept and a price above 0. Empty or unreadable numbers count as 0.
     */
    private void refreshAmount() {
        mPrice = parse(mEtPrice.getText().toString());
        mTaxesPercentage = parse(mEtTaxes.getText().toString());
        // For example, price 10 and 21% give "12.10€".
        mTvTotal.setText(String.format(Locale.US, "%.2f\u20ac", mPrice * (100 + mTaxesPercentage) / 100));
        mBtOk.setEnabled(mEtName.getText().toString().trim().length() > 0 && mPrice > 0);
    }

    private static double parse(String value) {
        try {
            return value.length() > 0 ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public interface AddCartExtraLineListener {
        void onOkClick(AddCartExtraLineDialog dialog, String productName, double price, double taxesPercentage);
        void onCancelClick(AddCartExtraLineDialog dialog);
    }
}
