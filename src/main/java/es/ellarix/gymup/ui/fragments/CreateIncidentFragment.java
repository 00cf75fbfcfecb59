/*
 * Lets the user report an incident: pick a business and one of its spaces, type a title and a
 * description, attach up to three images or videos, then submit them all through
 * HttpClient.createIncident. onCreateView builds the business list and fetches each business's
 * spaces through requestSpaces. Those spaces fill the spaces cache, and refreshSpaceOptions turns
 * the cache into selectable buttons. _onActivityResult turns each picked file into bytes in
 * mAttachments and moves on to the next thumbnail slot. setAddExpenseButtonEnabled runs again
 * after every change. The listener is told on cancel, on a successful report or on dismissal, and
 * it is cleared after the first two so onDismiss does not tell it again.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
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
import android.text.TextWatcher;
import android.util.SparseArray;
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
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Space;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomEditText;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateIncidentFragment extends BaseDialogFragment {

    /**
     * Set only by newInstance and not stored in the arguments bundle. It is nulled right after
     * onClosed is called from the cancel button or a successful report, and onDismiss reads that
     * null as "host already told".
     */
    CreateIncidentFragmentListener mListener;
    private View arrowView ;

    /**
     * Callback through which the host learns that the dialog has finished, whether it was
     * cancelled, dismissed or ended by a successful report.
     */
    public interface CreateIncidentFragmentListener {
        void onClosed(CreateIncidentFragment createIncidentFragment);

    }

    private final HashMap<Long, Document> docsToAdd = new HashMap<>();

    private ViewGroup mVgSpace;
    private ViewGroup mVgIncidentBusiness;
    private ViewGroup mVgSpaceOptions;
    private ViewGroup mVgIncidentBusinessOptions;
    private TextView mTvBusiness;
    private TextView mTvSpace;
    private TextView mTvBusinessArrow;
    private TextView mTvSpaceArrow;

    /**
     * Businesses the user can report for. In customer mode the list holds at most the customer's
     * selected business. Otherwise it is parsed from the "businesses" preference.
     */
    private ArrayList<Business> businesses;
    private Business mSelectedBusiness;
    /**
     * Reset to null whenever a different business is picked, because spaces belong to one
     * business.
     */
    private Space mSelectedSpace;

    private SharedPreferences sharedPreferences;

    /**
     * Spaces per business, keyed by the business id cut to an int with Long.intValue (id 5 gives
     * key 5). requestSpaces creates an empty list before it checks the success flag. An
     * unsuccessful reply therefore leaves an empty entry, and the space selector treats that entry
     * as not loaded and fetches again.
     */
    private final SparseArray<ArrayList<Space>> spaces = new SparseArray<>();
    /**
     * Raw bytes of each attached file, in the order they were picked. They are sent unchanged with
     * the report, and at least one is needed before the report button turns on.
     */
    private final ArrayList<byte[]> mAttachments = new ArrayList<>();
    private CustomEditText mEtIncidentTitle;
    private CustomEditText mEtIncidentSubtitle;
    /**
     * Three thumbnail slots. Only the first starts enabled, and each successful attachment enables
     * the next one.
     */
    private ImageView mIvDoc1;
    private ImageView mIvDoc2;
    private ImageView mIvDoc3;

    /**
     * The listener is kept in a field, so a fragment that Android recreates has none. onCreateView
     * passes mListener to closedAfterProcessEnd and returns no view when that call reports true.
     */
    public static CreateIncidentFragment newInstance(CreateIncidentFragmentListener listener) {
        CreateIncidentFragment fragment = new CreateIncidentFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (closedAfterProcessEnd(mListener))
            return null;
        View v = inflater.inflate(R.layout.fragment_incidents_create, container, false);

        // Tells the host first, then clears the listener so the later dismissal does not call
        // onClosed a second time.
        v.findViewById(R.id.iv_cancel_big).setOnClickListener((x) -> {
            mListener.onClosed(CreateIncidentFragment.this);
            mListener = null;
        });

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

        v.findViewById(R.id.iv_cancel_big).setOnClickListener((x) -> {
            mListener.onClosed(CreateIncidentFragment.this);
            mListener = null;
        });

        btIncidentReport = v.findViewById(R.id.bt_incidents_create_report);
        btIncidentReport.setText(SharedPreferencesHelper.isCustomerMode() ?
                R.string.customer_report_incident : R.string.report_incident);
        // Submits the selected space's id and type, both texts and every attachment.
        // requestDidStart shows the progress dialog and both outcomes hide it. The button is
        // enabled only once a space is selected, through setAddExpenseButtonEnabled.
        btIncidentReport.setOnClickListener((x) -> new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidFinishOK(String result) {
                showProgressDialog(false);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply whose success flag is false and a reply that cannot be parsed both
                    // show the same generic error toast and leave the dialog open so the user can
                    // retry.
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        Toast.makeText(getContext(), getString(SharedPreferencesHelper.isCustomerMode()?R.string.customer_reported_incident : R.string.reported_incident), Toast.LENGTH_LONG).show();
                        mListener.onClosed(CreateIncidentFragment.this);
                        mListener = null;
                    } else {
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String result) {
                // Any exception here is swallowed, so a failure that arrives when the toast cannot
                // be shown ends quietly.
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();

                } catch (Exception ignored) {
                }
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public boolean shouldAbort() {
                // Requests are never aborted once started.
                return false;
            }
        }).createIncident(mSelectedSpace.id, mSelectedSpace.type, mEtIncidentTitle.getText().toString(), mEtIncidentSubtitle.getText().toString() , mAttachments));

        ContextResourceHelper.preparePrincipalColorButton(getContext(), btIncidentReport);


        mTvSubtitle = v.findViewById(R.id.tv_incidents_create_subtitle);
        mTvSubtitle.setText(SharedPreferencesHelper.isCustomerMode() ? R.string.incident_customer_text : R.string.incident_employee_text);

        mTvTitle = v.findViewById(R.id.tv_incidents_create_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTitle.setText(SharedPreferencesHelper.isCustomerMode() ?
                R.string.customer_report_incident : R.string.report_incident);



        mEtIncidentTitle = v.findViewById(R.id.et_incidents_create_title);
        mEtIncidentTitle.setHint(SharedPreferencesHelper.isCustomerMode()?R.string.customer_create_incident_short_title_hint:R.string.create_incident_short_title_hint);
        mEtIncidentSubtitle = v.findViewById(R.id.et_incidents_create_subtitle);
        mEtIncidentSubtitle.setHint(SharedPreferencesHelper.isCustomerMode()?R.string.customer_issue_hint:R.string.issue_hint);
        // Both text watchers recompute the report button after every edit, so clearing either
        // field disables it again.
        mEtIncidentTitle.addTextChangedListener(new TextWatcher() {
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
        mEtIncidentSubtitle.addTextChangedListener(new TextWatcher() {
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
        // Starts disabled because no space or attachment has been chosen yet.
        btIncidentReport.setEnabled(false);

        businesses = new ArrayList<>();
        // In customer mode only the customer's selected business is offered. If reading it fails,
        // the trace is printed and the list stays empty.
        if (SharedPreferencesHelper.isCustomerMode()){
            try {
                businesses.add(SharedPreferencesHelper.customerSelectedBusiness());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            try {
                // The preference holds a JSON array and defaults to "[]". Each element must have
                // corporate_name, name and id. A bad element stops the loop, keeping the
                // businesses already read and dropping the rest.
                JSONArray bs = new JSONArray(sharedPreferences.getString("businesses", "[]"));

                for (int i = 0; i < bs.length(); i++) {
                    JSONObject business = bs.getJSONObject(i);
                    Business b = new Business();
                    b.corporateName = business.getString("corporate_name");
                    b.name = business.getString("name");
                    b.id = business.getLong("id");
                    businesses.add(b);
                }
            } catch (Exception e) {

            }
        }

        mTvBusiness = v.findViewById(R.id.tv_incidents_create_business);
        mTvSpace = v.findViewById(R.id.tv_incidents_create_space);



        mTvSpaceArrow = v.findViewById(R.id.tv_incidents_create_space_arrow);
        mTvBusinessArrow = v.findViewById(R.id.tv_incidents_create_business_arrow);
        ViewGroup selectBusiness = v.findViewById(R.id.la_incidents_create_business_selector);
        // Customers never see the business selector. The loop picks the business whose id matches
        // the "customer_selected_business" preference (default 0).
        if (SharedPreferencesHelper.isCustomerMode()  ) {
            selectBusiness.setVisibility(View.GONE);
            for (Business business: businesses) {
                if (business.id == sharedPreferences.getLong("customer_selected_business", 0)) {
                    mTvBusiness.setText(business.name.toUpperCase());
                    mSelectedBusiness = business;
                    break;
                }
            }
        } else {
            // With fewer than two businesses there is nothing to choose, so the selector stays
            // hidden.
            selectBusiness.setVisibility(businesses.size() < 2 ? View.GONE : View.VISIBLE);
        }



        // Defaults to the first business. The option loop below depends on this, because it
        // dereferences mSelectedBusiness, which is non-null whenever the list has entries.
        if (businesses.size() > 0) {
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setText(mSelectedBusiness.name.toUpperCase());
            mTvBusiness.setTextColor(getContext().getColor(R.color.slate));
        }


        mVgIncidentBusinessOptions = v.findViewById(R.id.la_incidents_create_business_selector_options);
        mVgIncidentBusiness = v.findViewById(R.id.la_incidents_create_business_selector);

        // Builds one option button per business, tagged with its Business, and fetches that
        // business's spaces at once. Only the first fetch (i == 0) rebuilds the space options, and
        // none opens the list.
        for (int i = 0; i < businesses.size(); i++) {
            Business business = businesses.get(i);
            View option = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            CustomButton optionButton = option.findViewById(R.id.bt_item_business_selector);
            optionButton.setText(business.name);
            optionButton.setTag(business);
            LayoutInflater layoutInflater = getLayoutInflater();
            requestSpaces(layoutInflater, v, business.id, i == 0, false);
            optionButton.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Compares longValue() so the boxed ids are compared by value rather than by
            // reference.
            optionButton.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
            if (business.id == mSelectedBusiness.id) {
                // The options container's tag holds the currently selected button, so the next
                // click can deselect it.
                mVgIncidentBusinessOptions.setTag(optionButton);
            }
            mVgIncidentBusinessOptions.addView(option);
            // Moves the selection to the clicked business, closes the list, and clears the chosen
            // space back to its grey placeholder. It then rebuilds the space buttons for the new
            // business and rechecks the report button, which the missing space now disables.
            optionButton.setOnClickListener((x) -> {
                if (mVgIncidentBusinessOptions.getTag() != null) {
                    ((Button) mVgIncidentBusinessOptions.getTag()).setSelected(false);
                }
                optionButton.setSelected(true);

                mVgIncidentBusinessOptions.setTag(optionButton);

                mSelectedBusiness = (Business) x.getTag();
                mVgIncidentBusinessOptions.setVisibility(View.GONE);

                mTvBusiness.setText(((Business) x.getTag()).name.toUpperCase());
                mTvBusiness.setTextColor(getContext().getColor(R.color.slate));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                mSelectedSpace = null;
                mTvSpace.setText(getString(R.string.select_a_space));
                mTvSpace.setTextColor(Color.parseColor("#c8c8c8"));
                // If this business's spaces are not cached yet, refreshSpaceOptions only empties
                // the container, and a later tap on the space selector fetches them.
                refreshSpaceOptions(((ViewGroup) getView().findViewById(R.id.la_incidents_create_space_selector_options)), mSelectedBusiness.id, getLayoutInflater());
                setAddExpenseButtonEnabled();

            });
        }
        mVgSpaceOptions = v.findViewById(R.id.la_incidents_create_space_selector_options);
        mVgSpace = v.findViewById(R.id.la_incidents_create_space_selector);
        // Does nothing until a business is selected. It closes the business options so only one
        // list is open, then either toggles the cached space list or fetches it.
        mVgSpace.setOnClickListener((x) -> {
            if (mSelectedBusiness != null) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgIncidentBusinessOptions.setVisibility(View.GONE);
                // Must use the same int key conversion as requestSpaces and refreshSpaceOptions,
                // or a cached entry would never be found.
                ArrayList<Space> businessSpaces = spaces.get(Long.valueOf(mSelectedBusiness.id).intValue());
                // Spaces already loaded: just toggle the options, otherwise fetch them
                if (businessSpaces != null && businessSpaces.size() > 0)
                {
                    if (mVgSpaceOptions.getVisibility() == View.GONE) {
                        mTvSpaceArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                        mVgSpaceOptions.setVisibility(View.VISIBLE);
                    } else {
                        mTvSpaceArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                        mVgSpaceOptions.setVisibility(View.GONE);
                    }
                } else {

                    LayoutInflater layoutInflater = getLayoutInflater();

                    // Asks for both a rebuild and an uncollapse, so the list appears on its own
                    // once the spaces arrive.
                    requestSpaces(layoutInflater, getView(), mSelectedBusiness != null ? mSelectedBusiness.id : businesses.get(0).id, true, true);

                }
            }

        });

        // Closes the space options first, then toggles the business options and flips the arrow to
        // match.
        mVgIncidentBusiness.setOnClickListener((x) -> {
            mTvSpaceArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgSpaceOptions.setVisibility(View.GONE);
            if (mVgIncidentBusinessOptions.getVisibility() == View.GONE) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgIncidentBusinessOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgIncidentBusinessOptions.setVisibility(View.GONE);
            }

        });

        // Selects the first business when there is one.
        if (businesses.size() > 0) {
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setText(mSelectedBusiness.name.toUpperCase());
            mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
        }



        // mCurrentImageView starts at the first slot and only moves forward, as attachments
        // succeed.
        mIvDoc1 = v.findViewById(R.id.iv_item_incident_document_thb1);
        mIvDoc2 = v.findViewById(R.id.iv_item_incident_document_thb2);
        mIvDoc3 = v.findViewById(R.id.iv_item_incident_document_thb3);
        mIvDoc2.setEnabled(false);
        mIvDoc3.setEnabled(false);

        mCurrentImageView = mIvDoc1;

        // All three slots open the same image-or-video picker. The result goes to
        // mCurrentImageView, not necessarily to the slot that was tapped.
        mIvDoc1.setOnClickListener((x) -> {
            openDocumentOrCameraDialog(true,new String[] {"image/*","video/*"});
        });
        mIvDoc2.setOnClickListener((x) -> {
            openDocumentOrCameraDialog(true,new String[] {"image/*","video/*"});
        });
        mIvDoc3.setOnClickListener((x) -> {
            openDocumentOrCameraDialog(true,new String[] {"image/*","video/*"});
        });



        // The spacing above the space options follows the same rule as the business selector:
        // shown only with two or more businesses.
        v.findViewById(R.id.v_incidents_create_space_selector_options_margin).setVisibility(businesses.size() < 2 ? View.GONE : View.VISIBLE);
        return v;
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClosed(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private CustomButton btIncidentReport;

    private CustomTextView mTvTitle;
    private TextView mTvSubtitle;

    /**
     * Slot that receives the preview of the next picked file.
     */
    private ImageView mCurrentImageView;
    /**
     * Fixed file names under the app base folder, so each pick overwrites the copy left by the
     * previous one.
     */
    private String mCurrentUserImagePath;

    private Intent chooserIntent;
    private boolean fetchingImage;
    private ViewGroup mCurrentDocumentItem;

    /**
     * Fetches a business's spaces and replaces its cache entry. With refresh set it rebuilds the
     * space option buttons, and with uncollapse set it opens the list. A failed request changes
     * nothing.
     */
    private void requestSpaces(LayoutInflater inflater, View view, long businessId, boolean refresh,boolean uncollapse) {


        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidFinishOK(String response) {
                try {
                    if (mVgSpaceOptions.getVisibility() == View.VISIBLE) {
                        mVgSpaceOptions.setVisibility(View.VISIBLE);
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // The entry is replaced before parsing, so fetching twice for the same
                    // business does not duplicate its spaces.
                    spaces.put(Long.valueOf(businessId).intValue(), new ArrayList<>());
                    ViewGroup container = view.findViewById(R.id.la_incidents_create_space_selector_options);


                    if (jsonObject.getBoolean("success")) {
                        JSONArray spaceArray = jsonObject.getJSONArray("spaces");
                        for (int i = 0; i < spaceArray.length(); i++) {
                            Space space = new Space();
                            JSONObject s = spaceArray.getJSONObject(i);
                            // A missing id becomes 0, while a missing name or type throws. That
                            // stops the loop, keeps the spaces parsed so far, and skips the
                            // rebuild.
                            space.id = s.optLong("id", 0);
                            space.name = s.getString("name");
                            space.type = s.getString("type");
                            spaces.get(Long.valueOf(businessId).intValue()).add(space);
                        }

                        if (refresh) {
                            refreshSpaceOptions(container, businessId, inflater);

                        }
                        if (uncollapse) {
                            mVgSpaceOptions.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void requestDidFailed(String result) {

            }

            @Override
            public void requestDidStart() {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).spaces(businessId);
    }

    /**
     * Empties the container and returns if the business has no cache entry. Otherwise it adds one
     * button per cached space, tagged with its Space and pre-selected if it matches
     * mSelectedSpace. It works like the business options, with the container's tag tracking the
     * selected button.
     */
    private void refreshSpaceOptions(ViewGroup container, long businessId, LayoutInflater inflater) {

        container.removeAllViews();
        if (spaces.get(Long.valueOf(businessId).intValue()) == null) {
            return;
        }
        for (int i = 0; i < spaces.get(Long.valueOf(businessId).intValue()).size(); i++) {
            Space space = spaces.get(Long.valueOf(businessId).intValue()).get(i);
            View option = inflater.inflate(R.layout.item_business_selector, null, true);
            Button optionButton = option.findViewById(R.id.bt_item_business_selector);
            optionButton.setText(space.name);
            optionButton.setTag(space);
            optionButton.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            optionButton.setSelected(mSelectedSpace != null && mSelectedSpace.id.longValue() == space.id.longValue());
            if (mSelectedSpace != null && space.id.longValue() == mSelectedSpace.id.longValue()) {
                container.setTag(optionButton);
            }
            container.addView(option);
            // Deselects the previous button, records the space, closes the list and shows the
            // space's name in upper case. This selection is the one that can enable the report
            // button.
            optionButton.setOnClickListener((x) -> {
                if (container.getTag() != null) {
                    ((Button) container.getTag()).setSelected(false);
                }
                optionButton.setSelected(true);

                container.setTag(optionButton);

                mSelectedSpace = (Space) x.getTag();
                mVgSpaceOptions.setVisibility(View.GONE);

                mTvSpace.setText(((Space) x.getTag()).name.toUpperCase());
                mTvSpace.setTextColor(getResources().getColor(R.color.slate, null));
                setAddExpenseButtonEnabled();

            });
        }

    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                boolean rotate = false;
                int rotation = 0;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    uri = mDocumentUri;
                }
                // The content resolver's MIME type is tried first, then a guess from the URI's
                // extension. Any type containing "image" takes the image path, and everything
                // else, including an unknown type, is handled as a generic file.
                String mimeType = getContext().getContentResolver().getType(uri);
                if (mimeType == null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                }
                if(mimeType != null && mimeType.indexOf("image") >= 0) {
                    // Failing to read the orientation just leaves the image unrotated
                    try {
                        ExifInterface exif;
                        try {
                            exif = new ExifInterface(uri.toString().replace("file://", ""));
                        } catch (Exception e) {

                            exif = new ExifInterface(mCurrentDocumentFilePath);
                        }
                        String orientationAttribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        int orientation = orientationAttribute != null ? Integer.parseInt(orientationAttribute) : ExifInterface.ORIENTATION_NORMAL;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rotation = 90;
                            rotate = true;
                        }
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rotation = 180;
                            rotate = true;
                        }
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rotation = 270;
                            rotate = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        InputStream inputStream;
                        // URIs that start with the app base folder or with /data are opened
                        // directly as files. All others go through the content resolver.
                        if (uri.toString().startsWith(this.getAppBaseFolder()) || uri.toString().startsWith("/data")) {
                            inputStream = new FileInputStream(new File(uri.toString()));
                        } else {
                            inputStream = getContext().getContentResolver().openInputStream(uri);
                        }

                        byte[] bb = null;
                        // A rotated image is decoded, turned by the EXIF angle and re-encoded as
                        // PNG. The bytes are kept in bb, and the stream is swapped for them so the
                        // rotated version is what gets written to disk.
                        if (rotate) {
                            Bitmap original = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            Matrix matrix = new Matrix();
                            matrix.setRotate(rotation, original.getWidth(), original.getHeight());
                            Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            bb = stream.toByteArray();
                            inputStream = new ByteArrayInputStream(bb);
                        }
                        // The image is written to expense.png and then decoded back from that file
                        // for the thumbnail.
                        mCurrentUserImagePath = String.format("%s/expense.png", this.getAppBaseFolder());
                        try (FileOutputStream outputStream = new FileOutputStream(mCurrentUserImagePath)) {
                            IOUtils.copy(inputStream, outputStream);
                        } finally {
                            inputStream.close();
                        }
                        Bitmap bitmap;
                        try (FileInputStream imageStream = new FileInputStream(mCurrentUserImagePath)) {
                            bitmap = BitmapFactory.decodeStream(imageStream);
                        }
                        mCurrentImageView.setImageBitmap(bitmap);
                        // Without rotation the attachment bytes are read back from the copy just
                        // written, so they are the picked file's original encoding rather than a
                        // re-encoded PNG.
                        if (bb == null) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            inputStream = new FileInputStream(mCurrentUserImagePath);
                            try {
                                IOUtils.copy(inputStream, buffer);
                            } finally {
                                inputStream.close();
                            }
                            bb = buffer.toByteArray();
                        }
                        mAttachments.add(bb);

                        // Moves to the next slot and enables it. From the third slot there is no
                        // next one, so mCurrentImageView stays there.
                        if(mCurrentImageView == mIvDoc1){
                            mIvDoc2.setEnabled(true);
                            mCurrentImageView = mIvDoc2;
                        }else if(mCurrentImageView == mIvDoc2){
                            mIvDoc3.setEnabled(true);
                            mCurrentImageView = mIvDoc3;
                        }
                        setAddExpenseButtonEnabled();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }else {
                    // Non-images get a generic thumbnail, and their bytes are read through the
                    // content resolver straight from the URI.
                    mCurrentImageView.setImageResource(R.drawable.defaul_file_thumbnail);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    mCurrentUserImagePath = String.format("%s/expense.mp4", this.getAppBaseFolder());


                    // If the copy fails, an error is shown and no attachment is added.
                    try (InputStream fileStream = getContext().getContentResolver().openInputStream(uri)) {
                        IOUtils.copy(fileStream, buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                        return;
                    }

                    byte[] bb = buffer.toByteArray();

                    mAttachments.add(bb);

                    // Same slot advance as for images, reached only after the bytes were read and
                    // added.
                    if(mCurrentImageView == mIvDoc1){
                        mIvDoc2.setEnabled(true);
                        mCurrentImageView = mIvDoc2;
                    }else if(mCurrentImageView == mIvDoc2){
                        mIvDoc3.setEnabled(true);
                        mCurrentImageView = mIvDoc3;
                    }
                    setAddExpenseButtonEnabled();



                }


            }
        }
    }

    /**
     * Enables reporting only with at least one attachment, a business, a space and non-empty title
     * and description. For example, with both texts typed and a space chosen but nothing attached,
     * the button stays disabled.
     */
    private void setAddExpenseButtonEnabled() {
        btIncidentReport.setEnabled(mAttachments.size() > 0 && mSelectedBusiness != null && mSelectedSpace != null && mEtIncidentTitle.getText().length() > 0 && mEtIncidentSubtitle.getText().length() > 0);
    }
}
