package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CartOrder;
import es.ellarix.gymup.model.CashRegister;
import es.ellarix.gymup.model.CustomerType;
import es.ellarix.gymup.model.DeliveryOption;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.Order;
import es.ellarix.gymup.model.PaymentOption;
import es.ellarix.gymup.model.ShoppingOption;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.adapter.CustomerUserAdapter;
import es.ellarix.gymup.ui.adapter.OnCustomerUserSelectorListener;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigureOrderFragment extends BaseDialogFragment {

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Stores the business id, cart, cash register and listener straight into fields rather than
     * into an arguments bundle, so they exist only on this instance. The cart is the object the
     * fragment reads from and writes cash amounts and server results into. The cash register may
     * be null, in which case its name shows as empty and no register id is sent with cash
     * payments.
     */
    public static ConfigureOrderFragment newInstance(long businessId, CartOrder cartOrder, CashRegister cashRegister, ConfigureOrderListener listener) {
        ConfigureOrderFragment frag =
                new ConfigureOrderFragment();
        frag.mBusinessId = businessId;
        frag.mListener = listener;
        frag.mCartOrder = cartOrder;
        frag.mCashRegister = cashRegister;
        return frag;
    }

    /**
     * Receives onOrderDone or onClose. It is set to null after onClose so that the close is
     * reported once; the cancel-failure paths check it for null before calling it.
     */
    private ConfigureOrderListener mListener;

    /**
     * Boxed, so it is unboxed when compared against business ids in onCreateView; it must be set
     * through newInstance before the view is created.
     */
    private Long mBusinessId;
    private CartOrder mCartOrder;
    /**
     * Current user choices. Each is null until the user picks one or onCreateView restores it from
     * the cart, and checkPaymentButtonEnabled keeps pay disabled while the ones it needs are
     * missing.
     */
    private CustomerType mCustomerType;
    private DeliveryOption mDeliveryOption;
    private PaymentOption mPaymentOption;
    private Location mLocation;
    private CashRegister mCashRegister;

    /**
     * The app customer currently chosen. It is set by a search-list pick, by a scanned-code lookup
     * or from the cart's customerUserData, and it is cleared by clearCustomerUser.
     */
    private User mCustomerUser;

    /**
     * Option lists behind the selectors. Locations arrive asynchronously from requestLocations,
     * while customer types and delivery options are built once in onCreateView and payment options
     * are rebuilt by createPaymentOptions.
     */
    private List<Location> mLocations;
    private List<CustomerType> mCustomerTypes;
    private List<DeliveryOption> mDeliveryOptions;
    private List<PaymentOption> mPaymentOptions;
    /**
     * Loyalty purchase options for the selected customer. The list starts empty, so the shopping
     * section stays hidden until options arrive from a search result or from
     * requestCustomerShoppingOptions.
     */
    private List<ShoppingOption> mShoppingOptions = new ArrayList<>();
    /**
     * Caches loyalty options per user id. searchCustomers fills it from search results so that a
     * picked customer shows options at once, and requestCustomerShoppingOptions overwrites the
     * entry with the server's reply.
     */
    private Map<Long, List<ShoppingOption>> mMapShoppingOptions = new HashMap<>();
    /**
     * The chosen loyalty option. When it is set, its euros replace the cart total as the amount
     * due in the cash refund calculation, and its points and key are sent with the order.
     */
    private ShoppingOption mShoppingOption;

    /**
     * Fixed yes/no choices for the paid and delivered selectors, yes first. The two flags start
     * from the cart in onCreateView and change only through the selector buttons or the
     * shopping-option logic.
     */
    private List<Boolean> mPaymentMadeValues;
    private boolean mPaymentMade = false;
    private List<Boolean> mDeliveredValues;
    private boolean mDelivered = false;


    /**
     * Builds the whole form. It finds the views, attaches the listeners, fills the fixed option
     * lists, restores delivery, payment, customer and loyalty state from the cart, starts the
     * location request and sets up the code scanner. The final checks at the end make sure
     * visibility and the pay button match the restored state.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for this cart, no view is built and none of the
        // fields below are initialised.
        if (closedAfterProcessEnd(mCartOrder))
            return null;
        View view = inflater.inflate(R.layout.fragment_configure_order, container, false);

        mVgShoppingOptionSection = view.findViewById(R.id.la_configure_order_shopping_options_section);
        mVgPaymentMethodSection = view.findViewById(R.id.la_configure_order_payment_method_section);

        // Picks the matching business from the stored e-commerce list; if several share the id,
        // the last one wins. mBusiness is read without a null check here and in
        // createPaymentOptions, so the id has to be present in that list.
        List<Business> businesses = SharedPreferencesHelper.eCommerceBusinesses();

        for (Business b : businesses) {
            if (b.id == mBusinessId.longValue()) {
                mBusiness = b;
            }
        }

        // The euro and points totals row appears only for businesses with a loyalty system;
        // requestCustomerShoppingOptions is gated on the same flag.
        if (mBusiness.businessHasLoyaltySystem) {
            view.findViewById(R.id.la_configure_order_loyalty_totals).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.la_configure_order_loyalty_totals).setVisibility(View.GONE);
        }

        // Working copies of the paid and delivered flags. The selectors change these, and the
        // cart's own fields are overwritten only from the server reply after a successful
        // configure.
        mPaymentMade = mCartOrder.paymentMade;
        mDelivered = mCartOrder.delivered;

        mVgCashSection = view.findViewById(R.id.la_configure_order_cash_section);
        mVgCashAmountDelivered = view.findViewById(R.id.la_configure_order_cash_delivered);
        mVgCashAmountReturned = view.findViewById(R.id.la_configure_order_cash_to_refund);
        mTvCashRegisterName = view.findViewById(R.id.tv_configure_order_cash_register_name);
        mTvCashRegisterName.setText(mCashRegister != null ? mCashRegister.name : "");
        mTvCashToRefund = view.findViewById(R.id.tv_configure_order_cash_to_refund);
        mEtCashDelivered = view.findViewById(R.id.et_configure_order_cash_delivered);
        mTvTotalEuros = view.findViewById(R.id.tv_configure_order_total_euros_value);
        mTvTotalPoints = view.findViewById(R.id.tv_configure_order_total_points_value);
        // The totals use the default locale for decimals, unlike the refund text below, which is
        // forced to Locale.US so that fixCashAmounts can parse it back.
        mTvTotalEuros.setText(String.format("%.2f€", mCartOrder.totalPrice));
        mTvTotalPoints.setText(String.format("%d Pts.", 0));

        // The delivered-cash field is limited by the money filter defined in
        // CreateExpenseFragment, with bounds 0 and Double.MAX_VALUE.
        mEtCashDelivered.setFilters(new InputFilter[] { new CreateExpenseFragment.MoneyValueFilter(0, Double.MAX_VALUE) });
        mEtCashDelivered.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows "-" as the refund and zeroes both cart cash amounts. The
                // pay button then stays disabled while paid cash applies, because
                // checkPaymentButtonEnabled needs a positive amount.
                if (s.length() == 0) {
                    mTvCashToRefund.setText("-");
                    mCartOrder.cashPaymentAmountReturned = 0.0;
                    mCartOrder.cashPaymentAmount = 0.0;
                    checkPaymentButtonEnabled();
                } else {
                    try {
                        // The refund is the delivered amount minus what is owed, which is the
                        // chosen loyalty option's euros when one exists and otherwise the cart
                        // total. For example, a total of 12.50 with 20 delivered gives 7.50, shown
                        // in slate; 10 delivered gives -2.50, shown in rosy pink, and pay stays
                        // disabled.
                        double amountDelivered = Double.valueOf(mEtCashDelivered.getText().toString());
                        double amountReturned = amountDelivered - (mShoppingOption != null ? mShoppingOption.euros : mCartOrder.totalPrice);
                        // Locale.US keeps a dot as the decimal separator, so the text always
                        // parses with Double.parseDouble in fixCashAmounts.
                        mTvCashToRefund.setText(String.format(Locale.US, "%.2f", amountReturned));
                        if (amountReturned >= 0) {
                            mTvCashToRefund.setTextColor(getContext().getColor(R.color.slate));
                        } else {
                            mTvCashToRefund.setTextColor(getContext().getColor(R.color.rosy_pink));
                        }
                        mCartOrder.cashPaymentAmount = amountDelivered;
                        mCartOrder.cashPaymentAmountReturned = amountReturned;
                        checkPaymentButtonEnabled();
                    } catch (Exception ex) {
                        // On a parse failure the field is cleared, which re-enters this watcher
                        // with empty text and zeroes both amounts.
                        mEtCashDelivered.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View vgCancel = view.findViewById(R.id.iv_cancel_big2);
        // A new order is cancelled on the server through doCancel, which closes the dialog when
        // the request ends. An existing order is only closed, leaving its server state untouched.
        vgCancel.setOnClickListener(v -> {
            hideKeyboard();
            if (mCartOrder.isNewOrder) {
                doCancel();
            } else {
                hideKeyboard();
                mListener.onClose(ConfigureOrderFragment.this);
                mListener = null;
            }
        });

        View vgCancelScanner = view.findViewById(R.id.iv_cancel_big);
        // Closes the camera overlay without choosing a customer.
        vgCancelScanner.setOnClickListener(v -> stopPreview());

        mTvTitle = view.findViewById(R.id.tv_configure_order_payment_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTaxesValue = view.findViewById(R.id.tv_configure_order_taxes_value);
        mTvTotalValue = view.findViewById(R.id.tv_configure_order_total_value);
        mTvTaxes = view.findViewById(R.id.tv_configure_order_taxes);
        mTvTotal = view.findViewById(R.id.tv_configure_order_total);
        mTvTotal.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTaxes.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTaxesValue.setText(String.format("%.2f€", mCartOrder.totalTaxes));
        mTvTotalValue.setText(String.format("%.2f€", mCartOrder.totalPrice));
        mTvLocationArrow = view.findViewById(R.id.tv_configure_order_location_arrow);
        mTvLocation = view.findViewById(R.id.tv_configure_order_location);
        mVgLocationSelector = view.findViewById(R.id.la_configure_order_location_selector);
        mVgLocationSelectorOptions = view.findViewById(R.id.la_configure_order_location_selector_options);
        mTvCustomerTypeArrow = view.findViewById(R.id.tv_configure_order_customer_type_arrow);
        mTvCustomerType = view.findViewById(R.id.tv_configure_order_customer_type);
        mVgCustomerTypeSelector = view.findViewById(R.id.la_configure_order_customer_type_selector);
        mVgCustomerTypeSelectorOptions = view.findViewById(R.id.la_configure_order_customer_type_selector_options);
        mTvPaymentMadeArrow = view.findViewById(R.id.tv_configure_order_payment_made_arrow);
        mTvPaymentMade = view.findViewById(R.id.tv_configure_order_payment_made);
        mTvPaymentMade.setText(mCartOrder.paymentMade ? R.string.yes : R.string.no);
        mVgPaymentMadeSelector = view.findViewById(R.id.la_configure_order_payment_made_selector);
        mVgPaymentMadeSelectorOptions = view.findViewById(R.id.la_configure_order_payment_made_selector_options);
        mTvDeliveredArrow = view.findViewById(R.id.tv_configure_order_delivered_arrow);
        mTvDelivered = view.findViewById(R.id.tv_configure_order_delivered);
        mTvDelivered.setText(mCartOrder.delivered ? R.string.yes : R.string.no);
        mVgDeliveredSelector = view.findViewById(R.id.la_configure_order_delivered_selector);
        mVgDeliveredSelectorOptions = view.findViewById(R.id.la_configure_order_delivered_selector_options);
        mVgGuestCustomer = view.findViewById(R.id.la_configure_order_guest_customer);
        mEtGuestCustomerEmail = view.findViewById(R.id.et_configure_payment_guest_customer_email);
        // Returning false lets the keyboard action keep its default handling after the keyboard is
        // hidden.
        mEtGuestCustomerEmail.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            return false;
        });
        mEtGuestCustomerEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the guest email re-evaluates the pay button, since a valid email is
                // what counts as a chosen guest customer.
                checkPaymentButtonEnabled();
            }
        });

        mTvDeliveryOptionArrow = view.findViewById(R.id.tv_configure_order_delivery_arrow);
        mTvDeliveryOption = view.findViewById(R.id.tv_configure_order_delivery);
        mVgDeliveryOptionSelector = view.findViewById(R.id.la_configure_order_delivery_selector);
        mVgDeliveryOptionSelectorOptions = view.findViewById(R.id.la_configure_order_delivery_selector_options);

        mVgPaymentMethodSelectorOptions = view.findViewById(R.id.la_configure_order_payment_method_selector_options);
        mVgPaymentMethodSelector = view.findViewById(R.id.la_configure_order_payment_method_selector);
        mTvPaymentMethod = view.findViewById(R.id.tv_configure_order_payment_method);
        mTvPaymentMethodArrow = view.findViewById(R.id.tv_configure_order_payment_method_arrow);

        mBtScanCustomer = view.findViewById(R.id.bt_configure_order_search_customer_scan);
        // Opens the camera overlay; a decoded code is then looked up as a customer in
        // searchCustomerUserByNif.
        mBtScanCustomer.setOnClickListener(v -> startPreview());

        mVgSearchCustomer = view.findViewById(R.id.la_configure_order_search_customer);
        mVgSearchCustomer.setVisibility(View.GONE);
        mVgGuestCustomer.setVisibility(View.GONE);
        mEtSearchCustomer = view.findViewById(R.id.et_configure_payment_search_customer_name);
        mEtSearchCustomer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A name search starts only once the text is longer than 3 characters, that is
                // from the fourth character on, and each further keystroke sends another request.
                if (s.length() > 3) {
                    searchCustomers(s.toString());
                }
            }
        });
        mVgSelectedCustomer = view.findViewById(R.id.la_configure_order_search_customer_selected);
        mTvSelectedCustomer = view.findViewById(R.id.tv_configure_order_search_customer_selected);
        mBtSelectedCustomerClear = view.findViewById(R.id.bt_configure_order_search_customer_selected_clear);
        mIvSelectedCustomer = view.findViewById(R.id.iv_configure_order_search_customer_selected);
        mVgSelectedCustomer.setVisibility(View.GONE);
        // Clearing the chosen customer also resets the cash field and the loyalty choice, as
        // clearCustomerUser shows.
        mBtSelectedCustomerClear.setOnClickListener(v -> clearCustomerUser());

        mBtPay = view.findViewById(R.id.bt_configure_order_pay);
        // Pay is enabled only when checkPaymentButtonEnabled finds the customer, delivery and
        // payment choices, which callOrderConfigure then reads without null checks.
        mBtPay.setOnClickListener(v -> {
            hideKeyboard();
            callOrderConfigure();
        });

        mTvAddress = view.findViewById(R.id.tv_configure_order_address);
        // Tapping the address opens a geocoder dialog. The chosen address text becomes the home
        // delivery address, and it is what checkPaymentButtonEnabled tests for emptiness.
        mTvAddress.setOnClickListener(v -> {
            hideKeyboard();
            GeocoderTestFragment frag = GeocoderTestFragment.newInstance(new GeocoderTestFragment.GeocoderListener() {
                @Override
                public void onAddressSet(GeocoderTestFragment frag, String address) {
                    mTvAddress.setText(address);
                    frag.dismiss();
                    checkPaymentButtonEnabled();
                }

                @Override
                public void onClose(GeocoderTestFragment frag) {
                    frag.dismiss();
                }
            });
            frag.show(getParentFragmentManager(), "geo");
        });

        mTvShoppingOptionArrow = view.findViewById(R.id.tv_configure_order_shopping_option_arrow);
        mTvShoppingOption = view.findViewById(R.id.tv_configure_order_shopping_option);
        mVgShoppingOptionSelector = view.findViewById(R.id.la_configure_order_shopping_options_selector);
        mVgShoppingOptionSelectorOptions = view.findViewById(R.id.la_configure_order_shopping_options_selector_options);

        mVgAddress = view.findViewById(R.id.la_configure_order_address);

        mLocations = new ArrayList<>();

        // Counter pick-up is always offered. The other two modes depend on flags of the employee's
        // business, which is looked up by id separately from mBusiness.
        DeliveryOption defaultDeliveryOption = new DeliveryOption(getString(R.string.en_mostrador), DeliveryOption.OPTION_PICK_UP, 1L);
        mDeliveryOptions = new ArrayList<>();
        mDeliveryOptions.add(defaultDeliveryOption);

        if (SharedPreferencesHelper.employeeBusinessById(mBusinessId).availableForPickUp) {
            DeliveryOption placeDeliveryOption = new DeliveryOption(getString(R.string.at_place), DeliveryOption.OPTION_PLACE, 2L);
            mDeliveryOptions.add(placeDeliveryOption);
        }

        if (SharedPreferencesHelper.employeeBusinessById(mBusinessId).availableForDeliveryHome) {
            DeliveryOption homeDeliveryOption = new DeliveryOption(getString(R.string.to_home), DeliveryOption.OPTION_HOME, 3L);
            mDeliveryOptions.add(homeDeliveryOption);
        }

        // App customer comes first, then guest; the numeric ids passed here are not read anywhere
        // in this class.
        mCustomerTypes = new ArrayList<>();
        CustomerType guest = new CustomerType(getString(R.string.guest), CustomerType.TYPE_GUEST, 2L);
        CustomerType app = new CustomerType(getString(R.string.app_customer), CustomerType.TYPE_APP, 1L);
        mCustomerTypes.add(app);
        mCustomerTypes.add(guest);

        mPaymentMadeValues = new ArrayList<>();
        mPaymentMadeValues.add(true);
        mPaymentMadeValues.add(false);

        mDeliveredValues = new ArrayList<>();
        mDeliveredValues.add(true);
        mDeliveredValues.add(false);

        // Tapping the shopping header only toggles its own options; unlike the other headers, it
        // does not collapse the rest.
        mVgShoppingOptionSelector.setOnClickListener(v -> {
            if (mVgShoppingOptionSelectorOptions.getVisibility() == View.GONE) {
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgShoppingOptionSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgShoppingOptionSelectorOptions.setVisibility(View.GONE);
            }
        });

        // Runs with the still-empty option list, so it only clears the container and hides the
        // shopping section until options arrive.
        bindShoppingOptions();

        // Each selector header works the same way: it collapses every other option panel, points
        // their arrows down, hides the keyboard and toggles its own panel and arrow.
        mVgLocationSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgLocationSelectorOptions.getVisibility() == View.GONE) {
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgLocationSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgLocationSelectorOptions.setVisibility(View.GONE);
            }
        });

        mVgCustomerTypeSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgCustomerTypeSelectorOptions.getVisibility() == View.GONE) {
                mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgCustomerTypeSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            }
        });

        // Builds one button per customer type. The options container's tag holds the selected
        // button, which is the pattern every selector here uses so that picking another button can
        // deselect the previous one.
        for (int i = 0; i < mCustomerTypes.size(); ++i) {
            CustomerType ct = mCustomerTypes.get(i);

            ViewGroup parent = mVgCustomerTypeSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            bt.setText(ct.name);
            bt.setTag(ct);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // The app type is preselected when the cart has a positive customerId, and the guest
            // type when it has any non-null customerEmail. Only a matching button is stored in the
            // tag.
            boolean selected = (ct.key.equals(CustomerType.TYPE_APP) && mCartOrder.customerId != null && mCartOrder.customerId > 0) || (ct.key.equals(CustomerType.TYPE_GUEST) && mCartOrder.customerEmail != null);
            bt.setSelected(selected);
            if (selected) {
                mVgCustomerTypeSelectorOptions.setTag(bt);
            }

            parent.addView(vg);

            bt.setOnClickListener(v -> {
                // Tapping the already selected type just collapses the panel and keeps the current
                // customer and email.
                if (mVgCustomerTypeSelectorOptions.getTag() == v) {
                    mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
                } else {
                    if (mVgCustomerTypeSelectorOptions.getTag() != null) {
                        ((Button) mVgCustomerTypeSelectorOptions.getTag()).setSelected(false);
                    }
                    bt.setSelected(true);
                    mVgCustomerTypeSelectorOptions.setTag(bt);
                    CustomerType customerType = (CustomerType) v.getTag();
                    mCustomerType = customerType;
                    // Switching type drops the chosen app customer, the guest email and the
                    // delivered cash, so data entered for one type does not carry over to the
                    // other.
                    clearCustomerUser();
                    mEtGuestCustomerEmail.setText("");
                    mEtCashDelivered.setText("");
                    mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
                    mTvCustomerType.setText(customerType.name.toUpperCase());
                    mTvCustomerType.setTextColor(getResources().getColor(R.color.slate, null));
                    mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    if (mCustomerType.key.equals(CustomerType.TYPE_APP)) {
                        mVgSearchCustomer.setVisibility(View.VISIBLE);
                        mVgGuestCustomer.setVisibility(View.GONE);
                    } else {
                        mVgSearchCustomer.setVisibility(View.GONE);
                        mVgGuestCustomer.setVisibility(View.VISIBLE);

                        // A guest cannot keep an app payment: the choice is cleared and the paid,
                        // cash amount and cash sections are recomputed before the empty method
                        // label is shown.
                        if (mPaymentOption != null && PaymentOption.OPTION_APP.equals(mPaymentOption.key)) {
                            mPaymentOption = null;
                            checkPaymentMadeVisibility();
                            checkCashPaymentAmountsVisibility();
                            checkCashSectionVisibility();
                            mTvPaymentMethod.setText("");
                        }
                    }

                    // Rebinds the payment buttons so that none appears selected, because the
                    // rebuilt buttons are created unselected.
                    bindPaymentOptions();

                    checkPaymentButtonEnabled();
                }
            });
        }

        mVgPaymentMadeSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgPaymentMadeSelectorOptions.getVisibility() == View.GONE) {
                mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgPaymentMadeSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            }
        });

        // One yes and one no button. Both are kept in fields so that bindShoppingOptions can force
        // the paid state by clicking them.
        for (int i = 0; i < mPaymentMadeValues.size(); ++i) {
            Boolean paymentMadeValue = mPaymentMadeValues.get(i);

            ViewGroup parent = mVgPaymentMadeSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            bt.setText(paymentMadeValue ? R.string.yes : R.string.no);
            bt.setTag(paymentMadeValue);

            if (paymentMadeValue) {
                mBtPaymentMadeYes = bt;
            } else {
                mBtPaymentMadeNo = bt;
            }

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Compares the boxed value with the cart's flag, so exactly one of the two buttons
            // starts selected.
            boolean selected = mCartOrder.paymentMade == paymentMadeValue;
            bt.setSelected(selected);
            if (selected) {
                mVgPaymentMadeSelectorOptions.setTag(bt);
            }

            parent.addView(vg);

            // Changing the paid flag can show or hide the cash section and the cash entry rows,
            // and it recomputes the cart cash amounts before the pay check, since both depend on
            // mPaymentMade.
            bt.setOnClickListener(v -> {
                if (mVgPaymentMadeSelectorOptions.getTag() != null) {
                    ((Button) mVgPaymentMadeSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgPaymentMadeSelectorOptions.setTag(bt);
                Boolean paymentMade = (Boolean) v.getTag();
                mPaymentMade = paymentMade;
                mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
                mTvPaymentMade.setText((paymentMade ? getString(R.string.yes) : getString(R.string.no)).toUpperCase());
                mTvPaymentMade.setTextColor(getResources().getColor(R.color.slate, null));
                mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                checkCashSectionVisibility();
                checkCashPaymentAmountsVisibility();
                fixCashAmounts();
                checkPaymentButtonEnabled();
            });
        }

        mVgDeliveredSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgDeliveredSelectorOptions.getVisibility() == View.GONE) {
                mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgDeliveredSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            }
        });

        for (int i = 0; i < mDeliveredValues.size(); ++i) {
            Boolean deliveredValue = mDeliveredValues.get(i);

            ViewGroup parent = mVgDeliveredSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            bt.setText(deliveredValue ? R.string.yes : R.string.no);
            bt.setTag(deliveredValue);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            boolean selected = mCartOrder.delivered == deliveredValue;
            bt.setSelected(selected);
            if (selected) {
                mVgDeliveredSelectorOptions.setTag(bt);
            }

            parent.addView(vg);

            // The delivered flag affects only what is sent with the order; no section depends on
            // it.
            bt.setOnClickListener(v -> {
                if (mVgDeliveredSelectorOptions.getTag() != null) {
                    ((Button) mVgDeliveredSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgDeliveredSelectorOptions.setTag(bt);
                Boolean delivered = (Boolean) v.getTag();
                mDelivered = delivered;
                mVgDeliveredSelectorOptions.setVisibility(View.GONE);
                mTvDelivered.setText((delivered ? getString(R.string.yes) : getString(R.string.no)).toUpperCase());
                mTvDelivered.setTextColor(getResources().getColor(R.color.slate, null));
                mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                checkPaymentButtonEnabled();
            });
        }

        mVgDeliveryOptionSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgDeliveryOptionSelectorOptions.getVisibility() == View.GONE) {
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgDeliveryOptionSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            }
        });

        for (int i = 0; i < mDeliveryOptions.size(); ++i) {
            DeliveryOption deliveryOption = mDeliveryOptions.get(i);

            ViewGroup parent = mVgDeliveryOptionSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            bt.setText(deliveryOption.name);
            bt.setTag(deliveryOption);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Preselects the button whose key equals the cart's delivery mode.
            boolean selected = deliveryOption.key.equals(mCartOrder.deliveryMode);
            bt.setSelected(selected);
            if (selected) {
                mVgDeliveryOptionSelectorOptions.setTag(bt);
            }

            parent.addView(vg);

            bt.setOnClickListener(v -> {
                if (mVgDeliveryOptionSelectorOptions.getTag() != null) {
                    ((Button) mVgDeliveryOptionSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgDeliveryOptionSelectorOptions.setTag(bt);
                DeliveryOption selectedDeliveryOption = (DeliveryOption) v.getTag();
                mDeliveryOption = selectedDeliveryOption;
                mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
                mTvDeliveryOption.setText(selectedDeliveryOption.name.toUpperCase());
                mTvDeliveryOption.setTextColor(getResources().getColor(R.color.slate, null));
                mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // Home delivery shows the address row and a place delivery shows the location
                // selector; every other mode hides both.
                mVgAddress.setVisibility(mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) ? View.VISIBLE : View.GONE);
                mVgLocationSelector.setVisibility(mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) ? View.VISIBLE : View.GONE);
                checkPaymentButtonEnabled();
            });
        }

        mVgPaymentMethodSelector.setOnClickListener(v -> {
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgPaymentMethodSelectorOptions.getVisibility() == View.GONE) {
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgPaymentMethodSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            }
        });

        // With onlyCash false the list holds cash and card, plus app when the business allows it.
        // It therefore never has a single entry here, and bindPaymentOptions does not auto-select
        // anything.
        createPaymentOptions(false);

        bindPaymentOptions();

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtScanCustomer);

        // Replaces the customer type header listener set earlier. This version also hides the
        // customer search results, and it reads mRvCustomers at click time, by which point the
        // field is assigned further down.
        mVgCustomerTypeSelector.setOnClickListener(v -> {
            mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveryOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvPaymentMadeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDeliveredArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
            mVgLocationSelectorOptions.setVisibility(View.GONE);
            mVgDeliveryOptionSelectorOptions.setVisibility(View.GONE);
            mVgPaymentMadeSelectorOptions.setVisibility(View.GONE);
            mVgDeliveredSelectorOptions.setVisibility(View.GONE);
            mRvCustomers.setVisibility(View.GONE);
            hideKeyboard();
            if (mVgCustomerTypeSelectorOptions.getVisibility() == View.GONE) {
                mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgCustomerTypeSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvCustomerTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCustomerTypeSelectorOptions.setVisibility(View.GONE);
            }
        });

        // Both rows start hidden and are reopened below only for the cart's own delivery mode.
        mVgAddress.setVisibility(View.GONE);
        mVgLocationSelector.setVisibility(View.GONE);

        // Locations arrive asynchronously and are appended to the location panel by bindLocations.
        requestLocations();

        mScannerView = view.findViewById(R.id.scanner_view);
        // The scanner is created now but shown and started only by startPreview.
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                try {
                    String scannedValue = result.getText();

                    // The decode callback is moved onto the UI thread and then posted to the
                    // scanner view before any views are touched or the preview is stopped.
                    getActivity().runOnUiThread(() -> {
                        mScannerView.post(() -> {
                            stopPreview();

                            // Plays a confirmation sound and starts the customer lookup only after
                            // playback completes, releasing the player first.
                            final MediaPlayer player = MediaPlayer.create(getContext(), R.raw.access_positive);
                            player.setVolume(1, 1);
                            player.start();

                            player.setOnCompletionListener(mp -> {
                                player.release();
                                searchCustomerUserByNif(scannedValue);
                            });
                        });
                    });
                } catch (Exception ex) {
                    getView().post(() -> {
                        Toast toast = Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG);
                        toast.show();
                    });
                }
            }
        });

        mVgScanner = view.findViewById(R.id.la_qr_reader_scanner);
        mVgScanner.setVisibility(View.GONE);

        // The search list is created after the customer type header listener that hides it, which
        // is safe because that listener runs only on a later tap.
        mRvCustomers = view.findViewById(R.id.rv_configure_order_customers);
        mRvCustomers.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRvCustomers.setHasFixedSize(true);
        mRvCustomers.setNestedScrollingEnabled(false);
        mRvCustomers.setItemViewCacheSize(12);

        // Restores the cart's delivery mode. For a place it also restores the location and reads
        // the cart location's name, and for home it restores the address text.
        for (DeliveryOption dop : mDeliveryOptions) {
            if (dop.key.equals(mCartOrder.deliveryMode)) {
                mDeliveryOption = dop;
                mTvDeliveryOption.setText(dop.name.toUpperCase());
                mTvDeliveryOption.setTextColor(getResources().getColor(R.color.slate));
                if (DeliveryOption.OPTION_PLACE.equals(mCartOrder.deliveryMode)) {
                    mVgLocationSelector.setVisibility(View.VISIBLE);
                    mLocation = mCartOrder.location;
                    mTvLocation.setText(mCartOrder.location.name.toUpperCase());
                    mTvLocation.setTextColor(getResources().getColor(R.color.slate));
                } else if (DeliveryOption.OPTION_HOME.equals(mCartOrder.deliveryMode)) {
                    mVgAddress.setVisibility(View.VISIBLE);
                    mTvAddress.setText(mCartOrder.deliveryAddressText);
                }
                break;
            }
        }

        // Restores the cart's payment method by matching keys against the freshly built list, then
        // shows the paid selector and the cash entry rows that apply to it.
        for (PaymentOption pop : mPaymentOptions) {
            if (pop.key.equals(mCartOrder.paymentMethod)) {
                mTvPaymentMethod.setText(pop.name.toUpperCase().toUpperCase());
                mTvPaymentMethod.setTextColor(getResources().getColor(R.color.slate));
                mPaymentOption = pop;
                checkPaymentMadeVisibility();
                checkCashPaymentAmountsVisibility();
                mVgPaymentMadeSelector.setVisibility(PaymentOption.OPTION_CARD.equals(mPaymentOption.key) || PaymentOption.OPTION_CASH.equals(mPaymentOption.key) ? View.VISIBLE : View.GONE);
                break;
            }
        }

        // An existing app customer from the cart is shown as selected under the app type, and its
        // loyalty options are requested from the server.
        if (mCartOrder.customerUserData != null) {
            mCustomerUser = mCartOrder.customerUserData;
            hideKeyboard();
            mVgSelectedCustomer.setVisibility(View.VISIBLE);
            mVgSearchCustomer.setVisibility(View.VISIBLE);
            mTvSelectedCustomer.setText(mCustomerUser.fullname.toUpperCase());
            Picasso.get().load(mCustomerUser.full_avatar_url).placeholder(R.drawable.default_customer).error(R.drawable.default_customer).into(mIvSelectedCustomer);
            mCustomerType = app;
            mTvCustomerType.setText(app.name.toUpperCase());
            mTvCustomerType.setTextColor(getResources().getColor(R.color.slate, null));
            if (mCustomerUser != null) {
                requestCustomerShoppingOptions();
            }
        }

        // A stored guest email restores the guest type; setting the email text also triggers the
        // email watcher and so a pay check.
        if (!TextUtils.isEmpty(mCartOrder.customerEmail)) {
            mEtGuestCustomerEmail.setText(mCartOrder.customerEmail);
            mVgGuestCustomer.setVisibility(View.VISIBLE);
            mCustomerType = guest;
            mTvCustomerType.setText(guest.name.toUpperCase());
            mTvCustomerType.setTextColor(getResources().getColor(R.color.slate, null));
            mTvPaymentMade.setTextColor(getResources().getColor(R.color.slate, null));
        }

        // Final pass so that the pay button and the cash, paid and payment sections reflect
        // everything restored above.
        checkPaymentButtonEnabled();
        checkCashPaymentAmountsVisibility();
        checkCashSectionVisibility();
        checkPaymentMadeVisibility();

        return view;
    }

    /**
     * Searches app customers of this business by name and shows the matches in the result list.
     * Each result's loyalty purchase options are cached by user id, so picking a customer can show
     * them before requestCustomerShoppingOptions replies. Any parsing error is swallowed and
     * leaves the list as it was.
     */
    public void searchCustomers(String customerName) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply is applied only if it succeeded and its __timestamp is greater than
                    // the last applied one, so a reply carrying an older stamp than one already
                    // shown is dropped.
                    if (jsonObject.optBoolean("success") && jsonObject.optLong("__timestamp", 0) > mLastCustomerRequestTs) {

                        mLastCustomerRequestTs = jsonObject.optLong("__timestamp");

                        JSONArray usersArray = jsonObject.optJSONArray("users");
                        List<User> users = new ArrayList<>();

                        for (int i = 0; i < usersArray.length(); ++i) {
                            JSONObject userObj = usersArray.optJSONObject(i);
                            User user = JSONParser.parseUser(userObj);

                            users.add(user);

                            // Every listed user gets a map entry, and it stays an empty list when
                            // the user object has no loyalty_data or no loyalty_purchase_options.
                            // Missing points or euro values default to 0.
                            List<ShoppingOption> shoppingOptions = new ArrayList<>();

                            mMapShoppingOptions.put(user.id, shoppingOptions);

                            if (userObj.optJSONObject("loyalty_data") != null && userObj.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options") != null) {
                                JSONArray optionsArray = userObj.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options");

                                for (int j = 0; j < optionsArray.length(); ++j) {
                                    ShoppingOption option = new ShoppingOption();
                                    JSONObject optionObj = optionsArray.optJSONObject(j);
                                    option.points = optionObj.optInt("points", 0);
                                    option.euros = optionObj.optDouble("euro", 0.0);
                                    option.key = optionObj.optString("key");
                                    shoppingOptions.add(option);
                                }
                            }
                        }

                        // Picking a result first clears the previous customer, including cash and
                        // loyalty state, then shows the cached options and requests fresh ones
                        // from the server.
                        mRvCustomers.setAdapter(new CustomerUserAdapter(users, new OnCustomerUserSelectorListener() {
                            @Override
                            public void onItemSelected(User item) {
                                clearCustomerUser();
                                mCustomerUser = item;
                                hideKeyboard();
                                mShoppingOptions = mMapShoppingOptions.get(mCustomerUser.id);
                                bindShoppingOptions();
                                mVgSelectedCustomer.setVisibility(View.VISIBLE);
                                mTvSelectedCustomer.setText(mCustomerUser.fullname);
                                Picasso.get().load(mCustomerUser.full_avatar_url).placeholder(R.drawable.default_customer).error(R.drawable.default_customer).into(mIvSelectedCustomer);
                                mRvCustomers.setVisibility(View.GONE);
                                checkPaymentButtonEnabled();
                                requestCustomerShoppingOptions();
                            }
                        }));
                        // The list is hidden when the search returns no users.
                        mRvCustomers.setVisibility(users.size() > 0 ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception ex) {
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

        // Sends the current time with the request.
        client.getCustomerUsersByName(mBusinessId, customerName, null, System.currentTimeMillis());
    }

    /**
     * Timestamp of the last customer search reply that was applied; replies whose timestamp is not
     * greater than this one are ignored.
     */
    private long mLastCustomerRequestTs = 0;

    private CustomButton mBtPay;
    private CustomButton mBtScanCustomer;
    private CustomButton mBtSelectedCustomerClear;
    /**
     * Kept so that the shopping-option logic can select yes or no programmatically through
     * performClick.
     */
    private Button mBtPaymentMadeYes;
    private Button mBtPaymentMadeNo;


    private TextView mTvSelectedCustomer;
    private TextView mTvTaxes;
    private TextView mTvTotal;
    private TextView mTvTaxesValue;
    private TextView mTvTotalValue;
    private TextView mTvLocationArrow;
    private TextView mTvLocation;
    private TextView mTvCustomerTypeArrow;
    private TextView mTvCustomerType;
    private TextView mTvPaymentMade;
    private TextView mTvPaymentMadeArrow;
    private TextView mTvAddress;
    private TextView mTvDelivered;
    private TextView mTvDeliveredArrow;
    private TextView mTvDeliveryOption;
    private TextView mTvDeliveryOptionArrow;
    private TextView mTvPaymentMethod;
    private TextView mTvPaymentMethodArrow;
    private TextView mTvShoppingOption;
    private TextView mTvShoppingOptionArrow;
    private TextView mTvTitle;
    private TextView mTvCashRegisterName;
    private TextView mTvCashToRefund;

    private ViewGroup mVgCashSection;
    private ViewGroup mVgCashAmountDelivered;
    private ViewGroup mVgCashAmountReturned;
    private EditText mEtCashDelivered;

    private ViewGroup mVgLocationSelector;
    private ViewGroup mVgLocationSelectorOptions;
    private ViewGroup mVgCustomerTypeSelector;
    private ViewGroup mVgCustomerTypeSelectorOptions;
    private ViewGroup mVgShoppingOptionSelector;
    private ViewGroup mVgShoppingOptionSelectorOptions;
    private ViewGroup mVgDeliveredSelector;
    private ViewGroup mVgDeliveredSelectorOptions;
    private ViewGroup mVgPaymentMadeSelector;
    private ViewGroup mVgPaymentMadeSelectorOptions;
    private ViewGroup mVgDeliveryOptionSelector;
    private ViewGroup mVgDeliveryOptionSelectorOptions;
    private ViewGroup mVgPaymentMethodSelector;
    private ViewGroup mVgPaymentMethodSelectorOptions;
    private RecyclerView mRvCustomers;
    private ViewGroup mVgSearchCustomer;
    private ViewGroup mVgShoppingOptionSection;
    private ViewGroup mVgPaymentMethodSection;
    private ViewGroup mVgSelectedCustomer;
    private ViewGroup mVgGuestCustomer;
    private ViewGroup mVgAddress;
    private ViewGroup mVgScanner;

    private ImageView mIvSelectedCustomer;

    private EditText mEtSearchCustomer;
    private EditText mEtGuestCustomerEmail;

    private Business mBusiness;

    private TextView mTvTotalEuros;
    private TextView mTvTotalPoints;

    private CodeScannerView mScannerView;
    private CodeScanner mCodeScanner;

    /**
     * Polling timer for app payments; onDestroy cancels it so that no further checks run after the
     * fragment is destroyed.
     */
    private CountDownTimer mAppPaymentTimer;

    /**
     * Cancels the order on the server and closes the dialog however the request ends, whether it
     * succeeds, the server refuses, the reply cannot be parsed or the request fails.
     */
    private void doCancel() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Success and failure close in the same way; the server's answer does not
                    // change the outcome.
                    if (jsonResponse.optBoolean("success")) {
                        hideKeyboard();
                        mListener.onClose(ConfigureOrderFragment.this);
                        mListener = null;
                    } else {
                        hideKeyboard();
                        mListener.onClose(ConfigureOrderFragment.this);
                        mListener = null;
                    }
                } catch (Exception ex) {
                    // The parse-error and failure paths guard against the listener having already
                    // been cleared.
                    hideKeyboard();
                    if (mListener != null) {
                        mListener.onClose(ConfigureOrderFragment.this);
                    }
                    mListener = null;
                }
            }

            @Override
            public void requestDidFailed(String error) {
                hideKeyboard();
                if (mListener != null) {
                    mListener.onClose(ConfigureOrderFragment.this);
                }
                mListener = null;
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.cancelOrder(mCartOrder.id, mBusinessId, null);
    }

    /**
     * Resets everything tied to a chosen app customer: the selected row, the delivered cash, the
     * loyalty options and choice, and the totals, which go back to the cart price and 0 points.
     */
    public void clearCustomerUser() {
        mVgSelectedCustomer.setVisibility(View.GONE);
        mCustomerUser = null;
        mEtCashDelivered.setText("");
        checkPaymentButtonEnabled();
        // The option list is emptied before rebinding so that the shopping section hides.
        // mShoppingOption is cleared only afterwards, so the pay check above still sees the
        // previous loyalty choice.
        mShoppingOptions = new ArrayList<>();
        bindShoppingOptions();
        mShoppingOption = null;
        mTvShoppingOption.setText("");
        mTvTotalEuros.setText(String.format("%.2f€", mCartOrder.totalPrice));
        mTvTotalPoints.setText(String.format("%d Pts.", 0));
    }

    /**
     * Rebuilds the loyalty option buttons from mShoppingOptions and shows the section only if at
     * least one option involves points. Choosing an option sets the amount due, the totals and
     * which payment methods remain, and forces the paid flag to match.
     */
    public void bindShoppingOptions() {
        mVgPaymentMethodSection.setVisibility(View.VISIBLE);

        mVgShoppingOptionSelectorOptions.removeAllViews();

        boolean showShoppingOptions = false;
        for (int i = 0; i < mShoppingOptions.size(); ++i) {
            ShoppingOption shoppingOption = mShoppingOptions.get(i);

            // The section is shown only when some option is money and points or points only; a
            // list holding just euro-only options keeps it hidden.
            if (ShoppingOption.SHOPPING_OPTION_MONEY_AND_POINTS.equals(shoppingOption.key) || ShoppingOption.SHOPPING_OPTION_POINTS.equals(shoppingOption.key)) {
                showShoppingOptions = true;
            }

            ViewGroup parent = mVgShoppingOptionSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            // Label rules, for example: points 200 with euros 3.50 gives "200 PUNTOS + EUROS",
            // points 200 with euros 0 gives "200 PUNTOS CLIENTE", and points 0 gives "EUROS".
            bt.setText(shoppingOption.euros > 0 && shoppingOption.points > 0 ? String.format("%d PUNTOS + EUROS", shoppingOption.points) : (shoppingOption.points > 0 ? String.format("%d PUNTOS CLIENTE", shoppingOption.points) : String.format("EUROS")));
            bt.setTag(shoppingOption);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // The preselected option is the one whose points equal the points already redeemed on
            // the cart. With 0 redeemed, an option with 0 points matches, and if several match,
            // the last one becomes mShoppingOption.
            boolean selected = shoppingOption.points == mCartOrder.loyaltyRedeemedPoints;
            bt.setSelected(selected);
            if (selected) {
                mShoppingOption = shoppingOption;
                mVgShoppingOptionSelectorOptions.setTag(bt);
                mTvShoppingOption.setTextColor(getResources().getColor(R.color.slate, null));
                String text = mShoppingOption.euros > 0 && mShoppingOption.points > 0 ? String.format("%d PUNTOS + EUROS", mShoppingOption.points) : (mShoppingOption.points > 0 ? String.format("%d PUNTOS CLIENTE", mShoppingOption.points) : String.format("EUROS", mShoppingOption.euros));
                mTvShoppingOption.setText(text.toUpperCase());
                mTvTotalEuros.setText(String.format("%.2f€", mShoppingOption.euros));
                mTvTotalPoints.setText(String.format("%d Pts.", mShoppingOption.points));
            }

            parent.addView(vg);

            // Choosing an option updates the totals and clears the delivered cash, because the
            // amount due has changed.
            bt.setOnClickListener(v -> {
                if (mVgShoppingOptionSelectorOptions.getTag() != null) {
                    ((Button) mVgShoppingOptionSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgShoppingOptionSelectorOptions.setTag(bt);
                ShoppingOption selectedShoppingOption = (ShoppingOption) v.getTag();
                mShoppingOption = selectedShoppingOption;
                mTvTotalEuros.setText(String.format("%.2f€", selectedShoppingOption.euros));
                mTvTotalPoints.setText(String.format("%d Pts.", selectedShoppingOption.points));
                mVgShoppingOptionSelectorOptions.setVisibility(View.GONE);
                String text;
                if (mShoppingOption.euros > 0 && mShoppingOption.points > 0) {
                    text = String.format("%d PUNTOS + EUROS", mShoppingOption.points);
                    mEtCashDelivered.setText("");
                } else if (mShoppingOption.points > 0) {
                    text = String.format("%d PUNTOS CLIENTE", mShoppingOption.points);
                    mEtCashDelivered.setText("");
                } else {
                    text = String.format("EUROS", mShoppingOption.euros);
                    mEtCashDelivered.setText("");
                }
                mTvShoppingOption.setText(text.toUpperCase());
                mTvShoppingOption.setTextColor(getResources().getColor(R.color.slate, null));
                mTvShoppingOptionArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                checkPaymentButtonEnabled();
                // A points-only option leaves cash as the single method, which bindPaymentOptions
                // selects by itself. The method section is then hidden and clicking the yes button
                // marks the order paid and runs its checks.
                if (ShoppingOption.SHOPPING_OPTION_POINTS.equals(mShoppingOption.key)) {
                    createPaymentOptions(true);
                    bindPaymentOptions();
                    mVgPaymentMethodSection.setVisibility(View.GONE);
                    mPaymentMade = true;
                    mVgPaymentMadeSelectorOptions.setTag(mBtPaymentMadeYes);
                    mBtPaymentMadeNo.setSelected(false);
                    mBtPaymentMadeYes.setSelected(true);
                    mBtPaymentMadeYes.performClick();
                } else {
                    createPaymentOptions(false);
                    bindPaymentOptions();
                    mVgPaymentMethodSection.setVisibility(View.VISIBLE);
                    mPaymentMade = false;
                    mVgPaymentMadeSelectorOptions.setTag(mBtPaymentMadeNo);
                    mBtPaymentMadeNo.setSelected(true);
                    mBtPaymentMadeYes.setSelected(false);
                    mBtPaymentMadeNo.performClick();
                }
                // Recomputed after the paid flag and method have settled, so the cash amounts
                // reflect the new amount due.
                fixCashAmounts();
                checkPaymentButtonEnabled();
            });
        }

        // Evaluated after the loop, so an empty list always hides the section.
        mVgShoppingOptionSection.setVisibility(showShoppingOptions ? View.VISIBLE : View.GONE);
    }

    /**
     * Cash is always offered. With onlyCash false, card follows and app comes last when the
     * business allows app payments, giving 2 or 3 entries; with onlyCash true the list has exactly
     * one.
     */
    public void createPaymentOptions(boolean onlyCash) {
        mPaymentOptions = new ArrayList<>();
        PaymentOption cash = new PaymentOption(getString(R.string.with_cash), PaymentOption.OPTION_CASH, 1L);
        PaymentOption card = new PaymentOption(getString(R.string.with_card), PaymentOption.OPTION_CARD, 2L);
        PaymentOption app = new PaymentOption(getString(R.string.with_app), PaymentOption.OPTION_APP, 3L);
        mPaymentOptions.add(cash);
        if (!onlyCash) {
            mPaymentOptions.add(card);
            if (mBusiness.businessAllowsAppPayments) {
                mPaymentOptions.add(app);
            }
        }
    }

    /**
     * Asks the server for the loyalty purchase options of the current customer on this order; it
     * does nothing for businesses without a loyalty system. It needs mCustomerUser to be non-null
     * when called, since its customerId is sent.
     */
    void requestCustomerShoppingOptions() {
        if (mBusiness.businessHasLoyaltySystem) {
            // The customer is captured when the request starts, so a reply that arrives after the
            // customer was cleared or replaced still updates the cache but not the list on screen.
            final User requestedUser = mCustomerUser;
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        showProgressDialog(false);
                        JSONObject jsonResponse = new JSONObject(response);
                        // As in searchCustomers, missing loyalty data yields an empty option list,
                        // which hides the shopping section when bound.
                        if (jsonResponse.optBoolean("success")) {
                            List<ShoppingOption> shoppingOptions = new ArrayList<>();

                            // The server reply replaces the cached options for this customer and
                            // becomes the current list if that customer is still selected.
                            mMapShoppingOptions.put(requestedUser.id, shoppingOptions);

                            if (jsonResponse.optJSONObject("loyalty_data") != null && jsonResponse.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options") != null) {
                                JSONArray optionsArray = jsonResponse.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options");

                                for (int j = 0; j < optionsArray.length(); ++j) {
                                    ShoppingOption option = new ShoppingOption();
                                    JSONObject optionObj = optionsArray.optJSONObject(j);
                                    option.points = optionObj.optInt("points", 0);
                                    option.euros = optionObj.optDouble("euro", 0.0);
                                    option.key = optionObj.optString("key");
                                    shoppingOptions.add(option);
                                }
                            }
                            if (requestedUser == mCustomerUser) {
                                mShoppingOptions = shoppingOptions;
                                bindShoppingOptions();
                            }
                        } else {
                            showProgressDialog(false);
                            String errorTitle = getString(R.string.error);
                            try {
                                String errorDescription = "";
                                // The server's error messages are joined with a newline after each
                                // one. If the error object or its array is missing, the generic
                                // configuration error is shown instead.
                                JSONArray errorsArray = jsonResponse.optJSONObject("error").optJSONArray("errors");
                                for (int i = 0; i < errorsArray.length(); ++i) {
                                    errorDescription += errorsArray.getString(i) + "\n";
                                }
                                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                        .setMessage(errorDescription)
                                        .setTitle(errorTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } catch (Exception ex) {
                                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                        .setMessage(R.string.error_configuring_order)
                                        .setTitle(R.string.error)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        showProgressDialog(false);
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.error_configuring_order)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void requestDidFailed(String error) {
                    showProgressDialog(false);
                    showProgressDialog(false);
                    try {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.error_configuring_order)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            // The request is keyed by business, cart and the customer's customerId, not by the
            // user id used as the cache key.
            client.getOrderShoppingOptions(mBusinessId, mCartOrder.id, mCustomerUser.customerId);
        }
    }

    /**
     * Rebuilds the method buttons from mPaymentOptions; none starts selected, and a single option
     * is selected by clicking it.
     */
    public void bindPaymentOptions() {
        mVgPaymentMethodSelectorOptions.removeAllViews();

        for (int i = 0; i < mPaymentOptions.size(); ++i) {
            PaymentOption option = mPaymentOptions.get(i);

            ViewGroup parent = mVgPaymentMethodSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_business_selector);
            bt.setText(option.name);
            bt.setTag(option);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));

            parent.addView(vg);

            bt.setOnClickListener(v -> {
                // The container tag may still point at a button from an earlier binding;
                // deselecting it only changes that detached view.
                if (mVgPaymentMethodSelectorOptions.getTag() != null) {
                    ((Button) mVgPaymentMethodSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgPaymentMethodSelectorOptions.setTag(bt);
                PaymentOption paymentOption = (PaymentOption) v.getTag();
                mPaymentOption = paymentOption;
                mVgPaymentMethodSelectorOptions.setVisibility(View.GONE);
                mTvPaymentMethod.setText(paymentOption.name.toUpperCase());
                mTvPaymentMethod.setTextColor(getResources().getColor(R.color.slate, null));
                mTvPaymentMethodArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // The paid selector shows only for card or cash. For an app method, paid is
                // settled by polling after the order is configured.
                mVgPaymentMadeSelector.setVisibility(PaymentOption.OPTION_CARD.equals(mPaymentOption.key) || PaymentOption.OPTION_CASH.equals(mPaymentOption.key) ? View.VISIBLE : View.GONE);
                fixCashAmounts();
                checkCashPaymentAmountsVisibility();
                checkCashSectionVisibility();
                checkPaymentButtonEnabled();
            });

            // Runs inside the loop after the listener is attached, so with one option that button
            // is clicked as soon as it is added.
            if (mPaymentOptions.size() == 1) {
                bt.performClick();
            }
        }
    }

    /**
     * Used on every guest email edit through checkPaymentButtonEnabled.
     */
    public boolean isEmailValid(String email) {
        return VALID_EMAIL_ADDRESS_REGEX.matcher(email).find();
    }

    /**
     * The paid selector is hidden until a method is chosen.
     */
    private void checkPaymentMadeVisibility() {
        mVgPaymentMadeSelector.setVisibility(mPaymentOption != null ? View.VISIBLE : View.GONE);
    }


    /**
     * Shows the cash register section when the order is marked paid, unless the method is app;
     * with no method chosen yet it is shown whenever paid is yes.
     */
    private void checkCashSectionVisibility() {
        mVgCashSection.setVisibility(mPaymentMade && (mPaymentOption == null || !PaymentOption.OPTION_APP.equals(mPaymentOption.key)) ? View.VISIBLE : View.GONE);
    }

    /**
     * The delivered and refund rows apply only to a cash method when the loyalty choice is not
     * points only.
     */
    private void checkCashPaymentAmountsVisibility() {
        boolean show = mPaymentOption != null && PaymentOption.OPTION_CASH.equals(mPaymentOption.key) && (mShoppingOption == null || !mShoppingOption.key.equals(ShoppingOption.SHOPPING_OPTION_POINTS));
        mVgCashAmountReturned.setVisibility(show ? View.VISIBLE : View.GONE);
        mVgCashAmountDelivered.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the camera and hides the overlay; the decode path also calls this before looking up
     * the scanned customer.
     */
    private void stopPreview() {
        hideKeyboard();
        mCodeScanner.stopPreview();
        mVgScanner.setVisibility(View.GONE);
    }

    /**
     * Sends the complete configuration for the cart. It relies on mPaymentOption, mCustomerType
     * and mDeliveryOption being set, which the enabled pay button and the retry after assigning a
     * cash register both presuppose.
     */
    private void callOrderConfigure() {
        fixCashAmounts();
        // Cash amounts and the register id are sent only for a paid order whose method is not app;
        // otherwise those arguments are null.
        boolean showCashPayments = mPaymentMade && !PaymentOption.OPTION_APP.equals(mPaymentOption.key);
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        // Only the fields parsed back from the server's order are copied into the
                        // cart; the totals and cash amounts on the cart are left as they are.
                        Order updatedOrder = JSONParser.parseOrder(jsonResponse.optJSONObject("order"));
                        mCartOrder.deliveryMode = updatedOrder.deliveryMode;
                        mCartOrder.locationId = updatedOrder.locationId;
                        mCartOrder.delivered = updatedOrder.delivered;
                        mCartOrder.location = updatedOrder.location;
                        mCartOrder.paymentMade = updatedOrder.paymentMade;
                        mCartOrder.paymentMethod = updatedOrder.paymentMethod;
                        mCartOrder.customerEmail = updatedOrder.customerEmail;
                        mCartOrder.customerId = updatedOrder.customerId;
                        mCartOrder.customerUserData = updatedOrder.customerUserData;

                        // For an app method the order is finished only once polling sees the
                        // payment; the progress dialog stays up until then.
                        if (PaymentOption.OPTION_APP.equals(mPaymentOption.key)) {
                            waitForAppPayment();
                        } else {
                            mListener.onOrderDone(ConfigureOrderFragment.this);
                        }
                    } else {
                        showProgressDialog(false);
                        // Error code 101 opens the cash register dialog, which can assign the
                        // register and call this method again.
                        if (jsonResponse.optJSONObject("error") != null && jsonResponse.optJSONObject("error").getInt("code") == 101) {
                            showNotAssignedCashRegisterDialog();
                        } else {
                            String errorTitle = getString(R.string.error);
                            try {
                                JSONArray errorsArray = jsonResponse.optJSONObject("error").optJSONArray("errors");
                                String errorDescription = "";
                                for (int i = 0; i < errorsArray.length(); ++i) {
                                    errorDescription += errorsArray.getString(i) + "\n";
                                }
                                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                        .setMessage(errorDescription)
                                        .setTitle(errorTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } catch (Exception ex) {
                                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                        .setMessage(R.string.error_configuring_order)
                                        .setTitle(R.string.error)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.accept, (dialog, id) -> dialog.dismiss())
                                        .show();
                            }
                        }
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_configuring_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_configuring_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ex) {
                }
            }

            // Polls the server every 4 seconds, for up to 2 minutes, until the app payment is confirmed
            private void waitForAppPayment() {
                // CountDownTimer calls onTick once at start and then about every 4 seconds, so
                // roughly 30 checks run unless cancel stops it earlier.
                mAppPaymentTimer = new CountDownTimer(120000, 4000) {

                    // Guards against a second onOrderDone if another check replies with payment
                    // made after the first confirmation.
                    private boolean mPaymentConfirmed = false;

                    // Each tick sends an independent payment check for the cart; a failed request
                    // is ignored and the next tick tries again.
                    public void onTick(long millisUntilFinished) {
                        HttpClient client2 = new HttpClient(new HttpClient.HttpClientListener() {
                            @Override
                            public void requestDidStart() {
                            }

                            @Override
                            public void requestDidFinishOK(String response) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    if (jsonResponse.optBoolean("success")) {
                                        // A successful reply without payment_made just waits for
                                        // the next tick.
                                        if (jsonResponse.optBoolean("payment_made") && !mPaymentConfirmed) {
                                            mPaymentConfirmed = true;
                                            showProgressDialog(false);
                                            mPaymentMade = true;
                                            mListener.onOrderDone(ConfigureOrderFragment.this);
                                            cancel();
                                        }
                                    } else {
                                        // A server refusal stops polling before showing the
                                        // errors; a cancelled timer does not run onFinish, so no
                                        // timeout dialog follows.
                                        try {
                                            cancel();
                                            String errorDescription = "";
                                            JSONArray errorsArray = jsonResponse.optJSONObject("error").optJSONArray("errors");
                                            for (int i = 0; i < errorsArray.length(); ++i) {
                                                errorDescription += errorsArray.getString(i) + "\n";
                                            }
                                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                                    .setMessage(errorDescription)
                                                    .setTitle(R.string.error)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                            showProgressDialog(false);
                                        } catch (Exception ex) {
                                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                                    .setMessage(R.string.error_configuring_order)
                                                    .setTitle(R.string.error)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                } catch (Exception e) {
                                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                            .setMessage(R.string.error_configuring_order)
                                            .setTitle(R.string.error)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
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
                        client2.orderCheckPaymentMade(mCartOrder.id);
                    }

                    // Runs only when the full period ends without cancel; the timeout dialog
                    // appears if payment was never confirmed.
                    public void onFinish() {
                        showProgressDialog(false);
                        if (!mPaymentMade) {
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(R.string.order_payment_timeout)
                                    .setTitle(R.string.error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }.start();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Derived arguments: the customer id only for the app type with a customer, the email only
        // for a guest, a cash flag, the method key, the location id only for place delivery with a
        // location, the address only for home delivery, the two flags, cash amounts and register
        // id as above, and the loyalty points and key, with 0 and null when no option is chosen.
        client.orderConfigure(mCartOrder.id, mCustomerType.key.equals(CustomerType.TYPE_APP) && mCustomerUser != null ? mCustomerUser.customerId : null, mBusinessId, mCustomerType.key.equals(CustomerType.TYPE_GUEST) ? mEtGuestCustomerEmail.getText().toString() : null, PaymentOption.OPTION_CASH.equals(mPaymentOption.key), mPaymentOption.key, null, null, mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) && mLocation != null ? (long) mLocation.id : null, mDeliveryOption.key, mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) ? mTvAddress.getText().toString() : null, mPaymentMade, mDelivered, showCashPayments ? mCartOrder.cashPaymentAmount : null, showCashPayments ? mCartOrder.cashPaymentAmountReturned : null, showCashPayments && mCashRegister != null ? mCashRegister.id : null, mShoppingOption != null ? mShoppingOption.points : 0, mShoppingOption != null ? mShoppingOption.key : null);
    }

    /**
     * Looks up the customer for a scanned code. The reply's user object becomes the selected
     * customer and its loyalty options are requested; a reply that cannot be parsed into a user
     * shows the customer error dialog.
     */
    private void searchCustomerUserByNif(String scannedNIF) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // The reply's success flag is not checked; whether the user object parses
                    // decides between showing the customer and the error dialog.
                    mVgScanner.setVisibility(View.GONE);
                    mCustomerUser = JSONParser.parseUser(jsonResponse.optJSONObject("user"));
                    mVgSelectedCustomer.setVisibility(View.VISIBLE);
                    mTvSelectedCustomer.setText(mCustomerUser.fullname);
                    Picasso.get().load(mCustomerUser.full_avatar_url).placeholder(R.drawable.default_customer).error(R.drawable.default_customer).into(mIvSelectedCustomer);
                    checkPaymentButtonEnabled();
                    if (mCustomerUser != null) {
                        requestCustomerShoppingOptions();
                    }
                } catch (Exception ex) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(R.string.error_get_customer)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(R.string.error_get_customer)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                } catch (Exception ex) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.searchCustomerUserByNif(mBusinessId, scannedNIF);
    }

    /**
     * Scanner settings are applied on every start: the back camera, QR and EAN/UPC formats, and
     * single scan mode, so decoding stops after one code until the preview is started again.
     */
    private void startPreview() {
        hideKeyboard();
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_EAN_EXTENSION));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        mVgScanner.setVisibility(View.VISIBLE);
        mCodeScanner.startPreview();
    }

    /**
     * Fetches the business's delivery locations. On success the list is replaced and bound; a
     * parse error or a failed request shows a toast.
     */
    private void requestLocations() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        mLocations = new ArrayList<>();
                        JSONArray locationsArray = jsonResponse.optJSONArray("locations");
                        // A missing locations array leaves the list empty instead of failing.
                        for (int i = 0; locationsArray != null && i < locationsArray.length(); ++i) {
                            JSONObject locationObj = locationsArray.optJSONObject(i);
                            mLocations.add(JSONParser.parseLocation(locationObj));
                        }
                        bindLocations();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_fetching_payment_methods, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    Toast.makeText(getContext(), R.string.error_fetching_payment_methods, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.orderLocations(mBusinessId, 0L);
    }

    /**
     * Appends one button per location to the location panel, preselecting the cart's location.
     * Existing buttons are not removed first.
     */
    private void bindLocations() {
        for (int i = 0; i < mLocations.size(); ++i) {
            Location l = mLocations.get(i);

            ViewGroup parent = mVgLocationSelectorOptions;

            View vg = getLayoutInflater().inflate(R.layout.item_location_selector, null, true);

            Button bt = vg.findViewById(R.id.bt_item_location_selector);
            bt.setText(l.name);
            bt.setTag(l);

            bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // A cart booked at the desk has no location yet.
            boolean selected = mCartOrder.locationId != null && mCartOrder.locationId.longValue() == l.id;
            bt.setSelected(selected);
            if (selected) {
                mVgLocationSelectorOptions.setTag(bt);
            }

            parent.addView(vg);

            // Picking a location is what makes place delivery count as complete in
            // checkPaymentButtonEnabled.
            bt.setOnClickListener(v -> {
                if (mVgLocationSelectorOptions.getTag() != null) {
                    ((Button) mVgLocationSelectorOptions.getTag()).setSelected(false);
                }
                bt.setSelected(true);
                mVgLocationSelectorOptions.setTag(bt);
                Location location = (Location) v.getTag();
                mLocation = location;
                mVgLocationSelectorOptions.setVisibility(View.GONE);
                mTvLocation.setText(location.name.toUpperCase());
                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                checkPaymentButtonEnabled();
            });
        }
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    /**
     * Restarts the camera on resume only if the scanner overlay was open when the fragment paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mVgScanner != null && mVgScanner.getVisibility() == View.VISIBLE) {
            mCodeScanner.startPreview();
        }
    }

    /**
     * Releases the camera on pause; onResume restarts the preview if the overlay is still showing.
     */
    @Override
    public void onPause() {
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAppPaymentTimer != null) {
            mAppPaymentTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Enables pay only when a method, a customer, a complete delivery choice and consistent cash
     * amounts are all present. Callers run fixCashAmounts first when they need the cart's cash
     * amounts to be current.
     */
    private void checkPaymentButtonEnabled() {
        boolean paymentOptionSelected = mPaymentOption != null;
        // A guest counts as chosen only when the typed email matches the address pattern; an app
        // customer counts as soon as one is selected.
        boolean clientEmailPresident = mCustomerType != null && mCustomerType.key.equals(CustomerType.TYPE_GUEST) && isEmailValid(mEtGuestCustomerEmail.getText().toString());
        boolean hasCustomer = mCustomerType != null && mCustomerType.key.equals(CustomerType.TYPE_APP) && mCustomerUser != null;
        boolean hasCustomerSelected = clientEmailPresident || hasCustomer;
        boolean hasDeliveryPickUpSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_PICK_UP);
        boolean hasDeliveryPlaceSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_PLACE) && mLocation != null;
        boolean hasDeliveryHomeSelected = mDeliveryOption != null && mDeliveryOption.key.equals(DeliveryOption.OPTION_HOME) && !TextUtils.isEmpty(mTvAddress.getText().toString());
        boolean hasDeliveryTypeSelected = hasDeliveryPickUpSelected || hasDeliveryHomeSelected || hasDeliveryPlaceSelected;
        // Place delivery also needs a location and home delivery a non-empty address, while
        // counter pick-up needs nothing more.
        boolean cashAmountsApply = mPaymentMade && mPaymentOption != null && !PaymentOption.OPTION_APP.equals(mPaymentOption.key) && !(mShoppingOption != null && ShoppingOption.SHOPPING_OPTION_POINTS.equals(mShoppingOption.key));
        // Card counts as nothing to return, and cash uses the refund computed from the delivered
        // amount.
        Double cashReturned = 0.0;
        if (paymentOptionSelected) {
            if (PaymentOption.OPTION_CARD.equals(mPaymentOption.key)) {
                cashReturned = 0.0;
            } else if (PaymentOption.OPTION_CASH.equals(mPaymentOption.key)) {
                cashReturned = mCartOrder.cashPaymentAmountReturned;
            }
        }
        // Cash amounts are only checked when a non-app payment was made without paying only with points
        boolean cashAmountsOk = !cashAmountsApply || (mCartOrder.cashPaymentAmount > 0 && cashReturned >= 0);
        boolean enabled = paymentOptionSelected && hasCustomerSelected && hasDeliveryTypeSelected && cashAmountsOk;
        mBtPay.setEnabled(enabled);
    }

    /**
     * Writes the cash amounts onto the cart from the current state, so that the values sent and
     * the pay check agree with what is on screen.
     */
    private void fixCashAmounts() {
        try {
            // An unpaid order or a points-only loyalty choice carries no cash, so both amounts are
            // 0.
            if (!mPaymentMade || (mShoppingOption != null && mShoppingOption.key.equals(ShoppingOption.SHOPPING_OPTION_POINTS))) {
                mCartOrder.cashPaymentAmount = 0.0;
                mCartOrder.cashPaymentAmountReturned = 0.0;
            } else if (mPaymentOption != null && PaymentOption.OPTION_CARD.equals(mPaymentOption.key)) {
                // A paid card order records the amount charged: the loyalty option's euros for
                // money and points, otherwise the cart total, with nothing returned.
                mCartOrder.cashPaymentAmount = mShoppingOption != null && mShoppingOption.key.equals(ShoppingOption.SHOPPING_OPTION_MONEY_AND_POINTS) ? mShoppingOption.euros : mCartOrder.totalPrice;
                mCartOrder.cashPaymentAmountReturned = 0.0;
            } else if (mPaymentOption != null && PaymentOption.OPTION_CASH.equals(mPaymentOption.key)) {
                // Cash reads back both text fields. An empty delivered field or a refund showing
                // "-" makes parsing throw, and the catch sets both amounts to 0.
                mCartOrder.cashPaymentAmount = Double.parseDouble(mEtCashDelivered.getText().toString());
                mCartOrder.cashPaymentAmountReturned = Double.parseDouble(mTvCashToRefund.getText().toString());
            } else {
                mCartOrder.cashPaymentAmount = 0.0;
                mCartOrder.cashPaymentAmountReturned = 0.0;
            }
        } catch (Exception ex) {
            mCartOrder.cashPaymentAmount = 0.0;
            mCartOrder.cashPaymentAmountReturned = 0.0;
        }
    }

    /**
     * Offers to assign the fragment's cash register and pay; confirming calls assignCashRegister
     * with the register's id, and cancel only closes the dialog.
     */
    private void showNotAssignedCashRegisterDialog() {
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                dialog.dismiss();
                ConfigureOrderFragment.this.assignCashRegister(mCashRegister.id);
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();

            }
        }, R.string.cash_register_closed_error_title, R.string.cash_register_closed_error_message, R.string.cash_register_closed_error_message2, R.string.assign_and_pay, R.string.cancel, ContextResourceHelper.getPrincipalColor(getContext()), ContextResourceHelper.getPrincipalColor(getContext())).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Assigns the cash register and, on success, resends the whole configuration through
     * callOrderConfigure, keeping the progress dialog up. On refusal it shows the server's
     * messages, which may be empty if the error array is missing.
     */
    private void assignCashRegister(long cashRegisterId) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {
                        callOrderConfigure();
                    } else {
                        showProgressDialog(false);
                        String errorDescription = "";
                        try {
                            JSONArray errorsArray = jsonResponse.optJSONObject("error").optJSONArray("errors");
                            for (int i = 0; i < errorsArray.length(); ++i) {
                                errorDescription += errorsArray.getString(i) + "\n";
                            }
                        } catch (Exception ex) {
                        }

                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorDescription)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, (dialog, id) -> dialog.dismiss())
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_assigning_cash_register)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, (dialog, id) -> dialog.dismiss())
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage(R.string.error_assigning_cash_register)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, id) -> dialog.dismiss())
                        .show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.asignCashRegister(cashRegisterId);
    }

    /**
     * onOrderDone follows a successful configure, or a confirmed app payment. onClose follows the
     * close or cancel button, after which the listener reference is cleared.
     */
    public interface ConfigureOrderListener {
        void onOrderDone(ConfigureOrderFragment frag);

        void onClose(ConfigureOrderFragment frag);
    }
}
