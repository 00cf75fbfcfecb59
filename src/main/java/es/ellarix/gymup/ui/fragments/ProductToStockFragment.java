/*
 * Scans a barcode or QR code, looks the code up as an EAN for the chosen e-commerce business, and
 * then shows a form that either adds stock to the product found or creates a new product with that
 * EAN. onCreateView wires every field, and the business choice comes before the camera starts:
 * with two or more businesses a selector opens first. A decode stops the camera, plays a sound and
 * calls getProduct. The lookup answer either fills a dimmed read-only form through bindProduct, or
 * offers category, subcategory and attribute pickers for a draft product. Every text watcher and
 * picker writes into the shared mProduct and then calls setStockProductButtonEnabled, which
 * decides whether addToStock can be sent.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.model.Provider;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.NotificationAdapter;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.gesture.SwipeGestureListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All the views share one Product in mProduct. mProduct starts blank, is replaced after each
 * successful lookup, and is what addToStock sends along with the quantity typed.
 */
public class ProductToStockFragment extends BaseDialogFragment {

    // region Listener

    public interface ProductToStockFragmentListener {
        /**
         * Called from closeAndResetListener. The reference is cleared right after the call, so
         * later closes and dismissals do not report again.
         */
        void onClose(ProductToStockFragment fragment);
    }

    // endregion

    // region Fields

    ProductToStockFragmentListener mListener;
    private ViewGroup mVgForm;
    private EditText mEtQuantity;
    private CustomButton mBtNext;
    private ViewGroup mVgButtons;
    private ViewGroup mVgAttributes;
    private TextView mTvQuantityLabel;
    private TextView mTvEan;
    private CustomButton mBtCancel;
    private TextView mTvCategory;
    private TextView mTvCategoryArrow;
    private ViewGroup mVgCategorySelector;
    private ViewGroup mVgCategorySelectorOptions;
    private TextView mTvSubcategory;
    private TextView mTvSubcategoryArrow;
    private ViewGroup mVgSubcategorySelector;
    private ViewGroup mVgSubcategorySelectorOptions;
    private ViewGroup mVgAddProvider;
    private ViewGroup mVgProviderContainer;
    private TextView mTvAddProviderPlus;
    /**
     * Option panels of the attribute selectors now on screen. The category and subcategory
     * selectors collapse every panel in this list when they open.
     */
    private final List<ViewGroup> mVgAttrOptions = new ArrayList<>();
    /**
     * Arrow labels that match mVgAttrOptions. They are reset to the down arrow whenever the panels
     * are collapsed.
     */
    private final List<TextView> mTvAttrArrows = new ArrayList<>();
    /**
     * The category list from the lookup. bindCategories builds one option button per entry.
     */
    private List<ProductCategory> categories;
    /**
     * Subcategories of the category picked last. The subcategory options are rebuilt from this
     * list on every category change.
     */
    private List<ProductCategory> subcategories;
    /**
     * E-commerce businesses read from shared preferences. The first entry is marked selected and
     * used by default.
     */
    private List<Business> businesses;
    private ViewGroup mVgScanner;
    private CodeScannerView mScannerView;
    /**
     * Created in onCreateView but configured and started only in startPreview, and its resources
     * are released in onDestroyView.
     */
    private CodeScanner mCodeScanner;
    // Whether the camera permission has been requested from this fragment
    private boolean mCameraPermissionRequested;
    private Button mIbtBusinessSelector;
    private View mIvBusinessSelectorBig;
    /**
     * Business whose id is sent with the EAN lookup and copied into a new product. It is the first
     * business by default, or the one picked in the selector.
     */
    private Business mSelectedBusiness;
    /**
     * Text of the last decoded code. It is looked up after the sound plays and becomes the EAN of
     * a new product.
     */
    private String mEan;

    /**
     * Providers from the lookup response. Their selected flags are set or cleared as rows are
     * added to or removed from mProduct.productProviders, and the list is handed to the provider
     * selector.
     */
    private List<Provider> mProviders;

    /**
     * Categories parsed from "product_categories" when the lookup finds no product. bindCategories
     * copies this list into categories.
     */
    private List<ProductCategory> mProductCategories;
    private ProductCategory mSelectedCategory;
    private ProductCategory mSelectedSubcategory;

    /**
     * Edited in place by every watcher and picker, so it must be replaced only before the form is
     * bound again, as getProduct does.
     */
    private Product mProduct = new Product();

    private ScrollView mSv;
    private EditText mEtName;
    private EditText mEtPrice;
    private EditText mEtTotalPrice;
    private EditText mEtCostPrice;
    private EditText mEtTaxesPerc;
    private EditText mEtDescription;
    private ImageView mIvProduct;

    /**
     * Units to add, parsed from the quantity field. Empty or non-integer text leaves 0, and 0 only
     * passes validation for a product that already has an id.
     */
    private int stockQuantityToAdd = 0;

    // endregion

    // region Initialization methods

    public static ProductToStockFragment newInstance(ProductToStockFragmentListener listener) {
        // The listener is kept in a plain field, not in the arguments bundle, so only this
        // instance holds it.
        ProductToStockFragment fragment = new ProductToStockFragment();

        fragment.mListener = listener;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the base class's closedAfterProcessEnd check on the listener
        // succeeds, so nothing below is wired.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_product_to_stock, container, false);

        mVgForm = view.findViewById(R.id.la_product_to_stock_form);

        // Close button shown over the scanner. It stops the camera and hides the scanner before
        // notifying the listener.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> {
            stopPreview();
            closeAndResetListener();
        });
        // Close button shown over the form. The camera is already stopped there, so only the
        // keyboard is hidden.
        view.findViewById(R.id.iv_cancel_big2).setOnClickListener(view1 -> {
            hideKeyboard();
            closeAndResetListener();
        });

        // QR view
        mScannerView = view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(getContext(), mScannerView);

        // Decoding is stopped after each hit (single scan mode is set in startPreview). A failed
        // lookup must therefore call startPreview again.
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                try {
                    // The text is stored before any UI work, because the sound's completion
                    // listener reads mEan later rather than a captured copy.
                    mEan = result.getText();
                    // View work is moved to the main thread and posted through the scanner view.
                    // There the camera is stopped first, then the sound plays.
                    getActivity().runOnUiThread(() -> {
                        mScannerView.post(() -> {
                            stopPreview();
                            // Reproducir un sonido de confirmación
                            final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.access_positive);
                            mp.setVolume(1.f, 1.0f);
                            mp.start();
                            // The lookup starts only once the sound has finished, and the player
                            // is released at that moment so each scan frees its own MediaPlayer.
                            mp.setOnCompletionListener(mp1 -> {
                                mp1.release();
                                getProduct(mEan);
                            });
                        });
                    });
                } catch (Exception ignored) {
                    getView().post(() -> {
                        Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show();
                    });
                }
            }
        });

        mVgScanner = view.findViewById(R.id.la_qr_reader_scanner);
        // The screen opens on the scanner, with the form hidden until a lookup succeeds.
        mVgScanner.setVisibility(View.VISIBLE);


        mSv = view.findViewById(R.id.sv_product_to_stock);

        mVgForm.setVisibility(View.GONE);
        mVgAttributes = view.findViewById(R.id.la_product_to_stock_attributes);
        mEtName = view.findViewById(R.id.et_product_to_stock_name);
        mEtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The name is copied into the product on every edit, and the button is re-checked
                // because an empty name blocks it.
                mProduct.name = editable.toString();
                setStockProductButtonEnabled();
            }
        });

        mEtPrice = view.findViewById(R.id.et_product_to_stock_price);
        // Price fields reuse the money input filter of the expense form with the same bounds.
        mEtPrice.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, Double.MAX_VALUE, 10)});
        mEtPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Price and total price rewrite each other. Only the field with focus
                    // recomputes, so a setText from the other watcher does not echo back. Example:
                    // price 10 with 21% taxes gives taxes 2.1 and total 12.1, shown as "12.1".
                    if (mEtPrice.hasFocus()) {
                        // we have the price
                        mProduct.price = Double.parseDouble(editable.length() > 0 ? editable.toString() : "0");
                        // now update taxes
                        mProduct.taxes = mProduct.price * mProduct.taxesPercentage / 100;
                        // now the total price
                        mProduct.totalPrice = mProduct.price + mProduct.taxes;
                        mEtTotalPrice.setText(formatDouble(mProduct.totalPrice));
                    }
                } catch (Exception e) {
                    mProduct.price = 0;
                    mProduct.taxes = 0;
                }
                setStockProductButtonEnabled();
            }
        });
        mEtTotalPrice = view.findViewById(R.id.et_product_to_stock_total_price);
        mEtTotalPrice.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, Double.MAX_VALUE, 10)});
        mEtTotalPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Typing a total works backwards to a net price: total 12.1 with 21% gives a
                    // divisor of (21 + 100) / 100 = 1.21, so price 10 and taxes 2.1. Empty text
                    // counts as 0.
                    if (mEtTotalPrice.hasFocus()) {
                        // we have the total price
                        mProduct.totalPrice = Double.parseDouble(editable.toString().length() > 0 ? editable.toString() : "0");
                        // now get Price
                        mProduct.price = Double.parseDouble(editable.toString().length() > 0 ? editable.toString() : "0") / ((mProduct.taxesPercentage + 100) / 100);
                        // now update taxes
                        mProduct.taxes = mProduct.price * mProduct.taxesPercentage / 100;

                        // The price field has no focus here, so its watcher only re-checks the
                        // button and does not recompute the total.
                        mEtPrice.setText(formatDouble(mProduct.price));
                    }
                } catch (Exception e) {
                    mProduct.price = 0;
                    mProduct.taxes = 0;
                }
                setStockProductButtonEnabled();
            }
        });
        mEtCostPrice = view.findViewById(R.id.et_product_to_stock_cost_price);
        mEtCostPrice.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, Double.MAX_VALUE, 10)});
        mEtCostPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Cost price is independent of the tax math. Empty or unparsable text stores
                    // 0, which blocks the button.
                    mProduct.costPrice = Double.parseDouble(editable.toString().length() > 0 ? editable.toString() : "0");
                } catch (Exception e) {
                    mProduct.costPrice = 0;
                }
                setStockProductButtonEnabled();
            }
        });
        mEtTaxesPerc = view.findViewById(R.id.et_product_to_stock_taxes_perc);
        mEtTaxesPerc.setFilters(new InputFilter[]{new CreateExpenseFragment.MoneyValueFilter(0, Double.MAX_VALUE, 10)});
        mEtTaxesPerc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // This watcher has no focus guard: any change, including setText from
                    // bindProduct, keeps the total fixed and derives the price again. Example:
                    // total 12.1 and a new rate of 10 give price 11 and taxes 1.1. Empty text
                    // means a rate of 0, so price equals total.
                    mProduct.taxesPercentage = Double.parseDouble(editable.length() > 0 ? editable.toString() : "0");
                    // now get Price
                    mProduct.price = mProduct.totalPrice / ((mProduct.taxesPercentage + 100) / 100);
                    mEtPrice.setText(formatDouble(mProduct.price));
                    // now update taxes
                    mProduct.taxes = mProduct.price * mProduct.taxesPercentage / 100;
                } catch (Exception e) {
                    mProduct.taxesPercentage = 0;
                    mProduct.taxes = 0;
                }
                setStockProductButtonEnabled();
            }
        });
        mEtQuantity = view.findViewById(R.id.et_product_to_stock_quantity);
        mEtQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Empty or non-numeric text throws here and is stored as 0.
                    stockQuantityToAdd = Integer.parseInt(editable.toString());
                } catch (Exception e) {
                    stockQuantityToAdd = 0;
                }
                setStockProductButtonEnabled();
            }
        });
        // Returning false leaves the editor action to its default handling after the keyboard is
        // hidden.
        mEtQuantity.setOnEditorActionListener((textView, i, keyEvent) -> {
            hideKeyboard();
            return false;
        });

        mTvQuantityLabel = view.findViewById(R.id.tv_product_to_stock_quantity_label);
        // Before a lookup this shows the blank product's stockQuantity. bindProduct rewrites it
        // for a product that was found.
        mTvQuantityLabel.setText(String.format(getString(R.string.stock_quantity), mProduct.stockQuantity));

        mTvEan = view.findViewById(R.id.tv_product_to_stock_ean);
        mEtDescription = view.findViewById(R.id.et_product_to_stock_description);
        mEtDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mProduct.description = editable.toString();
                setStockProductButtonEnabled();
            }
        });
        mIvProduct = view.findViewById(R.id.iv_product_to_stock_image);
        mIvProduct.setOnClickListener(view1 -> {
            hideKeyboard();
            // Only image types are requested. The chosen file or photo is handled in
            // _onActivityResult under REQUEST_DOCUMENT_OR_CAMERA.
            openDocumentOrCameraDialog(false, new String[]{"image/*"});
        });
        mVgButtons = view.findViewById(R.id.la_product_to_stock_buttons);
        mBtNext = view.findViewById(R.id.bt_product_to_stock_continue);
        mBtCancel = view.findViewById(R.id.bt_product_to_stock_cancel);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtNext);

        mTvCategory = view.findViewById(R.id.tv_product_to_stock_category);
        mTvCategoryArrow = view.findViewById(R.id.tv_product_to_stock_category_arrow);
        mVgCategorySelector = view.findViewById(R.id.la_product_to_stock_category_selector);
        mVgCategorySelectorOptions = view.findViewById(R.id.la_product_to_stock_category_selector_options);

        mTvSubcategory = view.findViewById(R.id.tv_product_to_stock_subcategory);
        mTvSubcategoryArrow = view.findViewById(R.id.tv_product_to_stock_subcategory_arrow);
        mVgSubcategorySelector = view.findViewById(R.id.la_product_to_stock_subcategory_selector);
        mVgSubcategorySelectorOptions = view.findViewById(R.id.la_product_to_stock_subcategory_selector_options);

        // A blank product fails the checks, so the continue button starts disabled.
        setStockProductButtonEnabled();

        // The button is enabled only when setStockProductButtonEnabled passes, so addToStock is
        // reached with a complete product.
        mBtNext.setOnClickListener(view1 -> {
            hideKeyboard();
            addToStock();
        });
        mBtCancel.setOnClickListener(view1 -> {
            hideKeyboard();
            closeAndResetListener();
        });

        // With two or more businesses the user picks one before the camera starts. With one
        // business, or none, the permission check and preview begin at once.
        businesses = SharedPreferencesHelper.eCommerceBusinesses();
        if (businesses.size() > 0) {
            businesses.get(0).selected = true;
            mSelectedBusiness = businesses.get(0);
        }
        if (businesses.size() >= 2) {
            showBusinessSelectorFragment();
        } else {
            checkAndStartPreview();
        }

        mIbtBusinessSelector = view.findViewById(R.id.ibt_business_selector);
        mIvBusinessSelectorBig = view.findViewById(R.id.iv_business_selector_big);

        mIvBusinessSelectorBig.setOnClickListener(view1 -> {
            hideKeyboard();
            showBusinessSelectorFragment();
        });

        // Both selector controls appear only when there is a choice to make, which is two or more
        // businesses.
        mIbtBusinessSelector.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);
        mIvBusinessSelectorBig.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);

        mVgAddProvider = view.findViewById(R.id.la_product_to_stock_add_provider);
        mVgProviderContainer = view.findViewById(R.id.la_product_to_stock_provider_container);
        mTvAddProviderPlus = view.findViewById(R.id.tv_product_to_stock_plus);
        mTvAddProviderPlus.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // Opens the provider selector on mProviders. Each pick adds or removes the provider in the
        // product, depending on its selected flag, and then redraws the provider rows.
        mVgAddProvider.setOnClickListener(view12 -> {
            ProviderSelectorFragment fragment = ProviderSelectorFragment.newInstance(mProviders, new ProviderSelectorFragment.ProviderSelectorListener() {
                @Override
                public void onClose(ProviderSelectorFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onItemSelected(ProviderSelectorFragment fragment, Provider provider) {
                    if (provider.selected) {
                        mProduct.productProviders.add(provider);
                    } else {
                        mProduct.productProviders.remove(provider);
                    }
                    bindProductProviders();
                }
            });
            fragment.show(getParentFragmentManager(), "dialog");
        });

        return view;
    }

    /**
     * Both permission launchers and this method's granted branch end in startPreview. Every path
     * that restarts scanning goes through here or through those launchers.
     */
    private void checkAndStartPreview() {
        String[] perms = new String[]{Manifest.permission.CAMERA};

        if (ContextCompat.checkSelfPermission(getContext(), perms[0]) != PackageManager.PERMISSION_GRANTED) {
            // While this fragment has made no request yet, or when the system advises showing a
            // rationale, the permission is requested directly. Otherwise the user is sent to the
            // app's settings screen, and mAppSettingsCamera checks the permission again on return.
            if (!mCameraPermissionRequested || shouldShowRequestPermissionRationale(perms[0])) {
                // The flag is set before launching, so a later denial without a rationale leads to
                // the settings dialog instead of a new request.
                mCameraPermissionRequested = true;
                mRequestPermissionCamera.launch(perms[0]);
            } else {
                ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog fragment) {
                        fragment.dismiss();
                        // If the settings screen cannot be opened, the error is dropped and
                        // scanning stays stopped.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            mAppSettingsCamera.launch(intent);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog fragment) {
                        fragment.dismiss();
                    }
                }, getString(R.string.camera_title), new SpannableString(getString(R.string.request_camera_text)), new SpannableString(getString(R.string.request_camera_storage_text2)),
                        getString(R.string.ok), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity()));
                dialog.show(getParentFragmentManager(), "dialog");
            }
        } else {
            startPreview();
        }
    }

    @Override
    protected void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
        MainActivity activity = (MainActivity) getActivity();
        MainActivity.hideKeyboard(getActivity());
    }

    private void showBusinessSelectorFragment() {
        // The camera is paused while the business list is open. A pick starts it again through the
        // permission check, but onClose only dismisses the list, which cannot be cancelled by back
        // or outside taps.
        mCodeScanner.stopPreview();
        BusinessSelectorFragment fragment = BusinessSelectorFragment.newInstance(new BusinessSelectorFragment.BusinessSelectorListener() {
            @Override
            public void onClose(BusinessSelectorFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onItemSelected(BusinessSelectorFragment fragment, Business business) {
                mSelectedBusiness = business;
                fragment.dismiss();
                checkAndStartPreview();
            }
        }, businesses);
        fragment.setCancelable(false);
        fragment.show(getParentFragmentManager(), "dialog");
    }

    // endregion

    // region My methods

    private void addToStock() {
        // Sends the product with the quantity. On "success" it shows a toast and closes; otherwise
        // it shows an alert with the server's first error text. An unparsable response or a failed
        // request shows a generic alert.
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);

                try {
                    JSONObject json = new JSONObject(response);

                    boolean success = json.optBoolean("success");

                    if (success) {
                        Toast.makeText(getContext(), R.string.product_added_to_stock, Toast.LENGTH_LONG).show();
                        closeAndResetListener();
                    } else {
                        String title = getString(R.string.error);
                        String message = getString(R.string.error_adding_to_stock);
                        try {
                            JSONObject error = json.optJSONObject("error");
                            // A missing "error" object or "errors" array throws and keeps the
                            // generic message. An empty array gives an empty message, because
                            // optString returns "" for a missing index.
                            message = error.optJSONArray("errors").optString(0);
                        } catch (Exception e) {}

                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(message)
                                .setTitle(title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_adding_to_stock)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.error_adding_to_stock)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, (dialog, whichButton) -> {
                                dialog.dismiss();
                            }).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                // This listener never asks the client to abort the request.
                return false;
            }
        });

        // A product with a non-zero id came from the lookup and only gains stock. A draft without
        // an id, or with id 0, is created together with its first stock.
        if (mProduct.id != null && mProduct.id != 0) {
            // add to stock
            httpClient.productAddToStock(mProduct, stockQuantityToAdd);
        } else {
            // new to stock
            httpClient.productNewToStock(mProduct, stockQuantityToAdd);
        }
    }

    /**
     * Enables the continue button only when every rule holds. Those rules are: a quantity above 0
     * or an existing id; attributes ready; price, cost price and tax rate above 0; a positive
     * categoryId; an image or image URL; and a non-empty name and description. Every attribute
     * must also have a value.
     */
    private void setStockProductButtonEnabled() {

        boolean canAddStock = stockQuantityToAdd > 0 || mProduct.id != null;

        // true when the selected category or subcategory needs no attributes
        boolean attributesReady = mSelectedCategory != null && mSelectedSubcategory != null && mSelectedSubcategory.attributes.size() == 0;
        // Attributes count as ready when the chosen subcategory has none, when a category without
        // subcategories has none, or when the product holds attribute entries. The loop below
        // still rejects any entry whose value is null.
        attributesReady = attributesReady || (mSelectedCategory != null && mSelectedCategory.subcategories.size() == 0 && mSelectedCategory.attributes.size() == 0);

        if (attributesReady || mProduct.attributes.size() > 0) {
            attributesReady = true;
        } else {
            attributesReady = false;
        }

        boolean isValidProduct = attributesReady && canAddStock && mProduct.price > 0 && mProduct.costPrice > 0 && mProduct.taxesPercentage > 0 && mProduct.categoryId != null && mProduct.categoryId > 0
                && (mProduct.imageUrl != null || mProduct.image != null) &&
                !TextUtils.isEmpty(mProduct.name) && !TextUtils.isEmpty(mProduct.description);

        // Example: a subcategory with two attributes creates two entries with null values. The
        // button stays off until both have been picked in bindAttributeSelectors.
        for (Product.Attribute attrs : mProduct.attributes) {
            if (attrs.value == null) {
                isValidProduct = false;
            }
        }

        mBtNext.setEnabled(isValidProduct);
    }

    /**
     * Looks the code up for the selected business. Providers are read first when present. Then
     * "product" binds an existing product and "product_categories" starts a draft. A failed
     * request shows the scanner again and restarts the camera.
     */
    private void getProduct(String ean) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(response);

                    boolean success = json.optBoolean("success");

                    if (success) {
                        // hide qr view
                        mVgScanner.setVisibility(View.GONE);
                        mVgForm.setVisibility(View.VISIBLE);

                        if (json.optJSONArray("providers") != null) {
                            JSONArray array = json.optJSONArray("providers");
                            mProviders = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.optJSONObject(i);
                                mProviders.add(JSONParser.parseProvider(jsonObject));
                            }
                        }

                        if (json.has("product")) {
                            mProduct = JSONParser.parseProduct(json.getJSONObject("product"));
                            // A product without an EAN leaves the label blank, instead of
                            // formatting an empty code.
                            mTvEan.setText(TextUtils.isEmpty(mProduct.ean) ? "" : String.format(getString(R.string.ean_code), mProduct.ean));

                            bindProduct();
                            // The button is re-checked after binding, because the watchers fired
                            // during binding ran against the new product one field at a time.
                            setStockProductButtonEnabled();
                        } else if (json.has("product_categories")) {
                            // A new draft replaces the previous product, carrying the scanned code
                            // and the selected business id. Its category still has to be picked.
                            mProduct = new Product();
                            mProduct.ean = mEan;
                            mTvEan.setText(String.format(getString(R.string.ean_code), mProduct.ean));
                            mProduct.businessId = mSelectedBusiness.id;
                            mProductCategories = new ArrayList<>();

                            JSONArray array = json.getJSONArray("product_categories");
                            for (int i = 0; i < array.length(); i++) {
                                mProductCategories.add(JSONParser.parseProductCategory(array.getJSONObject(i)));
                            }

                            bindCategories();
                        } else {
                            Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    mVgScanner.setVisibility(View.VISIBLE);
                    startPreview();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The business must be chosen before a decode can reach this call, since its id is read
        // here.
        httpClient.productByEan(ean, mSelectedBusiness.id);
    }

    /**
     * Fills the form from a product that already exists. Category and subcategory selectors are
     * dimmed and lose their click handlers, and attribute rows are drawn read-only, so only
     * prices, texts, image, providers and quantity can change.
     */
    private void bindProduct() {
        Picasso.get().load(mProduct.imageUrl).into(mIvProduct);
        mEtName.setText(mProduct.name);
        mEtDescription.setText(mProduct.description);
        mTvQuantityLabel.setText(String.format(getString(R.string.stock_quantity), mProduct.stockQuantity));

        // A product returned by the lookup must have a category, which is read here without a
        // check.
        mTvCategory.setText(mProduct.category.name);
        mTvCategory.setTextColor(getResources().getColor(R.color.slate));

        if (mProduct.subcategory != null) {
            mTvSubcategory.setText(mProduct.subcategory.name);
            mTvSubcategory.setTextColor(getResources().getColor(R.color.slate));
        }

        mVgCategorySelector.setAlpha(0.5f);
        mVgSubcategorySelector.setAlpha(0.5f);
        mVgCategorySelector.setOnClickListener(null);
        mVgSubcategorySelector.setOnClickListener(null);

        // These setText calls fire the watchers. Price and total skip their recompute because
        // neither field has focus, but the tax rate watcher then derives the price from the total.
        // Example: total 12.1 at 21% shows price 10.
        mEtPrice.setText(formatDouble(mProduct.price));
        mEtTotalPrice.setText(formatDouble(mProduct.totalPrice));
        mEtCostPrice.setText(formatDouble(mProduct.costPrice));
        mEtTaxesPerc.setText(formatDouble(mProduct.taxesPercentage));

        // The product's own category and subcategory become the selection, and the button rules
        // read them.
        mSelectedCategory = mProduct.category;
        mSelectedSubcategory = mProduct.subcategory;

        for (Product.Attribute attrs : mProduct.attributes) {
            // Each attribute row is half transparent and gets no click handler, so its value
            // cannot be changed.
            View v = getLayoutInflater().inflate(R.layout.item_attribute_selector, null, true);
            v.setAlpha(0.5f);
            mVgAttributes.addView(v);

            TextView label = v.findViewById(R.id.tv_item_attribute_selector_label);
            label.setText(attrs.name);

            TextView mTvAttr = (TextView) v.findViewById(R.id.tv_item_attribute_selector);

            mTvAttr.setText(attrs.value);

            mTvAttr.setTextColor(getResources().getColor(R.color.slate));
        }

        bindProductProviders();
    }

    /**
     * Rebuilds one swipeable row per provider of the product and marks the matching entry of
     * mProviders as selected, using Provider.equals. Deleting a row reverses both: it unselects
     * the entry and removes the provider from the product.
     */
    private void bindProductProviders() {
        mVgProviderContainer.removeAllViews();
        for (Provider provider : mProduct.productProviders) {

            // mark the provider as selected
            if (mProviders.contains(provider)) {
                mProviders.get(mProviders.indexOf(provider)).selected = true;
            }

            // The row is inflated against the container for its layout params but added by hand.
            ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.item_product_provider, mVgProviderContainer, false);
            mVgProviderContainer.addView(container);

            TextView tvName = container.findViewById(R.id.tv_name);
            tvName.setText(provider.name);
            container.setTag(provider);

            Button mBtDelete = container.findViewById(R.id.bt_item_item_product_provider_delete);
            // The provider is read from the row's tag, so removal uses the same object that was
            // bound.
            mBtDelete.setOnClickListener(v -> {
                mVgProviderContainer.removeView(container);
                Provider p = (Provider) container.getTag();
                if (mProviders.contains(p)) {
                    mProviders.get(mProviders.indexOf(p)).selected = false;
                }
                mProduct.productProviders.remove(p);
            });

            ViewGroup mLaContent = container.findViewById(R.id.la_item_product_provider_content);
            ViewGroup mLaContent2 = container.findViewById(R.id.la_item_product_provider_content2);
            ViewGroup mLaDelete = container.findViewById(R.id.la_delete_item_product_provider);

            SwipeGestureListener listener = new SwipeGestureListener(getContext()) {
                // Each row starts unswiped, so a first swipe right does nothing and a swipe left
                // reveals the delete button.
                NotificationAdapter.SwipeDirection direction = NotificationAdapter.SwipeDirection.RIGHT;

                @Override
                public void onSwipeRight() {
                    if (direction != NotificationAdapter.SwipeDirection.RIGHT) {
                        direction = NotificationAdapter.SwipeDirection.RIGHT;
                        mBtDelete.setVisibility(View.GONE);

                        float deleteBoxDeltaX = getResources().getDimension(R.dimen.delete_product_provider_box_width);
                        // Slides the content and the delete box back by the box width. fillAfter
                        // keeps them at the end position after 250 ms.
                        TranslateAnimation animation = new TranslateAnimation(-deleteBoxDeltaX, 0f, 0f, 0f);
                        animation.setDuration(250);
                        animation.setFillAfter(true);
                        mLaContent.startAnimation(animation);
                        mLaDelete.startAnimation(animation);
                    }
                }

                @Override
                public void onSwipeLeft() {
                    if (direction != NotificationAdapter.SwipeDirection.LEFT) {
                        direction = NotificationAdapter.SwipeDirection.LEFT;
                        mBtDelete.setVisibility(View.VISIBLE);
                        float deleteBoxDeltaX = mLaDelete.getContext().getResources().getDimension(R.dimen.delete_product_provider_box_width);
                        // Shifts both views left by the box width to uncover the delete area, and
                        // shows the delete button.
                        TranslateAnimation animation = new TranslateAnimation(0f, -deleteBoxDeltaX, 0f, 0f);
                        animation.setDuration(250);
                        animation.setFillAfter(true);
                        mLaContent.startAnimation(animation);
                        mLaDelete.startAnimation(animation);
                    }
                }

                @Override
                public void onClick() {
                }
            };
            // The swipe threshold is 20 dp in pixels: at density 3 it is 60 px.
            int scrollDistance = (int) (20 * getResources().getDisplayMetrics().density);
            listener.setSwipeDistance(scrollDistance);

            // The same listener is set on the row and both content groups, so a swipe starting on
            // any of them is recognised.
            container.setOnTouchListener(listener);
            mLaContent.setOnTouchListener(listener);
            mLaContent2.setOnTouchListener(listener);
        }
    }

    /**
     * Builds the category picker for a draft product. Opening a selector collapses the others, and
     * the subcategory selector stays hidden until a category with subcategories is picked. Picking
     * a category resets attributes, subcategory and categoryId, and rebuilds the subcategory
     * options or the attribute rows.
     */
    private void bindCategories() {
        categories = mProductCategories;

        mVgSubcategorySelector.setVisibility(View.GONE);

        mVgCategorySelector.setOnClickListener(view -> {
            hideKeyboard();
            mTvSubcategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgSubcategorySelectorOptions.setVisibility(View.GONE);

            for (ViewGroup v : mVgAttrOptions) {
                v.setVisibility(View.GONE);
            }
            for (TextView tv : mTvAttrArrows) {
                tv.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            }

            if (mVgCategorySelectorOptions.getVisibility() == View.GONE) {
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgCategorySelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCategorySelectorOptions.setVisibility(View.GONE);
            }

        });

        // The subcategory selector responds only after a category has been chosen.
        mVgSubcategorySelector.setOnClickListener(view -> {
            hideKeyboard();
            if (mSelectedCategory != null) {
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCategorySelectorOptions.setVisibility(View.GONE);

                for (ViewGroup v : mVgAttrOptions) {
                    v.setVisibility(View.GONE);
                }
                for (TextView tv : mTvAttrArrows) {
                    tv.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                }

                if (mVgSubcategorySelectorOptions.getVisibility() == View.GONE) {
                    mTvSubcategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mVgSubcategorySelectorOptions.setVisibility(View.VISIBLE);
                } else {
                    mTvSubcategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mVgSubcategorySelectorOptions.setVisibility(View.GONE);
                }
            }
        });

        for (int i = 0; i < categories.size(); i++) {
            ProductCategory productCategory = categories.get(i);
            ViewGroup container = mVgCategorySelectorOptions;
            View v = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
            CustomButton categoryButton = (CustomButton) v.findViewById(R.id.bt_item_business_selector);
            categoryButton.setText(productCategory.name);

            categoryButton.setTag(productCategory);

            categoryButton.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Marks the option that matches a selection already made. The containers' tags hold
            // the selected button so a new pick can unmark it.
            categoryButton.setSelected(mSelectedCategory != null && mSelectedCategory.id.longValue() == productCategory.id.longValue());

            if (mSelectedCategory != null && productCategory.id == mSelectedCategory.id) {
                mVgCategorySelectorOptions.setTag(categoryButton);
            }

            container.addView(v);
            categoryButton.setOnClickListener(view -> {
                hideKeyboard();
                if (mVgCategorySelectorOptions.getTag() != null) {
                    ((Button) mVgCategorySelectorOptions.getTag()).setSelected(false);
                }
                categoryButton.setSelected(true);
                mVgCategorySelectorOptions.setTag(categoryButton);

                ProductCategory category = (ProductCategory) view.getTag();

                mSelectedCategory = category;
                mProduct.category = category;
                // Old attribute entries are dropped on each category change, so values picked
                // under another category do not carry over.
                mProduct.attributes.clear();

                // A category without subcategories is final: its id becomes categoryId and one
                // empty attribute entry is created per attribute. Otherwise categoryId stays null,
                // which keeps the button off until a subcategory is picked.
                if (mSelectedCategory.subcategories.size() == 0) {
                    mProduct.categoryId = mSelectedCategory.id;

                    for (ProductCategory.Attribute a : mSelectedCategory.attributes) {
                        mProduct.attributes.add(new Product.Attribute(null, a.name, null));
                    }
                    mVgSubcategorySelector.setVisibility(View.GONE);
                } else {
                    mProduct.categoryId = null;
                    mVgSubcategorySelector.setVisibility(View.VISIBLE);
                }

                // The subcategory is cleared even when the same category is picked again, and the
                // subcategory label and rows are emptied below.
                mProduct.subcategory = null;

                mVgCategorySelectorOptions.setVisibility(View.GONE);
                mTvCategory.setText(category.name.toUpperCase());
                mTvCategory.setTextColor(getResources().getColor(R.color.slate, null));
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                setStockProductButtonEnabled();

                subcategories = mSelectedCategory.subcategories;

                mTvSubcategory.setText("");
                // Option buttons and attribute rows from the previous category are removed before
                // new ones are added.
                mVgSubcategorySelectorOptions.removeAllViews();
                mVgAttributes.removeAllViews();

                if (subcategories.size() > 0) {

                    for (int i1 = 0; i1 < subcategories.size(); i1++) {
                        ProductCategory subcategoryItem = subcategories.get(i1);
                        ViewGroup container1 = mVgSubcategorySelectorOptions;
                        View v1 = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
                        CustomButton subcategoryButton = (CustomButton) v1.findViewById(R.id.bt_item_business_selector);
                        subcategoryButton.setText(subcategoryItem.name);

                        subcategoryButton.setTag(subcategoryItem);

                        subcategoryButton.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                        subcategoryButton.setSelected(mSelectedSubcategory != null && mSelectedSubcategory.id.longValue() == subcategoryItem.id.longValue());

                        if (mSelectedSubcategory != null && subcategoryItem.id == mSelectedSubcategory.id) {
                            mVgSubcategorySelectorOptions.setTag(subcategoryButton);
                        }

                        container1.addView(v1);
                        subcategoryButton.setOnClickListener(view_ -> {
                            if (mVgSubcategorySelectorOptions.getTag() != null) {
                                ((Button) mVgSubcategorySelectorOptions.getTag()).setSelected(false);
                            }
                            subcategoryButton.setSelected(true);
                            mVgSubcategorySelectorOptions.setTag(subcategoryButton);

                            hideKeyboard();
                            ProductCategory selectedSubcategory = (ProductCategory) view_.getTag();

                            mSelectedSubcategory = selectedSubcategory;
                            // A subcategory pick replaces the attribute entries with its own, and
                            // its id becomes categoryId. Example: a subcategory with id 7 sends
                            // categoryId 7.
                            mProduct.attributes.clear();

                            for (ProductCategory.Attribute a : mSelectedSubcategory.attributes) {
                                mProduct.attributes.add(new Product.Attribute(null, a.name, null));
                            }

                            mProduct.subcategory = mSelectedSubcategory;
                            mProduct.categoryId = mSelectedSubcategory.id;

                            mVgSubcategorySelectorOptions.setVisibility(View.GONE);

                            mTvSubcategory.setText(selectedSubcategory.name.toUpperCase());
                            mTvSubcategory.setTextColor(getResources().getColor(R.color.slate, null));
                            mTvSubcategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                            mVgAttributes.setVisibility(View.VISIBLE);
                            // The lists are emptied before rows are rebuilt, so the collapse loops
                            // touch only rows now on screen.
                            mTvAttrArrows.clear();
                            mVgAttrOptions.clear();

                            bindAttributeSelectors(mSelectedSubcategory.attributes);

                            setStockProductButtonEnabled();
                        });
                    }
                } else {
                    bindAttributeSelectors(mSelectedCategory.attributes);
                }

                setStockProductButtonEnabled();
            });
        }
    }

    /**
     * Adds one row per attribute, each with a button per possible value. A pick shows the value,
     * closes the options and stores it in the first mProduct.attributes entry with the same name.
     * Those entries are created from the same list just before this call.
     */
    private void bindAttributeSelectors(List<ProductCategory.Attribute> attrs) {
        mVgAttributes.removeAllViews();
        for (ProductCategory.Attribute a : attrs) {
            View v = getLayoutInflater().inflate(R.layout.item_attribute_selector, null, true);
            mVgAttributes.addView(v);

            TextView mTvArrow = v.findViewById(R.id.tv_item_attribute_selector_arrow);
            mTvAttrArrows.add(mTvArrow);
            ViewGroup mVgOptions = v.findViewById(R.id.la_item_attribute_selector_selector_options);
            mVgAttrOptions.add(mVgOptions);
            TextView label = v.findViewById(R.id.tv_item_attribute_selector_label);
            label.setText(a.name);

            TextView mTvAttr = (TextView) v.findViewById(R.id.tv_item_attribute_selector);

            mTvAttr.setText("");

            // Opening a row closes the category and subcategory options. A second tap on the same
            // row closes its options.
            v.findViewById(R.id.la_item_attribute_selector_selector).setOnClickListener(view -> {
                hideKeyboard();
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCategorySelectorOptions.setVisibility(View.GONE);

                mTvSubcategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgSubcategorySelectorOptions.setVisibility(View.GONE);

                ViewGroup mVgOptions2 = (ViewGroup) v.findViewById(R.id.la_item_attribute_selector_selector_options);

                if (mVgOptions2.getVisibility() == View.GONE) {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mVgOptions2.setVisibility(View.VISIBLE);
                } else {
                    mTvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mVgOptions2.setVisibility(View.GONE);
                }
            });

            for (String possibleValue : a.possibleValues) {
                ViewGroup container = (ViewGroup) v.findViewById(R.id.la_item_attribute_selector_selector_options);
                TextView mTvArrow_ = v.findViewById(R.id.tv_item_attribute_selector_arrow);
                View v1 = getLayoutInflater().inflate(R.layout.item_business_selector, null, true);
                CustomButton button = (CustomButton) v1.findViewById(R.id.bt_item_business_selector);
                button.setText(possibleValue);
                button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                button.setTag(possibleValue);
                container.addView(v1);
                button.setOnClickListener(view_ -> {
                    hideKeyboard();

                    // The options container keeps the selected button in its tag, so only one
                    // value per attribute stays marked.
                    if (container.getTag() != null) {
                        ((Button) container.getTag()).setSelected(false);
                    }
                    button.setSelected(true);
                    container.setTag(button);

                    String value = (String) view_.getTag();

                    container.setVisibility(View.GONE);
                    mTvAttr.setText(value);
                    mTvAttr.setTextColor(getResources().getColor(R.color.slate, null));
                    mTvArrow_.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                    // Only the first entry with a matching name is set. With two attributes of the
                    // same name, the second keeps a null value and the button stays disabled.
                    for (Product.Attribute s : mProduct.attributes) {
                        if (s.name.equals(a.name)) {
                            s.value = value;
                            break;
                        }
                    }

                    setStockProductButtonEnabled();
                });
            }
        }
    }

    /**
     * Any dismissal reports the close. Clearing the listener prevents a second report when the
     * listener itself dismisses the dialog.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        closeAndResetListener();
    }

    private void closeAndResetListener() {
        if (getParentFragmentManager() != null) {
            // The listener is called once and then dropped, so later calls do nothing.
            if (mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed along with its view
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        if (mCodeScanner != null) {
            // Releases the scanner's camera resources together with the view that shows the
            // preview.
            mCodeScanner.releaseResources();
        }
        super.onDestroyView();
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                Uri item = null;

                // A camera capture can return no data URI, in which case the base class's
                // mDocumentUri points at the captured file.
                if (data == null || data.getData() == null) {
                    item = mDocumentUri;
                } else {
                    item = data.getData();
                }

                // Only image MIME types (the resolver's, else the file extension's) are processed;
                // anything else is ignored.
                String mimeType = getContext().getContentResolver().getType(item);
                if (mimeType == null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.toString()));
                if (mimeType != null && mimeType.indexOf("image") >= 0) {
                    try {
                        // check orientation
                        int degrees = 0;
                        try {
                            ExifInterface exif;
                            try {
                                exif = new ExifInterface(item.toString().replace("file://", ""));
                            } catch (Exception e) {
                                exif = new ExifInterface(mCurrentDocumentFilePath);
                            }

                            int orientation = ExifInterface.ORIENTATION_NORMAL;
                            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                            orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

                            // Only the three plain rotations are applied. Example:
                            // ORIENTATION_ROTATE_270 gives 270, while a missing tag or a mirrored
                            // orientation gives 0.
                            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 0;
                            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : degrees;
                            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : degrees;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Open the picked image
                        InputStream is;

                        // Paths inside the app folder or under /data are opened as files. Anything
                        // else, such as content URIs, goes through the content resolver.
                        if (item.toString().startsWith(getAppBaseFolder()) || item.toString().startsWith("/data")) {
                            is = new FileInputStream(new File(item.toString()));
                        } else {
                            is = getContext().getContentResolver().openInputStream(item);
                        }

                        byte[] resultImage = null;
                        // A rotated image is decoded, turned and encoded as PNG, and the bytes are
                        // kept. For 90 or 270 the sides swap, so 4000x3000 becomes 3000x4000.
                        if (degrees != 0) {
                            // Rotate
                            Bitmap originalBitmap = BitmapFactory.decodeStream(is);

                            Matrix mat = new Matrix();
                            mat.setRotate(degrees, originalBitmap.getWidth(), originalBitmap.getHeight());

                            Bitmap rotatedImage = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), mat, true);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            rotatedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            resultImage = baos.toByteArray();
                            is.close();
                            is = new ByteArrayInputStream(resultImage);
                        }

                        // A new file name is built from the current millis, so each pick writes
                        // its own file. Unrotated bytes are copied as they are.
                        String imageLocation = String.format("%s/%d.png", getAppBaseFolder(), System.currentTimeMillis());
                        try (FileOutputStream fos = new FileOutputStream(imageLocation)) {
                            IOUtils.copy(is, fos);
                        }
                        is.close();
                        is = new FileInputStream(imageLocation);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();

                        mIvProduct.setImageBitmap(bitmap);

                        // Unrotated images have no bytes yet, so the saved file is read back to
                        // fill them.
                        if (resultImage == null) {
                            ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
                            try (FileInputStream fis = new FileInputStream(imageLocation)) {
                                IOUtils.copy(fis, baos3);
                            }
                            resultImage = baos3.toByteArray();
                        }

                        mProduct.image = resultImage;

                        setStockProductButtonEnabled();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts scanning when the permission is granted. A refusal only shows a message, and scanning
     * stays stopped.
     */
    private final ActivityResultLauncher<String> mRequestPermissionCamera = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            startPreview();
        } else {
            Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
        }
    });

    /**
     * The settings screen gives no useful result code, so the permission is checked again on
     * return.
     */
    ActivityResultLauncher<Intent> mAppSettingsCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        String[] perms = new String[]{Manifest.permission.CAMERA};
        if (ContextCompat.checkSelfPermission(getContext(), perms[0]) == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        } else {
            Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
        }
    });

    /**
     * Scans QR, EAN-13, EAN-8 and UPC/EAN extension codes with the back camera. Single mode with
     * safe auto focus means the library stops after the first decode.
     */
    private void startPreview() {
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_EAN_EXTENSION));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.startPreview();
    }

    /**
     * Also hides the scanner view and the keyboard, so a later scan needs both startPreview and
     * the scanner made visible again.
     */
    private void stopPreview() {
        hideKeyboard();
        mCodeScanner.stopPreview();
        mVgScanner.setVisibility(View.GONE);
    }

    /**
     * Prints with six decimals and then drops trailing zeros and a dangling dot. Example: 12.5
     * becomes "12.500000" and then "12.5"; 10 ends as "10". Locale.US keeps the dot that the
     * patterns expect, and values are rounded to six decimals.
     */
    private String formatDouble(double value) {
        String result = String.format(Locale.US, "%f", value);
        if (result.contains(".")) {
            result = result.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        return result;
    }

    // endregion
}
