/*
 * Drives a dialog where a customer completes an order by choosing a shopping option (euros, points
 * or both), a payment option, an optional stored in-app payment method and a delivery option, then
 * pays. onCreateView builds every selector from in-memory lists, starts an asynchronous fetch of
 * stored payment methods, and wires a camera scanner whose numeric result is looked up on the
 * server as a location. Each selection handler stores its choice in a field and calls
 * checkPaymentButtonEnabled, which enables the pay button only when a complete payment and
 * delivery combination exists. Pressing pay runs fingerprint or PIN authentication, then
 * callOrderConfigure sends the collected fields to the server and reports success through the
 * listener's onOrderDone, sometimes after a web checkout dialog. The cancel icon instead asks the
 * server to cancel the order and then calls the listener's onClose.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.BarcodeFormat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.DeliveryOption;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.PaymentMethod;
import es.ellarix.gymup.model.PaymentOption;
import es.ellarix.gymup.model.ShoppingOption;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is placed directly into fields by newInstance rather than passed through fragment
 * arguments, and the selection fields are filled in later by the click handlers built in
 * onCreateView.
 */
public class CustomerConfigureOrderFragment extends BaseDialogFragment {

    /**
     * The customer id is read from preferences when the fragment is created; the order id
     * identifies the order that doCancel cancels and callOrderConfigure configures.
     */
    private Long mCustomerId, mOrderId;
    /**
     * Receives onClose or onOrderDone; doCancel sets it to null after calling onClose.
     */
    private CustomerConfigureOrderListener mListener;
    /**
     * mPaymentOption is the chosen cash, card or app option; mPaymentMethod, the chosen stored
     * method, is only read when that option is OPTION_APP.
     */
    private PaymentOption mPaymentOption;
    private PaymentMethod mPaymentMethod;
    private List<PaymentOption> mPaymentOptions;
    private TextView mTvTaxesValue, mTvTotalValue, mTvTitle, mTvTotal, mTvTaxes,
    mTvAddress, mTvPaymentMethod, mTvShoppingOption, mTvPaymentMethodArrow, mTvShoppingOptionArrow, mTvTotalEuros, mTvTotalPoints,
    mTvAppPaymentMethod, mTvAppPaymentMethodArrow, mTvDeliveryOption, mTvDeliveryOptionArrow, mTvScanLocation;
    /**
     * Each selector is a header ViewGroup whose click toggles the matching Options container; that
     * Options container's tag holds the button currently marked selected, so the previous choice
     * can be deselected.
     */
    private ViewGroup mVgAddress, mVgShoppingOptionSection, mVgPaymentMethodSection,
    mVgPaymentMethodSelector, mVgPaymentMethodSelectorOptions,
    mVgShoppingOptionSelector, mVgShoppingOptionSelectorOptions,
    mVgAppPaymentMethodSelector, mVgAppPaymentMethodSelectorOptions,
    mVgDeliveryOptionSelector, mVgDeliveryOptionSelectorOptions, mVgScanLocation, mVgScanner;
    private CodeScannerView mScannerView;
    private CustomButton mBtPay, mBtScanLocation;
    private List<PaymentMethod> mPaymentMethods;
    private BiometricManager mBiometricManager;
    /**
     * Monitor taken by onAuthenticationSuccessful around its check of mConfigurePaymentInProgress
     * and its call to callOrderConfigure.
     */
    private final Object lock = new Object();
    /**
     * Shown with two decimals through String.format with the default locale, so 12.5 becomes
     * "12.50€", or "12,50€" where the locale uses a decimal comma.
     */
    private double mTaxes, mTotal;
    private List<ShoppingOption> mShoppingOptions;
    private ShoppingOption mShoppingOption;
    private DeliveryOption mDeliveryOption;
    private List<DeliveryOption> mDeliveryOptions;
    /**
     * mConfigurePaymentInProgress is set just before the fingerprint prompt and must still be true
     * for a successful fingerprint to place the order.
     */
    private boolean mConfigurePaymentInProgress, mPaymentDone = false;
    private CodeScanner mCodeScanner;
    /**
     * Set only by a successful requestLocation; an OPTION_PLACE delivery needs it before the pay
     * button enables.
     */
    private Location mLocation;

    /**
     * Values are copied straight into fields; shoppingOptions must be non-null because
     * onCreateView iterates it to build the shopping selector.
     */
    public static CustomerConfigureOrderFragment newInstance(Long orderId, double total, double taxes, List<ShoppingOption> shoppingOptions, CustomerConfigureOrderListener listener) {
        CustomerConfigureOrderFragment fragment = new CustomerConfigureOrderFragment();
        fragment.mCustomerId = SharedPreferencesHelper.customerId();
        fragment.mListener = listener;
        fragment.mOrderId = orderId;
        fragment.mTotal = total;
        fragment.mTaxes = taxes;
        fragment.mShoppingOptions = shoppingOptions;
        return fragment;
    }


    /**
     * The scanner is configured again on every start because this is also called to retry after an
     * unreadable scan; SINGLE mode yields one result per start, which is why a retry must start
     * the preview again.
     */
    private void startPreview() {
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_EAN_EXTENSION));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        // The scanner container is made visible before the preview starts, and stopPreview hides
        // it again.
        mVgScanner.setVisibility(View.VISIBLE);
        mCodeScanner.startPreview();
    }

    /**
     * Asks the server to cancel the order; whatever comes back, the listener's onClose is called
     * and the listener is cleared.
     */
    private void doCancel() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                // The success, non-success and unparseable branches all do the same thing, so any
                // response that arrives closes the dialog.
                showProgressDialog(false);
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success")) {
                        hideKeyboard();
                        mListener.onClose(CustomerConfigureOrderFragment.this);
                        mListener = null;
                    } else {
                        hideKeyboard();
                        mListener.onClose(CustomerConfigureOrderFragment.this);
                        mListener = null;
                    }
                } catch (Exception e) {
                    hideKeyboard();
                    mListener.onClose(CustomerConfigureOrderFragment.this);
                    mListener = null;
                }
            }

            @Override
            public void requestDidFailed(String error) {
                // A transport failure also closes the dialog, guarding the listener in case it is
                // already null.
                showProgressDialog(false);
                hideKeyboard();
                if (mListener != null) {
                    mListener.onClose(CustomerConfigureOrderFragment.this);
                }
                mListener = null;
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.cancelOrder(mOrderId, null, mCustomerId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true, no view is created and none of the view fields
        // below are assigned.
        if (closedAfterProcessEnd(mShoppingOptions))
            return null;
        View view = inflater.inflate(R.layout.fragment_customer_configure_order, container, false);
        // The loyalty totals block (euros and points) is shown only for businesses with a loyalty
        // system.
        if (SharedPreferencesHelper.customerSelectedBusiness().businessHasLoyaltySystem) {
            view.findViewById(R.id.la_customer_configure_order_loyalty_totals).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.la_customer_configure_order_loyalty_totals).setVisibility(View.GONE);
        }
        // This cancel icon cancels the whole order; the other cancel icon wired further down only
        // closes the scanner.
        view.findViewById(R.id.iv_cancel_big2).setOnClickListener(v -> doCancel());
        mVgShoppingOptionSection = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_shopping_options_section);
        mVgPaymentMethodSection = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_payment_method_section);
        mTvTitle = (TextView) view.findViewById(R.id.tv_customer_configure_order_payment_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTaxesValue = (TextView) view.findViewById(R.id.tv_customer_configure_order_taxes_value);
        mTvTotalValue = (TextView) view.findViewById(R.id.tv_customer_configure_order_total_value);
        mTvTaxes = (TextView) view.findViewById(R.id.tv_customer_configure_order_taxes);
        mTvTotal = (TextView) view.findViewById(R.id.tv_customer_configure_order_total);
        mTvTotal.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTaxes.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // Taxes and total use the values given to newInstance and are not changed by later
        // selections.
        mTvTaxesValue.setText(String.format("%.2f€", mTaxes));
        mTvTotalValue.setText(String.format("%.2f€", mTotal));
        mTvPaymentMethodArrow = (TextView) view.findViewById(R.id.tv_customer_configure_order_payment_method_arrow);
        mTvPaymentMethod = (TextView) view.findViewById(R.id.tv_customer_configure_order_payment_method);
        mVgPaymentMethodSelector = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_payment_method_selector);
        mVgPaymentMethodSelectorOptions = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_payment_method_selector_options);
        mTvShoppingOptionArrow = (TextView) view.findViewById(R.id.tv_customer_configure_order_shopping_option_arrow);
        mTvShoppingOption = (TextView) view.findViewById(R.id.tv_customer_configure_order_shopping_option);
        mVgShoppingOptionSelector = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_shopping_options_selector);
        mVgShoppingOptionSelectorOptions = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_shopping_options_selector_options);
        mTvAppPaymentMethodArrow = (TextView) view.findViewById(R.id.tv_customer_configure_order_app_payment_method_arrow);
        mTvAppPaymentMethod = (TextView) view.findViewById(R.id.tv_customer_configure_order_app_payment_method);
        mVgAppPaymentMethodSelector = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_app_payment_method_selector);
        mVgAppPaymentMethodSelectorOptions = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_app_payment_method_selector_options);
        mTvDeliveryOptionArrow = (TextView) view.findViewById(R.id.tv_customer_configure_order_delivery_arrow);
        mTvDeliveryOption = (TextView) view.findViewById(R.id.tv_customer_configure_order_delivery);
        mVgDeliveryOptionSelector = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_delivery_selector);
        mVgDeliveryOptionSelectorOptions = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_delivery_selector_options);
        mTvScanLocation = (TextView) view.findViewById(R.id.tv_customer_configure_order_scan_location);
        mVgScanLocation = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_scan_location);
        mBtScanLocation = (CustomButton) view.findViewById(R.id.bt_customer_configure_order_scan_location);
        mTvTotalEuros = (TextView) view.findViewById(R.id.tv_customer_configure_order_total_euros_value);
        mTvTotalPoints = (TextView) view.findViewById(R.id.tv_customer_configure_order_total_points_value);
        mTvTotalEuros.setText(String.format("%.2f€", mTotal));
        // Points start at 0 and are replaced, along with the euro total, when a shopping option is
        // picked.
        mTvTotalPoints.setText(String.format("%d Pts.", 0));
        mBtScanLocation.setOnClickListener(v -> {
            startPreview();
        });
        mBtPay = (CustomButton) view.findViewById(R.id.bt_customer_configure_order_pay);
        mBtPay.setOnClickListener(v -> authenticate());
        mTvAddress = (TextView) view.findViewById(R.id.tv_customer_configure_order_address);
        // The address is kept only as this view's text, which is what checkPaymentButtonEnabled
        // tests and what callOrderConfigure sends for home delivery.
        mTvAddress.setOnClickListener(v -> {
            GeocoderTestFragment fragment = GeocoderTestFragment.newInstance(new GeocoderTestFragment.GeocoderListener() {
                @Override
                public void onAddressSet(GeocoderTestFragment b, String s) {
                    mTvAddress.setText(s);
                    b.dismiss();
                    checkPaymentButtonEnabled();
                }

                @Override
                public void onClose(GeocoderTestFragment b) {
                    b.dismiss();
                }
            });
            fragment.show(getParentFragmentManager(), "geo");
        });
        mVgAddress = (ViewGroup) view.findViewById(R.id.la_customer_configure_order_address);
        // The full payment option list has to exist before bindPaymentOptions turns it into
        // buttons further down.
        createPaymentOptions(false);
        // Pick-up is always offered; place and home are added only when the business flags allow
        // them, with ids 1, 2 and 3.
        DeliveryOption deliveryOptionPickUp = new DeliveryOption(getString(R.string.en_mostrador), DeliveryOption.OPTION_PICK_UP, 1L);
        mDeliveryOptions = new ArrayList<>();
        mDeliveryOptions.add(deliveryOptionPickUp);
        if (SharedPreferencesHelper.customerSelectedBusiness().availableForPickUp) {
            DeliveryOption deliveryOptionPlace = new DeliveryOption(getString(R.string.at_place), DeliveryOption.OPTION_PLACE, 2L);
            mDeliveryOptions.add(deliveryOptionPlace);
        }
        if (SharedPreferencesHelper.customerSelectedBusiness().availableForDeliveryHome) {
            DeliveryOption deliveryOptionHome = new DeliveryOption(getString(R.string.to_home), DeliveryOption.OPTION_HOME, 3L);
            mDeliveryOptions.add(deliveryOptionHome);
        }
        // Opening the payment selector collapses the app payment and delivery selectors and resets
        // their arrows, so only one of these three lists is open at a time.
        mVgPaymentMethodSelector.setOnClickListener(v -> {
            mTvAppPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgAppPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            if (mVgPaymentMethodSelectorOptions.getVisibility() == View.GONE) {
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgPaymentMethodSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            }
        });
        // If the list holds a single option, binding clicks it automatically, which sets
        // mPaymentOption.
        bindPaymentOptions();
        mVgShoppingOptionSelector.setOnClickListener(v -> {
            if (mVgShoppingOptionSelectorOptions.getVisibility() == View.GONE) {
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgShoppingOptionSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgShoppingOptionSelectorOptions.setVisibility(View.GONE);
            }
        });
        // The shopping section is shown only if at least one option uses points; otherwise
        // mShoppingOption stays null and callOrderConfigure sends 0 points and a null key.
        boolean showShoppingOptions = false;
        for (int pos = 0; pos < mShoppingOptions.size(); pos++) {
            final ShoppingOption option = mShoppingOptions.get(pos);
            if (ShoppingOption.SHOPPING_OPTION_MONEY_AND_POINTS.equals(option.key) || ShoppingOption.SHOPPING_OPTION_POINTS.equals(option.key)) showShoppingOptions = true;
            // With a null root the attachToRoot flag has no effect, so the inflated item is
            // returned detached and then added to the container by hand.
            View item = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
            CustomButton bt = (CustomButton) item.findViewById(R.id.bt_item_business_selector);
            String text = "";
            // The label names points but not the euro amount: euros 5 with points 100 gives "100
            // PUNTOS + EUROS", points 100 alone gives "100 PUNTOS CLIENTE", and anything else
            // gives "EUROS".
            if (option.euros > 0 && option.points > 0) {
                text = String.format("%d PUNTOS + EUROS", option.points);
            } else if (option.points > 0) {
                text = String.format("%d PUNTOS CLIENTE", option.points);
            } else {
                text = String.format("EUROS");
            }
            bt.setText(text);
            bt.setTag(option);
            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            mVgShoppingOptionSelectorOptions.addView(item);
            // Same selection pattern as the other selectors: deselect the button remembered in the
            // container's tag, mark this one, then remember it.
            bt.setOnClickListener(v -> {
                if (mVgShoppingOptionSelectorOptions.getTag() != null) {
                    Button selected = (Button) mVgShoppingOptionSelectorOptions.getTag();
                    selected.setSelected(false);
                }
                bt.setSelected(true);
                mVgShoppingOptionSelectorOptions.setTag(bt);
                mShoppingOption = (ShoppingOption) v.getTag();
                // The totals block now shows the chosen option's own euros and points instead of
                // the initial total.
                mTvTotalEuros.setText(String.format("%.2f€", mShoppingOption.euros));
                mTvTotalPoints.setText(String.format("%d Pts.", mShoppingOption.points));
                mVgShoppingOptionSelectorOptions.setVisibility(View.GONE);
                String newText = "";
                if (mShoppingOption.euros > 0 && mShoppingOption.points > 0) {
                    newText = String.format("%d PUNTOS + EUROS", mShoppingOption.points);
                } else if (mShoppingOption.points > 0) {
                    newText = String.format("%d PUNTOS CLIENTE", mShoppingOption.points);
                } else {
                    // The extra argument is ignored by the format string, so the label is always
                    // "EUROS".
                    newText = String.format("EUROS", mShoppingOption.euros);
                }
                mTvShoppingOption.setText(newText.toUpperCase());
                mTvShoppingOption.setTextColor(getResources().getColor(R.color.slate, null));
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // Checked before the payment list is rebuilt; when the rebuilt list has one entry,
                // its automatic click checks again with the new payment option.
                checkPaymentButtonEnabled();
                // A points-only option limits payment to cash and hides the payment section; the
                // single cash entry is then auto-selected, so the pay rule still sees a payment.
                // Going back to another option rebuilds the full list but leaves mPaymentOption as
                // it was until the user picks again.
                if (ShoppingOption.SHOPPING_OPTION_POINTS.equals(mShoppingOption.key)) {
                    createPaymentOptions(true);
                    bindPaymentOptions();
                    mVgPaymentMethodSection.setVisibility(View.GONE);
                } else {
                    createPaymentOptions(false);
                    bindPaymentOptions();
                    mVgPaymentMethodSection.setVisibility(View.VISIBLE);
                }
            });
        }
        mVgShoppingOptionSection.setVisibility(showShoppingOptions ? View.VISIBLE : View.GONE);
        // Opening the delivery selector collapses the payment and app payment selectors in the
        // same way.
        mVgDeliveryOptionSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvAppPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgAppPaymentMethodSelectorOptions.setVisibility(View.GONE);
            if (mVgDeliveryOptionSelectorOptions.getVisibility() == View.GONE) {
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgDeliveryOptionSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            }
        });
        for (int pos = 0; pos < mDeliveryOptions.size(); pos++) {
            final DeliveryOption option = mDeliveryOptions.get(pos);
            View item = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
            CustomButton bt = (CustomButton) item.findViewById(R.id.bt_item_business_selector);
            bt.setText(option.name);
            bt.setTag(option);
            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            mVgDeliveryOptionSelectorOptions.addView(item);
            bt.setOnClickListener(v -> {
                if (mVgDeliveryOptionSelectorOptions.getTag() != null) {
                    Button selected = (Button) mVgDeliveryOptionSelectorOptions.getTag();
                    selected.setSelected(false);
                }
                bt.setSelected(true);
                mVgDeliveryOptionSelectorOptions.setTag(bt);
                mDeliveryOption = (DeliveryOption) v.getTag();
                mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
                mTvDeliveryOption.setText(option.name.toUpperCase());
                mTvDeliveryOption.setTextColor(getResources().getColor(R.color.slate, null));
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // Only home delivery shows the address row and only at-place delivery shows the
                // location scan row; the hidden row's data is ignored by checkPaymentButtonEnabled
                // and callOrderConfigure.
                mVgAddress.setVisibility(mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) ? View.VISIBLE : View.GONE);
                mVgScanLocation.setVisibility(mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) ? View.VISIBLE : View.GONE);
                checkPaymentButtonEnabled();
            });
        }
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtScanLocation);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        mVgAppPaymentMethodSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            if (mVgAppPaymentMethodSelectorOptions.getVisibility() == View.GONE) {
                mTvAppPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgAppPaymentMethodSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvAppPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgAppPaymentMethodSelectorOptions.setVisibility(View.GONE);
            }
        });
        // The app method selector stays hidden until OPTION_APP is chosen, and the scan and
        // address rows until a delivery option asks for them.
        mVgAppPaymentMethodSelector.setVisibility(View.GONE);
        mVgScanLocation.setVisibility(View.GONE);
        mVgAddress.setVisibility(View.GONE);
        // Stored payment methods arrive asynchronously and are appended to the app method selector
        // when the response comes.
        requestCards();
        // This icon only closes the scanner and leaves the order dialog open.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            stopPreview();
        });
        mScannerView = view.findViewById(R.id.scanner_view);
        // The scanner is created here, after the scan button listener is set, but before any click
        // can reach startPreview, since clicks run only after this method returns.
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        // The scanned text must parse as a decimal location id: "42" leads to requestLocation(42),
        // while "ABC" throws, shows an error toast and restarts the preview. UI work is moved onto
        // the main thread from the callback.
        mCodeScanner.setDecodeCallback(result -> {
            try {
                Long id = Long.parseLong(result.getText());
                getActivity().runOnUiThread( () -> {
                    requestLocation(id);
                    // The preview is stopped and a confirmation sound played; the MediaPlayer
                    // releases itself once playback completes.
                    mScannerView.post(() -> {
                        stopPreview();
                        MediaPlayer sound = MediaPlayer.create(getContext(), R.raw.access_positive);
                        sound.setVolume(1, 1);
                        sound.start();
                        sound.setOnCompletionListener( mp -> {
                            sound.release();
                        });
                    });
                });
            } catch (Exception e) {
                getView().post(() -> {
                    Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show();
                    startPreview();
                });
            }
        });
        mVgScanner = (ViewGroup) view.findViewById(R.id.la_qr_reader_scanner);
        mVgScanner.setVisibility(View.GONE);
        // No delivery option is chosen yet, so this always leaves the pay button disabled at
        // first.
        checkPaymentButtonEnabled();
        return view;
    }

    /**
     * Rebuilds only the list; the buttons change when bindPaymentOptions runs. Cash is always
     * offered, card only when pointsOnly is false, and app only when pointsOnly is false and the
     * business allows app payments, so a one-entry list arises only in the points-only case.
     */
    public void createPaymentOptions(boolean pointsOnly) {
        mPaymentOptions = new ArrayList<>();
        PaymentOption paymentOptionCash = new PaymentOption(getString(R.string.with_cash), PaymentOption.OPTION_CASH, 1L);
        PaymentOption paymentOptionCard = new PaymentOption(getString(R.string.with_card), PaymentOption.OPTION_CARD, 2L);
        PaymentOption paymentOptionApp = new PaymentOption(getString(R.string.with_app), PaymentOption.OPTION_APP, 3L);
        mPaymentOptions.add(paymentOptionCash);
        if (!pointsOnly) {
            mPaymentOptions.add(paymentOptionCard);
            if (SharedPreferencesHelper.customerSelectedBusiness().businessAllowsAppPayments) {
                mPaymentOptions.add(paymentOptionApp);
            }
        }
    }

    /**
     * Removes the previous buttons before inflating one per option, so it can run again after
     * createPaymentOptions; the container tag may still point at a removed button, which only gets
     * deselected on the next pick.
     */
    public void bindPaymentOptions() {
        mVgPaymentMethodSelectorOptions.removeAllViews();
        for (int pos = 0; pos < mPaymentOptions.size(); pos++) {
            final PaymentOption option = mPaymentOptions.get(pos);
            View item = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
            CustomButton bt = (CustomButton) item.findViewById(R.id.bt_item_business_selector);
            bt.setText(option.name);
            bt.setTag(option);
            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            mVgPaymentMethodSelectorOptions.addView(item);
            bt.setOnClickListener(v -> {
                if (mVgPaymentMethodSelectorOptions.getTag() != null) {
                    Button selected = (Button) mVgPaymentMethodSelectorOptions.getTag();
                    selected.setSelected(false);
                }
                bt.setSelected(true);
                mVgPaymentMethodSelectorOptions.setTag(bt);
                mPaymentOption = (PaymentOption) v.getTag();
                mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
                mTvPaymentMethod.setText(option.name.toUpperCase());
                mTvPaymentMethod.setTextColor(getResources().getColor(R.color.slate, null));
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // The app method selector appears only for OPTION_APP, where a stored method must
                // also be picked before paying.
                mVgAppPaymentMethodSelector.setVisibility(mPaymentOption.key.equals(PaymentOption.OPTION_APP) ? View.VISIBLE : View.GONE);
                checkPaymentButtonEnabled();
            });
            // With exactly one option there is nothing to choose, so its handler runs now and
            // records it as the selection.
            if (mPaymentOptions.size() == 1) bt.performClick();
        }
    }

    /**
     * Looks up a scanned location id; on success the location name replaces the scan prompt, the
     * scanner is hidden and the pay rule is checked again, while an unsuccessful or unparseable
     * reply only shows a toast.
     */
    private void requestLocation(Long locationId) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jo = new JSONObject(response);

                    if (jo.optBoolean("success")) {
                        mLocation = JSONParser.parseLocation(jo.optJSONObject("location"));
                        mTvScanLocation.setText(mLocation.name.toUpperCase());
                        mTvScanLocation.setTextColor(getResources().getColor(R.color.slate));
                        mTvScanLocation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        mVgScanner.setVisibility(View.GONE);
                        checkPaymentButtonEnabled();
                    } else {
                        Toast.makeText(getContext(), R.string.error_get_location, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_get_location, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.getLocation(locationId, mCustomerId, null);
    }

    /**
     * Shared by the close icon and a successful scan: stops the camera and hides the scanner
     * container.
     */
    private void stopPreview() {
        hideKeyboard();
        mCodeScanner.stopPreview();
        mVgScanner.setVisibility(View.GONE);
    }

    /**
     * Expects mPaymentOption and mDeliveryOption to be set, and mPaymentMethod too for OPTION_APP;
     * the pay button only enables when checkPaymentButtonEnabled has found exactly these, and this
     * method is reached only through authentication started by that button.
     */
    private void callOrderConfigure() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success")) {
                        // An empty checkout link means the order is finished at once; otherwise
                        // the link opens in a web dialog, and only its OK result reports
                        // onOrderDone.
                        if (TextUtils.isEmpty(JSONParser.optString(jo, "direct_checkout_link"))) {
                            mListener.onOrderDone(CustomerConfigureOrderFragment.this);
                        } else {
                            WebDialogFragment fragment = WebDialogFragment.newInstance(jo.optString("direct_checkout_link"), new WebDialogFragment.OnWebDialogFragmentListener() {
                                @Override
                                public void onCloseOK(WebDialogFragment b, Bundle data) {
                                    b.dismiss();
                                    mListener.onOrderDone(CustomerConfigureOrderFragment.this);
                                }

                                @Override
                                public void onCloseKO(WebDialogFragment b, Bundle data) {
                                    // A failed web payment shows an error alert while this dialog
                                    // stays open, so the customer can try again.
                                    b.dismiss();
                                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                            .setMessage(R.string.error_paying_order)
                                            .setTitle(R.string.error)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.accept,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                }

                                @Override
                                public void onClose(WebDialogFragment b) {
                                    b.dismiss();
                                }
                            });
                            fragment.show(getParentFragmentManager(), "dialog");
                        }
                    } else {
                        // Server messages in error.errors are joined one per line, so ["a","b"]
                        // becomes "a\nb\n"; a missing error object or array throws and falls back
                        // to the generic message.
                        String title = getString(R.string.error);
                        try {
                            String message = "";
                            JSONObject error = jo.optJSONObject("error");
                            JSONArray errors = error.optJSONArray("errors");
                            for (int i = 0; i < errors.length(); i++) {
                                message += errors.getString(i) + "\n";
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(message)
                                    .setTitle(title)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        } catch (Exception e) {
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(R.string.error_configuring_order)
                                    .setTitle(R.string.error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_configuring_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                // Any exception while building the failure alert is swallowed, so a failed request
                // never throws from here.
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_configuring_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        Long orderId = mOrderId;
        Long customerIdCheckout = SharedPreferencesHelper.customerId();
        // Only cash is flagged as a cash payment; card and app are not.
        boolean isCashPayment = mPaymentOption.key.equals(PaymentOption.OPTION_CASH);
        String paymentOption = mPaymentOption.key;
        // For app payments the stored method's type and value are sent; for cash and card both are
        // null.
        String paymentMethodId = mPaymentOption.key.equals(PaymentOption.OPTION_APP) ? mPaymentMethod.type : null;
        String cardInfo = mPaymentOption.key.equals(PaymentOption.OPTION_APP) ? mPaymentMethod.value : null;
        // A location id is sent only for at-place delivery with a scanned location, otherwise
        // null.
        Long locationId = (mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) && mLocation != null) ? ((long)mLocation.id) : null;
        String deliveryOption = mDeliveryOption.key;
        // The address is read from the view's text only for home delivery.
        String deliveryDirection = mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) ? mTvAddress.getText().toString() : null;
        boolean isDelivered = false;
        boolean deliveryOptionFromUi = false;
        String postpayPromoId = null;
        String receptionLocation = null;
        String deliveryLocation = null;
        // Without a chosen shopping option, 0 points and a null key are sent.
        int pointsCharged = (mShoppingOption != null) ? mShoppingOption.points : 0;
        String shoppingOptionKey = (mShoppingOption != null) ? mShoppingOption.key : null;
        client.orderConfigure(orderId,
                customerIdCheckout,
                null,
                null,
                isCashPayment,
                paymentOption,
                paymentMethodId,
                cardInfo,
                locationId,
                deliveryOption,
                deliveryDirection,
                isDelivered,
                deliveryOptionFromUi,
                postpayPromoId,
                receptionLocation,
                deliveryLocation,
                pointsCharged,
                shoppingOptionKey);
    }

    /**
     * Fetches the selected business's payment_options; each entry is parsed into a PaymentMethod
     * and the list is bound into the app method selector. A missing array gives an empty list, and
     * an unsuccessful reply leaves the selector empty without a message.
     */
    private void requestCards() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success")) {
                        mPaymentMethods = new ArrayList<>();

                        JSONArray aliases = jo.optJSONArray("payment_options");
                        for (int c = 0; aliases != null && c < aliases.length(); c++) {
                            mPaymentMethods.add(JSONParser.parseCardAlias(aliases.optJSONObject(c)));
                        }
                        bindCardAliases();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_fetching_payment_methods, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    Toast.makeText(getContext(), R.string.error_fetching_payment_methods, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.paymentMethods(SharedPreferencesHelper.customerSelectedBusiness().id);
    }

    /**
     * Appends buttons without clearing the container, so it relies on being called once per fetch;
     * choosing one sets mPaymentMethod, which OPTION_APP needs to enable paying.
     */
    private void bindCardAliases() {
        for (int pos = 0; pos < mPaymentMethods.size(); pos++) {
            final PaymentMethod option = mPaymentMethods.get(pos);
            View item = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
            CustomButton bt = (CustomButton) item.findViewById(R.id.bt_item_business_selector);
            bt.setText(option.label);
            bt.setTag(option);
            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            mVgAppPaymentMethodSelectorOptions.addView(item);
            bt.setOnClickListener(v -> {
                if (mVgAppPaymentMethodSelectorOptions.getTag() != null) {
                    Button selected = (Button) mVgAppPaymentMethodSelectorOptions.getTag();
                    selected.setSelected(false);
                }
                bt.setSelected(true);
                mVgAppPaymentMethodSelectorOptions.setTag(bt);
                mPaymentMethod = (PaymentMethod) v.getTag();
                mVgAppPaymentMethodSelectorOptions.setVisibility(View.GONE);
                mTvAppPaymentMethod.setText(option.label.toUpperCase());
                mTvAppPaymentMethod.setTextColor(getResources().getColor(R.color.slate, null));
                mTvAppPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                checkPaymentButtonEnabled();
            });
        }
    }

    /**
     * Implemented by the host to dismiss this dialog: onClose after a cancellation, onOrderDone
     * after a successful configuration.
     */
    public interface CustomerConfigureOrderListener {
        public void onClose(CustomerConfigureOrderFragment b);

        public void onOrderDone(CustomerConfigureOrderFragment b);
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    /**
     * For a retained dialog the dismiss message is cleared before the view goes away, and the
     * camera resources are released if the scanner was created.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }

        super.onDestroyView();
    }

    /**
     * Payment counts as chosen for cash or card, or for app only with a stored method; delivery
     * counts for pick-up, for place only with a scanned location, or for home only with a
     * non-empty address. For example app payment without a method, or home delivery with no
     * address, keeps the button disabled.
     */
    private void checkPaymentButtonEnabled() {
        boolean isPaymentCard = mPaymentOption != null && mPaymentOption.key.equals(PaymentOption.OPTION_CARD);
        boolean isPaymentCash = mPaymentOption != null && mPaymentOption.key.equals(PaymentOption.OPTION_CASH);
        boolean isPaymentApp = mPaymentOption != null && mPaymentOption.key.equals(PaymentOption.OPTION_APP) && mPaymentMethod != null;
        boolean isPaymentSelected = isPaymentCard || isPaymentCash || isPaymentApp;
        boolean isDeliveryPickUpSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_PICK_UP);
        boolean isDeliveryPlaceSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) && mLocation != null;
        boolean isDeliveryAddressSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) && !TextUtils.isEmpty(mTvAddress.getText().toString());
        boolean isDeliverySelected = isDeliveryAddressSelected || isDeliveryPlaceSelected || isDeliveryPickUpSelected;
        boolean newEnabled = isPaymentSelected != false && isDeliverySelected != false;
        mBtPay.setEnabled(newEnabled);
    }

    /**
     * A correct PIN places the order through callOrderConfigure; closing the PIN dialog just
     * dismisses it and nothing is sent.
     */
    private void requestPin() {
        UserPinFragment pinFragment = UserPinFragment.newInstance(new UserPinFragment.UserPinFragmentListener() {
            @Override
            public void onClose(UserPinFragment b) {
                b.dismiss();
            }

            @Override
            public void onPinOk(UserPinFragment b) {
                b.dismiss();
                callOrderConfigure();
            }
        });
        pinFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Falls back to the PIN dialog when the hardware or SDK is unsupported or no fingerprint is
     * available; otherwise it builds and shows the fingerprint prompt.
     */
    private void authenticate() {
        boolean isHardwareSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean isSdkVersionSupported = BiometricUtils.isSdkVersionSupported();
        boolean isFingerprintAvailable = BiometricUtils.isFingerprintAvailable(getContext());
        if (!isHardwareSupported || !isSdkVersionSupported) {
            requestPin();
        } else {
            if (!isFingerprintAvailable) {
                requestPin();
                return;
            }
            mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                    .setTitle(getString(R.string.biometric_title))
                    .setSubtitle(getString(R.string.biometric_subtitle))
                    .setDescription(getString(R.string.biometric_description))
                    .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                    .build();
            // Set before authenticating so a later success can proceed; cancellation and the
            // unsupported, unavailable, permission and error callbacks clear it again, while
            // failed attempts and internal errors leave it set.
            mConfigurePaymentInProgress = true;
            mBiometricManager.authenticate(new BiometricCallback() {
                @Override
                public void onSdkVersionNotSupported() {
                    mConfigurePaymentInProgress = false;
                }

                @Override
                public void onBiometricAuthenticationNotSupported() {
                    mConfigurePaymentInProgress = false;
                }

                @Override
                public void onBiometricAuthenticationNotAvailable() {
                    mConfigurePaymentInProgress = false;
                    if (getView() != null) {
                        Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onBiometricAuthenticationPermissionNotGranted() {
                    mConfigurePaymentInProgress = false;
                    if (getView() != null) {
                        Toast.makeText(getContext(), "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onBiometricAuthenticationInternalError(String error) {
                    if (getView() != null) {
                        Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    if (getView() != null) {
                        Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAuthenticationCancelled() {
                    mConfigurePaymentInProgress = false;
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    mConfigurePaymentInProgress = false;
                    if (getView() != null) {
                        Toast.makeText(getContext(), "error: " + errString, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAuthenticationSuccessful() {
                    // The order is configured only if the attempt is still in progress and the
                    // fragment still has a view.
                    synchronized (lock) {
                        if (mConfigurePaymentInProgress && getView() != null) {
                            callOrderConfigure();
                        }
                    }
                }
            });
        }
    }

}
