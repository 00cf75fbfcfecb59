/*
 * Shows a dialog form for uploading an expense: the user picks a business, an expense type, a
 * date, an amount and a description, and may attach a picture or a PDF as a receipt. onCreateView
 * reads the date limits and the business list from default SharedPreferences, builds the business
 * selector and calls requestExpenseTypes, which fetches the types for the chosen business over
 * HttpClient and fills the type list. Every form change funnels into setAddExpenseButtonEnabled,
 * which gates the upload button that sends the form through HttpClient.createExpense.
 * _onActivityResult turns a picked file into the attachment bytes and its preview,
 * MoneyValueFilter restricts what can be typed as an amount, and the static date limits are shared
 * with the nested DatePickerFragment. The host learns that the form ended through the listener's
 * onClose.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.PdfUtil;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.ExpenseType;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment for the expense form; the host creates it through newInstance so that mListener
 * is set, and it reports closing through CreateExpenseFragmentListener.onClose.
 */
public class CreateExpenseFragment extends BaseDialogFragment {

    private ViewGroup mVgExpenseType;
    private ViewGroup mVgExpenseBusiness;
    private TextView mTvType;
    private TextView mTvBusiness;
    private ViewGroup mVgExpenseTypeOptions;
    private ViewGroup mVgExpenseBusinessOptions;
    private EditText mEtDate;
    private EditText mEtTitle;
    private CustomButton mBtCreateExpense;
    /**
     * Upload window read from the user profile in onCreateView. Both fields are static so the
     * nested DatePickerFragment can clamp its picker with them; each onCreateView resets them to
     * null before reading, so a profile without limits keeps none from an earlier form.
     */
    public static Date mMinDate;
    private static Date mMaxDate;
    /**
     * Bytes sent as the receipt: either the raw PDF or the re-encoded JPEG built in
     * _onActivityResult. The field is null until a file is attached and is passed as is to
     * createExpense.
     */
    private byte[] mAttachment;

    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private SharedPreferences sharedPreferences;
    private TextView mTvBusinessArrow;
    private TextView mTvTypeArrow;
    private EditText mEtDescription;
    private EditText mEtAmount;
    private TextView mTvAmount;
    /**
     * Picked date in yyyy-MM-dd form, kept alongside the dd/MM/yyyy text in mEtDate. It is set to
     * today at the end of onCreateView and on each date pick; the upload sends the mEtDate text,
     * not this value.
     */
    private String mApiDate;
    private ImageView mIvExpense;
    /**
     * Businesses parsed from the "businesses" preference. The first one is the default selection
     * and the fallback id in requestExpenseTypes.
     */
    private ArrayList<Business> businesses;
    /**
     * Types of the selected business as last loaded by requestExpenseTypes. The list is replaced
     * on each successful response and on each business change, and its emptiness decides whether
     * tapping the type selector opens the list or asks the server again.
     */
    private ArrayList<ExpenseType> expenseTypes = new ArrayList<>();
    /**
     * Type chosen in the list. It sets the amount filter, the fixed amount and the cap checked in
     * setAddExpenseButtonEnabled, and its id is what createExpense sends.
     */
    private ExpenseType mSelectedExpenseType;
    private boolean fetchingImage;
    /**
     * Source of the last picked attachment: the result's data URI, or mDocumentUri when the result
     * carries none.
     */
    private Uri attachmentUri;
    /**
     * File in the app base folder where the re-encoded image is written before it is decoded again
     * for the preview.
     */
    private String mCurrentUserImagePath;
    private Intent chooserIntent;
    private Business mSelectedBusiness;
    private View arrowView;

    /**
     * Receives onClose. It is set to null after the close button or a successful upload has called
     * onClose, so onDismiss does not call it a second time.
     */
    CreateExpenseFragmentListener mListener = null;

    /**
     * Factory the host must use: the listener is kept only in this field and no arguments bundle
     * is set, so a fragment rebuilt by the system has no listener.
     */
    public static CreateExpenseFragment newInstance(CreateExpenseFragmentListener listener) {
        CreateExpenseFragment f = new CreateExpenseFragment();
        f.mListener = listener;
        return f;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for the current listener, no view is built and
        // null is returned.
        if (closedAfterProcessEnd(mListener))
            return null;
        View rootView = inflater.inflate(R.layout.fragment_expense_create, container, false);

        // Close button: tells the host first, then clears mListener so that onDismiss, if it runs
        // afterwards, skips the notification.
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onClose(CreateExpenseFragment.this);
            mListener = null;
        });

        mTvBusinessArrow = rootView.findViewById(R.id.tv_expenses_create_business_arrow);
        mTvTypeArrow = rootView.findViewById(R.id.tv_expenses_create_type_arrow);
        mBtCreateExpense = rootView.findViewById(R.id.bt_create_expense_add);
        // Upload. The button's enabled state comes from setAddExpenseButtonEnabled, which requires
        // mSelectedExpenseType, so the type id is available here. The date sent is the dd/MM/yyyy
        // text of mEtDate, and mAttachment is null when nothing was attached.
        mBtCreateExpense.setOnClickListener(v -> {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    // A response with success true closes the form through the listener. Otherwise
                    // the error object fills the alert: the first entry of error.errors is the
                    // message, and error.code picks the title, so code 1 shows the
                    // duplicated-expense title, code 2 the no-types title, and any other code a
                    // plain Error title. A missing error object leaves an empty message and code
                    // 0. A response that is not JSON, or that lacks success, reaches the outer
                    // catch and shows a generic alert.
                    showProgressDialog(false);
                    try {
                        JSONObject json = new JSONObject(response);

                        if (json.getBoolean("success")) {
                            Toast.makeText(getContext(), "Gasto subido", Toast.LENGTH_LONG).show();
                            mListener.onClose(CreateExpenseFragment.this);
                            mListener = null;
                        } else {
                            String error = "";
                            int code = 0;
                            try {
                                error = json.optJSONObject("error").optJSONArray("errors").getString(0);
                                code = json.optJSONObject("error").optInt("code", 0);
                            } catch (Exception ignored) {

                            }
                            String errorTitle = "Error";
                            if (code == 1) {
                                errorTitle = getString(R.string.duplicated_expense);
                            } else if (code == 2) {
                                errorTitle = getString(R.string.no_types_defined_title);
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(error)
                                    .setTitle(errorTitle)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception e) {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("Error subiendo el gasto")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }

                @Override
                public void requestDidFailed(String error) {
                    // A failed request hides the progress dialog and shows a toast; any exception
                    // thrown while doing so is swallowed.
                    try {
                        showProgressDialog(false);
                        Toast.makeText(getContext(), "Error subiendo el gasto", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }

                }
            });
            httpClient.createExpense(
                    mSelectedExpenseType.id,
                    mEtDate.getText().toString(),
                    mEtAmount.getText().toString(),
                    mEtDescription.getText().toString(),
                    mAttachment);
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCreateExpense);

        mTvTitle = rootView.findViewById(R.id.tv_expenses_create_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvSubtitle = rootView.findViewById(R.id.tv_expenses_create_subtitle);

        // Date limits come from the first employee profile in the "user_profiles" JSON. Both
        // strings are read before either is parsed, so a missing key leaves both limits null. A
        // min date that fails to parse leaves only the min null, while a max date that fails to
        // parse reaches the outer catch and leaves only the max null.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        mMinDate = null;
        mMaxDate = null;
        try {
            JSONObject jsonObject = new JSONObject(sharedPreferences.getString("user_profiles", "{}"));
            String minDate = jsonObject.getJSONObject("employee").getJSONArray("employee_profiles").getJSONObject(0).getString("min_employee_expense_uploading_date");
            String maxDate = jsonObject.getJSONObject("employee").getJSONArray("employee_profiles").getJSONObject(0).getString("max_employee_expense_uploading_date");
            try {
                mMinDate = JSONParser.parseDate(minDate);
            } catch (Exception ignored) {
            }
            mMaxDate = JSONParser.parseDate(maxDate);

        } catch (Exception e) {
            // dates do not exist, so we can upload expenses with no date constraints
        }
        // The subtitle explains the window: both limits, only a min, or only a max, and it is left
        // untouched when neither exists. With both limits, the first "·" of the formatted text is
        // also drawn in the principal colour.
        if (mMinDate != null && mMaxDate != null) {
            String text = String.format(getString(R.string.create_expense_text1),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMinDate),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMaxDate));
            String boldText = String.format(getString(R.string.create_expense_text1_bold),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMinDate),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMaxDate));
            SpannableString spannableString = ContextResourceHelper.getSpannableString(getContext(), text, boldText);
            spannableString.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), text.indexOf("·"), text.indexOf("·") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvSubtitle.setText(spannableString);
        } else if (mMinDate != null) {
            String text = String.format(getString(R.string.create_expense_text3),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMinDate));
            String boldText = String.format(getString(R.string.create_expense_text3_bold),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMinDate));
            mTvSubtitle.setText(ContextResourceHelper.getSpannableString(getContext(), text, boldText));
        } else if (mMaxDate != null) {
            String text = String.format(getString(R.string.create_expense_text2),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMaxDate));
            String boldText = String.format(getString(R.string.create_expense_text2_bold),
                    new SimpleDateFormat("dd/MM/yyyy").format(mMaxDate));
            mTvSubtitle.setText(ContextResourceHelper.getSpannableString(getContext(), text, boldText));
        }

        // Businesses come from the "businesses" preference, an array of objects with
        // corporate_name, name, id and has_expense_type. A malformed entry stops the loop in the
        // catch, and the entries parsed before it are kept.
        try {
            JSONArray json = new JSONArray(sharedPreferences.getString("businesses", "[]"));

            businesses = new ArrayList<>();

            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonBusiness = json.getJSONObject(i);
                Business business = new Business();
                business.corporateName = jsonBusiness.getString("corporate_name");
                business.name = jsonBusiness.getString("name");
                business.id = jsonBusiness.getLong("id");
                business.hasExpenseType = jsonBusiness.getBoolean("has_expense_type");
                businesses.add(business);
            }
        } catch (Exception e) {
        }

        mTvBusiness = rootView.findViewById(R.id.tv_expenses_create_business);
        mTvType = rootView.findViewById(R.id.tv_expenses_create_type);
        ViewGroup vgBusinessSelector = rootView.findViewById(R.id.la_expenses_create_business_selector);
        // The selector is shown only when there is a choice to make, that is two or more
        // businesses. With one business it stays hidden, but that business is still selected
        // below.
        vgBusinessSelector.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);

        if (businesses.size() >= 1) {
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setText(businesses.get(0).name.toUpperCase());
            mTvBusiness.setTextColor(getContext().getColor(R.color.slate));
        }

        // One option row per business. The options container's tag holds the button that is
        // currently selected, so a click can clear the previous selection without scanning the
        // rows; the initially selected business seeds that tag.
        for (int i = 0; i < businesses.size(); i++) {
            Business business = businesses.get(i);
            ViewGroup options = rootView.findViewById(R.id.la_expenses_create_business_selector_options);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            CustomButton button = view.findViewById(R.id.bt_item_business_selector);
            button.setText(business.name);
            button.setTag(business);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            button.setSelected(mSelectedBusiness != null && mSelectedBusiness.id.longValue() == business.id.longValue());
            if (mSelectedBusiness != null && mSelectedBusiness.id.longValue() == business.id.longValue()) {
                options.setTag(button);
            }
            options.addView(view);
            button.setOnClickListener(view1 -> {
                if (options.getTag() != null) {
                    Button lastButton = (Button) options.getTag();
                    lastButton.setSelected(false);
                }
                button.setSelected(true);
                options.setTag(button);
                mSelectedBusiness = (Business) button.getTag();

                mVgExpenseBusinessOptions.setVisibility(View.GONE);
                mTvBusiness.setText(mSelectedBusiness.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                // Changing business drops the loaded types and reloads them for the new business.
                // The type selection is cleared and its label reset to its hint.
                expenseTypes = new ArrayList<>();
                mSelectedExpenseType = null;
                setAddExpenseButtonEnabled();
                requestExpenseTypes(getLayoutInflater(), getView());

                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mTvType.setText(R.string.expense_type_hint);
                mTvType.setTextColor(getContext().getColor(R.color.unselected_item_text_color));
            });
        }

        // First load of the types, for the business selected above.
        requestExpenseTypes(inflater, rootView);


        mVgExpenseTypeOptions = rootView.findViewById(R.id.la_expenses_create_type_selector_options);


        mVgExpenseType = rootView.findViewById(R.id.la_expenses_create_type_selector);
        // Type selector header: closes the business list so only one list is open, then toggles
        // the type list and its arrow. While no types are loaded, a tap retries the request
        // instead, because an empty list has nothing to show.
        mVgExpenseType.setOnClickListener(view -> {
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgExpenseBusinessOptions.setVisibility(View.GONE);
            if (expenseTypes.size() > 0) {
                if (mVgExpenseTypeOptions.getVisibility() == View.GONE) {
                    mTvTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mVgExpenseTypeOptions.setVisibility(View.VISIBLE);
                } else {
                    mTvTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mVgExpenseTypeOptions.setVisibility(View.GONE);
                }
            } else {
                requestExpenseTypes(getLayoutInflater(), getView());
            }
        });


        mVgExpenseBusinessOptions = rootView.findViewById(R.id.la_expenses_create_business_selector_options);


        mVgExpenseBusiness = rootView.findViewById(R.id.la_expenses_create_business_selector);
        // Business selector header: the mirror of the type header, closing the type list and
        // toggling the business list. Both option containers are read only inside click handlers,
        // which run after onCreateView has assigned them.
        mVgExpenseBusiness.setOnClickListener(view -> {
            mTvTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgExpenseTypeOptions.setVisibility(View.GONE);
            if (mVgExpenseBusinessOptions.getVisibility() == View.GONE) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgExpenseBusinessOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgExpenseBusinessOptions.setVisibility(View.GONE);
            }
        });


        mEtDate = rootView.findViewById(R.id.et_expenses_create_date);
        mEtTitle = rootView.findViewById(R.id.et_expenses_create_title);
        mEtDescription = rootView.findViewById(R.id.et_expenses_create_description);
        mEtAmount = rootView.findViewById(R.id.et_expenses_create_amount);
        mTvAmount = rootView.findViewById(R.id.tv_expenses_create_amount);


        (rootView.findViewById(R.id.bt_expenses_create_date)).setOnClickListener(new View.OnClickListener() {

            private DatePickerFragment dateFragment;

            @Override
            public void onClick(View v) {
                // Each tap builds a new picker, and its callback fills both date forms.
                // DatePickerDialog reports a zero-based month, so month index 2 with day 5 shows
                // as 05/03 in the text and 03-05 in mApiDate. The picker is kept in a field so the
                // callback can dismiss it.
                dateFragment = DatePickerFragment.newInstance((view1, year, month, day) -> {
                    mEtDate.setText(String.format("%02d/%02d/%04d", day, month + 1, year));
                    mApiDate = String.format("%04d-%02d-%02d", year, month + 1, day);
                    dateFragment.dismiss();
                });
                dateFragment.show(getParentFragmentManager(), "dialog");
            }
        });

        // The four watchers below all re-run setAddExpenseButtonEnabled after an edit, so the Add
        // button follows the form as it is typed.
        mEtDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setAddExpenseButtonEnabled();
            }
        });

        mEtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setAddExpenseButtonEnabled();
            }
        });

        mEtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setAddExpenseButtonEnabled();
            }
        });

        mEtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setAddExpenseButtonEnabled();
            }
        });


        mIvExpense = rootView.findViewById(R.id.iv_create_expense_image);
        mIvExpense.setOnClickListener((view1) -> {
            openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
        });

        // The default date is today, and it is set last: setText fires the date watcher, which
        // reads mBtCreateExpense, mEtAmount and mEtDate, so all of them must already be assigned.
        Date today = new Date();
        mEtDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(today));
        mApiDate = new SimpleDateFormat("yyyy-MM-dd").format(today);

        return rootView;
    }

    /**
     * Asks the server for the types of the selected business, or of the first business when none
     * is selected, and rebuilds the type list from the response. The inflater and view come from
     * the caller because the first call runs inside onCreateView, before getView returns the new
     * view. A failed request is ignored and leaves the list as it was.
     */
    private void requestExpenseTypes(@NonNull LayoutInflater inflater, View view) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    if (mVgExpenseTypeOptions.getVisibility() == View.VISIBLE) {
                        mVgExpenseTypeOptions.setVisibility(View.VISIBLE);
                    }
                    JSONObject json = new JSONObject(response);
                    expenseTypes = new ArrayList<>();
                    ViewGroup options = view.findViewById(R.id.la_expenses_create_type_selector_options);
                    // On success the old rows are removed and one row per type is added. id,
                    // amount, max_amount, remunerable and reportable fall back to 0 or false when
                    // absent; business_id, description and name are required, and a missing one
                    // ends the loop through the catch while keeping the rows built so far. A
                    // response with success false still empties expenseTypes but leaves the old
                    // rows on screen.
                    if (json.getBoolean("success")) {
                        options.removeAllViews();
                        JSONArray types = json.getJSONArray("expense_types");
                        for (int i = 0; i < types.length(); i++) {
                            ExpenseType expenseType = new ExpenseType();
                            JSONObject jsonObject = types.getJSONObject(i);
                            expenseType.id = jsonObject.optLong("id", 0);
                            expenseType.amount = jsonObject.optDouble("amount", 0);
                            expenseType.businessId = jsonObject.getLong("business_id");
                            expenseType.description = jsonObject.getString("description");
                            expenseType.name = jsonObject.getString("name");
                            expenseType.remunerable = jsonObject.optBoolean("remunerable", false);
                            expenseType.reportable = jsonObject.optBoolean("reportable", false);
                            expenseType.maxAmount = jsonObject.optDouble("max_amount", 0);
                            expenseTypes.add(expenseType);

                            View typeView = inflater.inflate(R.layout.item_expense_type, null, true);
                            TextView textView = typeView.findViewById(R.id.tv_name);
                            textView.setText(expenseType.name);
                            ImageView imageView = typeView.findViewById(R.id.iv_expense_type);
                            // The row icon is chosen by the type's remunerable flag.
                            imageView.setImageDrawable(getResources().getDrawable(expenseType.remunerable ? R.drawable.expense_type_remunerable : R.drawable.expense_type_invoice, null));
                            typeView.setTag(expenseType);
                            options.addView(typeView);
                            // Selecting a type: the options tag holds the previously highlighted
                            // row, which is reset to white with grey text and icon before the
                            // tapped row takes the principal colour.
                            typeView.setOnClickListener(view2 -> {
                                if (options.getTag() != null) {
                                    View lastButton = (View) options.getTag();
                                    TextView textView1 = lastButton.findViewById(R.id.tv_name);
                                    ImageView imageView1 = lastButton.findViewById(R.id.iv_expense_type);
                                    textView1.setBackgroundColor(Color.WHITE);
                                    imageView1.setImageTintList(ContextResourceHelper.getColorStateList(getContext().getColor(R.color.unselected_item_text_color)));
                                    textView1.setTextColor(getContext().getColor(R.color.unselected_item_text_color));
                                }
                                textView.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
                                textView.setTextColor(Color.WHITE);
                                imageView.setImageTintList(ContextResourceHelper.getColorStateList(Color.WHITE));
                                options.setTag(typeView);
                                ExpenseType type = (ExpenseType) view2.getTag();
                                mSelectedExpenseType = type;
                                // The amount field is reset for the new type with a
                                // MoneyValueFilter using the type's cap, where 0 means no cap, and
                                // an empty value. The label shows the cap when there is one; for
                                // example, a maxAmount of 50.0 reads as 50 through formatAmount.
                                mEtAmount.setFilters(new InputFilter[]{new MoneyValueFilter(0, mSelectedExpenseType.maxAmount)});
                                mEtAmount.setText("");
                                mTvAmount.setText(mSelectedExpenseType.maxAmount > 0 ? String.format(getString(R.string.amount_max_hint), formatAmount(mSelectedExpenseType.maxAmount)) : getString(R.string.amount_hint));
                                mVgExpenseTypeOptions.setVisibility(View.GONE);
                                mTvType.setText(type.name);
                                mTvType.setTextColor(getResources().getColor(R.color.slate, null));
                                // A type with a fixed amount puts that amount in the field and
                                // disables it, so the uploaded value is the type's amount.
                                // Otherwise the field is cleared and stays editable.
                                if (mSelectedExpenseType.amount > 0) {
                                    mEtAmount.setText(mSelectedExpenseType.amount + "");
                                    mEtAmount.setEnabled(false);
                                } else {
                                    mEtAmount.setText("");
                                    mEtAmount.setEnabled(true);
                                }

                                mTvTypeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                            });
                        }
                        // A business with no types gets an explanatory dialog. The list stays
                        // empty, so the next tap on the selector asks the server again.
                        if (expenseTypes.size() == 0) {

                            MessageDialog dialog = MessageDialog.newInstance(new MessageDialog.MessageDialogListener() {
                                @Override
                                public void onOkClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onCancelClick(MessageDialog dialog) {

                                }
                            }, getString(R.string.no_types_defined_title), getString(R.string.no_types_defined_subtitle), getString(R.string.no_types_defined_subtitle_highlight), getString(R.string.accept), ContextResourceHelper.getPrincipalColor(getContext()), ContextResourceHelper.getPrincipalColor(getContext()));
                            dialog.show(getParentFragmentManager(), "dialog");
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String error) {

            }
        });
        httpClient.expense_types(mSelectedBusiness == null ? businesses.get(0).id : mSelectedBusiness.id);

        // The spacer above the type list is shown only when the business selector is visible, that
        // is with two or more businesses.
        if (businesses.size() >= 2) {
            view.findViewById(R.id.v_expenses_create_type_selector_options_margin).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables Add only when a business and a type are chosen, the date text is not empty, and the
     * amount parses to more than zero and stays within the type's cap, where a maxAmount of 0
     * means no cap. Text that does not parse counts as 0. With a cap of 50, an amount of 49.99
     * enables the button and 50.01 disables it; with no cap, any positive amount enables it.
     */
    private void setAddExpenseButtonEnabled() {
        float amount = 0;
        try {
            amount = Float.valueOf(mEtAmount.getText().toString());
        } catch (Exception e) {
        }
        mBtCreateExpense.setEnabled(
                mSelectedBusiness != null &&
                        mSelectedExpenseType != null &&
                        mEtDate.getText().length() > 0 &&
                        amount > 0 &&
                        (mSelectedExpenseType.maxAmount == 0 || amount <= mSelectedExpenseType.maxAmount));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The host is told of a dismissal only while mListener is still set. The close button and
        // the successful upload clear mListener after notifying, so those paths do not report
        // twice.
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(CreateExpenseFragment.this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keeps a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Implemented by the host to learn that the form finished, whether through the close button, a
     * successful upload or a dismissal.
     */
    public interface CreateExpenseFragmentListener {
        void onClose(CreateExpenseFragment createExpenseFragment);
    }

    /**
     * Date picker dialog that opens on today and is limited by the enclosing class's static
     * mMinDate and mMaxDate, so it reflects the limits set by the latest onCreateView.
     */
    public static class DatePickerFragment extends DialogFragment {

        DatePickerDialog.OnDateSetListener mListener;

        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment f = new DatePickerFragment();
            f.mListener = listener;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system after its process ended, the picker has lost its listener: it
            // closes itself instead of ignoring the pick.
            if (mListener == null) dismiss();

            // Starts on today in the default time zone; each limit is applied only when it is
            // present.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    R.style.AppThemeBase2, mListener, year, month, day);
            if (mMaxDate != null) {
                datePickerDialog.getDatePicker().setMaxDate(mMaxDate.getTime());
            }
            if (mMinDate != null) {
                datePickerDialog.getDatePicker().setMinDate(mMinDate.getTime());
            }
            return datePickerDialog;
        }
    }

    /**
     * Handles the attachment pick. The URI is the result's data, or mDocumentUri when the result
     * has none. The extension is looked up from the resolver's MIME type only when data is
     * present; otherwise type stays empty and the file goes through the image branch.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            // Only Activity.RESULT_OK is handled; a cancelled pick changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                String type = "";
                attachmentUri = data != null && data.getData() != null ? data.getData() : mDocumentUri;
                if (data != null) {
                    ContentResolver cr = getContext().getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    type = mime.getExtensionFromMimeType(cr.getType(attachmentUri));
                }
                // A PDF is uploaded as its raw bytes, unchanged. Only the preview is rendered,
                // from the first bitmap PdfUtil returns. If copying fails, the bytes read are
                // discarded and the previous attachment stays.
                if ("pdf".equals(type)) {

                    ContentResolver cr = getContext().getContentResolver();

                    ByteArrayOutputStream pdfBytes = new ByteArrayOutputStream();
                    InputStream is = null;
                    try {
                        is = cr.openInputStream(attachmentUri);
                        IOUtils.copy(is, pdfBytes);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                        return;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    mAttachment = pdfBytes.toByteArray();

                    try {
                        mIvExpense.setImageBitmap(PdfUtil.pdfToBitmap(cr.openFileDescriptor(attachmentUri, "r")).get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Images are re-encoded: the EXIF orientation is read, and the decoded bitmap
                    // is rotated by that angle, scaled to the screen height and compressed to JPEG
                    // at quality 80. Any exception in this branch is printed and the remaining
                    // steps are skipped.
                    try {
                        InputStream inputStream;
                        int rotation = 0;
                        try { // create ExifInterface to extract file's orientation
                            ExifInterface exif = null;
                            if (attachmentUri.toString().startsWith("content")) {
                                InputStream exifStream = getActivity().getContentResolver().openInputStream(attachmentUri);
                                try {
                                    exif = new ExifInterface(exifStream);
                                } finally {
                                    if (exifStream != null) exifStream.close();
                                }
                            }

                            if (exif == null) {
                                try {
                                    exif = new ExifInterface(attachmentUri.toString()
                                            .replace("file://", ""));
                                } catch (Exception e1) {
                                    exif = new ExifInterface(mCurrentDocumentFilePath);
                                }
                            }

                            String orientation = exif
                                    .getAttribute(ExifInterface.TAG_ORIENTATION);
                            // A missing orientation tag counts as normal. Only the 90, 180 and 270
                            // rotate values change rotation, so every other orientation value
                            // leaves it at 0.
                            int orientationIn = orientation != null ? Integer
                                    .parseInt(orientation)
                                    : ExifInterface.ORIENTATION_NORMAL;
                            if (orientationIn == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotation = 90;
                            }
                            if (orientationIn == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotation = 180;
                            }
                            if (orientationIn == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotation = 270;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // URIs under the app base folder or starting with /data are read as plain
                        // files, and anything else is read through the content resolver.
                        if (attachmentUri.toString().startsWith(getAppBaseFolder())
                                || attachmentUri.toString().startsWith("/data"))
                            inputStream = new FileInputStream(new File(attachmentUri.toString()));
                        else
                            inputStream = getContext().getContentResolver().openInputStream(attachmentUri);
                        // save captured image
                        if (rotation != 0) { //if rotation has to be applied
                            // The rotated image is scaled and re-encoded, and inputStream is
                            // replaced by a stream over the new bytes, so the copy below writes
                            // exactly what will be uploaded.
                            Bitmap decodedBitmap = BitmapFactory
                                    .decodeStream(inputStream);
                            inputStream.close();
                            Matrix rotationMatrix = new Matrix();
                            rotationMatrix.setRotate(rotation, decodedBitmap.getWidth(), decodedBitmap.getHeight());

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // createBitmap applies the matrix and sizes the result to the rotated
                            // bounds, so a 90 or 270 degree turn swaps the width and the height.
                            Bitmap rotatedImage = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), rotationMatrix, true);
                            Bitmap finalBitmap = scaleImageToScreen(rotatedImage);
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                            mAttachment = bytes.toByteArray();
                            inputStream = new ByteArrayInputStream(mAttachment);
                        } else {
                            Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            Bitmap finalBitmap = scaleImageToScreen(decodedBitmap);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                            mAttachment = bytes.toByteArray();
                            inputStream = new ByteArrayInputStream(mAttachment);
                        }
                        // The encoded bytes are written to accounting_item.png in the app base
                        // folder and decoded back from that file, so the preview shows the
                        // uploaded bytes.
                        mCurrentUserImagePath = String.format("%s/accounting_item.png", getAppBaseFolder());
                        OutputStream outputStream = new FileOutputStream(mCurrentUserImagePath);
                        try {
                            IOUtils.copy(inputStream, outputStream);
                        } finally {
                            outputStream.close();
                        }

                        InputStream userImage = new FileInputStream(mCurrentUserImagePath);
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(userImage);
                        } finally {
                            userImage.close();
                        }
                        mIvExpense.setImageBitmap(bitmap);
                        if (mAttachment == null) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            InputStream savedImage = new FileInputStream(mCurrentUserImagePath);
                            try {
                                IOUtils.copy(savedImage, bytes);
                            } finally {
                                savedImage.close();
                            }
                            mAttachment = bytes.toByteArray();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Both branches end here, except a failed PDF copy, which returns early.
                setAddExpenseButtonEnabled();
            }
        }
    }

    /**
     * Scales the bitmap so its height equals the screen height while keeping its aspect ratio;
     * smaller images are enlarged as well. For a 4000x3000 picture on a screen 2000 pixels high
     * the factor is 2000/3000, which gives 2666x2000 after the int casts. A null bitmap is
     * reported as NoSuchElementException.
     */
    private Bitmap scaleImageToScreen(Bitmap bitmap)
            throws NoSuchElementException {
        int bitmapHeight, bitmapWidth;
        int screenHeight, screenWidth;
        int extraHeight;

        try {
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("Can't find bitmap on given view/drawable");
        }

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        extraHeight = 0;

        final float verticalScale = (float) (screenHeight + extraHeight) / bitmapHeight;

        final int destWidth = (int) (bitmapWidth * verticalScale);
        final int destHeight = (int) (bitmapHeight * verticalScale);
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
        return scaledBitmap;
    }

    /**
     * Whole amounts print without decimals, so 50.0 becomes 50. Otherwise
     * mSelectedExpenseType.maxAmount is printed with two decimals, which is the value its only
     * caller passes.
     */
    private String formatAmount(double amount) {
        long l = (long) amount;
        return amount == l ? String.format("%d", l) : String.format("%.2f", mSelectedExpenseType.maxAmount);
    }

    /**
     * Amount input filter: unsigned decimal digits with at most digits places after the point, 2
     * unless given. When max is above 0, the edited value must also lie between min and max.
     */
    static class MoneyValueFilter extends DigitsKeyListener {

        private int digits = 2;
        double min, max;

        public MoneyValueFilter(double min, double max) {
            super(false, true);
            this.min = min;
            this.max = max;
        }

        public MoneyValueFilter(double min, double max, int digits) {
            super(false, true);
            this.min = min;
            this.max = max;

            this.digits = digits;
        }

        public void setDigits(int d) {
            digits = d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            CharSequence out = super.filter(source, start, end, dest, dstart, dend); // all keys in range

            // if changed, replace source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start; // filtered length

            if (len == 0) { // deleting, always ok
                return source;
            }

            // Two cases follow. If a point already comes before the cursor, the inserted text is
            // limited by the places after that point; otherwise a point inside the inserted text
            // limits what may follow it.
            int dlen = dest.length();

            // find the position of the decimal .
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') { // decimals are present before the cursor
                    // Example with digits 2: for dest 12.5 with the cursor at the end, typing 3
                    // gives 4 - 3 + 1 = 2 places, which is accepted as 12.53; typing 4 after that
                    // gives 3 places and is rejected. The count includes all of dest after the
                    // point.
                    double value = resultValue(source, start, end, dest, dstart, dend);
                    if (max > 0 && !isInRange(min, max, value)) {
                        return "";
                    }

                    // allow only if the decimals still fit in digits
                    if (dlen - (i + 1) + len <= digits) {
                        return new SpannableStringBuilder(source, start, end);
                    }
                    return "";
                }
            }

            // find decimal position in replacement
            for (int j = start; j < end; j++) {
                // Example with digits 2: inserting .45 after the 1 of 123 would leave 45 plus 23
                // after the point, four places, so the insertion is rejected.
                if (source.charAt(j) == '.') { // position of decimal
                    j++;

                    // length of replacement after decimal, exclusive
                    if (dlen - dend + (end - j) > digits) {
                        return "";
                    }
                    break;
                }
            }

            // Range check for the remaining case. With max 50, typing 5 after 4 gives 45 and
            // passes, and a further 6 gives 456 and is rejected. Returning an empty string drops
            // the keystroke.
            double value = resultValue(source, start, end, dest, dstart, dend);
            if (max > 0 && !isInRange(min, max, value))
                return "";

            // if no decimal before the cursor in original text
            return new SpannableStringBuilder(source,
                    start, end);
        }

        /**
         * Inclusive range test that accepts the two bounds in either order.
         */
        private boolean isInRange(double a, double b, double c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        /**
         * Value of the text as it will read after the edit. Text that does not parse, such as a
         * lone decimal point, counts as min.
         */
        private double resultValue(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return min;
            }
        }
    }
}
