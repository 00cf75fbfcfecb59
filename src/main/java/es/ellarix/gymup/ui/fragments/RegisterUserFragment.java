/*
 * Builds a user registration form at run time from a bundled JSON description, collects the user's
 * entries and sends them to the server. Once the activity is ready, the asset is parsed into
 * sections and fields, and bindData inflates one row per field; each row's listeners write changes
 * both into mModifiedFields and into the field object itself. Save runs checkValues over those
 * same field objects and that map, then doSaveData posts the whole map and reports the result in
 * dialogs. Image fields pass through a picker, processProfileImage and an in-page crop panel
 * before their bytes join the map. The caller supplies the listener and privacy URL through
 * newInstance, which stores both in static fields shared by every instance.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.ProfileUserData;
import es.ellarix.gymup.ui.activities.MainActivity;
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
 * Rows in the form come from bindData, while the crop panel, the large QR panel and the save and
 * cancel buttons come from the fixed layout. The listeners set in onCreateView reach those views
 * later through getView().
 */
@SuppressWarnings("ConstantConditions")
public class RegisterUserFragment extends BaseFragment {
    /**
     * Public byte limit of 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    public static final int MAX_FILE_SIZE = 50 * 1024 * 1024;

    /**
     * Values for mContentRequest, which records what a pending picker result is for;
     * _onActivityResult acts only when it holds FILE_REQUEST_PROFILE.
     */
    private static final int FILE_REQUEST_PROFILE = 0;
    private static final int FILE_REQUEST_DOCUMENT = 1;

    /**
     * Degrees passed to the crop view each time the rotate button is pressed.
     */
    private static final int ROTATE_NINETY_DEGREES = 90;
    /**
     * Used for both sides of the crop aspect ratio, 10:10, which together with the fixed-ratio
     * flag keeps every crop square.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    /**
     * Callbacks to the host. onCancel fires when the user presses Cancel. onLoginOk fires after a
     * successful registration has been acknowledged, and carries the email and password the user
     * typed.
     */
    public interface RegisterUserFragmentListener {
        void onCancel(RegisterUserFragment fragment);
        void onLoginOk(String email, String password, RegisterUserFragment fragment);
    }

    /**
     * Static, so each call to newInstance overwrites the value seen by every existing instance;
     * only the accept_privacy checkbox row reads it, to open the policy page.
     */
    private static String mPrivacyUrl;
    /**
     * Static and shared like mPrivacyUrl. The cancel button clears it; after that a successful
     * registration shows no confirmation and calls nothing.
     */
    private static RegisterUserFragmentListener mListener;

    /**
     * Payload for the registration request, keyed by field key. Values may be String, Integer,
     * Float, Date, byte[] for images, or null when a numeric entry fails to parse. Mandatory
     * fields are seeded at bind time so checkValues finds them even if the user never edits them.
     */
    private final HashMap<String, Object> mModifiedFields = new HashMap<>();
    /**
     * Form description parsed from the asset; it stays null until onActivityCreated succeeds.
     */
    private ProfileUserData mData;
    /**
     * The image field and its thumbnail are chosen when the avatar is tapped, before the picker
     * opens. processProfileImage and the Apply crop button both write to them, so they must be set
     * before a picker result arrives.
     */
    private ProfileUserData.Section.Field mCurrentImageField;
    private CustomButton mBtSave;
    private CustomButton mBtCancel;
    private CustomButton mBtApplyCrop;
    private CustomButton mBtDiscardCrop;
    private int mContentRequest = FILE_REQUEST_PROFILE;
    /**
     * Set and cleared only by the checkbox row keyed accept_privacy; checkValues refuses to submit
     * while it is false.
     */
    private boolean mPrivacyAccept = false;
    private ImageView mCurrentImageView;
    private ViewGroup mVgQrBig;
    /**
     * Latest result of crop or rotate, and Apply crop encodes whatever this holds.
     * processProfileImage disables Apply before showing the panel, and crop or rotate re-enables
     * it once this is set.
     */
    private Bitmap croppedImage;

    /**
     * Stores the listener and privacy URL in the static fields rather than in fragment arguments,
     * so neither is part of the fragment's saved state.
     */
    public static RegisterUserFragment newInstance(RegisterUserFragmentListener listener, String privacyUrl) {
        RegisterUserFragment fragment = new RegisterUserFragment();
        mListener = listener;
        mPrivacyUrl = privacyUrl;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_register_user, container, false);

        mBtSave = root.findViewById(R.id.bt_register_user_save);
        // Save starts disabled. Any edit listener in bindData, or Apply crop, enables it; seeding
        // mandatory values does not.
        mBtSave.setEnabled(false);

        mBtCancel = root.findViewById(R.id.bt_register_user_cancel);
        mBtCancel.setEnabled(true);
        // Cancel notifies the host and then drops the shared listener. A later press calls
        // nothing, and a registration reply arriving afterwards shows no success dialog.
        mBtCancel.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onCancel(RegisterUserFragment.this);
            }
            mListener = null;
        });

        mVgQrBig = root.findViewById(R.id.la_register_user_qr_big);
        // Tapping the large QR panel fades it out over 300 ms. With fill-after off, the view would
        // return to full opacity when the animation ends, so the end callback hides it with GONE
        // instead.
        mVgQrBig.setOnClickListener(v -> {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(false);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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
            mVgQrBig.startAnimation(alphaAnimation);
        });


        mBtApplyCrop = root.findViewById(R.id.bt_register_user_crop_apply);
        mBtDiscardCrop = root.findViewById(R.id.bt_register_user_crop_discard);

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtApplyCrop);
        // Apply crop hides the panel and encodes the current cropped bitmap as PNG; PNG is
        // lossless, so the quality of 100 has no effect. It stores the bytes under the current
        // image field's key, replacing anything processProfileImage staged earlier. getView()
        // works here because the click happens after onCreateView has returned.
        mBtApplyCrop.setOnClickListener(v -> {
            getView().findViewById(R.id.la_register_user_crop).setVisibility(View.GONE);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            croppedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            mModifiedFields.put(mCurrentImageField.key, bytes);
            mBtSave.setEnabled(true);
            mBtCancel.setEnabled(true);
            mCurrentImageView.setImageBitmap(croppedImage);
        });
        // Discard only hides the panel. Bytes already staged for the field, and the thumbnail set
        // by processProfileImage, stay as they are.
        mBtDiscardCrop.setOnClickListener(v -> getView().findViewById(R.id.la_register_user_crop).setVisibility(View.GONE));

        // Submission goes ahead only when checkValues passes; otherwise checkValues shows its own
        // error dialog.
        mBtSave.setOnClickListener(view -> {
            if (checkValues()) {
                hideKeyboard();
                doSaveData();
            }
        });

        CropImageView imageView = root.findViewById(R.id.iv_register_user_image_to_crop);

        ImageButton rotateButton = root.findViewById(R.id.Button_rotate);
        // Rotation replaces croppedImage and also loads the rotated bitmap back into the crop
        // view, so a later crop or rotation starts from the rotated image.
        rotateButton.setOnClickListener(view -> {
            this.croppedImage = imageView.getRotatedImage(ROTATE_NINETY_DEGREES);
            ImageView cropped = getView().findViewById(R.id.iv_register_user_cropped_image);
            cropped.setImageBitmap(this.croppedImage);
            imageView.setImageBitmap(this.croppedImage);
            mBtApplyCrop.setEnabled(true);
        });
        rotateButton.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

        imageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        imageView.setFixedAspectRatio(true);

        ImageButton cropButton = root.findViewById(R.id.Button_crop);
        cropButton.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        cropButton.setOnClickListener(view -> doCrop());

        return root;
    }

    /**
     * Takes the current crop selection as the new croppedImage and shows it in the preview. It
     * also loads the result back into the crop view, so repeated crops narrow the same image
     * further. Enabling Apply here pairs with processProfileImage disabling it.
     */
    private void doCrop() {
        CropImageView imageView = getView().findViewById(R.id.iv_register_user_image_to_crop);
        this.croppedImage = imageView.getCroppedImage();
        ImageView cropped = getView().findViewById(R.id.iv_register_user_cropped_image);
        cropped.setImageBitmap(this.croppedImage);
        imageView.setImageBitmap(this.croppedImage);
        mBtApplyCrop.setEnabled(true);
    }

    /**
     * Sends mModifiedFields in one registration call and reports the outcome through dialogs. The
     * listener shows the progress dialog when the request starts and hides it on both outcomes;
     * shouldAbort always returns false, so this listener never asks for the request to stop.
     */
    private void doSaveData() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject object = new JSONObject(response);
                    // The reply must be JSON with a true success flag; a missing flag counts as
                    // false and takes the else branch.
                    if (object.optBoolean("success")) {
                        // ok
                        if (mListener != null) {
                            // The confirmation appears only while a listener is set. Its single
                            // button hands the typed email and password back to the host, read
                            // from mModifiedFields and cast to String.
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage("Te has registrado correctamente. En breves instantes recibirás un email para que confirmes tu registro. Si no encuentras el email en tu bandeja de entrada, por favor revisa la bandeja de spam.")
                                    .setTitle("Registro de usuario")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mListener.onLoginOk(
                                                    (String) mModifiedFields.get("email"),
                                                    (String) mModifiedFields.get("password"),
                                                    RegisterUserFragment.this);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    } else {
                        // Starts from the generic error text, which the server's first message at
                        // error.errors[0][0] replaces when that path exists. If the error object
                        // or the outer array is missing, a call on null throws and the empty catch
                        // keeps the generic text. If the inner array exists but has no first
                        // entry, optString yields an empty message.
                        String message = getString(R.string.generic_error);
                        try {
                            message = object.optJSONObject("error").optJSONArray("errors").optJSONArray(0).optString(0);
                        } catch (Exception e) {
                            // do nothing
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(message)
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
                    // Reached when the reply is not valid JSON or anything above throws; only the
                    // generic message is shown.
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
            public void requestDidFailed(String message) {
                // A network failure shows only the generic message, not the text passed in by the
                // client. Any exception while building the dialog is dropped.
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
                    // do nothing
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // Passes a fixed first argument together with the live map, so every key staged so far is
        // sent, including seeded mandatory values and image bytes.
        httpClient.registerAppCustomer("larcosta", mModifiedFields);

    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        //llegim les dades

        try {
            // Reads the bundled form description, parses it and forces every section open before
            // building rows, so collapsable sections start expanded whatever the asset says. Any
            // failure is only printed, which leaves mData null and the container empty.
            JSONObject data = new JSONObject(ContextResourceHelper.loadJSONFromAsset(getActivity(), "register_customer_user.json"));
            mData = JSONParser.parseProfileUserData(data);
            for (ProfileUserData.Section section : mData.sections) {
                section.collapsed = false;
            }
            bindData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rebuilds the whole form from mData. It clears the container, then for each section adds a
     * header and a content area and appends one row per field according to field.type; types
     * outside the switch produce no row. Row listeners update both mModifiedFields and the field
     * object, because checkValues reads the map for mandatory checks and the fields for
     * related-field matching.
     */
    private void bindData() {
        ViewGroup container = getView().findViewById(R.id.la_register_user_container);

        // Clearing first keeps a second call from duplicating every row.
        container.removeAllViews();

        for (ProfileUserData.Section section : mData.sections) {
            ViewGroup sectionView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_section, container, false);
            container.addView(sectionView);
            ViewGroup holder = sectionView.findViewById(R.id.la_item_register_user_section_header);
            TextView name = sectionView.findViewById(R.id.tv_item_register_user_section_header);
            TextView arrow = sectionView.findViewById(R.id.tv_item_register_user_section_arrow);
            ViewGroup content = sectionView.findViewById(R.id.la_item_register_user_section_container);

            name.setText(section.name);
            // Any tap on the header closes the keyboard, then toggles the content area and flips
            // the arrow text to match.
            holder.setOnClickListener(view -> {
                hideKeyboard();
                if (content.getVisibility() == View.GONE) {
                    arrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    content.setVisibility(View.VISIBLE);
                } else {
                    arrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    content.setVisibility(View.GONE);
                }
            });

            // Non-collapsable sections hide their header entirely, so their content is always
            // shown and can never be toggled.
            if (section.collapsable) {
                holder.setVisibility(View.VISIBLE);
                content.setVisibility(section.collapsed ? View.GONE : View.VISIBLE);
                arrow.setText(Html.fromHtml(getString(section.collapsed ? R.string.gym_profile_arrow_down : R.string.gym_profile_arrow_up)));
            } else {
                holder.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }

            for (ProfileUserData.Section.Field field : section.fields) {
                switch (field.type) {
                    case "datetime": {
                        // datetime rows show dd/MM/yyyy HH:mm and need a non-null valueDate at
                        // bind time, because it is formatted without a check.
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_date, container, false);
                        content.addView(p);

                        TextView label = p.findViewById(R.id.tv_item_register_user_label);
                        label.setText(field.label.toUpperCase());

                        final TextView tvDate = p.findViewById(R.id.tv_item_register_user_date);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        tvDate.setText(sdf.format(field.valueDate));

                        p.setOnClickListener(new View.OnClickListener() {
                            // State carried between the two dialogs opened by one tap: the date
                            // chosen in the first dialog is held here until the time dialog
                            // finishes.
                            private DatePickerFragment frDate;
                            private TimePickerFragment frTime;
                            private int selectedDay;
                            private int selectedMonth;
                            private int selectedYear;

                            @Override
                            public void onClick(View view) {


                                // frTime is created further down in the same onClick, before the
                                // user can pick any date, so it is already set when onDateSet
                                // shows it.
                                frDate = DatePickerFragment.newInstance(field.valueDate, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                        selectedDay = day;
                                        selectedMonth = month + 1; // 0 based
                                        selectedYear = year;
                                        frDate.dismiss();
                                        frTime.show(getParentFragmentManager(), "dialog");
                                    }
                                });
                                frDate.show(getParentFragmentManager(), "dialog");

                                frTime = TimePickerFragment.newInstance(field.valueDate, new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        // Example: with day 5, month 3, hour 9 and minute 7, the
                                        // label reads 05/03/yyyy 09:07 and the stored value reads
                                        // yyyy-03-05 09:07:00, with seconds fixed at 00.
                                        tvDate.setText(String.format("%02d/%02d/%04d %02d:%02d", selectedDay, selectedMonth, selectedYear, hour, minute));

                                        try {
                                            // The map entry and Save are updated before the parse,
                                            // so a parse failure leaves only valueDate and
                                            // valueStr unchanged. The time dialog is still
                                            // dismissed in that case. The parsed valueDate becomes
                                            // the starting point the next time either picker
                                            // opens.
                                            String value = String.format("%04d-%02d-%02d %02d:%02d:%02d", selectedYear, selectedMonth, selectedDay, hour, minute, 0);
                                            mModifiedFields.put(field.key, value);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);
                                            field.valueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
                                            field.valueStr = value;
                                        } catch (Exception e) {
                                            // nothing
                                        }
                                        frTime.dismiss();
                                    }
                                });
                            }
                        });

                        // Seeds the map with the starting Date so a mandatory datetime passes
                        // checkValues without edits; String.valueOf of a Date is never empty.
                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueDate);
                        }
                    }
                    break;
                    case "string": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_text, container, false);
                        content.addView(p);

                        final TextView labelView = p.findViewById(R.id.tv_item_register_user_label);
                        labelView.setText(field.label.toUpperCase());

                        final EditText tv = p.findViewById(R.id.et_item_register_user_text);
                        // The starting text is set before the watcher is attached, so it does not
                        // count as an edit.
                        tv.setText(field.valueStr);


                        // The keyboard type follows the key. A key containing phone gets the phone
                        // pad; otherwise a key containing email gets the email keyboard. phone
                        // wins when both appear.
                        if (field.key.contains("phone")) {
                            tv.setInputType(InputType.TYPE_CLASS_PHONE);
                        }else if (field.key.contains("email")) {
                            tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        }

                        // Checked once at bind, so an invalid starting value shows its hint
                        // straight away, and again each time the field loses focus.
                        checkFieldRegExp(field, tv, labelView);

                        tv.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Every change stores the full text, empty text included, and
                                // keeps valueStr in step for the related-field comparison in
                                // checkValues.
                                mModifiedFields.put(field.key, editable.toString());
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = editable.toString();
                            }
                        });

                        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (!b) {
                                    checkFieldRegExp(field, tv, labelView);
                                }
                            }
                        });

                        // Seeds the starting text, which may be null; a null value fails the
                        // mandatory check until the user types.
                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueStr);
                        }
                    }
                    break;
                    case "label": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_label, container, false);
                        content.addView(p);

                        final TextView labelView = p.findViewById(R.id.tv_item_register_user_label);
                        // Label rows show valueStr in upper case instead of label, and take no
                        // input.
                        labelView.setText(field.valueStr != null ? field.valueStr.toUpperCase() : "");
                    }
                    break;
                    case "float": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_float, container, false);
                        content.addView(p);

                        final TextView labelView = p.findViewById(R.id.tv_item_register_user_label);
                        labelView.setText(field.label.toUpperCase());

                        final EditText tv = p.findViewById(R.id.et_item_register_user_float);
                        // Shown the way Java prints a float, so a value of 5 appears as 5.0.
                        tv.setText(String.valueOf(field.valueFloat));

                        checkFieldRegExp(field, tv, labelView);

                        tv.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // A parse failure (empty text, a lone minus sign, letters) stores
                                // null, clears valueStr and disables both Save and Cancel until a
                                // valid number is typed. checkValues then rejects the field if it
                                // is mandatory.
                                try {
                                    mModifiedFields.put(field.key, Float.valueOf(editable.toString()));
                                    mBtSave.setEnabled(true);
                                    mBtCancel.setEnabled(true);
                                    field.valueFloat = Float.valueOf(editable.toString());
                                    field.valueStr = editable.toString();
                                } catch (Exception e) {
                                    field.valueStr = null;
                                    mModifiedFields.put(field.key, null);
                                    mBtSave.setEnabled(false);
                                    mBtCancel.setEnabled(false);
                                }
                            }
                        });

                        tv.setOnFocusChangeListener((view, b) -> {
                            if (!b) {
                                checkFieldRegExp(field, tv, labelView);
                            }
                        });

                        // Seeds the starting float; as a boxed number its text form is never
                        // empty.
                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueFloat);
                        }
                    }
                    break;

                    case "integer": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_number, container, false);
                        content.addView(p);

                        final TextView labelView = p.findViewById(R.id.tv_item_register_user_label);
                        labelView.setText(field.label.toUpperCase());

                        final EditText tv = p.findViewById(R.id.et_item_register_user_number);
                        // Set before the watcher is attached, so the starting number is not
                        // treated as an edit.
                        tv.setText(String.valueOf(field.valueInt));
                        tv.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                try {
                                    // Integer.valueOf rejects empty text, a sign on its own,
                                    // decimals and values outside the int range such as
                                    // 3000000000. Any of these stores null and disables Save and
                                    // Cancel, as for float rows.
                                    mModifiedFields.put(field.key, Integer.valueOf(editable.toString()));
                                    mBtSave.setEnabled(true);
                                    mBtCancel.setEnabled(true);
                                    field.valueInt = Integer.valueOf(editable.toString());
                                    field.valueStr = editable.toString();
                                } catch (Exception e) {
                                    field.valueStr = null;
                                    mModifiedFields.put(field.key, null);
                                    mBtSave.setEnabled(false);
                                    mBtCancel.setEnabled(false);
                                }
                            }
                        });

                        checkFieldRegExp(field, tv, labelView);

                        tv.setOnFocusChangeListener((view, b) -> {
                            if (!b) {
                                checkFieldRegExp(field, tv, labelView);
                            }
                        });

                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueInt);
                        }
                    }
                    break;
                    case "date": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_date, container, false);
                        content.addView(p);

                        TextView label = p.findViewById(R.id.tv_item_register_user_label);
                        label.setText(field.label.toUpperCase());
                        final TextView tvDate = p.findViewById(R.id.tv_item_register_user_date);
                        // Unlike datetime and time rows, a null valueDate shows an empty label
                        // here instead of being formatted; the label uses dd-MM-yyyy at bind.
                        tvDate.setText(field.valueDate != null ? new SimpleDateFormat("dd-MM-yyyy").format(field.valueDate) : "");

                        p.setOnClickListener(new View.OnClickListener() {
                            private DatePickerFragment frDate;

                            @Override
                            public void onClick(View view) {
                                frDate = DatePickerFragment.newInstance(field.valueDate, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                        // After a pick the label switches to slashes, dd/MM/yyyy,
                                        // while the stored value uses yyyy-MM-dd; both add 1 to
                                        // the zero-based month from the picker.
                                        tvDate.setText(String.format("%02d/%02d/%04d", day, month + 1, year));

                                        try {
                                            String value = String.format("%04d-%02d-%02d", year, month + 1, day);
                                            mModifiedFields.put(field.key, value);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);
                                            field.valueDate = new SimpleDateFormat("yyyy-MM-dd").parse(value);
                                            field.valueStr = value;
                                        } catch (Exception e) {
                                            // nothing
                                        }
                                        frDate.dismiss();
                                    }
                                });
                                frDate.show(RegisterUserFragment.this.getParentFragmentManager(), "dialog");
                            }
                        });
                        // Seeds the starting Date, which can be null here; a null seed fails the
                        // mandatory check until a date is picked.
                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueDate);
                        }
                    }
                    break;
                    case "time": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_date, container, false);
                        content.addView(p);

                        TextView label = p.findViewById(R.id.tv_item_register_user_label);
                        label.setText(field.label.toUpperCase());
                        final TextView tvDate = p.findViewById(R.id.tv_item_register_user_date);

                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        // Needs a non-null valueDate at bind time, as datetime rows do.
                        tvDate.setText(sdf.format(field.valueDate));

                        p.setOnClickListener(new View.OnClickListener() {
                            private TimePickerFragment frTime;

                            @Override
                            public void onClick(View view) {
                                frTime = TimePickerFragment.newInstance(field.valueDate, new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                        tvDate.setText(String.format("%02d:%02d", hour, minute));
                                        try {
                                            // Stored with a hyphen: hour 9 and minute 7 display as
                                            // 09:07 but are stored as 09-07. The parse uses the
                                            // same HH-mm pattern, so the value round-trips into a
                                            // Date holding only hour and minute.
                                            String value = String.format("%02d-%02d", hour, minute);
                                            mModifiedFields.put(field.key, value);
                                            mBtSave.setEnabled(true);
                                            mBtCancel.setEnabled(true);
                                            field.valueDate = new SimpleDateFormat("HH-mm").parse(value);
                                            field.valueStr = value;
                                        } catch (Exception e) {
                                            // nothing
                                        }
                                        frTime.dismiss();
                                    }
                                });
                                frTime.show(RegisterUserFragment.this.getParentFragmentManager(), "dialog");
                            }
                        });

                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueDate);
                        }
                    }
                    break;
                    case "password": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_password, container, false);
                        content.addView(p);

                        final TextView labelView = p.findViewById(R.id.tv_item_register_user_label);
                        labelView.setText(field.label.toUpperCase());

                        EditText password = p.findViewById(R.id.et_item_register_user_text);
                        // There is no focus listener here, so the regex hint is evaluated only
                        // once, at bind; later typing is checked only by checkValues on save.
                        password.setText(field.valueStr);
                        password.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                mModifiedFields.put(field.key, editable.toString());
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = editable.toString();
                            }
                        });

                        checkFieldRegExp(field, password, labelView);

                        if (field.mandatory) {
                            mModifiedFields.put(field.key, field.valueStr);
                        }
                    }
                    break;

                    // Image rows are not seeded into the map, so checkValues checks an image field
                    // only after bytes have been staged for it.
                    case "image": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_avatar, container, false);
                        content.addView(p);

                        ImageView avatar = p.findViewById(R.id.iv_item_register_user_avatar_thb);
                        // Records which thumbnail and field the picker result belongs to, and
                        // marks the request as a profile image, before opening the picker.
                        // _onActivityResult and processProfileImage read these fields rather than
                        // anything carried in the result.
                        avatar.setOnClickListener(v -> {
                            hideKeyboard();
                            mCurrentImageView = avatar;
                            mCurrentImageField = field;
                            mContentRequest = FILE_REQUEST_PROFILE;
                            openDocumentOrCameraDialog(false, Document.IMAGE_MIME_TYPES);
                        });
                        p.findViewById(R.id.iv_item_register_user_avatar_overlay).setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
                    }
                    break;
                    case "checkbox": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_checkbox, container, false);
                        content.addView(p);
                        TextView label = p.findViewById(R.id.tv_item_register_user_label);
                        label.setText(field.label);
                        // Only the accept_privacy row, and only when the privacy URL is non-empty,
                        // makes its label open the policy in a web dialog; every close callback
                        // just dismisses that dialog.
                        if (field.key.equals("accept_privacy") && !TextUtils.isEmpty(mPrivacyUrl)) {
                            label.setOnClickListener(new OnOneOffClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    WebDialogFragment fr = WebDialogFragment.newInstance(mPrivacyUrl, new WebDialogFragment.OnWebDialogFragmentListener() {
                                        @Override
                                        public void onCloseOK(WebDialogFragment fragment, Bundle data) {
                                            fragment.dismiss();
                                        }

                                        @Override
                                        public void onCloseKO(WebDialogFragment fragment, Bundle data) {
                                            fragment.dismiss();
                                        }

                                        @Override
                                        public void onClose(WebDialogFragment fragment) {
                                            fragment.dismiss();
                                        }
                                    });
                                    fr.show(RegisterUserFragment.this.getParentFragmentManager(), "dialog");
                                }
                            });

                        }
                        // The two buttons swap visibility on each tap. Tapping on sets valueInt to
                        // 1 and shows off; tapping off sets 0 and shows on. Checkbox values never
                        // enter mModifiedFields; only the privacy row has a further effect,
                        // through mPrivacyAccept.
                        Button on = p.findViewById(R.id.bt_item_register_user_cb_on);
                        Button off = p.findViewById(R.id.bt_item_register_user_cb_off);
                        on.setOnClickListener((v -> {
                            off.setVisibility(View.VISIBLE);
                            on.setVisibility(View.GONE);
                            field.valueInt = 1;
                            if (field.key.equals("accept_privacy")) {
                                mPrivacyAccept = true;
                            }
                        }));
                        off.setOnClickListener((v -> {
                            off.setVisibility(View.GONE);
                            on.setVisibility(View.VISIBLE);
                            field.valueInt = 0;
                            if (field.key.equals("accept_privacy")) {
                                mPrivacyAccept = false;
                            }
                        }));
                    }
                    break;
                    case "options": {
                        ViewGroup p = (ViewGroup) getLayoutInflater().inflate(R.layout.item_register_user_select, container, false);
                        content.addView(p);

                        TextView label = p.findViewById(R.id.tv_item_register_user_selector_header);
                        label.setText(field.label.toUpperCase());

                        final TextView selectorArrow = p.findViewById(R.id.tv_item_register_user_selector_arrow);
                        final TextView value = p.findViewById(R.id.tv_item_register_user_selector_value);
                        final ViewGroup list = p.findViewById(R.id.la_item_register_user_selector_container);
                        ViewGroup header = p.findViewById(R.id.la_item_register_user_selector_header);

                        // The option list starts closed and the value label empty; the loop below
                        // fills the label with the option whose key equals valueStr, if there is
                        // one.
                        list.setVisibility(View.GONE);

                        value.setText("");

                        header.setOnClickListener(v -> {
                            if (list.getVisibility() == View.VISIBLE) {
                                list.setVisibility(View.GONE);
                                selectorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                            } else {
                                list.setVisibility(View.VISIBLE);
                                selectorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                            }
                        });

                        // Each option gets a row from the business item layout. Tapping a row
                        // shows the option's label and closes the list, then stores the option's
                        // key, not its label, both in the map and in valueStr. Options are not
                        // seeded, so checkValues checks a mandatory option field only once a
                        // choice has been made.
                        for (ProfileUserData.Section.Field.Option option : field.options) {
                            if (option.key.equals(field.valueStr)) {
                                value.setText(option.value);
                            }
                            ViewGroup optionView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_business, container, false);
                            list.addView(optionView);
                            TextView textName = optionView.findViewById(R.id.tv_name);
                            textName.setText(option.value);

                            optionView.setTag(option);
                            optionView.setOnClickListener(v -> {
                                value.setText(option.value);
                                selectorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                list.setVisibility(View.GONE);

                                mModifiedFields.put(field.key, option.key);
                                mBtSave.setEnabled(true);
                                mBtCancel.setEnabled(true);
                                field.valueStr = option.key;
                            });
                        }
                    }
                    break;
                }

            }
        }
    }

    /**
     * Rewrites labelView to show whether tv's text matches the field's pattern, and does so only
     * when both the pattern and its hint text are present. find() accepts a match anywhere, so the
     * unanchored pattern [0-9] passes abc1. On failure the label becomes LABEL (hint) with the
     * hint tinted. The tint runs from the first ( to one character before the end, so the closing
     * parenthesis keeps the normal colour: in EMAIL (xyz) only (xyz is tinted.
     */
    private void checkFieldRegExp(ProfileUserData.Section.Field field, EditText tv, TextView labelView) {
        if (!TextUtils.isEmpty(field.regularExpressionInfo) && !TextUtils.isEmpty(field.regularExpression)) {
            Matcher matcher = Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE).matcher(tv.getText().toString());
            if (!matcher.find()) {

                String text = String.format("%s (%s)", field.label.toUpperCase(), field.regularExpressionInfo);
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.rosy_pink)), text.indexOf("("), text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelView.setText(spannable);
            } else {
                labelView.setText(field.label.toUpperCase());
            }
        }
    }

    private boolean checkFieldRegExp(ProfileUserData.Section.Field field) {
        if (!TextUtils.isEmpty(field.regularExpressionInfo) && !TextUtils.isEmpty(field.regularExpression)) {
            Matcher matcher = Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE).matcher(field.valueStr);
            if (!matcher.find()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the soft keyboard for this fragment's window, then again through the activity's
     * static helper. It needs an attached view and context, since getView() and getContext() are
     * used directly.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        MainActivity activity = (MainActivity) this.getActivity();
        MainActivity.hideKeyboard(this.getActivity());
    }

    /**
     * Calls the base handler first, then acts only on picker results with RESULT_OK while a
     * profile image was requested. Other request codes, cancelled pickers and the document request
     * value pass through untouched.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (mContentRequest == FILE_REQUEST_PROFILE) {
                    processProfileImage(data);
                }

            }

        }
    }

    /**
     * Turns a picked or captured image into a staged upload and an open crop panel. The URI comes
     * from the result intent, or from mDocumentUri when the intent carries none, and content types
     * that do not contain image are ignored. The image is rotated by its EXIF tag when needed,
     * copied to a new file in the app folder and read back as a bitmap. After a check against the
     * field's minimum size, it is either rejected with a dialog or shown for cropping.
     */
    public void processProfileImage(Intent data) {
        Uri imageUri;
        if (data != null && data.getData() != null) {
            imageUri = data.getData();
        } else {
            imageUri = mDocumentUri;
        }
        ContentResolver resolver = getContext().getContentResolver();
        String type = resolver.getType(imageUri);

        if (type.indexOf("image") >= 0) {
            try {
                int angle = 0;

                try {
                    int orientation = ExifInterface.ORIENTATION_NORMAL;

                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(imageUri.toString().replace("file://", ""));
                    } catch (Exception e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try (InputStream exifStream = resolver.openInputStream(imageUri)) {
                                ei = new ExifInterface(exifStream);
                            }
                        } else {
                            ei = new ExifInterface(mCurrentDocumentFilePath);
                        }
                    }

                    // A missing tag keeps ORIENTATION_NORMAL. Only the three pure rotation tags
                    // map to angles, so mirrored and any other values also give 0.
                    String exif = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (exif != null) {
                        orientation = Integer.parseInt(exif);
                    }
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    angle = 0;
                }

                InputStream is;
                // URIs that start with the app base folder or with /data are opened as plain
                // files; anything else goes through the content resolver.
                if (imageUri.toString().startsWith(getAppBaseFolder()) || imageUri.toString().startsWith("/data")) {
                    is = new FileInputStream(new File(imageUri.toString()));
                } else {
                    is = getContext().getContentResolver().openInputStream(imageUri);
                }

                byte[] img = null;
                // When a rotation is needed, the bitmap is decoded, rotated with a filtered matrix
                // and re-encoded as PNG, and the input stream is replaced by those in-memory
                // bytes.
                if (angle != 0) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle, bitmap.getWidth(), bitmap.getHeight());
                    Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmRotated.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    img = stream.toByteArray();
                    is.close();
                    is = new ByteArrayInputStream(img);
                }

                // Each pick writes a new file named from the current time in milliseconds: at time
                // 1234 the path is the app base folder followed by /1234.png. The
                // try-with-resources closes the source stream, whether it is the original or the
                // rotated in-memory copy.
                String appProfilePath = String.format("%s/%d.png", getAppBaseFolder(), System.currentTimeMillis());
                try (InputStream src = is; FileOutputStream fos = new FileOutputStream(appProfilePath)) {
                    IOUtils.copy(src, fos);
                }
                Bitmap b;
                // The bitmap is decoded from the copy, not from the source stream, because the
                // copy step has already consumed and closed that stream.
                try (FileInputStream readBack = new FileInputStream(appProfilePath)) {
                    b = BitmapFactory.decodeStream(readBack);
                }

                // The thumbnail shows the new bitmap even when the size check below rejects it.
                mCurrentImageView.setImageBitmap(b);

                // The minimum applies only when both limits are positive, and then either side
                // falling short fails. Example: minWidth 300 and minHeight 200 reject a 400 × 150
                // image because 150 < 200.
                boolean tooSmall = mCurrentImageField.minHeight > 0 && mCurrentImageField.minWidth > 0 && (b.getHeight() < mCurrentImageField.minHeight || b.getWidth() < mCurrentImageField.minWidth);

                // img is still null only on the unrotated path. There the copied file is read back
                // and, unless it is too small, staged for upload at once. On the rotated path nothing is staged here, and
                // the image reaches mModifiedFields only through Apply crop.
                if (img == null && !tooSmall) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try (FileInputStream staged = new FileInputStream(appProfilePath)) {
                        IOUtils.copy(staged, os);
                    }
                    img = os.toByteArray();
                    mModifiedFields.put(mCurrentImageField.key, img);
                    mBtSave.setEnabled(true);
                    mBtCancel.setEnabled(true);
                }

                // Same condition as tooSmall. A rejected image gets a dialog giving the minimum as
                // (width, height), the crop panel stays closed and nothing is staged.
                if (mCurrentImageField.minHeight > 0 && mCurrentImageField.minWidth > 0 && (b.getHeight() < mCurrentImageField.minHeight || b.getWidth() < mCurrentImageField.minWidth)) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(String.format("La imagen es demasiado pequeña, mínimo (%d, %d)", mCurrentImageField.minWidth, mCurrentImageField.minHeight))
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                            .show();
                } else {
                    // Otherwise the crop panel opens with an empty preview and Apply disabled, so
                    // Apply cannot encode a croppedImage left from an earlier image until crop or
                    // rotate runs on this one. The crop minimum follows the field when both limits
                    // are set; otherwise it is 150 × 150.
                    ImageView cropped = getView().findViewById(R.id.iv_register_user_cropped_image);
                    cropped.setImageBitmap(null);
                    CropImageView imageView = getView().findViewById(R.id.iv_register_user_image_to_crop);
                    imageView.setImageBitmap(b);
                    mBtApplyCrop.setEnabled(false);
                    if (mCurrentImageField.minWidth > 0 && mCurrentImageField.minHeight > 0) {
                        imageView.setCropMinSize(mCurrentImageField.minWidth, mCurrentImageField.minHeight);
                    } else {
                        imageView.setCropMinSize(150, 150);
                    }
                    getView().findViewById(R.id.la_register_user_crop).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any I/O or decoding error ends in the generic error dialog; the thumbnail or
                // staged bytes may already have changed by then.
                e.printStackTrace();
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage(R.string.generic_error)
                        .setTitle(R.string.error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                        .show();
            }

        }
    }

    /**
     * Validates in field order and stops at the first problem, showing one dialog and returning
     * false. Mandatory checks look only at keys present in mModifiedFields, and compare values as
     * text through String.valueOf: a Float 5 is tested as 5.0 and a Date in its toString form.
     * Next, any field naming a related field must hold the same valueStr as that field. Finally
     * the privacy box must be accepted.
     */
    private boolean checkValues() {
        for (ProfileUserData.Section section : mData.sections) {
            for (ProfileUserData.Section.Field field : section.fields) {
                // Writes a debug log line whenever a field keyed pin is checked; it does not
                // affect the result.
                if (field.key.equals("pin")) {
                    Log.d("pin", "pin");
                }
                if (field.mandatory && mModifiedFields.containsKey(field.key)) {
                    String valueStr = String.valueOf(mModifiedFields.get(field.key));
                    // A present value fails when it is null, when it is empty and the field has no
                    // pattern, or when the field has a pattern and the text is empty or contains
                    // no match. Example: with pattern ^[0-9]{4}$, the value 12 fails, while
                    // without a pattern only empty text fails.
                    if (mModifiedFields.get(field.key) == null || (field.regularExpression == null && TextUtils.isEmpty(valueStr)) || (field.regularExpression != null && (TextUtils.isEmpty(valueStr) || !Pattern.compile(field.regularExpression, Pattern.CASE_INSENSITIVE).matcher(valueStr).find()))) {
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
                // Only fields that name a related field and hold a non-empty value() are compared.
                // The search breaks at the first match within a section but keeps scanning later
                // sections, so with duplicate keys the match in the last section wins. valueStr is
                // compared on both sides, so the two must hold exactly the same text, case
                // included.
                if (!TextUtils.isEmpty(field.relatedField) && !TextUtils.isEmpty(field.value())) {
                    ProfileUserData.Section.Field relatedField = null;
                    for (ProfileUserData.Section section1 : mData.sections) {
                        for (ProfileUserData.Section.Field field1 : section1.fields) {
                            if (field1.key.equals(field.relatedField)) {
                                relatedField = field1;
                                break;
                            }
                        }
                    }
                    if (!field.valueStr.equals(relatedField.valueStr)) {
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
        // Checked last, so field errors are reported before the privacy requirement.
        if (!mPrivacyAccept) {
            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                    .setMessage("Debes aceptar la política de privacidad para poder registrarte")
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
        return true;
    }

    /**
     * Empty override, so a back press delivered to this fragment through this method does nothing.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Date dialog whose listener and starting date are plain fields set by newInstance rather than
     * arguments, so they do not survive the fragment being recreated.
     */
    public static class DatePickerFragment extends DialogFragment {


        private DatePickerDialog.OnDateSetListener mListener;
        private Date initialDate;

        public static DatePickerFragment newInstance(Date initialDate, DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.mListener = listener;
            fragment.initialDate = initialDate;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system after its process ended, the picker has lost its listener: it
            // closes itself instead of ignoring the pick.
            if (mListener == null) dismiss();
            // A null start date opens on today. The calendar's zero-based month is passed straight
            // through, since DatePickerDialog also counts months from 0; the callers add 1
            // themselves.
            final Calendar c = Calendar.getInstance();
            if (initialDate != null) {
                c.setTime(initialDate);
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), R.style.AppThemeBase2, mListener, year, month, day);
        }
    }

    /**
     * Time counterpart of DatePickerFragment, set up the same way through plain fields.
     */
    public static class TimePickerFragment extends DialogFragment {

        private Date initialDate;
        private TimePickerDialog.OnTimeSetListener mListener;

        public static TimePickerFragment newInstance(Date initialDate, TimePickerDialog.OnTimeSetListener listener) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.mListener = listener;
            fragment.initialDate = initialDate;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system after its process ended, the picker has lost its listener: it
            // closes itself instead of ignoring the pick.
            if (mListener == null) dismiss();
            final Calendar c = Calendar.getInstance();
            if (initialDate != null) {
                c.setTime(initialDate);
            }
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // The final true selects the 24-hour clock, matching the HH patterns the callers use
            // to format and parse the chosen time.
            return new TimePickerDialog(getActivity(), R.style.AppThemeBase2, mListener, hour, minute, true);
        }
    }
}
