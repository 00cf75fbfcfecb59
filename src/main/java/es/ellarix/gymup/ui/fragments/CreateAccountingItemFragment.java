/*
 * Runs a dialog for uploading an invoice as an image or a PDF and, when the server proposes
 * several candidate values, lets the user pick the issuer, total and date before sending them
 * back. onCreateView builds the views and reads the business list from the default shared
 * preferences, preselecting the first business. Picking a file goes through callForFileChooser and
 * ends in _onActivityResult, which fills mAttachment with the bytes to send and draws a preview.
 * The confirm button then uploads those bytes with the chosen business id; its response sets mId
 * and the candidate lists that drive the selectors. The add button sends mId with the chosen
 * values, and the listener's onClose runs when the dialog is closed or dismissed.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.PdfUtil;
import es.ellarix.gymup.model.Business;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is kept in fields across two server round trips: the upload fills mId and the candidate
 * lists, and the later update reads them together with the user's choices.
 */
public class CreateAccountingItemFragment extends BaseDialogFragment {

    /**
     * Set only through newInstance. The close button clears it after calling onClose, which stops
     * onDismiss from calling onClose a second time.
     */
    CreateAccountingItemFragmentListener mListener;

    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private CustomButton mBtCreateAccountingItem;
    private CustomButton mBtRedo;
    private CustomButton mBtConfirm;
    /**
     * Built in onCreateView from the "businesses" preference. If an entry fails to parse, the
     * entries read before it are kept.
     */
    private ArrayList<Business> businesses;
    private SharedPreferences sharedPreferences;
    private TextView mTvBusiness, mTvDate, mTvIssuer, mTvAmount, mTvBusinessArrow, mTvDateArrow, mTvIssuerArrow, mTvAmountArrow;
    private ViewGroup mVgAccountingItemBusiness, mVgAccountingItemDate, mVgAccountingItemIssuer, mVgAccountingItemAmount;
    private ViewGroup mVgAccountingItemBusinessOptions, mVgAccountingItemDateOptions, mVgAccountingItemIssuerOptions, mVgAccountingItemAmountOptions;
    /**
     * Defaults to the first business in the list. The confirm button refuses to upload while it is
     * null.
     */
    private Business mSelectedBusiness;
    private View arrowView;
    /**
     * Candidate totals, dates and issuers from the upload response. They are appended to and never
     * cleared. Their sizes decide which selectors are shown and which choices
     * setAddAccountingItemButtonEnabled requires.
     */
    private final List<String> mAmounts = new ArrayList<>();
    private final List<String> mDates = new ArrayList<>();
    private final List<String> mIssuers = new ArrayList<>();
    /**
     * Path of the JPEG file written by the image branch of _onActivityResult and read back for the
     * preview.
     */
    private String mCurrentUserImagePath;
    private ImageView mIvAccountingItem;
    /**
     * Bytes sent by the confirm button: the raw file for a PDF, or a re-encoded JPEG for an image.
     * It is set to null when image processing fails.
     */
    private byte[] mAttachment;
    /**
     * File extension derived from the picked file's MIME type. Only "pdf" selects the PDF branch;
     * any other value, empty included, takes the image branch.
     */
    private String type = "";
    /**
     * The form is shown and the redo/confirm group is hidden only when the upload response has
     * more than one candidate for some field.
     */
    private ViewGroup mVgForm;
    private ViewGroup mVgButtons;
    private Uri attachmentUri;
    /**
     * Server id of the uploaded item, taken from the upload response and sent with the update. It
     * is null until an upload succeeds.
     */
    private Long mId;
    /**
     * The user's choices, each null until its option is tapped. A field whose selector stays
     * hidden is therefore sent as null in the update.
     */
    private Double mSelectedAmount = null;
    private String mSelectedDate = null;
    private String mSelectedIssuer = null;

    /**
     * The listener is stored in the field only, not in the fragment arguments.
     */
    public static CreateAccountingItemFragment newInstance(CreateAccountingItemFragmentListener listener) {
        CreateAccountingItemFragment fragment = new CreateAccountingItemFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built when the base class check on the listener returns true.
        if (closedAfterProcessEnd(mListener))
            return null;
        View main = inflater.inflate(R.layout.fragment_accounting_item_create, container, false);

        // The listener is cleared after onClose so that the dismissal that follows does not notify
        // it again through onDismiss.
        main.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onClose(this);
            mListener = null;
        });

        // These arrow views show an up arrow while an option list is expanded and a down arrow
        // while it is collapsed.
        mTvBusinessArrow = main.findViewById(R.id.tv_accounting_item_create_business_arrow);
        mTvDateArrow = main.findViewById(R.id.tv_accounting_item_create_date_arrow);
        mTvIssuerArrow = main.findViewById(R.id.tv_accounting_item_create_issuer_arrow);
        mTvAmountArrow = main.findViewById(R.id.tv_accounting_item_create_amount_arrow);

        mVgForm = main.findViewById(R.id.la_accounting_item_create_form);
        mVgButtons = main.findViewById(R.id.la_accounting_item_create_redo_confirm);

        mBtCreateAccountingItem = main.findViewById(R.id.bt_create_accounting_item_add);
        // Sends the values chosen in the candidate form together with mId from the earlier upload.
        // Whether it is enabled is recomputed by setAddAccountingItemButtonEnabled after each
        // option tap.
        mBtCreateAccountingItem.setOnClickListener(v -> {
            new HttpClient(
                    new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                            showProgressDialog (true);
                        }

                        @Override
                        public void requestDidFinishOK(String responseString) {
                            showProgressDialog (false);
                            try {
                                JSONObject response = new JSONObject(responseString);
                                // optBoolean reads a missing "success" key as false, so such a
                                // response counts as an error.
                                if (response.optBoolean("success")) {
                                    Toast.makeText(getContext(), "Factura subida", Toast.LENGTH_LONG).show();
                                    // dismiss leads to onDismiss, which notifies the listener if
                                    // it is still set.
                                    dismiss();
                                } else {
                                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                // A response that is not valid JSON shows the same error toast as
                                // a false success flag.
                                Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void requestDidFailed(String responseString) {
                            // Any exception inside the failure handling is swallowed, so this
                            // callback itself never throws.
                            try {
                                showProgressDialog (false);

                                Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();

                            } catch (Exception e) { }
                        }

                        @Override
                        public boolean shouldAbort() {
                            // The request is never aborted from this side.
                            return false;
                        }
                    }
            ).updateAccountingItem(mId, mSelectedDate, mSelectedAmount, mSelectedIssuer);
        });

        mBtRedo = main.findViewById(R.id.bt_create_accounting_item_redo);
        // Reopens the chooser. A new result overwrites attachmentUri, mAttachment and the preview.
        mBtRedo.setOnClickListener(v -> {
            callForFileChooser();
        });

        mBtConfirm = main.findViewById(R.id.bt_create_accounting_item_confirm);
        mBtConfirm.setOnClickListener(v -> {
            // Without a business there is no id to upload against, so only an error toast is
            // shown.
            if (mSelectedBusiness == null) {
                Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                return;
            }
            new HttpClient(
                    new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                            showProgressDialog (true);
                        }

                        @Override
                        public void requestDidFinishOK(String responseString) {
                            showProgressDialog (false);
                            try {
                                JSONObject response = new JSONObject(responseString);
                                if (response.optBoolean("success")) {

                                    // getJSONObject throws when "accounting_item" is missing,
                                    // which lands in the catch below and shows the error toast.
                                    JSONObject accountingItem = response.getJSONObject("accounting_item");

                                    // optLong gives 0 when "id" is absent. The value is kept so
                                    // that the add button can refer to this item.
                                    mId = accountingItem.optLong("id");

                                    JSONArray extractedIssuers = accountingItem.optJSONArray("extracted_issuers");
                                    JSONArray extractedTotals = accountingItem.optJSONArray("extracted_totals");
                                    JSONArray extractedDates = accountingItem.optJSONArray("extracted_dates");

                                    // The form opens only when at least one field has two or more
                                    // candidates. For example, one issuer, two totals and one date
                                    // open the form with only the amount selector visible. If
                                    // every list has at most one entry, the upload counts as
                                    // finished and the dialog closes.
                                    if ((extractedIssuers != null && extractedIssuers.length() > 1) ||
                                            (extractedTotals != null && extractedTotals.length() > 1) ||
                                            (extractedDates != null && extractedDates.length() > 1)) {

                                        mVgForm.setVisibility(View.VISIBLE);
                                        mVgButtons.setVisibility(View.GONE);
                                        mBtCreateAccountingItem.setVisibility(View.VISIBLE);

                                        // The business was already sent with the upload, so its
                                        // selector is hidden in this step.
                                        getView().findViewById(R.id.la_accounting_item_create_business_selector).setVisibility(View.GONE);

                                        mVgForm.setVisibility(View.VISIBLE);

                                        // The null check sits in the loop condition, so a missing
                                        // array adds nothing to its list.
                                        for (int i = 0; extractedIssuers != null && i < extractedIssuers.length(); i++) {
                                            String issuer = extractedIssuers.getString(i);
                                            mIssuers.add(issuer);
                                        }

                                        for (int i = 0; extractedDates != null && i < extractedDates.length(); i++) {
                                            String date = extractedDates.getString(i);
                                            mDates.add(date);
                                        }

                                        for (int i = 0; extractedTotals != null && i < extractedTotals.length(); i++) {
                                            String amount = extractedTotals.getString(i);
                                            mAmounts.add(amount);
                                        }

                                        // Each candidate becomes an inflated option button whose
                                        // tag holds the raw text. The options group's own tag
                                        // holds the currently selected button, which keeps the
                                        // selection to one button.
                                        for (int i = 0; i < mAmounts.size(); i++) {
                                            String amount = mAmounts.get(i);
                                            ViewGroup options = getView().findViewById(R.id.la_accounting_item_create_amount_selector_options);
                                            View ls = inflater.inflate(R.layout.item_business_selector, null, true);

                                            Button button = ls.findViewById(R.id.bt_item_business_selector);
                                            button.setText(amount);
                                            button.setTag(amount);
                                            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));

                                            options.addView(ls);

                                            button.setOnClickListener(v1 -> {
                                                // The previously selected button is deselected
                                                // before this one is marked and stored in the
                                                // group's tag.
                                                if (options.getTag() != null) {
                                                    Button previousSelection = (Button)options.getTag();
                                                    previousSelection.setSelected(false);
                                                }

                                                button.setSelected(true);
                                                options.setTag(button);

                                                String selectedAmount = (String)v1.getTag();

                                                mVgAccountingItemAmountOptions.setVisibility(View.GONE);
                                                mTvAmount.setText(selectedAmount);
                                                mTvAmount.setTextColor(getResources().getColor(R.color.slate, null));
                                                mTvAmountArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                                                // Double.valueOf turns the tapped text into the
                                                // number sent in the update; for example "12.50"
                                                // becomes 12.5.
                                                mSelectedAmount = Double.valueOf(selectedAmount);

                                                setAddAccountingItemButtonEnabled();
                                            });
                                        }

                                        for (int i = 0; i < mDates.size(); i++) {
                                            String date = mDates.get(i);
                                            ViewGroup options = getView().findViewById(R.id.la_accounting_item_create_date_selector_options);
                                            View ls = inflater.inflate(R.layout.item_business_selector, null, true);

                                            // The server text is parsed as yyyy-MM-dd and shown as
                                            // dd/MM/yyyy, while the tag keeps the original text. A
                                            // date that does not parse throws here, and the outer
                                            // catch shows the error toast before the remaining
                                            // options are built.
                                            String parsedDate = new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(date));

                                            Button button = ls.findViewById(R.id.bt_item_business_selector);
                                            button.setText(parsedDate);
                                            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                                            button.setTag(date);

                                            options.addView(ls);

                                            button.setOnClickListener(v1 -> {
                                                if (options.getTag() != null) {
                                                    Button previousSelection = (Button)options.getTag();
                                                    previousSelection.setSelected(false);
                                                }

                                                button.setSelected(true);
                                                options.setTag(button);

                                                String selectedDate = (String)v1.getTag();
                                                mVgAccountingItemDateOptions.setVisibility(View.GONE);

                                                try {
                                                    // The display falls back to the raw text if it
                                                    // cannot be reformatted.
                                                    mTvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(selectedDate)));
                                                } catch (Exception e) {
                                                    mTvDate.setText(selectedDate);
                                                }

                                                mTvDate.setTextColor(getResources().getColor(R.color.slate, null));
                                                mTvDateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                                                // The stored value is the yyyy-MM-dd text from the
                                                // tag, not the reformatted label.
                                                mSelectedDate = selectedDate;

                                                setAddAccountingItemButtonEnabled();
                                            });
                                        }
                                        
                                        // Issuers follow the same pattern as amounts, and the text
                                        // is stored unchanged.
                                        for (int i = 0; i < mIssuers.size(); i++) {
                                            String issuer = mIssuers.get(i);
                                            ViewGroup options = getView().findViewById(R.id.la_accounting_item_create_issuer_selector_options);
                                            View ls = inflater.inflate(R.layout.item_business_selector, null, true);

                                            Button button = ls.findViewById(R.id.bt_item_business_selector);
                                            button.setText(issuer);
                                            button.setTag(issuer);
                                            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));

                                            options.addView(ls);

                                            button.setOnClickListener(v1 -> {
                                                if (options.getTag() != null) {
                                                    Button previousSelection = (Button)options.getTag();
                                                    previousSelection.setSelected(false);
                                                }

                                                button.setSelected(true);
                                                options.setTag(button);

                                                String selectedIssuer = (String)v1.getTag();

                                                mVgAccountingItemIssuerOptions.setVisibility(View.GONE);
                                                mTvIssuer.setText(selectedIssuer);
                                                mTvIssuer.setTextColor(getResources().getColor(R.color.slate, null));
                                                mTvIssuerArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                                                mSelectedIssuer = selectedIssuer;

                                                setAddAccountingItemButtonEnabled();
                                            });
                                        }

                                        // A selector is visible only when there is more than one
                                        // candidate. This matches the rule in
                                        // setAddAccountingItemButtonEnabled, so a hidden field
                                        // never keeps the add button disabled.
                                        mVgAccountingItemIssuer.setVisibility(mIssuers.size() > 1 ? View.VISIBLE : View.GONE);
                                        mVgAccountingItemDate.setVisibility(mDates.size() > 1 ? View.VISIBLE : View.GONE);
                                        mVgAccountingItemAmount.setVisibility(mAmounts.size() > 1 ? View.VISIBLE : View.GONE);

                                    } else {
                                        // With at most one candidate per field nothing needs
                                        // choosing, so the dialog closes after the success toast.
                                        Toast.makeText(getContext(), "Factura subida", Toast.LENGTH_LONG).show();
                                        dismiss();
                                    }

                                } else {
                                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void requestDidFailed(String responseString) {
                            try {
                                showProgressDialog (false);

                                Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();

                            } catch (Exception e) { }
                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }
                    }
            ).uploadAccountingItem(mSelectedBusiness.id, mAttachment);
        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCreateAccountingItem);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtConfirm);

        // Stays disabled until _onActivityResult has accepted a file.
        mBtConfirm.setEnabled(false);

        mTvTitle = main.findViewById(R.id.tv_accounting_item_create_title);

        mTvSubtitle = main.findViewById(R.id.tv_accounting_item_create_subtitle);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(main.getContext());

        try {
            // The preference holds a JSON array of objects with "corporate_name", "name" and "id".
            // The default "[]" gives an empty list.
            JSONArray businessesJSON = new JSONArray(sharedPreferences.getString("businesses", "[]"));
            businesses = new ArrayList<>();

            for (int i = 0; i < businessesJSON.length(); i++) {
                JSONObject bb = businessesJSON.getJSONObject(i);

                Business business = new Business();
                business.corporateName = bb.getString("corporate_name");
                business.name = bb.getString("name");
                business.id = bb.getLong("id");

                businesses.add(business);
            }
        } catch (Exception e) {
        }

        mTvBusiness = main.findViewById(R.id.tv_accounting_item_create_business);

        ViewGroup vg = main.findViewById(R.id.la_accounting_item_create_business_selector);
        // The selector appears only with two or more businesses. With exactly one, that business
        // is chosen without asking.
        vg.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);

        // The first business is preselected and shown in upper case.
        if (businesses.size() >= 1){
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setTextColor(getContext().getColor(R.color.slate));
            mTvBusiness.setText(mSelectedBusiness.name.toUpperCase());
        }

        for (int i = 0; i < businesses.size(); i++) {
            Business business = businesses.get(i);

            ViewGroup options = main.findViewById(R.id.la_accounting_item_create_business_selector_options);
            View ls = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            Button button = ls.findViewById(R.id.bt_item_business_selector);
            button.setText(business.name);
            button.setTag(business);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Marks the preselected business's button. The group's tag records it, so the first
            // tap on another business deselects it.
            button.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
            if (business.id == mSelectedBusiness.id) options.setTag(button);

            options.addView(ls);

            // Tapping a business stores it for the upload and collapses the list.
            button.setOnClickListener(v -> {
                if (options.getTag() != null){
                    Button previousSelection = (Button)options.getTag();
                    previousSelection.setSelected(false);
                }

                button.setSelected(true);
                options.setTag(button);

                Business selectedBusiness = (Business) v.getTag();
                mSelectedBusiness = selectedBusiness;

                mVgAccountingItemBusinessOptions.setVisibility(View.GONE);
                mTvBusiness.setText(selectedBusiness.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            });

        }

        mTvAmount = main.findViewById(R.id.tv_accounting_item_create_amount);
        mTvDate = main.findViewById(R.id.tv_accounting_item_create_date);
        mTvIssuer = main.findViewById(R.id.tv_accounting_item_create_issuer);

        // The option click listeners above read these fields only when tapped, and they are
        // assigned here before onCreateView returns.
        mVgAccountingItemBusinessOptions = main.findViewById(R.id.la_accounting_item_create_business_selector_options);
        mVgAccountingItemBusiness = main.findViewById(R.id.la_accounting_item_create_business_selector);
        // Tapping a header toggles its option list and flips the arrow. The issuer, date and
        // amount headers below work the same way.
        mVgAccountingItemBusiness.setOnClickListener(v -> {
            if (mVgAccountingItemBusinessOptions.getVisibility() == View.GONE){
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgAccountingItemBusinessOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgAccountingItemBusinessOptions.setVisibility(View.GONE);
            }
        });

        mVgAccountingItemIssuerOptions = main.findViewById(R.id.la_accounting_item_create_issuer_selector_options);
        mVgAccountingItemIssuer = main.findViewById(R.id.la_accounting_item_create_issuer_selector);
        mVgAccountingItemIssuer.setOnClickListener(v -> {
            if (mVgAccountingItemIssuerOptions.getVisibility() == View.GONE){
                mTvIssuerArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgAccountingItemIssuerOptions.setVisibility(View.VISIBLE);
            } else {
                mTvIssuerArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgAccountingItemIssuerOptions.setVisibility(View.GONE);
            }
        });

        mVgAccountingItemDateOptions = main.findViewById(R.id.la_accounting_item_create_date_selector_options);
        mVgAccountingItemDate = main.findViewById(R.id.la_accounting_item_create_date_selector);
        mVgAccountingItemDate.setOnClickListener(v -> {
            if (mVgAccountingItemDateOptions.getVisibility() == View.GONE){
                mTvDateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgAccountingItemDateOptions.setVisibility(View.VISIBLE);
            } else {
                mTvDateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgAccountingItemDateOptions.setVisibility(View.GONE);
            }
        });

        mVgAccountingItemAmountOptions = main.findViewById(R.id.la_accounting_item_create_amount_selector_options);
        mVgAccountingItemAmount = main.findViewById(R.id.la_accounting_item_create_amount_selector);
        mVgAccountingItemAmount.setOnClickListener(v -> {
            if (mVgAccountingItemAmountOptions.getVisibility() == View.GONE){
                mTvAmountArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgAccountingItemAmountOptions.setVisibility(View.VISIBLE);
            } else {
                mTvAmountArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgAccountingItemAmountOptions.setVisibility(View.GONE);
            }
        });

        mIvAccountingItem = main.findViewById(R.id.iv_accounting_item_create);
        // Tapping the preview opens the chooser. _onActivityResult removes this listener once a
        // file is accepted, so later replacements go through the redo button.
        mIvAccountingItem.setOnClickListener(view -> {
            callForFileChooser();
        });

        return main;
    }

    /**
     * The base class dialog is limited to images and PDFs. Its result arrives in _onActivityResult
     * under REQUEST_DOCUMENT_OR_CAMERA.
     */
    private void callForFileChooser() {
        /* Pedir ficheros */
        openDocumentOrCameraDialog(
                false,
                new String[] { "image/*", "application/pdf" }
        );
    }

    /**
     * A field needs a choice only when it has more than one candidate. For example, with three
     * issuers, one amount and no dates, the button stays disabled until an issuer is tapped and
     * becomes enabled after that tap.
     */
    private void setAddAccountingItemButtonEnabled() {
        boolean issuerSelected = true;
        boolean amountSelected = true;
        boolean dateSelected = true;

        if (mIssuers.size() > 1 && TextUtils.isEmpty(mSelectedIssuer)) {
            issuerSelected = false;
        }

        if (mAmounts.size() > 1 && mSelectedAmount == null) {
            amountSelected = false;
        }

        if (mDates.size() > 1 && TextUtils.isEmpty(mSelectedDate)) {
            dateSelected = false;
        }

        mBtCreateAccountingItem.setEnabled(issuerSelected && amountSelected && dateSelected);
    }

    /**
     * Notifies the listener unless the close button already did so and cleared it.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (getParentFragmentManager() != null && mListener != null) mListener.onClose(this);
    }

    /**
     * For a retained instance the dialog's dismiss message is removed, so tearing down its view is
     * not reported as a dismissal.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA && resultCode == Activity.RESULT_OK) {

            mBtConfirm.setEnabled(true);
            mIvAccountingItem.setOnClickListener(null);

            // The intent's data URI is used when present; otherwise the URI falls back to the base
            // class's mDocumentUri.
            if (data != null && data.getData() != null) {
                attachmentUri = data.getData();
            } else {
                attachmentUri = mDocumentUri;
            }

            // The extension is only looked up when an intent came back. Otherwise type is an
            // empty string, and the image branch is taken.
            type = "";
            if (data != null) {
                ContentResolver resolver = getContext().getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // MimeTypeMap maps a MIME type to an extension, for example "application/pdf" to
                // "pdf". A type it does not know yields null, which takes the image branch.
                type = mime.getExtensionFromMimeType(resolver.getType(attachmentUri));
            }

            // A PDF is uploaded as is. The preview first shows a fixed thumbnail and then the
            // first page rendered by PdfUtil. A rendering failure is only logged and leaves
            // confirm enabled.
            if ("pdf".equals(type)) {
                mIvAccountingItem.setImageResource(R.drawable.accounting_item_thb);

                ContentResolver resolver = getContext().getContentResolver();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    // If the copy fails, the bytes read are discarded and the upload stays
                    // disabled.
                    IOUtils.copy(resolver.openInputStream(attachmentUri), output);
                } catch (IOException e) {
                    e.printStackTrace();
                    mBtConfirm.setEnabled(false);
                    return;
                }

                mAttachment = output.toByteArray();

                try {
                    Bitmap bitmap = PdfUtil.pdfToBitmap(resolver.openFileDescriptor(attachmentUri, "r")).get(0);

                    mIvAccountingItem.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Images are rotated according to EXIF, scaled to the screen height and
                // re-encoded. If the EXIF data cannot be read, the angle stays 0.
                try {
                    int angle = 0;

                    try {
                        ExifInterface exifInterface = null;
                        if (attachmentUri.toString().startsWith("content")) {
                            try (InputStream in = getActivity().getContentResolver().openInputStream(attachmentUri)) {
                                exifInterface = new ExifInterface(in);
                            }
                        }
                        else {
                            try {
                                exifInterface = new ExifInterface(attachmentUri.toString().replace("file://", ""));
                            } catch (Exception e) {
                                exifInterface = new ExifInterface(mCurrentDocumentFilePath);
                            }
                        }

                        String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                        // A missing orientation tag counts as normal. Only the three plain
                        // rotations change the angle, so mirrored orientations leave it at 0.
                        int o = orientation != null ? Integer.parseInt(orientation) : ExifInterface.ORIENTATION_NORMAL;
                        if (o == ExifInterface.ORIENTATION_ROTATE_90) angle = 90;
                        if (o == ExifInterface.ORIENTATION_ROTATE_180) angle = 180;
                        if (o == ExifInterface.ORIENTATION_ROTATE_270) angle = 270;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    InputStream inputStream;
                    // URIs under the app base folder or starting with "/data" are opened as plain
                    // files; all others go through the content resolver.
                    if (attachmentUri.toString().startsWith(getAppBaseFolder()) || attachmentUri.toString().startsWith("/data")) {
                        inputStream = new FileInputStream (new File(attachmentUri.toString()));
                    } else inputStream = getContext().getContentResolver().openInputStream(attachmentUri);

                    // Both branches decode, scale to the screen and compress as JPEG at quality 80
                    // into mAttachment. The rotated branch also applies the EXIF angle first. The
                    // stream is then replaced by the JPEG bytes so that the file write below
                    // copies the re-encoded image.
                    if (angle != 0) {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        Matrix matrix = new Matrix();
                        matrix.setRotate(angle, bitmap.getWidth(), bitmap.getHeight());

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap = scaleImageToScreen(bitmap);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        mAttachment = byteArrayOutputStream.toByteArray();
                        inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        bitmap = scaleImageToScreen(bitmap);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        mAttachment = byteArrayOutputStream.toByteArray();
                        inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    }

                    // The JPEG bytes are written to a fixed file in the app base folder, so each
                    // new pick overwrites the previous one.
                    mCurrentUserImagePath = String.format("%s/accounting_item.png", getAppBaseFolder());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(mCurrentUserImagePath)) {
                        IOUtils.copy(inputStream, fileOutputStream);
                    }

                    // asigna al ImageView el bitmap generado a partir del segundo inputStream
                    Bitmap bitmap;
                    // The preview is decoded from the file just written, so it shows exactly what
                    // will be uploaded.
                    try (FileInputStream fileInputStream = new FileInputStream(mCurrentUserImagePath)) {
                        bitmap = BitmapFactory.decodeStream(fileInputStream);
                    }
                    mIvAccountingItem.setImageBitmap(bitmap);
                    // If mAttachment is still null at this point, it is filled by reading the
                    // written file back.
                    if (mAttachment == null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        IOUtils.copy(new FileInputStream(mCurrentUserImagePath), outputStream);
                        mAttachment = outputStream.toByteArray();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mAttachment = null;
                    mBtConfirm.setEnabled(false);
                }
            }
        }
    }

    /**
     * escala un bitmap para que ocupe el alto de la pantalla, manteniendo la relación de aspecto
     *
     * @param bitmap a escalar
     * @return el bitmap escalado
     * @throws NoSuchElementException Si el bitmap es nulo
     */
    private Bitmap scaleImageToScreen(Bitmap bitmap) throws NoSuchElementException {
        Bitmap scaledBitmap;

        int bWidth;
        try {
            bWidth = bitmap.getWidth();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("Can't find bitmap on given view/drawable");
        }
        int bHeight = bitmap.getHeight();

        // Only the display height is used for the target size; the width follows from the aspect
        // ratio.
        int dHeight = getResources().getDisplayMetrics().heightPixels;
        int dWidth = getResources().getDisplayMetrics().widthPixels;

        // The target height will always be set to the maximum allowed
        // (fill height)
        float H = dHeight - 0;
        // The same ratio scales both sides. For example, a 1000x1500 bitmap on a 2000-pixel-high
        // display gives a ratio of about 1.333 and a target of 1333x2000. Smaller images are
        // enlarged in the same way.
        float ratio = H / (float) bHeight;

        // We find the target width
        int targetWidth = (int) (ratio * bWidth);
        int targetHeight = (int) (ratio * bHeight);

        scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        return scaledBitmap;
    }

    // Callback interface
    // ----------------------------------------------------------------

    public interface CreateAccountingItemFragmentListener {
        /**
         * Called by the close button or, if the listener is still set, by onDismiss, so one close
         * notifies the listener only once.
         */
        void onClose(CreateAccountingItemFragment fragment);
    }

}
