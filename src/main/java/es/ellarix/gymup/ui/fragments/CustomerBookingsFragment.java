/*
 * Shows either the customer's bookable categories for one of their businesses or the customer's
 * own bookings, in a single RecyclerView whose adapter is swapped between the two modes.
 * onCreateView reads the customer's businesses from a JSON string in the default shared
 * preferences and builds one button per business in a collapsible selector. It also picks the
 * initial business and wires two toggle buttons whose colors follow their selected state.
 * onViewCreated then issues the first request: requestBookings when the fragment was created with
 * showMyBookings, otherwise requestBookingCategories. Each request uses an HttpClient listener
 * that shows a progress dialog at start, parses the JSON on success, replaces the adapter and
 * shows an empty-state layout when the list is empty. Cancelling a booking goes through a
 * confirmation dialog and then callCancelBooking, which reloads the bookings when the server
 * reports success.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CustomerBooking;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.BookingCategoryAdapter;
import es.ellarix.gymup.ui.adapter.CustomerBookingAdapter;
import es.ellarix.gymup.ui.adapter.OnBookingCategorySelectorListener;
import es.ellarix.gymup.ui.adapter.OnCustomerBookingSelectorListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request callbacks share the selected business and the loaded lists through fields.
 * mRvBookingCategories shows categories or bookings depending on which response last succeeded.
 */
public class CustomerBookingsFragment extends BaseFragment {

    private SharedPreferences sharedPreferences;

    /**
     * Null until the first successful bookings response, then replaced with a new list on each
     * one.
     */
    private List<CustomerBooking> mBookings;

    // Business selector
    private Business mSelectedBusiness;
    /**
     * Filled in onCreateView in the order of the stored JSON array, and left empty when the
     * preference is missing or has a different shape.
     */
    private final List<Business> mBusinesses = new ArrayList<>();
    private RecyclerView mRvBookingCategories;
    private ViewGroup mVgBusinessSelector;
    private ViewGroup mVgBusinessSelectorOptions;
    private TextView mTvBusiness;
    private TextView mTvBusinessArrow;

    /**
     * Each successful categories response replaces this list rather than clearing it, so an
     * adapter built earlier keeps the list it was given.
     */
    private ArrayList<BookingCategory> mBookingCategories = new ArrayList<>();
    private CustomButton mBtBookings;
    private CustomButton mBtMyBookings;
    /**
     * Chooses the initial mode in both onCreateView and onViewCreated, and is set only through
     * newInstance.
     */
    private boolean mShowMyBookings = false;

    /**
     * The flag is stored on the instance itself, not in the fragment's arguments Bundle.
     */
    public static CustomerBookingsFragment newInstance(boolean showMyBookings) {
        CustomerBookingsFragment fragment = new CustomerBookingsFragment();
        fragment.mShowMyBookings = showMyBookings;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_bookings, container, false);

        // The default preferences supply both the "user_profiles" JSON and the
        // "customer_selected_business" id read below.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        mRvBookingCategories = (RecyclerView) view.findViewById(R.id.rv_customer_bookings_booking_categories);
        mRvBookingCategories.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayout.VERTICAL, false));
        mRvBookingCategories.addItemDecoration(new DividerItemDecoration(getContext(), 1, R.drawable.permission_divider));
        mRvBookingCategories.setHasFixedSize(false);
        mRvBookingCategories.setNestedScrollingEnabled(false);
        // Keeps up to 12 detached row views bound and ready for reuse without rebinding when they
        // scroll back in.
        mRvBookingCategories.setItemViewCacheSize(12);

        mVgBusinessSelector = (ViewGroup) view.findViewById(R.id.la_booking_hours_business_selector_header);
        mVgBusinessSelectorOptions = (ViewGroup) view.findViewById(R.id.la_booking_hours_business_selector_options);
        mTvBusiness = (TextView) view.findViewById(R.id.tv_booking_hours_selected_business);
        mTvBusinessArrow = (TextView) view.findViewById(R.id.tv_booking_hours_selected_business_arrow);
        mBtBookings = (CustomButton) view.findViewById(R.id.bt_customer_bookings_bookings);
        mBtMyBookings = (CustomButton) view.findViewById(R.id.bt_customer_bookings_my_bookings);

        // Each tap on the header flips the options between GONE and VISIBLE and swaps the arrow
        // text between the up and down strings to match.
        mVgBusinessSelector.setOnClickListener(v -> {
            if (mVgBusinessSelectorOptions.getVisibility() == View.GONE) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
            }
        });

        // Load user businesses
        try {
            // The expected shape is
            // {"customer":{"customer_profiles":[{"business_id":…,"business_name":…}]}}. With the
            // default "{}", getJSONObject("customer") throws and mBusinesses stays empty. If
            // "customer_profiles" is missing, optJSONArray returns null and length() throws. If a
            // later profile lacks a key, the businesses added before it stay in the list.
            JSONObject jpUserProfiles = new JSONObject(sharedPreferences.getString("user_profiles", "{}"));
            JSONArray jaCustomerProfiles = jpUserProfiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < jaCustomerProfiles.length(); i++) {
                JSONObject jpCustomerProfile = jaCustomerProfiles.getJSONObject(i);
                Business business = new Business();
                business.id = jpCustomerProfile.getLong("business_id");
                business.name = jpCustomerProfile.getString("business_name");

                mBusinesses.add(business);
            }
        } catch (Exception ignore) {

        }

        // Generate business selector options
        for (int i = 0 ; i < mBusinesses.size() ; i++) {
            Business business = mBusinesses.get(i);

            // With a null root, inflate returns the inflated item view itself, which is added to
            // the options container below.
            View itemView = inflater.inflate(R.layout.item_business_selector, null, true);

            Button button = (CustomButton) itemView.findViewById(R.id.bt_item_business_selector);
            button.setText(business.name);
            // The tag carries the business, so the click handler reads back whichever business
            // belongs to the tapped button.
            button.setTag(business);

            mVgBusinessSelectorOptions.addView(itemView);

            // Choosing a business collapses the options and shows its name in slate. It then
            // reloads categories for that business, whichever mode button is currently selected.
            button.setOnClickListener(v -> {
                Business business1 = (Business) v.getTag();
                mSelectedBusiness = business1;

                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(business1.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                requestBookingCategories();
            });
        }

        // Hides the whole selector header, and with it the options list.
        mVgBusinessSelector.setVisibility(View.GONE);

        // Display the saved business, or the first one if none was saved
        if (mBusinesses.size() > 0) {
            // A stored id of 0 counts as no saved choice. If the stored id matches none of the
            // businesses, mSelectedBusiness stays null and requestBookingCategories returns
            // without a request. For example, a saved id 7 with businesses 3 and 5 selects
            // nothing.
            if (sharedPreferences.getLong("customer_selected_business", 0) != 0) {
                for (Business business : mBusinesses) {
                    if (business.id == sharedPreferences.getLong("customer_selected_business", 0)) {
                        mTvBusiness.setText(business.name);
                        mSelectedBusiness = business;
                        break;
                    }
                }
            } else {
                mTvBusiness.setText(mBusinesses.get(0).name);
                mSelectedBusiness = mBusinesses.get(0);
            }
        }

        // Color booking category selector
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{} // default
        };

        int[] bgColorStates = new int[]{
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg),
        };
        int[] textColorStates = new int[]{
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal),
        };

        ColorStateList bgColorStateList = new ColorStateList(states, bgColorStates);
        ColorStateList textColorStateList = new ColorStateList(states, textColorStates);

        mBtMyBookings.setBackgroundTintList(bgColorStateList);
        mBtBookings.setBackgroundTintList(bgColorStateList);
        // The Bookings button starts selected, which gives it the principal background and white
        // text through the lists above.
        mBtBookings.setSelected(true);
        mBtBookings.setTextColor(textColorStateList);
        mBtMyBookings.setTextColor(textColorStateList);

        // Bookings button press
        mBtMyBookings.setOnClickListener(v -> {
            mVgBusinessSelector.setVisibility(View.GONE);
            mBtMyBookings.setSelected(true);
            mBtBookings.setSelected(false);

            requestBookings();
        });

        // This reloads categories for the current mSelectedBusiness, and does nothing when no
        // business is selected.
        mBtBookings.setOnClickListener(v -> {
            mBtMyBookings.setSelected(false);
            mBtBookings.setSelected(true);

            requestBookingCategories();
        });

        // callOnClick runs the my-bookings listener synchronously, which sets the selected states
        // and calls requestBookings.
        if (mShowMyBookings) {
            mBtMyBookings.callOnClick();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs the first request once the view exists, because the callbacks look up the
        // empty-state layout through getView().
        if (mShowMyBookings) {
            requestBookings();
        } else {
            requestBookingCategories();
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Does nothing without a selected business, since its id is read when the request is built.
     */
    void requestBookingCategories() {
        if (mSelectedBusiness == null) {
            return;
        }
        // Every request-lifecycle callback toggles the fragment's progress dialog before handling
        // the outcome.
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                // A parse error leaves the previous adapter and visibility in place and shows the
                // error. A response with "success" false changes nothing besides dismissing the
                // progress dialog.
                try {
                    JSONObject jpData = new JSONObject(response);
                    if (jpData.optBoolean("success")) {
                        JSONArray jaBookingCategories = jpData.optJSONArray("booking_categories");
                        // The list is reset before the loop, so a missing "booking_categories"
                        // array, which throws on length(), leaves this field empty while the
                        // previous adapter stays on screen.
                        mBookingCategories = new ArrayList<>();
                        for (int i = 0 ; i < jaBookingCategories.length() ; i++) {
                            BookingCategory item = JSONParser.parseBookingCategory(jaBookingCategories.optJSONObject(i));
                            // mSelectedBusiness is read when the response arrives, so each
                            // category gets the id of whichever business is selected at that
                            // moment.
                            item.businessId = mSelectedBusiness.id;

                            mBookingCategories.add(item);
                        }

                        // A tap on hours opens BookingCategoryHoursFragment for that category
                        // through MainActivity.setFragment.
                        BookingCategoryAdapter adapter = new BookingCategoryAdapter(mBookingCategories, new OnBookingCategorySelectorListener() {
                            @Override
                            public void onHoursClick(BookingCategory item) {
                                ((MainActivity) getActivity()).setFragment("booking_category_hours", BookingCategoryHoursFragment.newInstance(item), true);
                            }

                            @Override
                            public void onCreateMatchClick(BookingCategory item) {}

                            @Override
                            public void onServicesClick(BookingCategory item) {
                                // Clearing every service's selected flag first means a choice made
                                // the last time the picker was opened does not carry over.
                                for (BookingCategory.Service service : item.services) {
                                    service.selected = false;
                                }

                                BookingServiceFragment.newInstance(item, new BookingServiceFragment.BookingServiceFragmentListener() {
                                    @Override
                                    public void onClose(BookingServiceFragment dialogFragment) {
                                        dialogFragment.dismiss();
                                    }

                                    @Override
                                    public void onServiceSelected(BookingServiceFragment dialogFragment, BookingCategory.Service service) {
                                        // Picking a service opens the hours screen for that
                                        // category and service, then closes the picker.
                                        BookingCategoryServiceHoursFragment fragment = BookingCategoryServiceHoursFragment.newInstance(item, service);
                                        ((MainActivity) getActivity()).setFragment("booking_category_service_hours", fragment, true);

                                        dialogFragment.dismiss();
                                    }
                                }).show(getParentFragmentManager(), "dialog");
                            }
                        });

                        mRvBookingCategories.setAdapter(adapter);

                        // An empty list hides the RecyclerView and shows the
                        // la_booking_hours_no_bookings layout instead.
                        if (mBookingCategories.size() > 0) {
                            mRvBookingCategories.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.GONE);
                        } else {
                            mRvBookingCategories.setVisibility(View.GONE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error_message) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() { return false; }
        }).bookingCategories(mSelectedBusiness.id, 1);
    }

    /**
     * Unlike the categories request, this one needs no selected business, since userBookings takes
     * no business id.
     */
    void requestBookings() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jpData = new JSONObject(response);
                    if (jpData.optBoolean("success")) {
                        JSONArray jaBookings = jpData.optJSONArray("bookings");
                        // As with categories, a missing "bookings" array throws on length() after
                        // mBookings has been reset, and the exception ends up as a toast.
                        mBookings = new ArrayList<>();
                        for (int i = 0 ; i < jaBookings.length() ; i++) {
                            CustomerBooking customerBooking = JSONParser.parseCustomerBooking(jaBookings.optJSONObject(i));

                            mBookings.add(customerBooking);
                        }

                        // A tap on a booking row does nothing; only the cancel action opens the
                        // confirmation dialog.
                        CustomerBookingAdapter adapter = new CustomerBookingAdapter(mBookings, new OnCustomerBookingSelectorListener() {
                            @Override
                            public void onCustomerBookingClick(CustomerBooking booking) {

                            }

                            @Override
                            public void onCustomerBookingCancelClick(CustomerBooking booking) {
                                showCancelBookingDialog(booking);
                            }
                        });

                        // The same RecyclerView is reused, so this replaces whatever categories
                        // adapter was set before.
                        mRvBookingCategories.setAdapter(adapter);

                        if (mBookings.size() > 0) {
                            mRvBookingCategories.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.GONE);
                        } else {
                            mRvBookingCategories.setVisibility(View.GONE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error_message) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() { return false; }
        }).userBookings();
    }

    public void showCancelBookingDialog(CustomerBooking booking) {
        // For example, with penalize true and penalizeDateFull one hour ahead, the not-penalized
        // message is shown. Once that time has passed, the penalized message is used.
        boolean isPenalized = booking.penalize;
        // The penalty is dropped while the current time is before penalizeDateFull. A null
        // penalizeDateFull keeps the booking's flag as it is.
        if (isPenalized && booking.penalizeDateFull != null && System.currentTimeMillis() < booking.penalizeDateFull.getTime()) {
            isPenalized = false;
        }

        // The quoted parts 'de', 'a las' and 'h' are kept as literal text. MMMM gives the full
        // month name in the default locale and HH a 24-hour hour, so a 18:05 start ends in
        // "18:05h".
        String message = String.format((isPenalized) ? getString(R.string.cancel_booking_penalized) : getString(R.string.cancel_booking_not_penalized), booking.title, new SimpleDateFormat("d 'de' MMMM 'a las' HH:mm'h'").format(booking.start));
        // The same highlight string from cancel_booking_not_penalized_highlight is applied to the
        // message in both cases.
        SpannableString spannableString = ContextResourceHelper.getSpannableString(App.getInstance(), message, getString(R.string.cancel_booking_not_penalized_highlight));
        SpannableString spannablePenalizedHighlight1 = new SpannableString(getString(R.string.cancel_booking_penalized_highlight2));

        // OK starts the cancel request before dismissing the dialog. Both color arguments use the
        // principal color.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callCancelBooking(booking);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.cancel_booking), spannableString, spannablePenalizedHighlight1, getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance()));

        dialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * On success the progress dialog is left showing, because requestBookings starts a new request
     * whose callbacks show and then hide it. Every other outcome hides it here.
     */
    private void callCancelBooking(CustomerBooking booking) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String server_response) {
                try {
                    JSONObject jpResponse = new JSONObject(server_response);

                    // getBoolean throws when "success" is missing, so that case reaches the outer
                    // catch and toasts the exception message.
                    if (jpResponse.getBoolean("success")) {
                        requestBookings();
                    } else {
                        showProgressDialog(false);

                        // firstError stays empty when "errors" is missing or empty: a null array
                        // throws on getString and an empty one throws on index 0. In that case the
                        // toast shows only the prefix.
                        String firstError = "";
                        try {
                            firstError = jpResponse.optJSONArray("errors").getString(0);
                        } catch (Exception ignored) {}

                        Toast.makeText(App.getInstance(), "Error inesperado: " + firstError, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);

                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override public void requestDidFailed(String error_message) {
                showProgressDialog(false);

                Toast.makeText(App.getInstance(), "Error inesperado: " + error_message, Toast.LENGTH_LONG).show();
            }
            @Override public boolean shouldAbort() { return false; }
        }).cancelBooking(booking.id.intValue(), null);
    }

    @Override
    public void onActivityCreated() {}
}
