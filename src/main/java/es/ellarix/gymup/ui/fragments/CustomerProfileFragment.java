/*
 * Builds an editable customer profile screen from server data and sends back only the fields the
 * user changed. requestProfileData fetches the profile and bindData turns each section and field
 * into views. Field listeners write new values into mModifiedFields and enable Save and Cancel,
 * and doSaveData posts that map once checkValues passes. Image fields go through a picker,
 * processProfileImage (EXIF rotation, minimum size) and a crop overlay before their PNG bytes are
 * staged. Documents, payment cards and orders get their own sections with upload, delete and QR
 * preview actions. The two inner picker fragments report date and time choices back through
 * listeners.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.CartOrder;
import es.ellarix.gymup.model.CloudDocument;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.PaymentMethod;
import es.ellarix.gymup.model.ProfileUserData;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.NotificationAdapter;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.gesture.SwipeGestureListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;
import es.ellarix.gymup.ui.views.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shares editing state across asynchronous callbacks. mData is the last parsed profile and
 * mModifiedFields holds the pending changes keyed by field key. mCurrentImageField and
 * mCurrentImageView tell the activity-result path which image field a picked file belongs to. Each
 * reload through requestProfileData replaces mData and rebuilds every view from it.
 */
public class CustomerProfileFragment extends BaseFragment {

    /**
     * Upload size limit in bytes: 50 × 1024 × 1024 = 52,428,800. showUploadDocumentDialog compares
     * the provider-reported size against it, and divides it by 1024 × 1024 to print 50 in the
     * message.
     */
    public static final int MAX_FILE_SIZE = 50 * 1024 * 1024;
    /**
     * Passed as both the width and the height of the crop aspect ratio, so 10:10 keeps the crop
     * box square.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    /**
     * Values of mContentRequest. One is set before the picker opens, and _onActivityResult uses it
     * to decide whether the result becomes a profile image or a document upload.
     */
    private static final int FILE_REQUEST_PROFILE = 0;
    private static final int FILE_REQUEST_DOCUMENT = 1;
    private CustomButton mBtApplyCrop, mBtDiscardCrop, mBtCancel, mBtSave;
    private ImageView mIvQrBig;
    /**
     * Full-screen overlay showing an order's QR image in mIvQrBig. An order tap fades it in and a
     * tap on the overlay fades it out.
     */
    private ViewGroup mVgQrBig;

    public static CustomerProfileFragment newInstance()
    {
        return new CustomerProfileFragment();
    }

    /**
     * Last profile parsed from the server. bindData, checkValues and the payment, document and
     * order sections all read it, so each of them needs a completed profile request first.
     */
    private ProfileUserData mData;
    private ViewGroup mCurrentDocumentItem;
    private ImageView mCurrentImageView;
    private ProfileUserData.Section.Field mCurrentImageField;
    private CloudDocument mUploadDocument;
    /**
     * Kept in a field so the sign callback, which is created before the fragment exists, can
     * dismiss it later.
     */
    private DocumentSignFragment mDocSignFragment;
    /**
     * Pending changes sent by doSaveData, keyed by field key. Values can be String, Integer,
     * Float, PNG byte arrays or null, where null marks numeric text that failed to parse. The map
     * is cleared on every reload and on a successful save, so Cancel, which reloads, drops all
     * edits.
     */
    private final HashMap<String, Object> mModifiedFields = new HashMap<String, Object>();

    private Button mBtUploadDocument;
    private static final int ROTATE_NINETY_DEGREES = 90;
    /**
     * Last result of a crop or rotate. The Apply button compresses this bitmap, so it must be set
     * before Apply is enabled.
     */
    private Bitmap croppedImage;

    /**
     * Once a card or document action sets these to true, they stay true for the life of the
     * fragment and keep those sections expanded across every later rebuild.
     */
    private boolean mUncollapsePayment = false;
    private boolean mUncollapseDocuments = false;
    /**
     * Holds FILE_REQUEST_PROFILE or FILE_REQUEST_DOCUMENT. It records which picker flow is in
     * progress, because both flows share the same activity request code.
     */
    private int mContentRequest = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with attachToRoot false returns the layout root itself; the fragment host
        // attaches it.
        View v = inflater.inflate(R.layout.fragment_customer_profile, container, false);

        mBtSave = v.findViewById(R.id.bt_customer_profile_save);
        // Save and Cancel start disabled. Any field listener that stages a change enables them.
        mBtSave.setEnabled(false);
        mBtCancel = v.findViewById(R.id.bt_customer_profile_cancel);
        mBtCancel.setEnabled(false);
        // Cancel reloads the profile. The reload clears mModifiedFields and rebuilds every view,
        // so unsaved edits are lost.
        mBtCancel.setOnClickListener(v1 -> requestProfileData());

        mVgQrBig = v.findViewById(R.id.la_customer_profile_qr_big);
        mIvQrBig = v.findViewById(R.id.iv_customer_profile_qr_big);
        // Tapping the QR overlay fades it from opaque to transparent over 300 ms. Fill-after is
        // off, so the alpha resets when the animation ends, and the end listener sets the overlay
        // GONE to keep it hidden.
        mVgQrBig.setOnClickListener(v12 -> {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(300);
            anim.setFillAfter(false);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mVgQrBig.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mVgQrBig.startAnimation(anim);
        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtSave);
        mBtApplyCrop = v.findViewById(R.id.bt_customer_profile_crop_apply);
        mBtDiscardCrop = v.findViewById(R.id.bt_customer_profile_crop_discard);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtApplyCrop);
        // Applying a crop hides the overlay and stages the cropped bitmap as lossless PNG bytes
        // under the current image field's key. These bytes replace any that processProfileImage
        // staged earlier, and the bitmap is shown in the field's thumbnail. It relies on
        // croppedImage, mCurrentImageField and mCurrentImageView being set by the crop, rotate and
        // avatar-click paths.
        mBtApplyCrop.setOnClickListener(v1 -> {
            View view = getView().findViewById(R.id.la_customer_profile_crop);
            view.setVisibility(View.GONE);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            croppedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            mModifiedFields.put(mCurrentImageField.key, byteArray);
            mBtSave.setEnabled(true);
            mBtCancel.setEnabled(true);
            mCurrentImageView.setImageBitmap(croppedImage);
        });
        // Discard only hides the overlay. If the picked image had no EXIF rotation,
        // processProfileImage has already staged its full bytes, and those will still be saved. A
        // rotated image stays unstaged.
        mBtDiscardCrop.setOnClickListener(v12 -> {
            View view = getView().findViewById(R.id.la_customer_profile_crop);
            view.setVisibility(View.GONE);
        });
        // Save proceeds only when checkValues accepts every staged mandatory field and
        // related-field match. Otherwise checkValues has already shown its error dialog.
        mBtSave.setOnClickListener(v1 -> {
            if (checkValues())
                doSaveData();
        });

        final CropImageView cropImageView = v.findViewById(R.id.iv_customer_profile_image_to_crop);

        ImageButton rotarBtn = v.findViewById(R.id.Button_rotate);
        // Rotating asks the crop view for its image turned 90 degrees, shows it in the preview and
        // loads it back into the crop view. Four presses therefore bring the image back to its
        // starting orientation. Apply becomes available because croppedImage now holds a result.
        rotarBtn.setOnClickListener(v14 -> {
           croppedImage = cropImageView.getRotatedImage(ROTATE_NINETY_DEGREES);
            ImageView croppedIV = getView().findViewById(R.id.iv_customer_profile_cropped_image);
            croppedIV.setImageBitmap(croppedImage);
            cropImageView.setImageBitmap(croppedImage);
            mBtApplyCrop.setEnabled(true);
        });
        rotarBtn.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

        // With the fixed aspect ratio on, the 10:10 ratio keeps the crop box square whatever the
        // image size.
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        cropImageView.setFixedAspectRatio(true);
        ImageButton cropBtn = v.findViewById(R.id.Button_crop);
        cropBtn.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        cropBtn.setOnClickListener(v13 -> {
            doCrop();
        });


        return v;
    }

    /**
     * Takes the current crop rectangle as a new bitmap and shows it in the preview. It also
     * reloads the result into the crop view, so a further crop or rotate works on this result
     * rather than on the original picture.
     */
    private void doCrop() {
        CropImageView cropImageView = getView().findViewById(R.id.iv_customer_profile_image_to_crop);

        croppedImage = cropImageView.getCroppedImage();
        ImageView croppedIV = getView().findViewById(R.id.iv_customer_profile_cropped_image);
        croppedIV.setImageBitmap(croppedImage);
        cropImageView.setImageBitmap(croppedImage);
        mBtApplyCrop.setEnabled(true);
    }

    /**
     * Posts mModifiedFields for the currently selected business. On success it clears the staged
     * map, disables Save and Cancel, rebinds the views from the profile in the response and stores
     * its user_data in shared preferences. A response without success true, an unparsable body or
     * a failed request each show the generic error dialog and keep the staged changes for another
     * try.
     */
    private void doSaveData() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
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
                    JSONObject jResponse = new JSONObject(response);
                    // optBoolean returns false when the key is missing, so a response without a
                    // success key counts as a failure.
                    if (jResponse.optBoolean("success")) {
                        mModifiedFields.clear();
                        mBtSave.setEnabled(false);
                        mBtCancel.setEnabled(false);
                        // Rebinding from the save response means the views show what the server
                        // now holds, not the local edits.
                        mData = JSONParser.parseProfileUserData(jResponse);
                        bindData();
                        SharedPreferencesHelper.saveUserData(jResponse.optJSONObject("user_data"));
                        Toast.makeText(getContext(), "Datos guardados", Toast.LENGTH_LONG).show();
                    } else {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.generic_error)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String response)
            {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e)
                {
                }
            }
        });
        // Only the staged entries are sent: fields the user changed plus any mandatory fields that
        // requestProfileData pre-staged.
        client.customerProfileSave(SharedPreferencesHelper.customerSelectedBusiness().id, mModifiedFields);
    }

    /**
     * Loads the profile once the hosting activity exists, because the load binds into this
     * fragment's views.
     */
    @Override
    public void onActivityCreated()
    {
        super.onActivityCreated();
        requestProfileData();
    }

    /**
     * Fetches the profile for the currently selected business and rebuilds the whole screen. A
     * successful load discards pending edits. It then stages the value of each mandatory field for
     * which the single-argument checkFieldRegExp returns true, so checkValues examines those
     * fields on the next save even if the user never touched them. A parse or bind failure is only
     * printed.
     */
    private void requestProfileData()
    {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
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
                // The progress dialog is hidden before parsing, so a parse exception cannot leave
                // it on screen.
                showProgressDialog(false);
                try {
                    JSONObject jResponse = new JSONObject(response);
                    mData = JSONParser.parseProfileUserData(jResponse);
                    // Each row sets its text before its watcher is attached, so binding stages
                    // nothing. The clear afterwards drops any edits made before the reload.
                    bindData();
                    mModifiedFields.clear();
                    for (ProfileUserData.Section section : mData.sections) {
                        for (ProfileUserData.Section.Field field : section.fields) {
                            // Example: a mandatory field whose pattern requires digits and whose
                            // value is "abc" finds no match, so the helper returns true and "abc"
                            // is staged. A mandatory field with no pattern or no info text is
                            // staged too. A mandatory field whose value already matches is not
                            // staged.
                            if (field.mandatory && checkFieldRegExp(field)) {
                                mModifiedFields.put(field.key, field.valueStr);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                            .show();
                } catch (Exception e) {
                }
            }
        });

        client.customerProfile(SharedPreferencesHelper.customerSelectedBusiness().id);
    }

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Rebuilds the profile form from mData. Each section becomes a header plus a container, and
     * each field becomes a row chosen by its type string. The payment, document and order sections
     * are then appended in that order. Each listener captures its own field object and writes both
     * mModifiedFields and the field's value, so checkValues sees the edit. Types the switch does
     * not handle produce no row.
     */
    private void bindData() {
        ViewGroup mContainer = getView().findViewById(R.id.la_customer_profile_container);
        // Removing all views first makes each call a full rebuild, so repeated reloads never stack
        // duplicate sections.
        mContainer.removeAllViews();
        for (ProfileUserData.Section section : mData.sections) {
            ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_section, mContainer, false);
            mContainer.addView(itemView);
            ViewGroup mVgSectionHeader = itemView.findViewById(R.id.la_item_customer_profile_section_header);
            TextView mTvHeader = itemView.findViewById(R.id.tv_item_customer_profile_section_header);
            TextView mTvArrow = itemView.findViewById(R.id.tv_item_customer_profile_section_arrow);
            ViewGroup mSectionContainer = itemView.findViewById(R.id.la_item_customer_profile_section_container);
            mTvHeader.setText(section.name);
            // The header toggles its container and swaps the arrow between the up and down
            // strings. It also hides the soft keyboard so a focused field does not stay open over
            // a collapsed section.
            mVgSectionHeader.setOnClickListener(v -> {
                hideKeyboard();
                if (mSectionContainer.getVisibility() == View.GONE)
                {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mSectionContainer.setVisibility(View.VISIBLE);
                } else
                {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mSectionContainer.setVisibility(View.GONE);
                }
            });
            // Collapsible sections show a header and start closed. Other sections hide the header
            // and always show their fields, with no way to fold them.
            if (section.collapsable)
            {
                mVgSectionHeader.setVisibility(View.VISIBLE);
                mSectionContainer.setVisibility(View.GONE);
            } else
            {
                mVgSectionHeader.setVisibility(View.GONE);
                mSectionContainer.setVisibility(View.VISIBLE);
            }

            for (ProfileUserData.Section.Field field : section.fields) {
                switch (field.type) {
                    case "string":
                        ViewGroup iText = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_text, mContainer, false);
                        mSectionContainer.addView(iText);
                        TextView mTvLabel = iText.findViewById(R.id.tv_item_customer_profile_label);
                        mTvLabel.setText(field.label);
                        EditText mEtValue = iText.findViewById(R.id.et_item_customer_profile_text);
                        // The text is set before the watcher below is added, so filling the field
                        // does not stage it or enable Save.
                        mEtValue.setText(field.valueStr);
                        // Keys containing "phone" get the phone keyboard and keys containing
                        // "email" get the email keyboard. The phone test runs first, so a key
                        // holding both words gets the phone keyboard.
                        if (field.key.contains("phone"))
                            mEtValue.setInputType(InputType.TYPE_CLASS_PHONE);
                        else if (field.key.contains("email"))
                            mEtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                        // Marks the label at bind time if the loaded value already fails the
                        // pattern. The check runs again whenever the field loses focus, not on
                        // each keystroke.
                        checkFieldRegExp(field, mEtValue, mTvLabel);

                        mEtValue.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Each edit stages the full text, even when it is empty, and
                                // mirrors it into field.valueStr, which the related-field
                                // comparison in checkValues reads.
                                mModifiedFields.put(field.key, s.toString());
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = s.toString();
                            }
                        });
                        mEtValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus)
                                {
                                    checkFieldRegExp(field, mEtValue, mTvLabel);
                                }
                            }
                        });
                        break;
                    // Label rows show the field's value, not its label, and take no input.
                    case "label":
                        ViewGroup iLabel = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_label, mContainer, false);
                        mSectionContainer.addView(iLabel);
                        TextView mTvLabelOnly = iLabel.findViewById(R.id.tv_item_customer_profile_label);
                        mTvLabelOnly.setText(field.valueStr);
                        break;
                    case "integer":
                        ViewGroup iNumber = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_number, mContainer, false);
                        mSectionContainer.addView(iNumber);
                        TextView tvNumber = iNumber.findViewById(R.id.tv_item_customer_profile_label);
                        tvNumber.setText(field.label);
                        EditText mEtNumber = iNumber.findViewById(R.id.et_item_customer_profile_number);
                        mEtNumber.setText(String.valueOf(field.valueInt));
                        mEtNumber.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Parses the whole text on every change; for example, "42" stages
                                // Integer 42 and updates both valueInt and valueStr.
                                try {
                                    mModifiedFields.put(field.key, Integer.valueOf(s.toString()));
                                    mBtSave.setEnabled(true);
                                    mBtCancel.setEnabled(true);
                                    field.valueInt = Integer.valueOf(s.toString());
                                    field.valueStr = s.toString();
                                } catch (Exception e)
                                {
                                    field.valueStr = null;
                                    mModifiedFields.put(field.key, null);
                                    mBtSave.setEnabled(false);
                                    mBtCancel.setEnabled(false);
                                }
                            }
                        });

                        checkFieldRegExp(field, mEtNumber, tvNumber);
                        mEtNumber.setOnFocusChangeListener((v12, hasFocus) -> {
                            if (!hasFocus)
                            {
                                checkFieldRegExp(field, mEtNumber, tvNumber);
                            }
                        });
                        break;
                    case "float":
                        ViewGroup iFloat = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_float, mContainer, false);
                        mSectionContainer.addView(iFloat);
                        TextView tvFloat = iFloat.findViewById(R.id.tv_item_customer_profile_label);
                        tvFloat.setText(field.label);
                        EditText mEtFloat = iFloat.findViewById(R.id.et_item_customer_profile_float);
                        // String.valueOf prints the float the way Java formats it, so 70.5 shows
                        // as "70.5" and 70 shows as "70.0".
                        mEtFloat.setText(String.valueOf(field.valueFloat));
                        checkFieldRegExp(field, mEtFloat, tvFloat);
                        mEtFloat.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // "70.5" stages Float 70.5. Float.valueOf also accepts forms such
                                // as "1e2", which stages 100.0.
                                try {
                                    mModifiedFields.put(field.key, Float.valueOf(s.toString()));
                                    mBtSave.setEnabled(true);
                                    mBtCancel.setEnabled(true);
                                    field.valueFloat = Float.valueOf(s.toString());
                                    field.valueStr = s.toString();
                                } catch (Exception e)
                                {
                                    field.valueStr = null;
                                    mModifiedFields.put(field.key, null);
                                    mBtSave.setEnabled(false);
                                    mBtCancel.setEnabled(false);
                                }
                            }
                        });

                        mEtFloat.setOnFocusChangeListener((v13, hasFocus) -> {
                            if (!hasFocus)
                            {
                                checkFieldRegExp(field, mEtFloat, tvFloat);
                            }
                        });
                        break;
                    // Password rows stage each edit like text rows, but get no pattern check at
                    // bind time or on focus loss.
                    case "password":
                        ViewGroup iPassword = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_password, mContainer, false);
                        mSectionContainer.addView(iPassword);
                        TextView tvPassword = iPassword.findViewById(R.id.tv_item_customer_profile_label);
                        tvPassword.setText(field.label);
                        EditText etPassword = iPassword.findViewById(R.id.et_item_customer_profile_text);
                        etPassword.setText(field.valueStr);
                        etPassword.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                mModifiedFields.put(field.key, s.toString());
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = s.toString();
                            }
                        });
                        break;
                    case "options":
                        ViewGroup iOption = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_select, mContainer, false);
                        mSectionContainer.addView(iOption);
                        TextView tvOption = iOption.findViewById(R.id.tv_item_customer_profile_selector_header);
                        tvOption.setText(field.label);
                        TextView tvArrow = iOption.findViewById(R.id.tv_item_customer_profile_selector_arrow);
                        TextView tvValue = iOption.findViewById(R.id.tv_item_customer_profile_selector_value);
                        ViewGroup mVgOptions = iOption.findViewById(R.id.la_item_customer_profile_selector_container);
                        ViewGroup mVgHeader = iOption.findViewById(R.id.la_item_customer_profile_selector_header);
                        // The option list starts closed with an empty value text. The loop below
                        // fills in the value only when an option key equals field.valueStr, so an
                        // unknown or null value shows nothing.
                        mVgOptions.setVisibility(View.GONE);
                        tvValue.setText("");
                        mVgHeader.setOnClickListener(v1 -> {
                            if (mVgOptions.getVisibility() == View.VISIBLE)
                            {
                                mVgOptions.setVisibility(View.GONE);
                                tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                            }
                            else
                            {
                                mVgOptions.setVisibility(View.VISIBLE);
                                tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                            }
                        });
                        // Each option becomes a tappable row tagged with its option. A tap shows
                        // the option's display value, closes the list and stages option.key, not
                        // the displayed text.
                        for (ProfileUserData.Section.Field.Option option : field.options) {
                            if (option.key.equals(field.valueStr))
                                tvValue.setText(option.value);
                            ViewGroup iBusiness = (ViewGroup) getLayoutInflater().inflate(R.layout.item_business, mContainer, false);
                            mVgOptions.addView(iBusiness);
                            TextView tvOptName = iBusiness.findViewById(R.id.tv_name);
                            tvOptName.setText(option.value);
                            iBusiness.setTag(option);

                            iBusiness.setOnClickListener(v12 -> {
                                tvValue.setText(option.value);
                                tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                mVgOptions.setVisibility(View.GONE);
                                mModifiedFields.put(field.key, option.key);
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = option.key;
                            });
                        }
                        break;
                    case "datetime":
                        ViewGroup iDateTime = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_date, mContainer, false);
                        mSectionContainer.addView(iDateTime);

                        TextView tvLabelDT = iDateTime.findViewById(R.id.tv_item_customer_profile_label);
                        tvLabelDT.setText(field.label);
                        TextView tvDateDT = iDateTime.findViewById(R.id.tv_item_customer_profile_date);
                        // The initial text uses dd/MM/yyyy HH:mm. field.valueDate must be non-null
                        // here, because format throws on null and that would end the bind inside
                        // requestProfileData's catch.
                        tvDateDT.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(field.valueDate));
                        // The click listener is an anonymous class, so its fields can hold both
                        // picker fragments and the chosen date between the two callbacks.
                        iDateTime.setOnClickListener(new View.OnClickListener() {
                            private DatePickerFragment frDate;
                            private TimePickerFragment frTime;
                            private int selectedDay, selectedMonth, selectedYear;

                            @Override
                            public void onClick(View v) {
                                // Date, then time. Picking a date stores the day, month and year,
                                // dismisses the date picker and shows the time picker. frTime is
                                // created right after the date picker is shown, so it exists
                                // before any date can be picked.
                                frDate = DatePickerFragment.newInstance(field.valueDate, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                        selectedDay = day;
                                        // DatePicker months are zero-based, so index 2 becomes 3
                                        // and prints as "03".
                                        selectedMonth = month + 1;
                                        selectedYear = year;
                                        frDate.dismiss();
                                        frTime.show(getParentFragmentManager(), "dialog");
                                    }
                                });



                                frDate.show(getParentFragmentManager(), "dialog");

                                frTime = TimePickerFragment.newInstance(field.valueDate, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        // The row shows dd/MM/yyyy HH:mm, while the staged text is
                                        // yyyy-MM-dd HH:mm:ss with seconds fixed at 0. For
                                        // example, day 5, month 3 and 09:07 appear as "05/03/…"
                                        // and "09:07" on screen, and as "…-03-05 09:07:00" in the
                                        // staged value.
                                        tvDateDT.setText(String.format("%02d/%02d/%04d %02d:%02d", selectedDay, selectedMonth, selectedYear, hour, minute));
                                        try {
                                            String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, hour, minute, 0);
                                            mModifiedFields.put(field.key, strDateTime);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);

                                            // Parsing back the string just built keeps valueDate
                                            // in step, so a reopened picker starts at the new
                                            // choice. The value was staged before this parse, so a
                                            // parse failure would leave the staged string in
                                            // place.
                                            field.valueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strDateTime);
                                            field.valueStr = strDateTime;
                                        } catch (Exception e) {
                                        }

                                        frTime.dismiss();
                                    }
                                });
                            }
                        });
                        break;
                    case "date":
                        ViewGroup iDate = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_date, mContainer, false);
                        mSectionContainer.addView(iDate);

                        TextView tvLabelD = iDate.findViewById(R.id.tv_item_customer_profile_label);
                        tvLabelD.setText(field.label);
                        TextView tvDate = iDate.findViewById(R.id.tv_item_customer_profile_date);
                        // Date rows show dd-MM-yyyy at bind time.
                        tvDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(field.valueDate));
                        iDate.setOnClickListener(new View.OnClickListener() {
                            private DatePickerFragment frDate;

                            @Override
                            public void onClick(View v) {
                                frDate = DatePickerFragment.newInstance(field.valueDate, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                        // After a pick, the row shows dd/MM/yyyy and the staged
                                        // text is yyyy-MM-dd. For day 5 and month index 2, the
                                        // staged text ends with "-03-05".
                                        tvDate.setText(String.format("%02d/%02d/%04d", day, month + 1, year));
                                        try {
                                            String strDate = String.format("%04d-%02d-%02d", year, month + 1, day);
                                            mModifiedFields.put(field.key, strDate);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);
                                            field.valueDate = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                                            field.valueStr = strDate;
                                        } catch (Exception e) {
                                        }
                                        frDate.dismiss();
                                    }
                                });



                                frDate.show(getParentFragmentManager(), "dialog");
                            }
                        });

                        break;
                    case "time":
                        ViewGroup iTime = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_date, mContainer, false);
                        mSectionContainer.addView(iTime);

                        TextView tvLabelT = iTime.findViewById(R.id.tv_item_customer_profile_label);
                        tvLabelT.setText(field.label);
                        TextView tvTime = iTime.findViewById(R.id.tv_item_customer_profile_date);
                        // Time rows show HH:mm at bind time, and valueDate supplies the picker's
                        // initial time.
                        tvTime.setText(new SimpleDateFormat("HH:mm").format(field.valueDate));
                        iTime.setOnClickListener(new View.OnClickListener() {
                            private TimePickerFragment frTime;

                            @Override
                            public void onClick(View v) {
                                frTime = TimePickerFragment.newInstance(field.valueDate, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        tvTime.setText(String.format("%02d:%02d", hour, minute));
                                        try {
                                            // The staged time uses a dash: 9:07 shows as "09:07"
                                            // but is staged as "09-07". The same "HH-mm" pattern
                                            // parses it back into valueDate.
                                            String strTime = String.format("%02d-%02d", hour, minute);
                                            mModifiedFields.put(field.key, strTime);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);
                                            field.valueDate = new SimpleDateFormat("HH-mm").parse(strTime);
                                            field.valueStr = strTime;
                                        } catch (Exception e) {
                                        }

                                        frTime.dismiss();
                                    }
                                });



                                frTime.show(getParentFragmentManager(), "dialog");
                            }
                        });

                        break;
                    case "image":
                        ViewGroup iAvatar = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_avatar, mContainer, false);
                        mSectionContainer.addView(iAvatar);
                        ImageView iv = iAvatar.findViewById(R.id.iv_item_customer_profile_avatar_thb);
                        iAvatar.findViewById(R.id.iv_item_customer_profile_avatar_overlay).setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
                        // An empty value loads null, which makes Picasso show the default customer
                        // picture. Both the placeholder and the error image use it.
                        Picasso.get().load(TextUtils.isEmpty(field.valueStr) ? null : field.valueStr)
                                .placeholder(R.drawable.default_customer)
                                .error(R.drawable.default_customer)
                                .into(iv);
                        // Tapping the avatar records the target view and field and marks the
                        // request as a profile image before opening the picker. _onActivityResult
                        // and processProfileImage read these later, so they must be set first.
                        iv.setOnClickListener(v -> {
                            hideKeyboard();
                            mCurrentImageView = iv;
                            mCurrentImageField = field;
                            mContentRequest = FILE_REQUEST_PROFILE;
                            openDocumentOrCameraDialog(false, Document.IMAGE_MIME_TYPES);
                        });
                        break;
                }
            }
        }

        // These three sections are appended after the profile sections on every rebuild. The
        // payment section appears only when the profile has an add-card URL.
        bindPaymentData();
        bindDocumentData();
        bindOrderData();
    }

    /**
     * Checks the text currently in the EditText, not field.valueStr. With no pattern or no info
     * text it leaves the label untouched. Otherwise, a failed search appends the info text in
     * parentheses and colours it, and a match restores the plain label. Matching uses find, so an
     * unanchored pattern can match anywhere in the text.
     */
    private void checkFieldRegExp(ProfileUserData.Section.Field field, EditText editText, TextView mTvLabel) {
        if (TextUtils.isEmpty(field.regularExpressionInfo) || TextUtils.isEmpty(field.regularExpression))
            return;

        final Pattern pattern = Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(editText.getText().toString());
        if (!matcher.find()) {
            String labelText = String.format("%s (%s)", field.label, field.regularExpressionInfo);
            SpannableString string = new SpannableString(labelText);
            // Example: label "Phone" and info "9 digits" give "Phone (9 digits)". The span runs
            // from the first "(" at index 6 to length − 1 = 15, colouring "(9 digits" and leaving
            // the closing ")" plain.
            string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.rosy_pink)), labelText.indexOf("("), labelText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvLabel.setText(string);
        } else
            mTvLabel.setText(field.label);
    }

    /**
     * Works on field.valueStr with the same pattern and case-insensitive flag as the view check.
     * It returns true when the value is not matched by the pattern, and also when the pattern or
     * info text is empty. Only requestProfileData calls it, to choose which mandatory fields to
     * stage.
     */
    private boolean checkFieldRegExp(ProfileUserData.Section.Field field) {
        if (TextUtils.isEmpty(field.regularExpressionInfo) || TextUtils.isEmpty(field.regularExpression))
            return true;

        final Pattern pattern = Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(field.valueStr);
        return !matcher.find();
    }

    /**
     * Hides the soft keyboard for this fragment's window, then asks the host, cast to
     * MainActivity, to do the same. Any other host activity type would fail the cast.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        MainActivity activity = (MainActivity) getActivity();
        activity.hideKeyboard(getActivity());
    }

    /**
     * Routes picker results. With the shared document-or-camera code and RESULT_OK,
     * mContentRequest selects the profile-image path or the document-upload path. A RESULT_OK with
     * code 3000 only reloads the profile. Results without RESULT_OK do nothing.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super._onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_DOCUMENT_OR_CAMERA) && (resultCode == Activity.RESULT_OK))
        {
            switch (mContentRequest)
            {
                case FILE_REQUEST_PROFILE:
                    processProfileImage(data);
                    break;
                case FILE_REQUEST_DOCUMENT:
                    showUploadDocumentDialog(data);
                    break;
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 3000))
        {
            requestProfileData();
        }
    }

    /**
     * Uses the picked URI, or mDocumentUri when the result carries none. The size comes from the
     * content resolver's OpenableColumns.SIZE, and a size above MAX_FILE_SIZE ends the flow with
     * an error dialog. If the query or read throws, the check is skipped and the upload dialog
     * opens anyway.
     */
    public void showUploadDocumentDialog(Intent data) {
        Uri uri = mDocumentUri;
        if ((data != null) && (data.getData() != null))
            uri = data.getData();
        try {
            Cursor returnCursor = getContext().getContentResolver().query(uri, null, null, null, null);
            long size;
            try {
                // A null cursor or a missing size column throws here, which lands in the outer
                // catch and skips the size check.
                returnCursor.moveToFirst();
                size = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
            } finally {
                returnCursor.close();
            }
            // Example: a 60 MB file is 62,914,560 bytes, above 52,428,800, so it is refused. A
            // file of exactly 52,428,800 bytes passes because the test is strictly greater than.
            if (size > MAX_FILE_SIZE) {
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage(String.format("Tamaño máximo soportado %d MB", MAX_FILE_SIZE / (1024 * 1024)))
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
                return;
            }
        } catch (Exception e) {

        }

        // The upload dialog receives the URI. OK reloads the profile so the new document appears
        // in the list, and Cancel only closes the dialog.
        UploadCustomerCloudDocumentFragment.newInstance(new UploadCustomerCloudDocumentFragment.UploadCustomerCloudDocumentListener() {
            @Override
            public void onOkClick(UploadCustomerCloudDocumentFragment fr) {
                requestProfileData();
                fr.dismiss();
            }

            @Override
            public void onCancelClick(UploadCustomerCloudDocumentFragment fr) {
                fr.dismiss();
            }
        }, uri).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Turns a picked image into a bitmap for the crop overlay. It reads the EXIF orientation and
     * rotates the pixels when needed. It then copies the data to a timestamped .png file in the
     * app base folder, re-encoded as PNG only when rotated, and decodes that file. The result is
     * shown in the current avatar view and checked against the field's minimum size. Unrotated
     * images are staged at once; rotated ones only when the crop is applied.
     */
    public void processProfileImage(Intent data)
    {
        Uri uri = mDocumentUri;
        if ((data != null) && (data.getData() != null))
            uri = data.getData();

        ContentResolver cR = getContext().getContentResolver();
        // Only URIs whose MIME type (the resolver's, else the file extension's) contains "image"
        // are processed; anything else returns silently.
        String mimeType = cR.getType(uri);
        if (mimeType == null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        int type = mimeType != null ? mimeType.indexOf("image") : -1;
        if (type >= 0)
        {
            try {
                int rotation = 0;
                try {
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(uri.toString().replace("file://", ""));
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try (InputStream exifStream = cR.openInputStream(uri)) {
                                exif = new ExifInterface(exifStream);
                            }
                        } else exif = new ExifInterface(mCurrentDocumentFilePath);
                    }

                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // A missing tag counts as normal. Only the 90, 180 and 270 rotation tags
                    // change the angle; flipped or transposed orientations leave it at 0.
                    int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
                    rotation = (orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : rotation);
                    rotation = (orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : rotation);
                    rotation = (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : rotation);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                InputStream in = null;
                // URIs that are plain paths under the app base folder or under /data are opened as
                // files. Anything else goes through the content resolver.
                if (uri.toString().startsWith(getAppBaseFolder()) || uri.toString().startsWith("/data"))
                    in = new FileInputStream(new File(uri.toString()));
                else
                    in = getContext().getContentResolver().openInputStream(uri);
                byte[] imgBytes = null;
                // Rotation decodes the whole image, rotates it with a matrix and re-encodes it as
                // PNG. createBitmap sizes the result to the rotated bounds, so a 4000 × 3000
                // picture with rotation 90 becomes 3000 × 4000. The stream is then replaced by
                // those bytes, and a non-null imgBytes marks the image as rotated.
                if (rotation != 0)
                {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation, bmp.getWidth(), bmp.getHeight());
                    Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    rotated.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    imgBytes = baos.toByteArray();
                    in.close();
                    in = new ByteArrayInputStream(imgBytes);
                }
                // The file name is the current time in milliseconds, so each pick writes a new
                // file.
                String filePath = String.format("%s/%d.png", getAppBaseFolder(), System.currentTimeMillis());
                FileOutputStream out = new FileOutputStream(filePath);
                IOUtils.copy(in, out);
                out.close();
                in.close();

                // Decoding from the written file gives the bitmap that is shown and checked below.
                FileInputStream fileIn = new FileInputStream(filePath);
                Bitmap profileImage = BitmapFactory.decodeStream(fileIn);
                fileIn.close();
                mCurrentImageView.setImageBitmap(profileImage);

                // The minimum applies only when both minWidth and minHeight are positive, and then
                // either short side fails. Example: with a 300 × 300 minimum, a 400 × 250 image
                // fails on its height.
                if (mCurrentImageField.minHeight > 0 && mCurrentImageField.minWidth > 0 && (profileImage.getHeight() < mCurrentImageField.minHeight || profileImage.getWidth() < mCurrentImageField.minWidth)) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(String.format("La imagen es demasiado pequeña, mínimo (%d, %d)", mCurrentImageField.minWidth, mCurrentImageField.minHeight))
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();

                    // This return skips the crop overlay and leaves the image unstaged.
                    return;
                }

                // Unrotated images are staged right away with the copied file bytes in their
                // original encoding. These bytes stand even if the crop is later discarded, until
                // Apply replaces them.
                if (imgBytes == null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileInputStream stageIn = new FileInputStream(filePath);
                    IOUtils.copy(stageIn, baos);
                    stageIn.close();
                    byte[] byteArray = baos.toByteArray();
                    mModifiedFields.put(mCurrentImageField.key, byteArray);
                    mBtSave.setEnabled(true);
                    mBtCancel.setEnabled(true);
                }

                // Cropping
                ImageView croppedIV = getView().findViewById(R.id.iv_customer_profile_cropped_image);
                // Clearing the preview and disabling Apply keeps an earlier croppedImage from
                // being applied to this field before a new crop or rotate.
                croppedIV.setImageBitmap(null);
                final CropImageView cropImageView = getView().findViewById(R.id.iv_customer_profile_image_to_crop);
                cropImageView.setImageBitmap(profileImage);
                mBtApplyCrop.setEnabled(false);
                // Without a field minimum, the crop box can shrink to 150 × 150. With one, it
                // cannot go below that field's minWidth × minHeight.
                if (mCurrentImageField.minWidth > 0 && mCurrentImageField.minHeight > 0)
                    cropImageView.setCropMinSize(mCurrentImageField.minWidth, mCurrentImageField.minHeight);
                else
                    cropImageView.setCropMinSize(150, 150);
                View view = getView().findViewById(R.id.la_customer_profile_crop);
                view.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Any I/O or decoding failure in this path is printed, and the crop overlay stays
                // hidden.
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only mandatory fields that are staged; an untouched mandatory field is examined only
     * if requestProfileData staged it. The method stops at the first problem, shows an error
     * dialog and returns false. For any field with a related field and a non-empty value(),
     * valueStr must also equal the related field's valueStr.
     */
    private boolean checkValues()
    {
        for (ProfileUserData.Section section : mData.sections)
        {
            for (ProfileUserData.Section.Field field : section.fields) {
                if (field.key.equals("pin"))
                    Log.d("pin", "pin");
                if (field.mandatory && mModifiedFields.containsKey(field.key))
                {
                    String newValue = String.valueOf(mModifiedFields.get(field.key));
                    // A staged value fails when it is null (an unparsable number), when there is
                    // no pattern and its text is empty, or when there is a pattern and the text is
                    // empty or has no match. Non-string values are tested through String.valueOf,
                    // so Integer 42 is checked as "42" and a byte array by its default toString
                    // text.
                    if ((mModifiedFields.get(field.key) == null) ||
                            ((field.regularExpression == null) && TextUtils.isEmpty(newValue)) ||
                            ((field.regularExpression != null) && (TextUtils.isEmpty(newValue) ||
                                    !Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE).matcher(newValue).find())))
                    {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("El campo " + field.label + " es obligatorio." + (TextUtils.isEmpty(field.regularExpressionInfo) ? "" : " " + field.regularExpressionInfo))
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return false;
                    }
                }
                if (!TextUtils.isEmpty(field.relatedField) && !TextUtils.isEmpty(field.value()))
                {
                    // The break leaves only the inner loop, so later sections are still scanned
                    // and a match there replaces an earlier one.
                    ProfileUserData.Section.Field relatedField = null;
                    for (ProfileUserData.Section section1 : mData.sections) {
                        for (ProfileUserData.Section.Field target : section1.fields) {
                            if (target.key.equals(field.relatedField)) {
                                relatedField = target;
                                break;
                            }
                        }
                    }
                    // Compares the valueStr of both fields as plain text. A field whose
                    // relatedField names another key must hold exactly the same string, or its
                    // matchFieldErrorMessage is shown.
                    if (!field.valueStr.equals(relatedField.valueStr))
                    {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(field.matchFieldErrorMessage)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Adds the payment section only when the profile provides an add-card URL. Cards come from
     * mData.paymentMethods, and each has a delete button revealed by a left swipe. The section
     * opens expanded only after a card action has set mUncollapsePayment.
     */
    private void bindPaymentData() {

        if (!TextUtils.isEmpty(mData.addCardUrl))
        {
            ViewGroup mContainer = getView().findViewById(R.id.la_customer_profile_container);
            ViewGroup iSection = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_payment_section, mContainer, false);
            mContainer.addView(iSection);
            ViewGroup mVgSectionHeader = iSection.findViewById(R.id.la_item_customer_profile_payment_section_header);
            TextView mTvArrow = iSection.findViewById(R.id.tv_item_customer_profile_payment_section_arrow);
            ViewGroup mSectionContainer = iSection.findViewById(R.id.la_item_customer_profile_payment_section_container);
            ViewGroup mVgCardContainer = iSection.findViewById(R.id.la_item_customer_profile_payment_card_container);

            mVgSectionHeader.setOnClickListener(v -> {
                hideKeyboard();
                if (mSectionContainer.getVisibility() == View.GONE)
                {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mSectionContainer.setVisibility(View.VISIBLE);
                } else
                {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mSectionContainer.setVisibility(View.GONE);
                }
            });
            mVgSectionHeader.setVisibility(View.VISIBLE);
            mSectionContainer.setVisibility(mUncollapsePayment ? View.VISIBLE : View.GONE);

            for (PaymentMethod paymentMethod : mData.paymentMethods) {
                ViewGroup iCard = (ViewGroup) getLayoutInflater().inflate(R.layout.item_card, mContainer, false);
                // Cards go into the inner card container; the main container is passed to the
                // inflater only for layout parameters.
                mVgCardContainer.addView(iCard);
                TextView mTvCardName = iCard.findViewById(R.id.tv_name);
                mTvCardName.setText(paymentMethod.label);
                iCard.setTag(paymentMethod);
                Button mBtDelete = iCard.findViewById(R.id.bt_item_item_card_delete);
                // Setting the flag before the dialog keeps the section open after the reload that
                // follows a deletion.
                mBtDelete.setOnClickListener(v -> {
                    mUncollapsePayment = true;
                    showDeleteCardDialog(paymentMethod);
                });
                final ViewGroup mLaContent = iCard.findViewById(R.id.la_item_card_content);
                final ViewGroup mLaContent2 = iCard.findViewById(R.id.la_item_card_content2);
                final ViewGroup mLaDelete = iCard.findViewById(R.id.la_delete_item_card);
                // Each card's listener remembers its own direction, starting at RIGHT. A left
                // swipe slides the content and delete area left by delete_notification_box_width
                // and shows the delete button. A right swipe slides them back from
                // −delete_card_box_width to 0 and hides the button. Repeating the same direction
                // does nothing.
                SwipeGestureListener mListener = new SwipeGestureListener(getContext()) {
                    NotificationAdapter.SwipeDirection direction = NotificationAdapter.SwipeDirection.RIGHT;
                    @Override
                    public void onSwipeRight()
                    {
                        if (direction != NotificationAdapter.SwipeDirection.RIGHT)
                        {
                            direction = NotificationAdapter.SwipeDirection.RIGHT;
                            mBtDelete.setVisibility(View.GONE);
                            float width = getResources().getDimension(R.dimen.delete_card_box_width);
                            TranslateAnimation anim = new TranslateAnimation(-width, 0, 0, 0);
                            anim.setDuration(250);
                            // Fill-after keeps both views drawn at the animation's end position
                            // once it finishes.
                            anim.setFillAfter(true);
                            mLaContent.startAnimation(anim);
                            mLaDelete.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onSwipeLeft()
                    {
                        if (direction != NotificationAdapter.SwipeDirection.LEFT)
                        {
                            direction = NotificationAdapter.SwipeDirection.LEFT;
                            mBtDelete.setVisibility(View.VISIBLE);
                            float width = mLaDelete.getContext().getResources().getDimension(R.dimen.delete_notification_box_width);
                            TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
                            anim.setDuration(250);
                            anim.setFillAfter(true);
                            mLaContent.startAnimation(anim);
                            mLaDelete.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onClick() {

                    }
                };
                // The swipe distance is 20 dp converted to pixels, so on a density 3.0 screen it
                // is 60.
                mListener.setSwipeDistance((int) (20 * getResources().getDisplayMetrics().density));
                mListener.setSwipeThresold(Integer.MAX_VALUE);
                iCard.setOnTouchListener(mListener);
            }

            // The add-card button is looked up from the main container, which returns the first
            // view with that id in the tree.
            CustomButton mBtAddCard = mContainer.findViewById(R.id.bt_item_customer_profile_payment_section_add_card);
            ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtAddCard);
            mBtAddCard.setOnClickListener(v -> {
                mUncollapsePayment = true;
                showAddCardDialog();
            });
        }
    }

    /**
     * Always adds the document section, listing mData.cloudDocuments. Tapping a document opens the
     * signing dialog when a signature is required, and otherwise hands its URL and type to
     * downloadAndPreviewAndSave. Swipe-to-reveal delete is wired only for documents the user can
     * edit.
     */
    private void bindDocumentData() {
        ViewGroup mContainer = getView().findViewById(R.id.la_customer_profile_container);
        ViewGroup iSection = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_document_section, mContainer, false);
        mContainer.addView(iSection);
        ViewGroup mVgSectionHeader = iSection.findViewById(R.id.la_item_customer_profile_cloud_document_section_header);
        TextView mTvArrow = iSection.findViewById(R.id.tv_item_customer_profile_cloud_document_section_arrow);
        ViewGroup mSectionContainer = iSection.findViewById(R.id.la_item_customer_profile_cloud_document_section_container);
        ViewGroup mVgCardContainer = iSection.findViewById(R.id.la_item_customer_profile_cloud_document_container);

        mVgSectionHeader.setOnClickListener(v -> {
            hideKeyboard();
            if (mSectionContainer.getVisibility() == View.GONE)
            {
                mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mSectionContainer.setVisibility(View.VISIBLE);
            } else
            {
                mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mSectionContainer.setVisibility(View.GONE);
            }
        });
        mVgSectionHeader.setVisibility(View.VISIBLE);
        mSectionContainer.setVisibility(mUncollapseDocuments ? View.VISIBLE : View.GONE);

        for (CloudDocument cloudDocument : mData.cloudDocuments) {
            ViewGroup iDocument = (ViewGroup) getLayoutInflater().inflate(R.layout.item_cloud_document, mContainer, false);
            mVgCardContainer.addView(iDocument);

            TextView mTvSignatureRequired = iDocument.findViewById(R.id.tv_item_cloud_document_signature_required);
            mTvSignatureRequired.setVisibility(cloudDocument.signatureRequired ? View.VISIBLE : View.GONE);

            TextView mTvDocumentName = iDocument.findViewById(R.id.tv_item_cloud_document_name);
            mTvDocumentName.setText(cloudDocument.document.name);
            TextView mTvType = iDocument.findViewById(R.id.tv_item_cloud_document_type);
            String friendlyType = ContextResourceHelper.getFriendlyMimeType(getContext(), cloudDocument.document.type);
            // Read-only documents get the localized read-only marker appended to their type text.
            if (!cloudDocument.userCanEdit)
                friendlyType += String.format(" (%s)", getString(R.string.read_only));
            mTvSignatureRequired.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext(), 0.6));
            mTvSignatureRequired.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
            mTvType.setText(friendlyType);
            ImageView iv = iDocument.findViewById(R.id.iv_item_cloud_document_image);
            // Picasso throws on an empty path. The catch lets binding continue with the next
            // document, which keeps the placeholder icon.
            try {
                Picasso.get().load(cloudDocument.document.thumbnail)
                        .placeholder(R.drawable.icon_documents)
                        .into(iv);
            } catch (Exception e) {
            }
            iv.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (cloudDocument.signatureRequired)
                    {
                        // After signing, the callback sets the documents flag, reloads the profile
                        // and closes the signing dialog through the field.
                        mDocSignFragment = DocumentSignFragment.newInstance(cloudDocument.document, fr -> {
                            mUncollapseDocuments = true;
                            requestProfileData();
                            mDocSignFragment.dismiss();
                        });
                        mDocSignFragment.show(getParentFragmentManager(), "sign");
                    } else
                    {
                        downloadAndPreviewAndSave(cloudDocument.document.url, cloudDocument.document.type);
                    }
                }
            });
            // Every document's delete button gets a listener, but only editable documents get the
            // swipe listener that makes the button visible.
            Button mBtDelete = iDocument.findViewById(R.id.bt_item_item_cloud_document_delete);
            mBtDelete.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View v) {
                    mUncollapseDocuments = true;
                    showDeleteCloudDocumentDialog(cloudDocument);
                }
            });
            final ViewGroup mLaContent = iDocument.findViewById(R.id.la_item_cloud_document_content);
            final ViewGroup mLaContent2 = iDocument.findViewById(R.id.la_item_cloud_document_content2);
            final ViewGroup mLaDelete = iDocument.findViewById(R.id.la_delete_item_cloud_document);
            if (cloudDocument.userCanEdit)
            {
                SwipeGestureListener mListener = new SwipeGestureListener(getContext()) {
                    NotificationAdapter.SwipeDirection direction = NotificationAdapter.SwipeDirection.RIGHT;

                    @Override
                    public void onSwipeRight() {
                        if (direction != NotificationAdapter.SwipeDirection.RIGHT) {
                            direction = NotificationAdapter.SwipeDirection.RIGHT;
                            mBtDelete.setVisibility(View.GONE);
                            float width = getResources().getDimension(R.dimen.delete_card_box_width);
                            TranslateAnimation anim = new TranslateAnimation(-width, 0, 0, 0);
                            anim.setDuration(250);
                            anim.setFillAfter(true);
                            mLaContent.startAnimation(anim);
                            mLaDelete.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onSwipeLeft() {
                        if (direction != NotificationAdapter.SwipeDirection.LEFT) {
                            direction = NotificationAdapter.SwipeDirection.LEFT;
                            mBtDelete.setVisibility(View.VISIBLE);
                            float width = mLaDelete.getContext().getResources().getDimension(R.dimen.delete_notification_box_width);
                            TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
                            anim.setDuration(250);
                            anim.setFillAfter(true);
                            mLaContent.startAnimation(anim);
                            mLaDelete.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onClick() {

                    }
                };
                mListener.setSwipeDistance((int) (20 * getResources().getDisplayMetrics().density));
                mListener.setSwipeThresold(Integer.MAX_VALUE);
                iDocument.setOnTouchListener(mListener);
            }
        }

        CustomButton mBtAddDocument = mContainer.findViewById(R.id.bt_item_customer_profile_cloud_document_section_add_document);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtAddDocument);
        // Adding a document opens the picker in document mode with a MIME list from
        // Document.combineMimeTypes. The result comes back through _onActivityResult to
        // showUploadDocumentDialog.
        mBtAddDocument.setOnClickListener(v -> {
            mUncollapseDocuments = true;
            mCurrentDocumentItem = mContainer;
            mContentRequest = FILE_REQUEST_DOCUMENT;
            openDocumentOrCameraDialog(true, Document.combineMimeTypes(true, true, true, true));
        });
    }

    /**
     * Always adds the orders section, which starts collapsed on each rebuild. Each order shows its
     * business name in the business colour, a date and total line, and its name. Tapping an order
     * that has a full QR URL loads that image into the overlay and fades it in over 300 ms.
     */
    private void bindOrderData()
    {
        ViewGroup mContainer = getView().findViewById(R.id.la_customer_profile_container);
        ViewGroup iSection = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_order_section, mContainer, false);
        mContainer.addView(iSection);
        ViewGroup mVgSectionHeader = iSection.findViewById(R.id.la_item_customer_profile_order_section_header);
        TextView mTvArrow = iSection.findViewById(R.id.tv_item_customer_profile_order_section_arrow);
        ViewGroup mSectionContainer = iSection.findViewById(R.id.la_item_customer_profile_order_section_container);
        ViewGroup mVgCardContainer = iSection.findViewById(R.id.la_item_customer_profile_order_order_container);

        mVgSectionHeader.setOnClickListener(v -> {
            hideKeyboard();
            if (mSectionContainer.getVisibility() == View.GONE)
            {
                mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mSectionContainer.setVisibility(View.VISIBLE);
            } else
            {
                mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mSectionContainer.setVisibility(View.GONE);
            }
        });
        mVgSectionHeader.setVisibility(View.VISIBLE);
        mSectionContainer.setVisibility(View.GONE);

        for (CartOrder order : mData.orders) {
            ViewGroup iOrder = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_profile_order, mContainer, false);
            mVgCardContainer.addView(iOrder);

            TextView mTvBusinessName = iOrder.findViewById(R.id.tv_item_customer_profile_order_business_name);
            TextView mTvDate = iOrder.findViewById(R.id.tv_item_customer_profile_order_date);
            TextView mTvConcept = iOrder.findViewById(R.id.tv_item_customer_profile_order_concept);

            mTvBusinessName.setText(order.businessName);
            // Color.parseColor throws on a malformed or null colour string, which would stop the
            // rebind.
            mTvBusinessName.setTextColor(Color.parseColor(order.businessColor));
            // Date and price are joined by " · ", with the price formatted to two decimals and a
            // euro sign in the default locale. For 12.5 this gives "12.50€", or "12,50€" where the
            // locale uses a decimal comma.
            String date = String.format("%s · %s", new SimpleDateFormat("dd/MM/yyyy").format(order.date), String.format("%.2f€", order.totalPrice));
            SpannableString spannableString = new SpannableString(date);
            // The span covers only the "·" character, from its index to index + 1, tinting the
            // separator in the business colour.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(order.businessColor)),
                    date.indexOf("·"),
                    date.indexOf("·") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvDate.setText(spannableString);
            mTvConcept.setText(order.name);
            iOrder.setTag(order);
            iOrder.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(order.fullQrUrl)) {
                    Picasso.get().load(order.fullQrUrl).into(mIvQrBig);
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(300);
                    mVgQrBig.setVisibility(View.VISIBLE);
                    mVgQrBig.startAnimation(anim);
                }
            });
        }
    }

    /**
     * Unregisters a card for a business. Success reloads the profile, which rebuilds the card
     * list. A false success, a parse error or a failed request each show the generic error dialog.
     */
    private void doDeleteCard(String value, long businessId) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(false);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (jResponse.optBoolean("success")) {
                        requestProfileData();
                    } else {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.generic_error)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                }
            }
        });
        client.unregisterCard(value, businessId);
    }

    /**
     * Deletes a cloud document by id, and success reloads the profile. A failure response shows
     * the server's first error text when present.
     */
    private void doDeleteCloudDocument(long value) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(false);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (jResponse.optBoolean("success")) {
                        requestProfileData();
                    } else {
                        String errorText = "";
                        try {
                            // Reads error.errors[0] from the response. A missing object, array or
                            // entry leaves the text empty, so the fixed fallback message is used.
                            errorText = jResponse.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) {
                        }
                        if (TextUtils.isEmpty(errorText))
                            errorText = "Error borrando documento";
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorText)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                }
            }
        });
        client.deleteCloudDocument(value);
    }

    /**
     * Opens the add-card web page from mData.addCardUrl. A successful close reloads the profile so
     * the new card appears. A failed close shows an error dialog, and accepting it also closes the
     * web dialog. A plain close only dismisses the dialog.
     */
    private void showAddCardDialog() {
        final Runnable addMock = () -> ((MainActivity) getActivity()).addMockFragment();
        WebDialogFragment fragment = WebDialogFragment.newInstance(mData.addCardUrl, new WebDialogFragment.OnWebDialogFragmentListener() {
            @Override
            public void onCloseOK(WebDialogFragment fr, Bundle bundle) {
                getView().removeCallbacks(addMock);
                requestProfileData();
                fr.dismiss();
                ((MainActivity) getActivity()).removeMockFragment();
            }

            @Override
            public void onCloseKO(WebDialogFragment fr, Bundle bundle) {
                getView().removeCallbacks(addMock);
                ((MainActivity) getActivity()).removeMockFragment();
                // The web dialog stays open behind the error until the user accepts, and then both
                // close.
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error registrando tarjeta")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                fr.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onClose(WebDialogFragment fr) {
                getView().removeCallbacks(addMock);
                fr.dismiss();
                ((MainActivity) getActivity()).removeMockFragment();
            }
        });
        // The mock fragment is added 1.5 s after the web dialog is shown. Every close path of the
        // dialog cancels the pending add and removes it.
        getView().postDelayed(addMock, 1500);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Builds a confirmation whose message embeds the card label. Yes unregisters the card for the
     * selected business and closes the dialog, and No only closes it. Both colour arguments use
     * the principal colour.
     */
    public void showDeleteCardDialog(PaymentMethod paymentMethod) {
        String message = String.format(getString(R.string.delete_card_message), paymentMethod.label);
        SpannableString spannableTitle = ContextResourceHelper.getSpannableString(App.getInstance(), message, paymentMethod.label);
        SpannableString spannableAction = new SpannableString(getString(R.string.delete_card_highlight));
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener()
        {

            @Override
            public void onOkClick(ConfirmationDialog dialog)
            {
                // The selected business is read when the user confirms, not when the dialog was
                // built.
                doDeleteCard(paymentMethod.value, SharedPreferencesHelper.customerSelectedBusiness().id);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog)
            {
                dialog.dismiss();
            }
        }, getString(R.string.delete_card_title), spannableTitle, spannableAction, getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Same confirmation flow for a document; Yes deletes by the cloud document's id.
     */
    public void showDeleteCloudDocumentDialog(CloudDocument cloudDocument) {
        String message = String.format(getString(R.string.delete_cloud_document_message), cloudDocument.document.name);
        SpannableString spannableTitle = ContextResourceHelper.getSpannableString(App.getInstance(), message, cloudDocument.document.name);
        SpannableString spannableAction = new SpannableString(getString(R.string.delete_cloud_document_highlight));
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener()
        {

            @Override
            public void onOkClick(ConfirmationDialog dialog)
            {
                doDeleteCloudDocument(cloudDocument.id);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog)
            {
                dialog.dismiss();
            }
        }, getString(R.string.delete_document_title), spannableTitle, spannableAction, getString(R.string.yes), getString(R.string.no),ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Empty override: back presses routed to this fragment trigger no action here.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Keeps its listener and start time in plain fields set by newInstance, and reports the chosen
     * time only through that listener.
     */
    public static class TimePickerFragment extends DialogFragment
    {
        private TimePickerDialog.OnTimeSetListener mListener;
        private Date initialDate;

        public static TimePickerFragment newInstance(Date initialDate, TimePickerDialog.OnTimeSetListener mListener)
        {
            TimePickerFragment f = new TimePickerFragment();
            f.mListener = mListener;
            f.initialDate = initialDate;

            return f;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
        {
            // Rebuilt by the system after its process ended, the picker has lost its listener: it
            // closes itself instead of ignoring the pick.
            if (mListener == null) dismiss();
            final Calendar c = Calendar.getInstance();
            // A null initial date leaves the calendar at the current time.
            if (initialDate != null)
                c.setTime(initialDate);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // The final true selects the 24-hour view, so the listener receives an hour from 0 to
            // 23.
            TimePickerDialog picker = new TimePickerDialog(getActivity(), R.style.AppThemeBase2, mListener, hour, minute, true);

            return picker;
        }
    }

    /**
     * Same pattern as the time picker: the listener and start date live in fields set by
     * newInstance.
     */
    public static class DatePickerFragment extends DialogFragment
    {
        private DatePickerDialog.OnDateSetListener mListener;
        private Date initialDate;

        public static DatePickerFragment newInstance(Date initialDate, DatePickerDialog.OnDateSetListener mListener)
        {
            DatePickerFragment f = new DatePickerFragment();
            f.mListener = mListener;
            f.initialDate = initialDate;

            return f;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
        {
            // Rebuilt by the system after its process ended, the picker has lost its listener: it
            // closes itself instead of ignoring the pick.
            if (mListener == null) dismiss();
            final Calendar c = Calendar.getInstance();
            if (initialDate != null)
                c.setTime(initialDate);
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is
            // passed through unchanged; the callbacks above add one when they format it.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog picker = new DatePickerDialog(getActivity(), R.style.AppThemeBase2, mListener, year, month, day);

            return picker;
        }
    }
}
