/*
 * Runs an employee bookings screen that has two modes sharing one RecyclerView: the booking
 * categories of a chosen business, or the employee's own bookings. Businesses come from
 * SharedPreferencesHelper, and each becomes a button in a collapsible selector that reloads the
 * categories. Tapping a category's services opens EmployeeBookingServiceFragment, and picking a
 * service there navigates to the service-hours screen. Cancelling a booking goes through a
 * ConfirmationDialog, then a cancel request, and then a reload of the bookings list.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CustomerBooking;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.BookingCategoryAdapter;
import es.ellarix.gymup.ui.adapter.EmployeeBookingAdapter;
import es.ellarix.gymup.ui.adapter.OnBookingCategorySelectorListener;
import es.ellarix.gymup.ui.adapter.OnCustomerBookingSelectorListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeBookingsFragment extends BaseFragment {
    private RecyclerView mRvBookingCategories;
    private ViewGroup mVgBusinessSelector;
    private ViewGroup mVgBusinessSelectorOptions;
    private TextView mTvBusiness;
    private TextView mTvBusinessArrow;
    private CustomButton mBtBookings;
    private CustomButton mBtMyBookings;
    private ArrayList<BookingCategory> mBookingCategories = new ArrayList<>();
    private List<Business> mBusinesses = new ArrayList<>();
    private Business mSelectedBusiness;
    private List<CustomerBooking> mBookings;
    /**
     * Set by newInstance. When true, the screen opens on the employee's own bookings instead of
     * the category list, both in onCreateView and in onViewCreated.
     */
    private boolean mShowMyBookings = false;
    private SharedPreferences sharedPreferences;

    public EmployeeBookingsFragment() {
        // Required empty public constructor
    }

    public static EmployeeBookingsFragment newInstance(boolean showMyBookings) {
        EmployeeBookingsFragment fragment = new EmployeeBookingsFragment();
        fragment.mShowMyBookings = showMyBookings;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_bookings, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        mRvBookingCategories = view.findViewById(R.id.rv_customer_bookings_booking_categories);
        mRvBookingCategories.setLayoutManager( new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRvBookingCategories.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.permission_divider));
        mRvBookingCategories.setHasFixedSize(false);
        mRvBookingCategories.setNestedScrollingEnabled(false);
        mRvBookingCategories.setItemViewCacheSize(12);
        mVgBusinessSelector = view.findViewById(R.id.la_booking_hours_business_selector_header);
        mVgBusinessSelectorOptions = view.findViewById(R.id.la_booking_hours_business_selector_options);
        mTvBusiness = view.findViewById(R.id.tv_booking_hours_selected_business);
        mTvBusinessArrow = view.findViewById(R.id.tv_booking_hours_selected_business_arrow);
        mBtBookings = view.findViewById(R.id.bt_customer_bookings_bookings);
        mBtMyBookings = view.findViewById(R.id.bt_customer_bookings_my_bookings);

        // Tapping the header expands or collapses the options list, and the arrow text is switched
        // to point up while the list is open and down while it is closed.
        mVgBusinessSelector.setOnClickListener(v -> {
            if(mVgBusinessSelectorOptions.getVisibility() == View.GONE){
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
            }
            else{
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
            }
        });

        // One selector row is inflated per business, in the order the helper returns them.
        mBusinesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
        for(int i = 0; i < mBusinesses.size(); i++){
            Business business = mBusinesses.get(i);
            // With a null parent the attach flag has no effect, so the row is attached explicitly
            // by the addView call below.
            View itemBusinessSelectorView = inflater.inflate(R.layout.item_business_selector, null, true);
                CustomButton btBusinessItem = itemBusinessSelectorView.findViewById(R.id.bt_item_business_selector);
            btBusinessItem.setText(business.name);
            // The Business is kept in the button's tag so the click handler can read back which
            // business was pressed.
            btBusinessItem.setTag(business);
            mVgBusinessSelectorOptions.addView(itemBusinessSelectorView);
            // Picking a business makes it the current one, collapses the list, shows its name in
            // the slate colour, resets the arrow and reloads the categories for it.
            btBusinessItem.setOnClickListener(view1 -> {
                Business businessSelected = (Business) view1.getTag();
                mSelectedBusiness = businessSelected;
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(businessSelected.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                requestBookingCategories();
            });
        }
        // The first business is the default selection. With an empty list nothing is selected, and
        // the title keeps whatever text the layout gives it.
        if(mBusinesses.size() > 0 ) {
            mTvBusiness.setText(mBusinesses.get(0).name);
            mSelectedBusiness = mBusinesses.get(0);
        }
        // The selector appears only when there is a real choice. With a single business the header
        // stays hidden and that business is used silently.
        mVgBusinessSelector.setVisibility(mBusinesses.size() > 1 ? View.VISIBLE : View.GONE);

        // ColorStateList takes the first row whose states match, checked from top to bottom. A
        // selected or pressed button therefore gets the principal colour, and the empty array is
        // the fallback for every other state.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { android.R.attr.state_pressed },
                new int[] {}

        };
        // These entries line up by index with the states above: principal colour for selected,
        // principal colour for pressed, and the unselected grey for the rest.
        int[] btBg = new int[] {
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg)
        };
        // Text colours follow the same index order: white on the coloured background and gunmetal
        // on the unselected one.
        int[] btTxt = new int[] {
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal)
        };

        ColorStateList btBgList = new ColorStateList(states, btBg);
        ColorStateList txtList = new ColorStateList(states, btTxt);
        mBtMyBookings.setBackgroundTintList(btBgList);
        mBtBookings.setBackgroundTintList(btBgList);
        // The two buttons act as a toggle through their selected state, and the categories tab is
        // the one selected at start.
        mBtBookings.setSelected(true);
        mBtBookings.setTextColor(txtList);
        mBtMyBookings.setTextColor(txtList);
        // The business selector is hidden in this mode because the employee bookings request is
        // not sent per business.
        mBtMyBookings.setOnClickListener(v -> {
            mVgBusinessSelector.setVisibility(View.GONE);
            mBtMyBookings.setSelected(true);
            mBtBookings.setSelected(false);
            requestBookings();
        });

        // The selector visibility is restored with the same more-than-one-business rule used at
        // setup before the categories are reloaded.
        mBtBookings.setOnClickListener(v -> {
            mVgBusinessSelector.setVisibility(mBusinesses.size() > 1 ? View.VISIBLE : View.GONE);
            mBtMyBookings.setSelected(false);
            mBtBookings.setSelected(true);
            requestBookingCategories();
        });


        // Running the button's own handler puts the toggle and the selector into the my-bookings
        // state, the same as a user tap would.
        if(mShowMyBookings) mBtMyBookings.callOnClick();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial load follows the mode chosen in newInstance.
        if(mShowMyBookings)
            requestBookings();
        else
            requestBookingCategories();
    }

    /**
     * Requests the categories of the selected business. On success it builds a fresh list and a
     * fresh adapter, then toggles between the list and the no-bookings layout.
     */
    void requestBookingCategories(){
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String responseBody) {
                showProgressDialog(false);
                JSONObject json = null;
                try {
                    json = new JSONObject(responseBody);
                    // Only a response with success true replaces the list. A false flag leaves the
                    // current adapter untouched and shows no message; a parse exception shows it.
                    if(json.optBoolean("success")){
                        JSONArray categories = json.optJSONArray("booking_categories");
                        // A new list is built for each response rather than appended to, so a
                        // reload or a business change replaces the earlier categories.
                        mBookingCategories = new ArrayList<>();
                        for(int i = 0; i < categories.length(); i++){
                            BookingCategory category = JSONParser.parseBookingCategory(categories.optJSONObject(i));
                            // Each category is tagged with the business it was loaded for, since
                            // the parsed JSON is not used to fill that field here.
                            category.businessId = mSelectedBusiness.id;
                            mBookingCategories.add(category);
                        }
                        // A new adapter is set on each response, which also replaces any bookings
                        // adapter left over from the other mode.
                        mRvBookingCategories.setAdapter(new BookingCategoryAdapter(mBookingCategories, new OnBookingCategorySelectorListener() {
                            @Override
                            public void onHoursClick(BookingCategory bookingCategory) {
                                ((MainActivity)getActivity()).setFragment("employee_booking_category_hours", EmployeeBookingCategoryHoursFragment.newInstance(bookingCategory), true);
                            }

                            @Override
                            public void onCreateMatchClick(BookingCategory bookingCategory) {
                            }

                            @Override
                            public void onServicesClick(BookingCategory bookingCategory) {
                                // Flags left over from an earlier visit are reset, so the dialog
                                // opens with no service selected and its OK button disabled.
                                for(BookingCategory.Service service: bookingCategory.services){
                                    service.selected = false;
                                }
                                EmployeeBookingServiceFragment dialog = EmployeeBookingServiceFragment.newInstance(bookingCategory, new EmployeeBookingServiceFragment.EmployeeBookingServiceFragmentListener() {
                                    @Override
                                    public void onClose(EmployeeBookingServiceFragment employeeBookingServiceFragment) {
                                        // Dismissing here is what actually closes the dialog; the
                                        // dialog itself only reports the close.
                                        employeeBookingServiceFragment.dismiss();
                                    }

                                    @Override
                                    public void onServiceSelected(EmployeeBookingServiceFragment employeeBookingServiceFragment, BookingCategory.Service serviceSelected) {
                                        // Navigation to the hours of the chosen service happens
                                        // first, and the dialog is then dismissed.
                                        EmployeeBookingCategoryServiceHoursFragment fragment = EmployeeBookingCategoryServiceHoursFragment.newInstance(bookingCategory, serviceSelected);
                                        ((MainActivity)getActivity()).setFragment("employee_booking_category_service_hours", fragment, true);
                                        employeeBookingServiceFragment.dismiss();
                                    }
                                });
                                dialog.show(getParentFragmentManager(), "dialog");
                            }
                        }));

                        // An empty category list hides the RecyclerView and shows the no-bookings
                        // layout, and a non-empty list does the reverse.
                        if(mBookingCategories.size() > 0){
                            mRvBookingCategories.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.GONE);
                        }
                        else {
                            mRvBookingCategories.setVisibility(View.GONE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e) {
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Sends the request for the current business. The progress dialog is shown when the
        // request starts and hidden on success or on failure.
        client.bookingCategories(mSelectedBusiness.id, 0);
    }

    /**
     * Loads the employee's own bookings into the same RecyclerView, using the same success check
     * and the same empty-state handling as the category request.
     */
    void requestBookings(){
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String responseBody) {
                showProgressDialog(false);
                JSONObject json = null;
                try {
                    json = new JSONObject(responseBody);
                    if(json.optBoolean("success")){
                        JSONArray bookingsArray = json.optJSONArray("bookings");
                        mBookings = new ArrayList<>();
                        for(int i = 0; i < bookingsArray.length(); i++){
                            // Each array entry is parsed into a CustomerBooking in server order,
                            // and the list is rebuilt from scratch on every response.
                            mBookings.add(JSONParser.parseCustomerBooking(bookingsArray.optJSONObject(i)));
                        }
                        mRvBookingCategories.setAdapter(new EmployeeBookingAdapter(mBookings, new OnCustomerBookingSelectorListener() {
                            @Override
                            public void onCustomerBookingClick(CustomerBooking booking) {
                            }

                            @Override
                            public void onCustomerBookingCancelClick(CustomerBooking booking) {
                                // Only the cancel action has behaviour. Tapping the booking itself
                                // does nothing.
                                showCancelBookingDialog(booking);
                            }
                        }));

                        if(mBookings.size() > 0) {
                            mRvBookingCategories.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.GONE);
                        }
                        else {
                            mRvBookingCategories.setVisibility(View.GONE);
                            getView().findViewById(R.id.la_booking_hours_no_bookings).setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e) {
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        client.employeeBookings();
    }

    /**
     * Chooses between the penalized and the non-penalized wording before asking for confirmation.
     * A booking flagged for a penalty is still treated as not penalized while the current time is
     * before its penalty date. If the date is missing or has already passed, the penalized text is
     * used.
     */
    public void showCancelBookingDialog(CustomerBooking booking){
        boolean penalized = booking.penalize;
        if(penalized){
            Date penalizeDate = booking.penalizeDateFull;
            // Cancelling before the penalty date is not penalized
            if(penalizeDate != null && System.currentTimeMillis() < penalizeDate.getTime()){
                penalized = false;
            }
        }
        // The title and start time are put into the chosen template. The time shows the day
        // number, the month name in the device's default locale, and a 24-hour time followed by h.
        String mainLine = String.format(getString(penalized ? R.string.cancel_booking_penalized : R.string.cancel_booking_not_penalized), booking.title, new SimpleDateFormat("d 'de' MMMM 'a las' HH:mm'h'").format(booking.start));
        SpannableString description = ContextResourceHelper.getSpannableString(App.getInstance(), mainLine, getString(R.string.cancel_booking_not_penalized_highlight));
        SpannableString descriptionLine = new SpannableString(getString(R.string.cancel_booking_penalized_highlight2));
        // Only the OK button sends the cancellation, and both buttons close the dialog.
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog confirmationDialog) {
                        callCancelBooking(booking);
                        confirmationDialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog confirmationDialog) {
                        confirmationDialog.dismiss();
                    }
                },
                getString(R.string.cancel_booking), description,
                descriptionLine,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * Sends the cancel request for one booking and, if the server reports success, reloads the
     * bookings list so the cancelled entry disappears.
     */
    private void callCancelBooking(CustomerBooking booking){
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String responseBody) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // getBoolean throws when the key is missing, so such a response goes to the
                    // outer catch and shows the exception message.
                    if(json.getBoolean("success")) {
                        // The progress dialog is not hidden here. The reload shows it again when
                        // it starts and hides it when it finishes.
                        requestBookings();
                    }
                    else {
                        showProgressDialog(false);
                        String error = "";
                        try{
                            // The first entry of the errors array is shown. If the array is
                            // missing or empty, the error stays empty and the toast shows only the
                            // fixed prefix.
                            error = json.optJSONArray("errors").getString(0);
                        }
                        catch (Exception e){

                        }
                        Toast.makeText(App.getInstance(), "Error inesperado: " + error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "Error inesperado: " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The booking id is converted to an int for the request, and null is passed as the second
        // argument.
        client.cancelBooking(booking.id.intValue(), null);
    }

    /**
     * Left empty, so this fragment adds no back-press behaviour of its own.
     */
    @Override
    public void onBackPressed() {
    }
}
