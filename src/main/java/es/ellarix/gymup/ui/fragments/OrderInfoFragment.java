/*
 * Displays a read-only summary of one CartOrder: customer type, delivery mode with its location or
 * address, payment method with any redeemed loyalty points, and the delivered and paid flags.
 * newInstance sets the order and business id on the new instance, and onCreateView reads the order
 * once to fill every view. When wentBackAfterProcessEnd(mCartOrder) is true, no view is inflated.
 */
package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.CartOrder;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderInfoFragment extends BaseFragment{
    private CartOrder mCartOrder;
    private long mBusinessId;
    private TextView mTvTitle;
    private List<Location> mLocations;
    private ViewGroup mVgLocationSelector;
    private TextView mTvLocation;

    private TextView mTvPaymentMade;
    private TextView mTvPaymentMethod;
    private TextView mTvDeliveryOption;

    private TextView mTvAddress;
    private ViewGroup mVgAddress;

    private ViewGroup mVgGuestCustomer;
    private TextView mEtGuestCustomerEmail;

    private ViewGroup mVgPaymentMadeSelector;

    private ViewGroup mVgDeliveredSelector ;
    private TextView mTvDelivered;
    private TextView mTvCustomerType;
    private ViewGroup mVgSelectedCustomer;
    private TextView mTvSelectedCustomer;
    private ImageView mIvSelectedCustomer;

    /**
     * onCreateView dereferences the order's deliveryMode and paymentMethod without checks, so the
     * order and both of those fields must be non-null.
     */
    public static OrderInfoFragment newInstance(long businessId, CartOrder cartOrder){
        OrderInfoFragment dialogFragment = new OrderInfoFragment();
        dialogFragment.mBusinessId = businessId;
        dialogFragment.mCartOrder = cartOrder;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view, so none of the lookups below run.
        if (wentBackAfterProcessEnd(mCartOrder))
            return null;
        View view = inflater.inflate(R.layout.fragment_order_info, container, false);

        mTvTitle = view.findViewById(R.id.tv_order_info_payment_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvLocation = view.findViewById(R.id.tv_order_info_location);
        mVgLocationSelector = view.findViewById(R.id.la_order_info_location_selector);

        mTvDelivered = view.findViewById(R.id.tv_order_info_delivered);
        mVgDeliveredSelector = view.findViewById(R.id.la_order_info_delivered_selector);
        mTvPaymentMade = view.findViewById(R.id.tv_order_info_payment_made);
        mVgPaymentMadeSelector = view.findViewById(R.id.la_order_info_payment_made_selector);

        mTvCustomerType = view.findViewById(R.id.tv_order_info_customer_type);
        mVgGuestCustomer = view.findViewById(R.id.la_order_info_guest_customer);
        mEtGuestCustomerEmail = view.findViewById(R.id.et_configure_payment_guest_customer_email);

        mTvDeliveryOption = view.findViewById(R.id.tv_order_info_delivery);

        mTvPaymentMethod = view.findViewById(R.id.tv_order_info_payment_method);

        // This is the default state; it is overridden below once the customer type is known.
        mVgGuestCustomer.setVisibility(View.GONE);

        mVgSelectedCustomer = view.findViewById(R.id.la_order_info_search_customer_selected);
        mTvSelectedCustomer = view.findViewById(R.id.tv_order_info_search_customer_selected);
        mIvSelectedCustomer = view.findViewById(R.id.iv_order_info_search_customer_selected);
        mVgSelectedCustomer.setVisibility(View.GONE);

        mTvAddress = view.findViewById(R.id.tv_order_info_address);
        mVgAddress = view.findViewById(R.id.la_order_info_address);


        mLocations = new ArrayList<>();

        // A non-empty customerEmail marks a guest. For example, an empty email means an app
        // customer: the guest block is hidden, the selected-customer block is shown, and the name
        // falls back to "" when customerUserData is null.
        boolean customerIsGuest = !TextUtils.isEmpty(mCartOrder.customerEmail);
        mTvCustomerType.setText(customerIsGuest ? R.string.guest : R.string.app_customer);
        mVgGuestCustomer.setVisibility(customerIsGuest ? View.VISIBLE : View.GONE);
        mVgSelectedCustomer.setVisibility(customerIsGuest ? View.GONE : View.VISIBLE);
        mEtGuestCustomerEmail.setText(mCartOrder.customerEmail);
        mTvSelectedCustomer.setText(mCartOrder.customerUserData != null ? mCartOrder.customerUserData.fullname : "");

        // PLACE shows the location name and needs mCartOrder.location to be non-null. HOME shows
        // deliveryAddressText. Any other mode, such as PICK_UP, hides both blocks.
        if(mCartOrder.deliveryMode.equals("PLACE")) {
            mVgLocationSelector.setVisibility(View.VISIBLE);
            mVgAddress.setVisibility(View.GONE);
            mTvLocation.setText(mCartOrder.location.name);
        } else if(mCartOrder.deliveryMode.equals("HOME")) {
            mVgLocationSelector.setVisibility(View.GONE);
            mVgAddress.setVisibility(View.VISIBLE);
            mTvAddress.setText(mCartOrder.deliveryAddressText);
        } else {
            mVgLocationSelector.setVisibility(View.GONE);
            mVgAddress.setVisibility(View.GONE);
        }

        // For APP and CARD, any positive point count switches to the "and points" string with the
        // count formatted in. A method other than the three checked leaves the label as inflated.
        if(mCartOrder.paymentMethod.equals("APP")) {
            mTvPaymentMethod.setText(mCartOrder.loyaltyRedeemedPoints > 0 ? String.format(getString(R.string.with_app_and_points), mCartOrder.loyaltyRedeemedPoints) : getString(R.string.with_app));
        } else if(mCartOrder.paymentMethod.equals("CASH_PAYMENT")) {
            if(mCartOrder.loyaltyRedeemedPoints == 0) {
                mTvPaymentMethod.setText(R.string.with_cash);
            } else if(mCartOrder.loyaltyRedeemedPoints > 0 && mCartOrder.loyaltyRedeemedAmount == mCartOrder.totalPrice) {
                 mTvPaymentMethod.setText(String.format(getString(R.string.with_points), mCartOrder.loyaltyRedeemedPoints));
            } else {
                 mTvPaymentMethod.setText(String.format(getString(R.string.with_cash_and_points), mCartOrder.loyaltyRedeemedPoints));
            }
        } else if(mCartOrder.paymentMethod.equals("CARD")) {
            mTvPaymentMethod.setText(mCartOrder.loyaltyRedeemedPoints > 0 ? String.format(getString(R.string.with_card_and_points), mCartOrder.loyaltyRedeemedPoints) : getString(R.string.with_card));

        }

        mTvDelivered.setText(mCartOrder.delivered ? R.string.yes : R.string.no);
        mTvPaymentMade.setText(mCartOrder.paymentMade ? R.string.yes : R.string.no);

        // A mode other than the three checked leaves this label with its inflated text.
        if(mCartOrder.deliveryMode.equals("PLACE")) {
            mTvDeliveryOption.setText(R.string.at_place);
        } else if(mCartOrder.deliveryMode.equals("HOME")) {
            mTvDeliveryOption.setText(R.string.to_home);
        } else if(mCartOrder.deliveryMode.equals("PICK_UP")) {
            mTvDeliveryOption.setText(R.string.en_mostrador);
        }

        // The avatar is visible only for a non-guest with user data. Picasso still loads the image
        // whenever customerUserData exists, and shows default_customer while loading and on error.
        mIvSelectedCustomer.setVisibility(customerIsGuest || mCartOrder.customerUserData == null ? View.GONE : View.VISIBLE);
        if(mCartOrder.customerUserData != null) {
            Picasso.get()
                    .load(mCartOrder.customerUserData.full_avatar_url)
                    .placeholder(R.drawable.default_customer)
                    .error(R.drawable.default_customer)
                    .into(mIvSelectedCustomer);
        }

        return view;
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    /**
     * The body is empty, so this fragment's back-press hook has no effect.
     */
    @Override
    public void onBackPressed() {

    }


}
