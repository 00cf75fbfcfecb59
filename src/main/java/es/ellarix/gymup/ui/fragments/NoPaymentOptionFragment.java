/*
 * Lets the user pick how to pay for the concept and price in a PaymentInfo, confirms their
 * identity, then opens the payment page in a web dialog. The factory stores the listener, the
 * payment data and an accent color. onCreateView builds the header and buttons, and onViewCreated
 * fills the list with one option for each non-empty payment URL. The pay button runs authenticate,
 * which either shows a biometric prompt or falls back to requestPin, and both success paths end in
 * payOrder. The listener is cleared after its first callback, so the host hears onPaymentDone or
 * onClose at most once.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.PaymentOptionSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are set directly by newInstance rather than through a Bundle, and onCreateView first asks
 * closedAfterProcessEnd whether mPaymentInfo can still be used.
 */
public class NoPaymentOptionFragment extends BaseDialogFragment {
    /**
     * onPaymentDone follows a successful web payment, and onClose follows any other way this
     * dialog goes away.
     */
    public interface NoPaymentOptionFragmentListener {
        void onClose(NoPaymentOptionFragment d);

        void onPaymentDone(NoPaymentOptionFragment d);
    }

    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private RecyclerView mRvPaymentOptions;
    private CustomButton mBtPay;
    private CustomButton mBtCancel;
    private PaymentOptionSelectorAdapter mAdapter;
    private PaymentInfo mPaymentInfo;
    /**
     * Package-private, set only by newInstance and set to null after the first callback, which is
     * what keeps the host from being notified twice.
     */
    NoPaymentOptionFragmentListener mListener;
    /**
     * Resolved ARGB color, applied to the title text.
     */
    private int mColor;
    /**
     * Stays null until the user taps an option, and the pay button stays disabled until then, so
     * payOrder can read it.
     */
    private PaymentInfo.PaymentOption mSelectedPaymentOption = null;
    private SharedPreferences sharedPreferences;
    /**
     * Set to false just before the web dialog opens and set to true by each of its close
     * callbacks, so the delayed task in payOrder knows whether to add the mock fragment.
     */
    private boolean mWebDialogClosed = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NoPaymentOptionFragment.
     */
    public static NoPaymentOptionFragment newInstance(PaymentInfo pc, String color, NoPaymentOptionFragmentListener listener) {
        NoPaymentOptionFragment fragment = new NoPaymentOptionFragment();
        fragment.mListener = listener;
        fragment.mPaymentInfo = pc;
        // A null or empty string uses the principal color, and otherwise Color.parseColor is used;
        // for example "#FF0000" gives 0xFFFF0000. Text that parseColor cannot read throws
        // IllegalArgumentException.
        fragment.mColor = TextUtils.isEmpty(color)
                ? ContextResourceHelper.getPrincipalColor(App.getInstance())
                : Color.parseColor(color);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning no view skips the layout, and the framework then does not call onViewCreated,
        // so the option list is never built.
        if (closedAfterProcessEnd(mPaymentInfo))
            return null;
        View v = inflater.inflate(R.layout.fragment_no_payment_option, container, false);
        int color = mColor;
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(v1 -> {
            closeAndResetListener();
        });

        mRvPaymentOptions = (RecyclerView) v.findViewById(R.id.rv_payment_methods);
        mBtPay = (CustomButton) v.findViewById(R.id.bt_no_payment_option_pay);
        mBtCancel = (CustomButton) v.findViewById(R.id.bt_no_payment_option_cancel);
        mBtCancel.setOnClickListener(v1 -> {
            closeAndResetListener();
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        // Disabled until a list selection enables it, which guarantees that mSelectedPaymentOption
        // is set when payment starts.
        mBtPay.setEnabled(false);
        mBtPay.setOnClickListener(v12 -> authenticate());
        ContextResourceHelper.prepareCustomButton(getContext(), mBtCancel);

        mTvTitle = (CustomTextView) v.findViewById(R.id.tv_no_payment_option_title);
        mTvSubtitle = (CustomTextView) v.findViewById(R.id.tv_no_payment_option_text);

        mTvTitle.setTextColor(color);
        // The price gets two decimals and a euro sign, so 12.5 becomes "12.50€", with the
        // separator taken from the default locale. The same concept and price strings are passed
        // to getSpannableString as the parts to mark inside the sentence.
        String text = String.format(getString(R.string.select_payment_method_text),
                mPaymentInfo.concept, String.format("%.2f€", mPaymentInfo.price));

        SpannableString spanText = ContextResourceHelper.getSpannableString(getContext(), text, new String[]{
                mPaymentInfo.concept, String.format("%.2f€", mPaymentInfo.price)
        });
        mTvSubtitle.setText(spanText);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

        // The adapter is attached later, in onViewCreated.
        mRvPaymentOptions.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRvPaymentOptions.setHasFixedSize(false);
        mRvPaymentOptions.setNestedScrollingEnabled(false);
        mRvPaymentOptions.setItemViewCacheSize(5);
        return v;
    }

    /**
     * Reached from the cancel icon, the cancel button, onDismiss and the web dialog's failure
     * paths. Only the first call that finds a listener does anything, and it skips onClose once
     * mPaymentDone is true.
     */
    private void closeAndResetListener() {
        if (getParentFragmentManager() != null && mListener != null) {
            if (mPaymentDone == false)
                mListener.onClose(this);
            mListener = null;
        }
    }

    //region Biometrics
    private BiometricManager mBiometricManager;
    /**
     * True while a prompt started here is pending, and the success callback only pays while it is
     * still true.
     */
    private boolean mBiometricAuthInProgress;
    /**
     * Guards the check and the payOrder call in the success callback.
     */
    private final Object lock = new Object();

    /**
     * Any device without supported hardware, without a supported SDK, or without an enrolled
     * fingerprint falls back to PIN entry. For example, a phone with a sensor but no fingerprints
     * gets false from isFingerprintAvailable and goes to requestPin.
     */
    private void authenticate() {
        boolean isHwSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean isSdkVersionSupported = BiometricUtils.isSdkVersionSupported();
        boolean isFingerprintAvailable = BiometricUtils.isFingerprintAvailable(getContext());
        if (!isHwSupported || !isSdkVersionSupported) {
            requestPin();
            return;
        }

        if (!isHwSupported || !isFingerprintAvailable) {
            requestPin();
            return;
        }

        mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build();

        // Set before the prompt starts so that callbacks arriving at any time see it.
        mBiometricAuthInProgress = true;
        mBiometricManager.authenticate(new BiometricCallback() {
            @Override
            public void onSdkVersionNotSupported() {
                mBiometricAuthInProgress = false;
            }

            @Override
            public void onBiometricAuthenticationNotSupported() {
                mBiometricAuthInProgress = false;
            }

            @Override
            public void onBiometricAuthenticationNotAvailable() {
                mBiometricAuthInProgress = false;
                // The getView checks keep toasts from being shown once this fragment's view is
                // gone.
                if (getView() != null) {
                    Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBiometricAuthenticationPermissionNotGranted() {
                mBiometricAuthInProgress = false;
                if (getView() != null) {
                    Toast.makeText(getContext(), "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBiometricAuthenticationInternalError(String error) {
                if (getView() != null)
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
            }

            // The in-progress flag is left set, so a later successful attempt in the same prompt
            // still reaches payOrder.
            @Override
            public void onAuthenticationFailed() {
                if (getView() != null) {
                    Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAuthenticationCancelled() {
                mBiometricAuthInProgress = false;
            }

            @Override
            public void onAuthenticationSuccessful() {
                synchronized (lock) {
                    // Pays only if no terminal callback has cleared the flag and the view still
                    // exists, which payOrder needs in order to post its delayed task.
                    if (mBiometricAuthInProgress && getView() != null) {
                        payOrder();
                    }
                }
            }

            // Help messages during scanning are ignored.
            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                mBiometricAuthInProgress = false;
                if (getView() != null) {
                    Toast.makeText(getContext(), "error: " + errString, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //endregion

    private void payOrder() {
        String payOrderActionUrl;
        // If the selected value is the same string object as the literal "SINGLEPAYMENT", the
        // plain card URL is used; otherwise the pay-and-save URL is used.
        if (mSelectedPaymentOption.value == "SINGLEPAYMENT") {
            payOrderActionUrl = mPaymentInfo.pay_with_card_url;
        } else {
            payOrderActionUrl = mPaymentInfo.pay_with_card_and_save_url;
        }
        // Relative URLs are resolved against the payment backend
        if (!payOrderActionUrl.startsWith("http")) {
            payOrderActionUrl = "https://manager.payments.example" + payOrderActionUrl;
        }
        // Each of the three close paths sets mWebDialogClosed and removes the mock fragment. Only
        // onCloseOK reports a payment.
        WebDialogFragment fragment = WebDialogFragment.newInstance(payOrderActionUrl, new WebDialogFragment.OnWebDialogFragmentListener() {
            @Override
            public void onCloseOK(WebDialogFragment d, Bundle data) {
                if (mListener != null) {
                    // Set before calling the host, so that a dismissal triggered inside
                    // onPaymentDone runs closeAndResetListener without also reporting onClose.
                    mPaymentDone = true;
                    mListener.onPaymentDone(NoPaymentOptionFragment.this);
                }
                mListener = null;
                d.dismiss();
                mWebDialogClosed = true;
                ((MainActivity) getActivity()).removeMockFragment();
            }

            @Override
            public void onCloseKO(WebDialogFragment d, Bundle data) {
                mWebDialogClosed = true;
                ((MainActivity) getActivity()).removeMockFragment();
                // The alert is not cancelable, so the web dialog is only dismissed and the close
                // reported after the user presses accept.
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error realizando el pago")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                d.dismiss();
                                closeAndResetListener();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onClose(WebDialogFragment d) {
                d.dismiss();
                closeAndResetListener();
                mWebDialogClosed = true;
                ((MainActivity) getActivity()).removeMockFragment();
            }
        });
        // The mock fragment is added 1.5 s after the web dialog opens, unless the dialog has closed
        // by then. Each web dialog close path removes it again. The host activity must be a MainActivity.
        mWebDialogClosed = false;
        // Depends on the view existing when payOrder runs, and the task checks the flag only when
        // it fires 1500 ms later.
        getView().postDelayed(() -> {
            if (!mWebDialogClosed) ((MainActivity) getActivity()).addMockFragment();
        }, 1500);
        // Shown on the parent manager with the tag "dialog", the same tag the PIN dialog uses.
        fragment.show(getParentFragmentManager(), "dialog");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Options follow the non-empty URLs. With both URLs present the list holds SINGLEPAYMENT
        // then PAYANDSAVE, and with only the save URL it holds just PAYANDSAVE. With neither, the
        // list is empty and pay stays disabled.
        List<PaymentInfo.PaymentOption> options = new ArrayList<PaymentInfo.PaymentOption>();
        if (!TextUtils.isEmpty(mPaymentInfo.pay_with_card_url)) {
            PaymentInfo.PaymentOption opt = new PaymentInfo.PaymentOption();
            opt.label = getString(R.string.single_payment_bt_text);
            opt.value = "SINGLEPAYMENT";
            options.add(opt);
        }
        if (!TextUtils.isEmpty(mPaymentInfo.pay_with_card_and_save_url)) {
            PaymentInfo.PaymentOption opt = new PaymentInfo.PaymentOption();
            opt.label = getString(R.string.pay_and_save_text);
            opt.value = "PAYANDSAVE";
            options.add(opt);
        }
        mAdapter = new PaymentOptionSelectorAdapter(options, po -> {
            // Matches by value so exactly one option ends up selected, then refreshes every row
            // and enables pay.
            for (PaymentInfo.PaymentOption p : options) {
                if (p.value.equals(po.value)) {
                    p.selected = true;
                    mSelectedPaymentOption = po;
                } else
                    p.selected = false;
            }
            mAdapter.notifyDataSetChanged();
            mBtPay.setEnabled(true);
        });
        mRvPaymentOptions.setAdapter(mAdapter);
    }

    /**
     * PIN fallback for authenticate: a correct PIN goes straight to payOrder, while closing only
     * dismisses the PIN dialog and leaves this one open for another try.
     */
    private void requestPin() {
        UserPinFragment.newInstance(new UserPinFragment.UserPinFragmentListener() {
            @Override
            public void onClose(UserPinFragment d) {
                d.dismiss();
            }

            @Override
            public void onPinOk(UserPinFragment d) {
                d.dismiss();
                payOrder();
            }
        }).show(getParentFragmentManager(), "dialog");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal of this dialog, including the host dismissing it, goes through
        // closeAndResetListener.
        super.onDismiss(dialog);
        closeAndResetListener();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message on a retained instance stops the dialog teardown during
        // view destruction from calling onDismiss and reporting a close.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Set only by a successful web payment and read by closeAndResetListener.
     */
    private boolean mPaymentDone = false;
}
