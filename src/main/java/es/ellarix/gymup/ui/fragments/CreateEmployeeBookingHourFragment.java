/*
 * Lets the signed-in user book an hour range of a booking category, either for themself or for a
 * customer found by name search. newInstance stores the category, the hour range and the two
 * bookable flags. onCreateView binds the header, price, start buttons and customer search, and
 * onViewCreated then loads how many consecutive slots are free from the first start before
 * bindSlots builds the duration choices. Picking another start resets the duration and asks the
 * server again, and picking or clearing a customer re-checks the book button. The selected start,
 * slot count and customer, all kept in fields, feed the createBooking request, and the outcome
 * goes to the listener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.adapter.CustomerUserAdapter;
import es.ellarix.gymup.ui.adapter.OnCustomerUserSelectorListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateEmployeeBookingHourFragment
        extends
        BaseDialogFragment {

    /**
     * Receives onBookingCreated and onClose. It is set only through newInstance and cleared to
     * null after a close from either cancel control, so onDismiss does not report that close a
     * second time.
     */
    CreateEmployeeBookingHourFragmentListener mListener;
    // request data
    private Date mSelectedStart;
    // request data
    private BookingCategory mBc;
    // request data
    private BookingCategoryHour.AvailableDate.HourRange mHr;
    // buttons
    private CustomButton mBtCancel, mBtBook, mBtStart0, mBtStart1, mBtStart2, mBtStart3;
    private EditText mEtSearchCustomer;
    private ViewGroup mVgSearchCustomer, mVgDurationOptions, mVgSelectedCustomer;
    /**
     * Both are set from newInstance. The customer flag decides whether managers and admins must
     * pick a customer before booking, and the employee flag decides whether the book-for-me button
     * shows.
     */
    private boolean mBookableByCustomers, mBookableByEmployees;
    private TextView mTvAmount,
            mTvStart,
            mTvDurationArrow,
            mTvDuration,
            mTvSelectedCustomer;
    /**
     * mAvailableSlots holds the server's count of consecutive free slots from the selected start
     * and is capped by maxSlots when options are built. mSelectedSlotsDuration is the chosen
     * number of slots, one by default, and is sent as the booking length.
     */
    private int mAvailableSlots = 0, mSelectedSlotsDuration = 1;
    private ImageView mIvSelectedCustomer;
    private String mLocationName, mEmployeeName, mProductName;
    private CustomButton mBtSelectedCustomerClear, mBtForMe;
    /**
     * Sent with the booking. It is true by default and after book-for-me, and false once a
     * searched customer is picked or the selection is cleared.
     */
    private boolean mIsUserBookingEmployee = true;
    private SharedPreferences sharedPreferences;
    private View mLine2, mVLine1;
    private CustomTextView mTvSubtitle, mTvTitle;
    private RecyclerView mRvCustomers;
    /**
     * Value of __timestamp from the newest applied search response; older responses that arrive
     * later are ignored.
     */
    private long mLastCustomerRequestTs = 0L;
    /**
     * Person the booking is for. Null means no one has been picked, and then the stored user id is
     * sent instead.
     */
    private User mCustomerUser;

    /**
     * Factory that fills the fields straight from its arguments. No arguments Bundle is used, so
     * the values live only on this instance. hr must be non-null because its location, employee
     * and product names are read here.
     */
    public static CreateEmployeeBookingHourFragment newInstance(

            BookingCategory bc,
            BookingCategoryHour.AvailableDate.HourRange hr,
            boolean bookableByCustomers,
            boolean bookableByEmployees,

            CreateEmployeeBookingHourFragmentListener listener
                                                               ) {
        final CreateEmployeeBookingHourFragment fragment = new CreateEmployeeBookingHourFragment();
        fragment.mListener = listener;
        fragment.mBc = bc;

        fragment.mLocationName = hr.location;
        fragment.mEmployeeName = hr.employeeName;
        fragment.mProductName = hr.productName;

        fragment.mHr = hr;
        fragment.mBookableByCustomers = bookableByCustomers;
        fragment.mBookableByEmployees = bookableByEmployees;

        return fragment;
    }

    /**
     * Finds and styles every view, wires the listeners and preselects the first start. It returns
     * null without inflating when closedAfterProcessEnd(mBc) is true. Loading the slot count is
     * left to onViewCreated.
     */
    @Override
    public View onCreateView(

            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
                            ) {
        if (closedAfterProcessEnd(mBc))
            return null;
        final View view = inflater.inflate(
                R.layout.fragment_create_employee_booking_hours,
                container,
                false
                                          );

        final int colorPrimary = ContextResourceHelper.getPrincipalColor(getContext());

        // The large close icon and the cancel button are handled the same way: notify onClose
        // once, then drop the listener.
        view.findViewById(R.id.iv_cancel_big)
            .setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClose(CreateEmployeeBookingHourFragment.this);
                    mListener = null;
                }
            });

        mTvDurationArrow = view.findViewById(R.id.tv_create_employee_booking_hours_duration_arrow);
        mVgDurationOptions = view.findViewById(
                R.id.la_create_employee_booking_hours_duration_selector_options
                                              );

        mBtBook = view.findViewById(R.id.bt_create_employee_booking_hours_book);
        mBtCancel = view.findViewById(R.id.bt_create_employee_booking_hours_cancel);

        mBtForMe = view.findViewById(R.id.bt_create_employee_booking_hours_search_customer_for_me);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtForMe);
        // Book-for-me appears only when the category is bookable by employees.
        mBtForMe.setVisibility(mBookableByEmployees ? View.VISIBLE : View.GONE);
        mBtForMe.setOnClickListener(v -> {

            // Book-for-me takes the stored user as the customer, shows it as the selection and
            // hides search results. This also stops further searches, since searchCustomerByName
            // returns while a customer is set.
            mCustomerUser = SharedPreferencesHelper.getUser();

            mIsUserBookingEmployee = true;

            mVgSelectedCustomer.setVisibility(View.VISIBLE);
            mTvSelectedCustomer.setText(mCustomerUser.fullname);
            Picasso.get()
                   .load(mCustomerUser.full_avatar_url)
                   .placeholder(R.drawable.default_customer)
                   .error(R.drawable.default_customer)
                   .into(mIvSelectedCustomer);
            mRvCustomers.setVisibility(View.GONE);

            checkPaymentButtonEnabled();

            hideKeyboard();
        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtBook);
        // Builds and sends the booking from the current field values; the progress dialog shows
        // when the request starts.
        mBtBook.setOnClickListener(v -> {
            final HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String result) {
                    try {
                        final JSONObject json = new JSONObject(result);

                        // On success the response is parsed before the listener hears of the new
                        // booking. Any other outcome closes the progress dialog and shows an error
                        // dialog.
                        if (json.optBoolean("success")) {
                            JSONParser.parseCustomerCreateBookingResponse(json);
                            mListener.onBookingCreated(CreateEmployeeBookingHourFragment.this);
                        }
                        else {
                            showProgressDialog(false);
                            String message = "";

                            try {
                                // If errors is missing, empty or not a string array, the exception
                                // is swallowed, message stays empty and the generic text below is
                                // used.
                                message = json.optJSONArray("errors").getString(0);
                            }
                            catch (Exception e) {}

                            if (TextUtils.isEmpty(message)) {
                                message = "Error creando reserva";
                            }

                            new AlertDialog.Builder(getContext(),
                                                    R.style.AlertDialog)
                                    .setMessage(message)
                                    .setTitle("Error")
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.accept,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                                      )
                                    .show();
                        }
                    }
                    catch (Exception e) {
                        // Unparseable response bodies land here and get the same generic error
                        // dialog.
                        showProgressDialog(false);
                        new AlertDialog.Builder(getContext(),
                                                R.style.AlertDialog)
                                .setMessage("Error creando reserva")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                                  )
                                .show();
                    }
                }

                @Override
                public void requestDidFailed(String result) {
                    try {
                        // Transport failures also end in the generic error dialog; the outer try
                        // discards any exception raised while showing it.
                        showProgressDialog(false);

                        new AlertDialog.Builder(getContext(),
                                                R.style.AlertDialog)
                                .setMessage("Error creando reserva")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                                  )
                                .show();
                    }
                    catch (Exception e) {}
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });

            // The start is formatted as day/month/year, a middle dot, then the time with seconds
            // and an RFC 822 zone offset such as +0100. The customer id falls back to the stored
            // user id when no customer is chosen.
            httpClient.createBooking(

                    (long)mHr.bookingInfo.params.bookingConfigurationId,
                    mSelectedSlotsDuration,
                    new SimpleDateFormat("dd/MM/yyyy '\u00B7' HH:mm:ssZZZ").format(mSelectedStart),
                    mHr.bookingInfo.params.productId,
                    mHr.bookingInfo.params.employeeUserId,
                    mCustomerUser != null
                            ? mCustomerUser.id
                            : SharedPreferencesHelper.getUserId(),
                    0,
                    mIsUserBookingEmployee,
                    null,
                    null
                                    );
        });

        ContextResourceHelper.prepareCustomButton(getContext(), mBtCancel);
        mBtCancel.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(CreateEmployeeBookingHourFragment.this);
                mListener = null;
            }
        });

        mTvTitle = view.findViewById(R.id.tv_create_employee_booking_hours_title);

        mTvSubtitle = view.findViewById(R.id.tv_create_employee_booking_hours_text);
        mTvTitle.setText(String.format(getString(R.string.booking_hours), mBc.name));
        mTvTitle.setTextColor(colorPrimary);

        mVLine1 = view.findViewById(R.id.v_create_employee_booking_hour_line1);
        mLine2 = view.findViewById(R.id.v_create_employee_booking_hour_line2);

        mTvStart = view.findViewById(R.id.tv_create_employee_booking_hours_start);

        mTvAmount = view.findViewById(R.id.tv_create_employee_booking_hours_amount);
        // Shows the price of a single slot, so a unitPrice of 12.5 reads 12.50€, with the decimal
        // separator following the default locale. bindSlots and onSelectedStartChanged rewrite it
        // when the slot count changes.
        mTvAmount.setText(String.format("%.2f\u20AC", mHr.bookingInfo.unitPrice));

        mVLine1.setBackgroundColor(colorPrimary);
        mLine2.setBackgroundColor(colorPrimary);

        // The subtitle uses the range's own start, not a chosen start button.
        final String startString = new SimpleDateFormat("dd/MM/yyyy '\u00B7' HH:mm").format(
                mHr.start);
        // With a location, the subtitle highlights the location and start. Otherwise it uses the
        // product and employee wording, but only when both names exist; if either is null the
        // subtitle is left untouched.
        if (!TextUtils.isEmpty(mLocationName)) {
            String bookingHoursText = String.format(
                    getString(R.string.booking_hours_text),
                    mLocationName,
                    startString
                                                   );

            SpannableString spannableString = ContextResourceHelper.getSpannableString(
                    getContext(),
                    bookingHoursText,
                    new String[] { mLocationName, startString }
                                                                                      );

            mTvSubtitle.setText(spannableString);
        }
        else {
            String bookingHoursText = String.format(
                    getString(R.string.booking_product_hours_text),
                    mProductName,
                    mEmployeeName,
                    startString
                                                   );

            if (mProductName != null && mEmployeeName != null) {
                SpannableString spannableString = ContextResourceHelper.getSpannableString(
                        getContext(),
                        bookingHoursText,
                        new String[] { mProductName, mEmployeeName, startString }
                                                                                          );

                mTvSubtitle.setText(spannableString);
            }
        }

        mBtStart0 = view.findViewById(R.id.bt_create_employee_booking_hours_available_starts0);
        mBtStart1 = view.findViewById(R.id.bt_create_employee_booking_hours_available_starts1);
        mBtStart2 = view.findViewById(R.id.bt_create_employee_booking_hours_available_starts2);
        mBtStart3 = view.findViewById(R.id.bt_create_employee_booking_hours_available_starts3);

        // Up to four start buttons are labelled HH:mm from availableStarts. Buttons without a
        // matching entry get empty text, and any starts beyond the fourth are not offered.
        mBtStart0.setText(mHr.availableStarts.size() > 0
                                  ? new SimpleDateFormat("HH:mm").format(mHr.availableStarts.get(0))
                                  : "");
        mBtStart1.setText(mHr.availableStarts.size() > 1
                                  ? new SimpleDateFormat("HH:mm").format(mHr.availableStarts.get(1))
                                  : "");
        mBtStart2.setText(mHr.availableStarts.size() > 2
                                  ? new SimpleDateFormat("HH:mm").format(mHr.availableStarts.get(2))
                                  : "");
        mBtStart3.setText(mHr.availableStarts.size() > 3
                                  ? new SimpleDateFormat("HH:mm").format(mHr.availableStarts.get(3))
                                  : "");

        // Each start button highlights itself, stores its start and, for multi-slot categories,
        // reloads the slot count.
        mBtStart0.setOnClickListener(v -> {
            setStartSelected((CustomButton)v);
            mSelectedStart = mHr.availableStarts.get(0);
            onSelectedStartChanged();
        });

        mBtStart1.setOnClickListener(v -> {
            setStartSelected((CustomButton)v);
            mSelectedStart = mHr.availableStarts.get(1);
            onSelectedStartChanged();
        });

        mBtStart2.setOnClickListener(v -> {
            // Buttons 2 and 3 return without changing anything when the list has no entry at their
            // index.
            if (mHr.availableStarts.size() <= 2) return;
            setStartSelected((CustomButton)v);
            mSelectedStart = mHr.availableStarts.get(2);
            onSelectedStartChanged();
        });

        mBtStart3.setOnClickListener(v -> {
            if (mHr.availableStarts.size() <= 3) return;
            setStartSelected((CustomButton)v);
            mSelectedStart = mHr.availableStarts.get(3);
            onSelectedStartChanged();
        });

        // The first button is highlighted by default, matching mSelectedStart, which is set from
        // index 0 below.
        setStartSelected(mBtStart0);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        mTvDuration = view.findViewById(R.id.tv_create_employee_booking_hours_duration);
        mTvDuration.setText(String.format("%dmin", mHr.bookingInfo.durationMinutes));

        // the first start is preselected, so it is also the default request start
        if (mHr.availableStarts.size() >= 1) {
            mSelectedStart = mHr.availableStarts.get(0);
        }
        // The start row shows only when there are two or more starts; with one, that start is used
        // without a choice.
        view
                .findViewById(R.id.la_create_employee_booking_hours_available_starts)
                .setVisibility(mHr.availableStarts.size() > 1 ? View.VISIBLE : View.GONE);
        // mTvStart shows the range start and is set only here, so it does not follow the chosen
        // start button.
        mTvStart.setText(startString);

        mVgSelectedCustomer = view.findViewById(
                R.id.la_create_employee_booking_hours_search_customer_selected
                                               );
        mTvSelectedCustomer = view.findViewById(
                R.id.tv_create_employee_booking_hours_search_customer_selected
                                               );

        mBtSelectedCustomerClear = view.findViewById(
                R.id.bt_create_employee_booking_hours_search_customer_selected_clear
                                                    );
        mIvSelectedCustomer = view.findViewById(
                R.id.iv_create_employee_booking_hours_search_customer_selected
                                               );
        // The selected-customer row starts hidden and appears once book-for-me or a search result
        // sets a customer.
        mVgSelectedCustomer.setVisibility(View.GONE);
        // Clearing drops the customer, sets the flag to false and re-checks the book button, which
        // turns off again when a customer is required. Searching works again because mCustomerUser
        // is null.
        mBtSelectedCustomerClear.setOnClickListener(v -> {
            mVgSelectedCustomer.setVisibility(View.GONE);
            mCustomerUser = null;
            mIsUserBookingEmployee = false;

            checkPaymentButtonEnabled();
        });

        mRvCustomers = view.findViewById(R.id.rv_create_employee_booking_hours_customers);
        mRvCustomers.setLayoutManager(
                new LinearLayoutManager(
                        getContext(),
                        LinearLayoutManager.VERTICAL,
                        false
                )
        );
        mRvCustomers.setHasFixedSize(true);
        mRvCustomers.setNestedScrollingEnabled(false);
        mRvCustomers.setItemViewCacheSize(12);

        mVgSearchCustomer = view.findViewById(R.id.la_create_employee_booking_hours_search_customer);
        // Search shows only to users who can manage bookings or are admins, and only for
        // customer-bookable categories. This is the same case in which checkPaymentButtonEnabled
        // keeps booking off until a customer is set.
        mVgSearchCustomer.setVisibility(((SharedPreferencesHelper.canManageBookings() || SharedPreferencesHelper.isAdmin()) && mBookableByCustomers)
                                                ? View.VISIBLE
                                                : View.GONE);

        mEtSearchCustomer = view.findViewById(
                R.id.et_create_employee_booking_hours_search_customer_name
                                             );

        mEtSearchCustomer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();

                // Queries shorter than three characters send nothing. Each later keystroke sends a
                // new request, and replies that arrive out of order are sorted out by the response
                // timestamp.
                if (query.length() >= 3) {
                    searchCustomerByName(query);
                }
            }
        });

        // Sets the initial book-button state before any customer is chosen.
        checkPaymentButtonEnabled();

        return view;
    }

    /**
     * Fetches customers of the category's business whose names match the query and fills the
     * result list. The current time is passed with the request, and a response replaces the list
     * only when its __timestamp is newer than the last one applied.
     */
    private void searchCustomerByName(String query) {

        // Once a customer is chosen, no search runs until the selection is cleared.
        if (mCustomerUser != null) {
            return;
        }

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {}

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    // Checked again on arrival because a customer may have been chosen while the
                    // request was pending.
                    if (mCustomerUser != null) return;

                    final JSONObject json = new JSONObject(result);

                    if (json.optBoolean("success")) {
                        // ignore responses older than the last one applied
                        if (json.optLong("__timestamp", 0L) > mLastCustomerRequestTs) {
                            mLastCustomerRequestTs = json.optLong("__timestamp", 0L);

                            final JSONArray users = json.optJSONArray("users");

                            final List<User> list = new ArrayList<>();
                            // If users is missing, users.length() throws and the empty catch
                            // leaves the list as it was.
                            for (int i = 0; i < users.length(); i++) {
                                list.add(JSONParser.parseUser(users.optJSONObject(i)));
                            }

                            // A new adapter replaces the previous results. Picking an entry makes
                            // that user the customer, clears the own-booking flag, shows the
                            // selection, hides the list and closes the keyboard.
                            mRvCustomers.setAdapter(new CustomerUserAdapter(
                                    list,
                                    new OnCustomerUserSelectorListener() {
                                        @Override
                                        public void onItemSelected(User user) {
                                            mCustomerUser = user;

                                            mIsUserBookingEmployee = false;
                                            mVgSelectedCustomer.setVisibility(View.VISIBLE);
                                            mTvSelectedCustomer.setText(mCustomerUser.fullname);

                                            Picasso.get()
                                                   .load(mCustomerUser.full_avatar_url)
                                                   .placeholder(R.drawable.default_customer)
                                                   .error(R.drawable.default_customer)
                                                   .into(mIvSelectedCustomer);

                                            mRvCustomers.setVisibility(View.GONE);

                                            checkPaymentButtonEnabled();

                                            hideKeyboard();
                                        }
                                    }
                            ));

                            // An empty result hides the list rather than showing an empty area.
                            mRvCustomers.setVisibility(
                                    list.size() > 0 ? View.VISIBLE : View.GONE
                                                      );
                        }
                    }
                }
                catch (Exception e) {

                }
            }

            // Failed searches are dropped without any message, and the previous results stay.
            @Override
            public void requestDidFailed(String result) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.getCustomerUsersByName(mBc.businessId,
                                          query,
                                          null,
                                          System.currentTimeMillis());
    }

    /**
     * Enables booking unless a customer must be chosen first. Example: for a manager on a
     * customer-bookable category with no customer, all three terms are false, so the button stays
     * disabled. A plain user, a category not bookable by customers or any chosen customer enables
     * it.
     */
    private void checkPaymentButtonEnabled() {
        mBtBook.setEnabled(
                (!SharedPreferencesHelper.canManageBookings() && !SharedPreferencesHelper.isAdmin())
                || !mBookableByCustomers
                || mCustomerUser != null
                          );
    }

    /**
     * Asks the server how many slots are free in a row from start for this category's booking
     * configuration, stores the number in mAvailableSlots and rebuilds the duration options. The
     * start is sent as year-month-day, T, the time and a numeric zone offset. Any error hides the
     * progress dialog and shows a toast, and mAvailableSlots keeps its last value.
     */
    void requestSlots(Date start) {
        final HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                showProgressDialog(false);

                try {
                    final JSONObject json = new JSONObject(result);

                    if (json.optBoolean("success")) {
                        mAvailableSlots = json.optInt("number_available_slots");

                        bindSlots();
                    }
                    else {
                        Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String result) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {}
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.getAvailableSlotsFromStarts(

                mBc.id,
                mHr.bookingInfo.params.bookingConfigurationId,
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(start)
                                              );
    }

    /**
     * Only multi-slot categories react here. The duration goes back to one slot, the options are
     * cleared and collapsed, duration and price show single-slot values again, and the slot count
     * is fetched for the new start. With a maxSlots of one nothing changes, because the duration
     * is fixed at one slot.
     */
    private void onSelectedStartChanged() {
        if (mHr.bookingInfo.maxSlots > 1) {
            mAvailableSlots = 0;
            mSelectedSlotsDuration = 1;
            mVgDurationOptions.removeAllViews();
            mVgDurationOptions.setVisibility(View.GONE);
            mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvDuration.setText(String.format("%dmin", mHr.bookingInfo.durationMinutes));
            mTvAmount.setText(String.format("%.2f\u20AC", mHr.bookingInfo.unitPrice));
            requestSlots(mSelectedStart);
        }
    }

    /**
     * Adds one option per slot count, from 1 up to the lower of mAvailableSlots and maxSlots.
     * Example: durationMinutes 30, mAvailableSlots 4 and maxSlots 3 give options of 30, 60 and 90
     * min, tagged 1, 2 and 3.
     */
    void bindSlots() {
        for (int i = 1; i <= mAvailableSlots && i <= mHr.bookingInfo.maxSlots; i++) {
            final ViewGroup vgDuration = getView().findViewById(
                    R.id.la_create_employee_booking_hours_duration_selector_options
                                                               );
            final View duration = getLayoutInflater().inflate(R.layout.item_duration, null, true);

            final int durationMinutes = mHr.bookingInfo.durationMinutes * i;

            ((TextView)duration.findViewById(R.id.tv_duration)).setText(String.format("%d min",
                                                                                      durationMinutes));
            // The tag carries the slot count that the click handler reads back.
            duration.setTag(i);
            vgDuration.addView(duration);

            duration.setOnClickListener(v -> {
                // Choosing an option stores its slot count, collapses the list and updates the
                // duration and price. With a unitPrice of 12.5 and the 3-slot option, the amount
                // becomes 37.50€.
                mSelectedSlotsDuration = (int)v.getTag();
                mVgDurationOptions.setVisibility(View.GONE);
                mTvDuration.setText(String.format(
                        "%d min",
                        mSelectedSlotsDuration * mHr.bookingInfo.durationMinutes
                                                 ));
                mTvDuration.setTextColor(getResources().getColor(R.color.slate));
                mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                mTvAmount.setText(String.format("%.2f\u20AC",
                                                mSelectedSlotsDuration * mHr.bookingInfo.unitPrice));
            });
        }

        // The header listener is set again on every call, replacing the previous one. It only
        // expands or collapses the options when more than one slot is free, flipping the arrow to
        // match.
        getView()
                .findViewById(R.id.vg_create_employee_booking_hours_duration)
                .setOnClickListener(v -> {
                    if (mAvailableSlots > 1) {
                        mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                        if (mVgDurationOptions.getVisibility() == View.GONE) {
                            mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                            mVgDurationOptions.setVisibility(View.VISIBLE);
                        }
                        else {
                            mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                            mVgDurationOptions.setVisibility(View.GONE);
                        }
                    }
                });

        // The arrow hides only when exactly one slot is free. With zero free slots it stays
        // visible, although the header does nothing.
        if (mAvailableSlots == 1) {
            mTvDurationArrow.setVisibility(View.GONE);
        }
        else {
            mTvDurationArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Highlights the passed button with the principal color and white text, and resets the other
     * three to the default background and grey text. When one of the four is passed, exactly one
     * looks selected.
     */
    void setStartSelected(CustomButton button) {
        final int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

        if (button == mBtStart0) {
            mBtStart0.setBackgroundColor(principalColor);
            mBtStart0.setTextColor(Color.WHITE);
        }
        else {
            mBtStart0.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
            mBtStart0.setTextColor(getResources().getColor(R.color.cool_grey));
        }

        if (button == mBtStart1) {
            mBtStart1.setBackgroundColor(principalColor);
            mBtStart1.setTextColor(Color.WHITE);
        }
        else {
            mBtStart1.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
            mBtStart1.setTextColor(getResources().getColor(R.color.cool_grey));
        }

        if (button == mBtStart2) {
            mBtStart2.setBackgroundColor(principalColor);
            mBtStart2.setTextColor(Color.WHITE);
        }
        else {
            mBtStart2.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
            mBtStart2.setTextColor(getResources().getColor(R.color.cool_grey));
        }

        if (button == mBtStart3) {
            mBtStart3.setBackgroundColor(principalColor);
            mBtStart3.setTextColor(Color.WHITE);
        }
        else {
            mBtStart3.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
            mBtStart3.setTextColor(getResources().getColor(R.color.cool_grey));
        }
    }

    /**
     * Any dismissal reports onClose if a listener is still set; the cancel controls clear it after
     * their own call. After onBookingCreated the listener remains set, so a later dismissal also
     * reports onClose.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * When several slots can be booked, loads the slot count for the first start; otherwise it
     * fixes the count at one and builds the single option directly. It runs after onCreateView,
     * which matters because bindSlots reads views through getView.
     */
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mHr.bookingInfo.maxSlots > 1) {
            requestSlots(mHr.availableStarts.get(0));
        }
        else {
            mAvailableSlots = 1;
            bindSlots();
        }
    }

    /**
     * Empty override; nothing runs at this point.
     */
    @Override
    public void onActivityCreated() {

    }

    /**
     * Callbacks for the host: onBookingCreated after a successful booking response has been
     * parsed, and onClose when the dialog is closed or dismissed.
     */
    public interface CreateEmployeeBookingHourFragmentListener {

        void onBookingCreated(CreateEmployeeBookingHourFragment bookingFragment);

        void onClose(CreateEmployeeBookingHourFragment bookingFragment);
    }
}
