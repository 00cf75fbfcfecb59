/*
 * Shows either a new shopping cart or an existing order as a list of product rows followed by a
 * total row, and drives booking, discount and payment through HTTP calls. onCreateView picks the
 * mode from mOrder. With an order, lines are wrapped for OrderProductListAdapter, the served
 * toggle is shown and discounts can be set per line. Without one, bindCartItems builds cart rows,
 * and add and remove are forwarded to the host listener. Each quantity or discount change ends in
 * updateTotal, which sums locally and then asks the server for amounts. The Pay button runs doPay,
 * which books the cart or applies discounts before opening a payment dialog.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.CartOrder;
import es.ellarix.gymup.model.CartTotal;
import es.ellarix.gymup.model.CashRegister;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.model.ShoppingOption;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.CartProductListAdapter;
import es.ellarix.gymup.ui.adapter.OnProductSelectorListener;
import es.ellarix.gymup.ui.adapter.OrderProductListAdapter;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartFragment extends BaseFragment {

    /**
     * Callbacks the host receives. In cart mode, quantities are changed only by the host through
     * onAddClick and onRemoveClick, and the fragment then re-reads the same Product objects to
     * recompute totals. onProductChanged follows a server stock correction, and onOrderPlaced
     * follows a finished payment.
     */
    public interface CartFragmentListener {
        void onItemSelected(Product product);
        void onAddClick(Product product);
        void onRemoveClick(Product product);
        void onProductChanged(Product product);
        void onOrderPlaced();
    }

// UI

    private Button mBtServedOff;
    /**
     * Exactly one of the two served buttons is visible at a time, chosen by mOrder.delivered, and
     * both sit in mVgServed, which is shown only for an existing order.
     */
    private Button mBtServedOn;
    private CustomButton mBtKeepShopping;
    /**
     * mBtPay and mBtOrderInfo are exclusive: a paid order shows the info button, anything else
     * shows Pay.
     */
    private CustomButton mBtPay;
    private CustomButton mBtOrderInfo;

    /**
     * Holds the cart adapter or the order adapter, depending on whether mOrder was null when the
     * view was created.
     */
    private RecyclerView mRvCartList;
    private ViewGroup mEmptyView;
    private ViewGroup mVgServed;

    /**
     * Shows the number of product lines, refreshed by setProductCounterTitle after every total
     * update.
     */
    private TextView mTvSubtitle;

// DATA

    private CartProductListAdapter mCartListAdapter;
    private OrderProductListAdapter mOrderListAdapter;

    /**
     * Set only by newInstance and called without a null check.
     */
    private CartFragmentListener mListener;

    /**
     * The product list both modes sum for totals. newInstance stores the order's lines or the
     * caller's list itself, not a copy, so extra lines added here and removals in onDetach change
     * that same list.
     */
    private List<Product> mCartProducts = new ArrayList<>();
    /**
     * Cart rows in fixed order: an optional add-line row first (employee mode), one row per
     * product, and the total row last. updateTotal and callOrderBook read the total from the last
     * position.
     */
    private List<CartProductListAdapter.CartWrapper> mCartItems;
    /**
     * Order rows: one per order line, then the total row last.
     */
    private List<OrderProductListAdapter.CartWrapper> mOrderItems;

    /**
     * One-shot flag: opens the extra-line dialog on the first view creation and is then cleared,
     * so a recreated view does not reopen it.
     */
    private boolean mAddExtraProduct;

    /**
     * Null for a new cart until callOrderBook creates one in employee mode. Whether it is null
     * chooses the branch in onCreateView, updateTotal and doPay.
     */
    private CartOrder mOrder;

    /**
     * Passed through unchanged to ConfigureOrderFragment.
     */
    private CashRegister mCashRegister;

// AUX

    private Long mBusinessId;

    /**
     * Set only by the order-mode discount dialog. While true and the order is unpaid, doPay sends
     * the discounts before opening payment.
     */
    private boolean mDiscountApplied = false;
    /** Counts the total updates, so that only the newest one's amount reply is shown. */
    private int mTotalUpdates;
    /**
     * True when the fragment started without an order. configurePayment's close handler uses it to
     * drop the order created by callOrderBook, so the next Pay books again.
     */
    private boolean mIsNewOrder = false;
    /**
     * The requested served state, stored before the request so the success handler can apply it to
     * mOrder.
     */
    private boolean mDelivered;

    /**
     * Fills the fields directly. When an order is given, its orderLines are used and products is
     * ignored; mIsNewOrder records that the fragment started from a plain cart.
     */
    public static CartFragment newInstance(CartOrder order, Long businessId, List<Product> products, CashRegister cashRegister, boolean addExtraProduct, CartFragmentListener listener) {
        CartFragment frag = new CartFragment();

        frag.mCartProducts = order != null ? order.orderLines : products;
        frag.mListener = listener;
        frag.mBusinessId = businessId;
        frag.mOrder = order;
        frag.mCashRegister = cashRegister;
        frag.mIsNewOrder = (order == null);

        frag.mAddExtraProduct = addExtraProduct;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

// ==============================================================
// Layout
// ==============================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the base class check on the listener says so, and none of the setup
        // below runs then.
        if (wentBackAfterProcessEnd(mListener))
            return null;
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cart, container, false);

        // EMPTY LAYOUT
        mEmptyView = v.findViewById(R.id.la_cart_no_products);

        mEmptyView.setVisibility(View.GONE);

        mRvCartList = v.findViewById(R.id.rv_cart_products);
        // Rows are removed and inserted as quantities change, so fixed size is off. Up to 12
        // off-screen row views are kept for reuse.
        mRvCartList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRvCartList.setHasFixedSize(false);
        mRvCartList.setNestedScrollingEnabled(false);
        mRvCartList.setItemViewCacheSize(12);

        mBtServedOn = v.findViewById(R.id.bt_cart_served_on);
        mBtServedOff = v.findViewById(R.id.bt_cart_served_off);
        mVgServed = v.findViewById(R.id.la_cart_served);

        // A delivered order shows the "off" button to undo it; otherwise "on" is shown. For a new
        // cart mOrder is null, so "on" is set visible, but its group is hidden below.
        mBtServedOn.setVisibility(mOrder != null && mOrder.delivered ? View.GONE : View.VISIBLE);
        mBtServedOff.setVisibility(mOrder != null && mOrder.delivered ? View.VISIBLE : View.GONE);

        mBtKeepShopping = v.findViewById(R.id.bt_cart_keep_shopping);
        mBtPay = v.findViewById(R.id.bt_cart_pay);
        mBtOrderInfo = v.findViewById(R.id.bt_cart_order_info);
        // Opens the order detail through MainActivity, passing the current mOrder at click time.
        mBtOrderInfo.setOnClickListener(l -> {
                OrderInfoFragment fragment = OrderInfoFragment.newInstance(mBusinessId, mOrder);
                ((MainActivity)getActivity()).setFragment("order_detail", fragment, true);
        });

        // A paid order cannot be paid again, so Pay is disabled and hidden and the info button
        // replaces it.
        if (mOrder != null && mOrder.paymentMade) {
            mBtPay.setEnabled(false);
            mBtPay.setVisibility(View.GONE);

            mBtOrderInfo.setVisibility(View.VISIBLE);
        }
        else {
            mBtPay.setVisibility(View.VISIBLE);

            mBtOrderInfo.setVisibility(View.GONE);
        }

        // Keep shopping simply goes back to the previous screen.
        mBtKeepShopping.setOnClickListener(l-> getActivity().onBackPressed());
        mBtPay.setOnClickListener(l-> doPay());

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtOrderInfo);

        TextView title = v.findViewById(R.id.tv_cart_title);

        // Three titles: a cart when there is no order, a paid order, or an unpaid order.
        if (mOrder == null) {
            title.setText(R.string.cart_detail);
        }
        else if (mOrder.paymentMade) {
            title.setText(R.string.order_detail_paid);
        }
        else {
            title.setText(R.string.order_detail);
        }

        mTvSubtitle = v.findViewById(R.id.tv_cart_subtitle);

// COLORS

        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

        title.setTextColor(principalColor);
        mBtServedOff.setTextColor(principalColor);

// Served

        mVgServed.setVisibility(mOrder != null ? View.VISIBLE : View.GONE);

        mBtServedOn.setOnClickListener(l-> setDelivered(true));
        mBtServedOff.setOnClickListener(l-> setDelivered(false));

        if (mOrder != null) {

            // Any failure while fetching or applying the color here is swallowed, so the rest of
            // the setup still runs.
            try {
                int color = ContextResourceHelper.getPrincipalColor(getContext());
                title.setTextColor(color);
                mBtServedOff.setTextColor(color);
            } catch (Exception ex) {
            }

            // Order rows are built without a running sum, because the total row starts from the
            // server's stored totals.
            mOrderItems = new ArrayList<>();

            CartTotal total = new CartTotal();

            for (Product product : mCartProducts) {
                OrderProductListAdapter.CartWrapper wrapper = new OrderProductListAdapter.CartWrapper();
                wrapper.product = product;

                mOrderItems.add(wrapper);
            }

            // These stored totals show only until updateTotal at the end of onCreateView replaces
            // them with a local sum and then the server's amounts.
            total.taxes = mOrder.totalTaxes;
            total.total = mOrder.totalPrice;

            // Add final total
            {
                OrderProductListAdapter.CartWrapper wrapper = new OrderProductListAdapter.CartWrapper();
                wrapper.cartTotal = total;

                mOrderItems.add(wrapper);
            }

            // Only the discount click does anything in order mode; add, remove and the other
            // selector callbacks are empty.
            mOrderListAdapter = new OrderProductListAdapter(mOrderItems, mOrder.paymentMade, new OnProductSelectorListener() {
                @Override
                public void onAddClick(Product product) {

                }

                @Override
                public void onRemoveClick(Product product) {

                }

                @Override
                public void onDiscountClick(Product product) {
                    // The dialog gets the line's quantity, price, name and current percentage. OK
                    // stores the new percentage on the product, marks mDiscountApplied for doPay
                    // and recomputes totals. Cancel only closes.
                    ApplyOrderLineDiscountDialog.newInstance(new ApplyOrderLineDiscountDialog.ApplyOrderLineDiscountListener(){
                        @Override
                        public void onOkClick(ApplyOrderLineDiscountDialog dialog, double discountPercentage) {
                            dialog.dismiss();

                            // The dialog's input may leave the soft keyboard open, so it is hidden
                            // after each dismiss.
                            hideKeyboard();

                            product.discountPercentage = discountPercentage;

                            mDiscountApplied = true;

                            updateTotal();
                        }

                        @Override
                        public void onCancelClick(ApplyOrderLineDiscountDialog dialog) {
                            dialog.dismiss();

                            hideKeyboard();
                        }
                    }, product.quantity, product.price, product.name, product.discountPercentage).show(getParentFragmentManager(), "dialog");
                }

                @Override
                public void onAddNewLineClick() {

                }

                @Override
                public void onCategoryClick(ProductCategory category) {

                }

                @Override
                public void onSubCategoryClick(ProductCategory category) {

                }

                @Override
                public void onItemSelected(Product product) {

                }
            });

            mRvCartList.setAdapter(mOrderListAdapter);
        }
        else {
            // Cart mode: rows are built from mCartProducts before the adapter is created, since
            // the adapter takes mCartItems.
            bindCartItems();

            mCartListAdapter = new CartProductListAdapter(mCartItems, new OnProductSelectorListener() {
                @Override
                public void onAddClick(Product product) {
                    // The host changes the quantity on the shared Product, then totals are
                    // recomputed from it.
                    mListener.onAddClick(product);

                    updateTotal();
                }

                @Override
                public void onRemoveClick(Product product) {
                    // Removing resets the line discount first. After the host lowers the quantity,
                    // rows at zero are dropped and the whole list is refreshed because positions
                    // may have shifted.
                    product.discountPercentage = 0;

                    mListener.onRemoveClick(product);

                    clearZeroItems();
                    updateTotal();

                    mCartListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCategoryClick(ProductCategory category) {

                }

                @Override
                public void onSubCategoryClick(ProductCategory category) {

                }

                @Override
                public void onDiscountClick(Product product) {
                    // Unlike order mode, mDiscountApplied is not set: the percentage stays on the
                    // product, and callOrderBook sends those products when booking.
                    ApplyOrderLineDiscountDialog.newInstance(new ApplyOrderLineDiscountDialog.ApplyOrderLineDiscountListener(){
                        @Override
                        public void onOkClick(ApplyOrderLineDiscountDialog dialog, double discountPercentage) {
                            dialog.dismiss();

                            hideKeyboard();

                            product.discountPercentage = discountPercentage;

                            updateTotal();
                        }

                        @Override
                        public void onCancelClick(ApplyOrderLineDiscountDialog dialog) {
                            dialog.dismiss();

                            hideKeyboard();
                        }
                    }, product.quantity, product.price, product.name, product.discountPercentage).show(getParentFragmentManager(), "dialog");
                }

                @Override
                public void onItemSelected(Product product) {

                }

                @Override
                public void onAddNewLineClick() {
                    // The add-line row, present only in employee mode, opens the extra-line
                    // dialog.
                    showAddExtraLineDialog();
                }
            });

            mRvCartList.setAdapter(mCartListAdapter);
        }

        // Runs once after the adapter is set, so the total row shows current amounts straight
        // away.
        updateTotal();

        if (mAddExtraProduct) {
            showAddExtraLineDialog();
            mAddExtraProduct = false;
        }

        return v;
    }

    /**
     * Rebuilds mCartItems from mCartProducts. The total here sums taxes and net price separately.
     * With price 10, taxes 2.1 and quantity 3, it gives taxes 6.3 and total 30. updateTotal then
     * rewrites the row with total 36.3, taxes included.
     */
    public void bindCartItems() {
        mCartItems = new ArrayList<>();

        // In employee mode the first row is the placeholder that lets staff add an extra line.
        if (SharedPreferencesHelper.isEmployeeMode()) { // Add product to offer
            CartProductListAdapter.CartWrapper wrapper = new CartProductListAdapter.CartWrapper();

            wrapper.addProduct = true;

            mCartItems.add(wrapper);
        }

        CartTotal total = new CartTotal();

        for (Product product: mCartProducts) {
            total.taxes += product.taxes * product.quantity;
            total.total += product.price * product.quantity;

            CartProductListAdapter.CartWrapper wrapper = new CartProductListAdapter.CartWrapper();
            wrapper.product = product;

            mCartItems.add(wrapper);
        }

        // Add final total
        {
            // The total row must stay last, because updateTotal and callOrderBook read position
            // size - 1.
            CartProductListAdapter.CartWrapper wrapper = new CartProductListAdapter.CartWrapper();
            wrapper.cartTotal = total;

            mCartItems.add(wrapper);
        }
    }

    /**
     * Asks for confirmation first. Only OK sends the change; cancel leaves the served state
     * untouched.
     */
    private void setDelivered(boolean delivered) {
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener(){
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();

                        callSetDelivered(delivered);
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.change_order_status_title),
                getString(R.string.change_order_status_text),
                getString(R.string.change_order_status_text2),
                getString(R.string.ok),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(getActivity()),
                ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
    }

    /**
     * On success, mOrder.delivered is updated and the two served buttons swap. A reply with
     * success false changes nothing and shows no message. An unreadable reply or a failed request
     * shows an error dialog.
     */
    private void callSetDelivered(boolean delivered) {
        mDelivered = delivered;

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener(){
            @Override
            public boolean shouldAbort() {
                // Never aborts, so every reply is handled.
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.optBoolean("success");

                    if (result) {
                        // mDelivered holds the value requested when the call started.
                        mOrder.delivered = mDelivered;
                        mBtServedOn.setVisibility(mOrder != null && mOrder.delivered ? View.GONE : View.VISIBLE);
                        mBtServedOff.setVisibility(mOrder != null && mOrder.delivered ? View.VISIBLE : View.GONE);
                    }
                }
                catch (Exception ex) {
                    // An unparsable reply shows the generic order error and leaves the served
                    // state unchanged.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                try {
                    // Any exception while hiding progress or showing the dialog is swallowed.
                    showProgressDialog(false);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
                catch (Exception ex) {}
            }
        });

        // Uses mOrder.id, so it needs an existing order; the served buttons that lead here are
        // visible only then.
        httpClient.orderSetDelivered(mOrder.id, mBusinessId, delivered);
    }

    /**
     * Removes rows whose product quantity is 0. The add-line and total rows have no product, so
     * they stay. Only mCartItems changes here; mCartProducts is left to what the host does.
     */
    private void clearZeroItems() {
        Iterator<CartProductListAdapter.CartWrapper> iterator = mCartItems.iterator();

        while(iterator.hasNext()) {
            Product product = iterator.next().product;

            if (product != null && product.quantity == 0) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    /**
     * Three cases. An existing unpaid order with a changed discount first sends the discounts. Any
     * other existing order goes straight to payment. A new cart is booked first.
     */
    private void doPay() {
        if (mOrder != null) {
            if (!mOrder.paymentMade && mDiscountApplied) {
                callApplyDiscount();
            }
            else {
                configurePayment();
            }
        }
        else {
            callOrderBook();
        }
    }

    /**
     * Shows the payment dialog, which cannot be cancelled by touching outside it. On close, an
     * order created just for this attempt is dropped so Pay books again. On completion, the host
     * is told and the fragment goes back.
     */
    private void configurePayment() {
        ConfigureOrderFragment fragment = ConfigureOrderFragment.newInstance(mBusinessId, mOrder, mCashRegister, new ConfigureOrderFragment.ConfigureOrderListener(){
            @Override
            public void onClose(ConfigureOrderFragment fragment) {

                fragment.dismiss();

                if (mIsNewOrder) { // Drop the order created for this payment attempt
                    mOrder = null;
                }
            }

            @Override
            public void onOrderDone(ConfigureOrderFragment fragment) {
                fragment.dismiss();

                mListener.onOrderPlaced();

                getActivity().onBackPressed();
            }
        });

        fragment.setCancelable(false);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Books the current lines. On success, customers get CustomerConfigureOrderFragment with
     * loyalty options, while staff get a local CartOrder and configurePayment. On rejection, stock
     * corrections from the server are applied and its error messages are shown.
     */
    private void callOrderBook() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener(){
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.optBoolean("success");

                    if (result) {
                        // The new order's id from the reply; it is passed to the payment dialog in
                        // both branches.
                        long orderId = jsonObject.optJSONObject("order").optLong("id");

                        if (SharedPreferencesHelper.isCustomerMode()) {
                            // The total row is the adapter's last item, so its amounts are passed
                            // to the payment dialog.
                            CartProductListAdapter.CartWrapper wrapper = mCartListAdapter.getItem(mCartListAdapter.getItemCount() - 1);
                            CartTotal cartTotal = wrapper.cartTotal;

                            List<ShoppingOption> purchaseOptions = new ArrayList<>();

                            // Loyalty options are optional in the reply; without them the dialog
                            // gets an empty list.
                            if (jsonObject.optJSONObject("loyalty_data") != null &&
                                    jsonObject.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options") != null) {

                                JSONArray options = jsonObject.optJSONObject("loyalty_data").optJSONArray("loyalty_purchase_options");

                                for (int i = 0; i < options.length(); ++i) {
                                    ShoppingOption option = new ShoppingOption();

                                    JSONObject opt = options.optJSONObject(i);

                                    // Missing points or euro values default to 0.
                                    option.points = opt.optInt("points", 0);
                                    option.euros = opt.optDouble("euro", 0);
                                    option.key = opt.optString("key");

                                    purchaseOptions.add(option);
                                }
                            }

                            CustomerConfigureOrderFragment fragment = CustomerConfigureOrderFragment.newInstance(orderId, cartTotal.total, cartTotal.taxes, purchaseOptions, new CustomerConfigureOrderFragment.CustomerConfigureOrderListener(){
                                @Override
                                public void onClose(CustomerConfigureOrderFragment fragment) {
                                    fragment.dismiss();
                                }

                                @Override
                                public void onOrderDone(CustomerConfigureOrderFragment fragment) {
                                    fragment.dismiss();

                                    mListener.onOrderPlaced();

                                    getActivity().onBackPressed();
                                }
                            });

                            fragment.setCancelable(false);
                            fragment.show(getParentFragmentManager(), "configure_order");
                        }
                        else {
                            // Staff flow: a minimal order with the booked id and the current
                            // totals. Setting mOrder makes the next doPay skip booking until
                            // configurePayment's close handler clears it.
                            mOrder = new CartOrder();
                            mOrder.isNewOrder = true;
                            mOrder.id = orderId;

                            CartProductListAdapter.CartWrapper wrapper = mCartListAdapter.getItem(mCartListAdapter.getItemCount() - 1);
                            CartTotal cartTotal = wrapper.cartTotal;

                            mOrder.totalTaxes = cartTotal.taxes;
                            mOrder.totalPrice = cartTotal.total;

                            configurePayment();
                        }
                    }
                    else { // update product stock, sometimes quantities has been already modified, so remove it from adapter
                        // Each stock entry is matched by product_id to the first cart row with
                        // that id, whose quantity and stock are set to the server's count. For
                        // example, quantity 5 with stock_quantity 2 becomes 2, and stock_quantity
                        // 0 lets clearZeroItems drop the row.
                        JSONArray stockQuantities = jsonObject.optJSONArray("stock_quantities");

                        for (int i = 0; stockQuantities != null && i < stockQuantities.length(); ++i) {
                            JSONObject error = stockQuantities.optJSONObject(i);

                            for (CartProductListAdapter.CartWrapper wrapper: mCartItems) {
                                if (wrapper.product != null && wrapper.product.id == error.optLong("product_id", 0)) {
                                    wrapper.product.quantity = error.optInt("stock_quantity");

                                    wrapper.product.stockQuantity = error.optInt("stock_quantity");

                                    mListener.onProductChanged(wrapper.product);

                                    break;
                                }
                            }
                        }

                        // Rows must be removed before notifying and recomputing, or the list and
                        // total would still include lines with no stock.
                        clearZeroItems();

                        mCartListAdapter.notifyDataSetChanged();

                        updateTotal();

                        String errorTitle = getString(R.string.error);

                        // The server's messages are joined with line breaks. If error or errors is
                        // missing, the exception falls back to the generic booking error.
                        try {
                            String errorText = "";

                            JSONObject error = jsonObject.optJSONObject("error");
                            JSONArray errors = error.optJSONArray("errors");

                            for (int i = 0; i < errors.length(); ++i) {
                                errorText += errors.getString(i) + "\n";
                            }

                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(errorText)
                                    .setTitle(errorTitle)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    }).show();
                        }
                        catch (Exception ex) {
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(R.string.error_booking_order)
                                    .setTitle(R.string.error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    }).show();
                        }
                    }
                }
                catch (Exception ex) {
                    // Reached when the reply is not JSON or a success reply lacks the order
                    // object.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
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
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
                catch (Exception ex) {}
            }
        });

        // Sends the customer id in customer mode and the business id otherwise, with the other
        // argument null, plus the current lines.
        httpClient.orderBook(SharedPreferencesHelper.isCustomerMode() ? Long.valueOf(SharedPreferencesHelper.customerId()) : null, !SharedPreferencesHelper.isCustomerMode() ? mBusinessId : null, mCartProducts);
    }

    /**
     * Sends an existing order's lines with their discount percentages. Only a success reply
     * continues to configurePayment; otherwise an error dialog is shown and payment does not
     * start.
     */
    private void callApplyDiscount() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener(){
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.optBoolean("success");

                    if (result) {
                        configurePayment();
                    }
                    else {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.error_appliying_discount)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                }).show();
                    }
                }
                catch (Exception ex) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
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
                            .setMessage(R.string.error_booking_order)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
                catch (Exception ex) {}
            }
        });

        httpClient.orderApplyDiscount(mOrder.id, mCartProducts);
    }

    /**
     * Recomputes the total row locally, then asks the server for exact amounts. With price 10,
     * taxes 2.1 and quantity 3, it shows taxes 6.3 and total 36.3 until the reply replaces them.
     * Cart mode also sums loyalty points, so 50 points per unit at quantity 2 gives 100.
     */
    private void updateTotal() {
        // Each call takes a new number. The listener asks to abort when a newer call has started,
        // so with quick taps numbered 4 and 5, reply 4 is discarded because mTotalUpdates is
        // already 5.
        final int request = ++mTotalUpdates;
        if (mOrder != null) {

            // Order mode: the total row is the last order row.
            CartTotal cartTotal = mOrderItems.get(mOrderItems.size() - 1).cartTotal;

            cartTotal.taxes = 0.0d;
            cartTotal.total = 0.0d;

            for (Product product: mCartProducts) {
                double productTaxes = product.taxes * product.quantity;

                cartTotal.taxes += productTaxes;
                cartTotal.total += product.price * product.quantity + productTaxes;
            }

            // Only the total row is refreshed here; the full list is refreshed when the server
            // reply arrives.
            mOrderListAdapter.notifyItemChanged(mOrderItems.size() - 1);

            List<Product> products = mOrderListAdapter.getProducts();

            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener(){
                @Override
                public boolean shouldAbort() {
                    return request != mTotalUpdates;
                }

                @Override
                public void requestDidStart() {

                }

                @Override
                public void requestDidFinishOK(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.optBoolean("success");

                        if (result) {
                            cartTotal.taxes = jsonObject.optJSONObject("amounts").optDouble("taxes");
                            cartTotal.total = jsonObject.optJSONObject("amounts").optDouble("total");
                            cartTotal.points = jsonObject.optJSONObject("amounts").optInt("points");

                            // Keeps the order's totals in step with the server amounts, since the
                            // payment dialog receives mOrder.
                            if (mOrder != null) {
                                mOrder.totalTaxes = cartTotal.taxes;
                                mOrder.totalPrice = cartTotal.total;
                            }

                            mOrderListAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (Exception ex) {}
                }

                @Override
                public void requestDidFailed(String error) {

                }
            });

            // In order mode the amount request is sent even when there are no products.
            httpClient.cartAmount(products);

            setProductCounterTitle();

            // Pay is enabled only while there is at least one product.
            mBtPay.setEnabled(products.size() > 0);
        }
        else {

            // Cart mode: the total row is the last cart row, after the optional add-line row and
            // the products.
            CartProductListAdapter.CartWrapper wrapper = mCartItems.get(mCartItems.size() - 1);
            CartTotal cartTotal = wrapper.cartTotal;

            cartTotal.taxes = 0.0d;
            cartTotal.total = 0.0d;
            cartTotal.points = 0;

            for (Product product: mCartProducts) {
                double productTaxes = product.taxes * product.quantity;

                cartTotal.taxes += productTaxes;
                cartTotal.total += product.price * product.quantity + productTaxes;

                cartTotal.points += product.loyaltyPointsToRedeem * product.quantity;
            }

            mCartListAdapter.notifyDataSetChanged();

            List<Product> products = mCartListAdapter.getProducts();

            // An empty cart sends no request, so the local zero totals stay.
            if (products.size() > 0) {
                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener(){
                    @Override
                    public boolean shouldAbort() {
                        return request != mTotalUpdates;
                    }

                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean result = jsonObject.optBoolean("success");

                            if (result) {
                                cartTotal.taxes = jsonObject.optJSONObject("amounts").optDouble("taxes");
                                cartTotal.total = jsonObject.optJSONObject("amounts").optDouble("total");
                                cartTotal.points = jsonObject.optJSONObject("amounts").optInt("points");

                                mCartListAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception ex) {}
                    }

                    @Override
                    public void requestDidFailed(String error) {

                    }
                });

                httpClient.cartAmount(products);
            }

            setProductCounterTitle();

            mBtPay.setEnabled(products.size() > 0);
        }
    }

    /**
     * Hides the keyboard for this fragment's window, then also toggles off any implicitly shown
     * input. It needs an attached activity and a created view.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Creates a one-unit extra product from the dialog input and puts it first among the products.
     * The cart rows are then rebuilt, handed to the adapter and the totals recomputed.
     */
    private void showAddExtraLineDialog() {
        AddCartExtraLineDialog dialog = AddCartExtraLineDialog.newInstance(new AddCartExtraLineDialog.AddCartExtraLineListener(){
            @Override
            public void onOkClick(AddCartExtraLineDialog dialog, String productName, double price, double taxesPercentage) {
                dialog.dismiss();

                Product product = new Product();
                product.price = price;
                // A negative id, for example -1700 for a clock reading of 1700, marks the line as
                // local; onDetach removes such lines by their non-positive id.
                product.id = -System.currentTimeMillis();
                product.name = productName;
                product.quantity = 1;
                // Maximum stock, so quantity controls never run into a stock limit for this line.
                product.stockQuantity = Integer.MAX_VALUE;
                product.taxesPercentage = taxesPercentage;

                // Index 0 puts the line before the other products; bindCartItems still places the
                // add-line row above it in employee mode.
                mCartProducts.add(0, product);

                bindCartItems();

                mCartListAdapter.setList(mCartItems);

                updateTotal();
            }

            @Override
            public void onCancelClick(AddCartExtraLineDialog dialog) {
                dialog.dismiss();
            }
        });

        dialog.show(getParentFragmentManager(), "add_extra_line");
    }

    /**
     * Removes lines with a null or non-positive id, which are the extra lines added here, from the
     * shared product list so they do not stay in the caller's list.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        Iterator<Product> iterator = mCartProducts.iterator();

        while(iterator.hasNext()) {
            Product product = iterator.next();

            if (product.id == null || product.id <= 0) {
                iterator.remove();
            }
        }

        Log.d("hello","hello");
    }

    /**
     * Counts product lines, not units: lines with quantities 3 and 1 show 2.
     */
    private void setProductCounterTitle() {
        mTvSubtitle.setText(String.format(getString(R.string.cart_subtitle), mCartProducts.size()));
    }

    @Override
    public void onBackPressed() {

    }
}
