/*
 * Runs a store and checkout screen: it loads the selected business's catalog over HTTP and shows
 * it either as a two-column product grid narrowed by a category dropdown or as a collapsible
 * category, subcategory and product list. Staff add products to a shared cart by tapping them or
 * by scanning barcodes, scan an order reference to open an existing order in the cart screen, and
 * pick the cash register that cart and order actions need. The catalog lists, the cart list and
 * the badge count are shared by the adapters, the scanner callback and the cart screen's
 * callbacks, and all of them work on the same Product objects. onCreateView wires the views and
 * preselects the first business, then onViewCreated starts the product and cash register loads.
 * The adapters, the selected category and the cash register lists exist only after those loads
 * succeed.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CashRegister;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.EcommerceProductGridAdapter;
import es.ellarix.gymup.ui.adapter.EcommerceProductListAdapter;
import es.ellarix.gymup.ui.adapter.EcommerceProductListAdapterItem;
import es.ellarix.gymup.ui.adapter.OnProductSelectorListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseFragment, which supplies showProgressDialog and the onBackPressed hook that is
 * overridden at the end of this class.
 */
public class EcommerceFragment extends BaseFragment {

    /**
     * Holds the same Product instances as the catalog lists, so a quantity changed on a product
     * shows up in the grid, the list and the cart at once. The field is final and is only cleared,
     * never replaced, so the list handed to CartFragment stays the one this screen keeps updating.
     */
    private final List<Product> mCartProducts = new ArrayList<>();
    /**
     * Camera scanner tied to mScannerView. It is configured again on each startPreview call and
     * its resources are released in onPause.
     */
    private CodeScanner mCodeScanner;
    private CodeScannerView mScannerView;
    private ViewGroup mVgScanner;
    private RecyclerView mRvProductsGrid;
    private RecyclerView mRvProductsList;
    private View mEmptyView;
    private EcommerceProductListAdapter mListAdapter;
    private EcommerceProductGridAdapter mGridAdapter;

    private EditText mEtFilter;
    private TextView mTvSearch;
    private TextView mTvClear;
    private TextView mTvHide;
    private TextView mTvCategory;
    private TextView mTvCategoryArrow;
    private ViewGroup mVgFilter;

    private ViewGroup mVgCategorySelector;
    private ViewGroup mVgCategorySelectorOptions;
    private ViewGroup mVgCategorySelectorOptionsContainer;
    private ScrollView mSvCategorySelectorOptions;

    private CustomButton mBtSearchProduct;
    private CustomButton mBtBusinessSelector;
    private CustomButton mBtScanProduct;
    private CustomButton mBtScanOrder;
    private CustomButton mBtAddExtraProduct;

    private CustomButton mBtGrid;
    private CustomButton mBtList;
    private CustomButton mBtCart;
    private TextView mTvBadge;
    private TextView mTvBusinessName;
    private TextView mTvCashRegisterName;
    private ViewGroup mVgCashRegisterSelector;
    private TextView mTvCashRegisterArrow;
    private ViewGroup mVgCashRegisterContainer;

    /**
     * Set to the first stored business in onCreateView and replaced by the business selector. Its
     * id scopes the product, cash register and order requests.
     */
    private Business mSelectedBusiness;
    private ProductCategory mSelectedCategory;
    private List<Business> businesses;
    private List<CashRegister> mOpenedCashRegisters;
    private List<CashRegister> mClosedCashRegisters;
    /**
     * Stays null until a cash register response carries an "assigned" object. While it is null,
     * the cart buttons and order scanning only show the not-assigned dialog.
     */
    private CashRegister mAssignedCashRegister;


    /**
     * Set to true by applyFilter and back to false by the no-argument setCategoryAdapterListItems.
     * It chooses between filteredCategories and mCategories when list rows are rebuilt and when
     * the empty view is checked.
     */
    boolean mFilterEnabled = false;
    /**
     * The category tree as parsed from the last successful product load. It is the source for the
     * list view and for filtering.
     */
    private List<ProductCategory> mCategories = new ArrayList<>();
    /**
     * mCategories with a synthetic "all categories" entry at index 0. It feeds only the grid's
     * category dropdown.
     */
    private List<ProductCategory> mCategoriesGrid = new ArrayList<>();
    /**
     * The flattened rows last built for the list adapter, replaced on every rebuild.
     */
    private List<EcommerceProductListAdapterItem> mCategoriesAdapterItems = new ArrayList<>();
    /**
     * The flat product list the grid shows. It is rebuilt from the selected category's direct
     * products plus its subcategories' products, and scanned barcodes are matched against it.
     */
    private List<Product> mProducts = new ArrayList<>();
    /**
     * Null until the first applyFilter call. It is read only while mFilterEnabled is true.
     */
    private List<ProductCategory> filteredCategories;
    /**
     * Number shown on the cart badge, kept in step by the catalog and cart callbacks and reset
     * when the cart is emptied.
     */
    private int mQuantity = 0;
    /**
     * Last text submitted through the keyboard search action, compared accent- and
     * case-insensitively by applyFilter.
     */
    private String mTextFilter = "";

    /**
     * Set by the scan button that opened the scanner and read by the decode callback to decide
     * whether the code is a product barcode or an order reference.
     */
    private ScanItemMode scanMode = ScanItemMode.PRODUCT;
    private SharedPreferences sharedPreferences;

    public static EcommerceFragment newInstance() {
        return new EcommerceFragment();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex removes the
     * marks, and the result is lowercased. For example "Café" becomes "cafe", so a search for
     * "CAFE" matches it once both sides pass through here.
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s.toLowerCase();
    }

    /**
     * Collapses both dropdowns and hides the activity toolbar so the scanner overlay has the
     * screen. It then configures QR, EAN-13, EAN-8 and UPC/EAN extension formats on the back
     * camera with single-scan mode and safe autofocus, and shows the overlay before starting the
     * camera.
     */
    private void startPreview() {
        collapseCashRegisterSelector();
        collapseCategorySelector();
        ((MainActivity) getActivity()).setShowToolbar(false);
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_EAN_EXTENSION));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        mVgScanner.setVisibility(View.VISIBLE);
        mCodeScanner.startPreview();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_ecommerce, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        mEmptyView = view.findViewById(R.id.la_ecommerce_no_products);
        ((TextView) view.findViewById(R.id.tv_ecommerce_store)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        // The cash register dropdown starts collapsed and opens only through the selector row.
        mVgCashRegisterContainer = view.findViewById(R.id.la_ecommerce_cash_register_container);
        mVgCashRegisterContainer.setVisibility(View.GONE);

        mTvSearch = view.findViewById(R.id.tv_ecommerce_search);
        mTvClear = view.findViewById(R.id.bt_ecommerce_clear);
        mTvHide = view.findViewById(R.id.bt_ecommerce_hide_filter);
        mEtFilter = view.findViewById(R.id.et_ecommerce_filter);
        mVgFilter = view.findViewById(R.id.la_ecommerce_seach);

        mTvSearch.setOnClickListener(v -> {

        });

        // mSelectedCategory and both adapters exist only after the first successful product load;
        // before it only the text is cleared.
        mTvClear.setOnClickListener(v -> {
            // Clearing the text also fires the TextWatcher, which would switch the search and
            // clear icons anyway. The explicit visibility calls keep the icons right even before
            // that.
            mEtFilter.setText("");
            mTvSearch.setVisibility(View.VISIBLE);
            mTvClear.setVisibility(View.GONE);
            if (mGridAdapter == null) {
                return;
            }
            // Rebuilds the grid list with the same rule the category rows use: the selected
            // category's own products followed by each direct subcategory's products.
            mProducts = new ArrayList<>(mSelectedCategory.products);
            for (ProductCategory cat : mSelectedCategory.subcategories) {
                mProducts.addAll(cat.products);
            }
            mGridAdapter.setList(mProducts);
            // The no-argument overload resets mFilterEnabled, so the list goes back to the full
            // category tree.
            mListAdapter.setList(setCategoryAdapterListItems());
            checkEmptyViewVisibility();
            hideKeyboard();

        });

        // Drops the filter and restores the unfiltered grid and list, then fades the filter bar
        // out over 300 ms. The bar is set to GONE only when the animation ends, so it stays
        // visible while it fades.
        mTvHide.setOnClickListener(v -> {
            mTextFilter = "";
            mProducts = new ArrayList<>(mSelectedCategory.products);
            for (ProductCategory cat : mSelectedCategory.subcategories) {
                mProducts.addAll(cat.products);
            }
            mGridAdapter.setList(mProducts);
            mListAdapter.setList(setCategoryAdapterListItems());
            checkEmptyViewVisibility();
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mVgFilter.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mVgFilter.startAnimation(alphaAnimation);
            hideKeyboard();
        });

        // Only switches between the search icon and the clear button as text appears or
        // disappears. Filtering does not run per keystroke, only on the keyboard search action.
        mEtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                if (text.length() >= 1) {
                    mTvSearch.setVisibility(View.GONE);
                    mTvClear.setVisibility(View.VISIBLE);
                } else {
                    mTvSearch.setVisibility(View.VISIBLE);
                    mTvClear.setVisibility(View.GONE);
                }

            }
        });

        // Handles only IME_ACTION_SEARCH and returns true to consume it. Non-empty text is stored
        // and applied once adapters exist. Empty text just resets mTextFilter and leaves the lists
        // as they are, since restoring them is the clear and hide buttons' job.
        mEtFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Editable text = mEtFilter.getText();
                if (text.length() >= 1) {
                    mTextFilter = text.toString();
                    if (mGridAdapter != null) {
                        applyFilter();
                    }
                } else {
                    mTextFilter = "";
                }
                checkEmptyViewVisibility();
                return true;
            }
            return false;
        });

        // The cancel icon on the scanner overlay closes the camera and brings the toolbar back.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            stopPreview();
        });

        mScannerView = view.findViewById(R.id.scanner_view);
        // The decode callback may run off the main thread, so both handlers it calls hop to the UI
        // thread before they touch views or play sounds.
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                String code = result.getText();
                // Any code decoded while scanMode is not PRODUCT is treated as an order reference.
                if (scanMode == ScanItemMode.PRODUCT) {
                    searchProduct(code);
                } else {
                    searchOrder(code);
                }
            }
        });

        // The scanner overlay stays hidden until startPreview shows it.
        mVgScanner = view.findViewById(R.id.la_qr_reader_scanner);
        mVgScanner.setVisibility(View.GONE);

        mRvProductsGrid = view.findViewById(R.id.rv_ecommerce_products_grid);
        // Two columns, with separate drawables for the vertical and horizontal dividers between
        // grid cells.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        mRvProductsGrid.setLayoutManager(mLayoutManager);
        mRvProductsGrid.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.grid_divider));
        mRvProductsGrid.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL_LIST, R.drawable.grid_divider_hor));
        // Sizes change on every category change and filter, so fixed size is off. Nested scrolling
        // is off because the list scrolls inside the fragment's layout, and twelve off-screen rows
        // are kept bound.
        mRvProductsGrid.setHasFixedSize(false);
        mRvProductsGrid.setNestedScrollingEnabled(false);
        mRvProductsGrid.setItemViewCacheSize(12);

        mRvProductsList = view.findViewById(R.id.rv_ecommerce_products_list);
        mRvProductsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRvProductsList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.list_divider));
        mRvProductsList.setHasFixedSize(false);
        mRvProductsList.setNestedScrollingEnabled(false);
        mRvProductsList.setItemViewCacheSize(12);

        mVgCategorySelector = view.findViewById(R.id.la_ecommerce_category_selector);
        mVgCategorySelectorOptions = view.findViewById(R.id.la_ecommerce_category_options);
        mVgCategorySelectorOptionsContainer = view.findViewById(R.id.la_ecommerce_category_options_container);
        mSvCategorySelectorOptions = view.findViewById(R.id.sv_ecommerce_category_options);
        mTvCategory = view.findViewById(R.id.tv_ecommerce_category);
        mTvCategoryArrow = view.findViewById(R.id.tv_ecommerce_category_arrow);
        // Toggles the category dropdown based on its current visibility and hides the keyboard
        // first, so the options are not covered.
        mVgCategorySelector.setOnClickListener(v -> {
            hideKeyboard();
            if (mVgCategorySelectorOptions.getVisibility() == View.GONE) {
                uncollapseCategorySelector();
            } else {
                collapseCategorySelector();
            }
        });

        mBtSearchProduct = view.findViewById(R.id.bt_ecommerce_product_search);
        // Shows the filter bar with a 300 ms fade-in. The view is made VISIBLE before the
        // animation starts, since an animation on a GONE view would not be seen.
        mBtSearchProduct.setOnClickListener(v -> {
            collapseCashRegisterSelector();
            collapseCategorySelector();
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(300);
            mVgFilter.setVisibility(View.VISIBLE);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mVgFilter.startAnimation(alphaAnimation);
        });

        mBtBusinessSelector = view.findViewById(R.id.bt_ecommerce_business_selector);
        mBtBusinessSelector.setOnClickListener(v -> showBusinessSelectorFragment());
        mBtScanOrder = view.findViewById(R.id.bt_ecommerce_scan_order);
        mBtAddExtraProduct = view.findViewById(R.id.bt_ecommerce_add_extra_product);
        // Passing true lets the cart screen open even when the cart is empty, for adding an extra
        // line.
        mBtAddExtraProduct.setOnClickListener(v -> showCartFragment(true));
        mBtScanProduct = view.findViewById(R.id.bt_ecommerce_scan_product);
        // Product scanning needs no cash register, unlike order scanning below.
        mBtScanProduct.setOnClickListener(v -> {
            scanMode = ScanItemMode.PRODUCT;
            startPreview();
        });
        // Order scanning needs an assigned cash register before the camera opens.
        mBtScanOrder.setOnClickListener(v -> {
            if (mAssignedCashRegister == null) {
                showNotAssignedCashRegisterDialog();
            } else {
                scanMode = ScanItemMode.ORDER;
                startPreview();
            }
        });
        mBtGrid = view.findViewById(R.id.bt_ecommerce_grid);
        mBtList = view.findViewById(R.id.bt_ecommerce_list);

        mBtCart = view.findViewById(R.id.bt_ecommerce_cart);

        // The badge starts hidden, since updateBadge shows it only for a positive count, and it is
        // tinted with the principal color.
        mTvBadge = view.findViewById(R.id.tv_item_ecommerce_badge);
        mTvBadge.setVisibility(View.GONE);
        mTvBadge.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));

        mBtGrid.setOnClickListener(v -> setGridMode());
        mBtList.setOnClickListener(v -> setListMode());

        mBtCart.setOnClickListener(v -> showCartFragment(false));

        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtSearchProduct);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtBusinessSelector);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtScanProduct);
        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtAddExtraProduct);

        // Requires at least one stored business, because index 0 is read at once. The first
        // business is marked selected so the selector dialog can highlight it.
        businesses = SharedPreferencesHelper.eCommerceBusinesses();
        businesses.get(0).selected = true;

        // The business selector button appears only when there are two or more businesses to
        // choose between.
        view.findViewById(R.id.bt_ecommerce_business_selector).setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);
        mSelectedBusiness = businesses.get(0);
        mTvBusinessName = view.findViewById(R.id.tv_ecommerce_business_name);
        mTvBusinessName.setText(mSelectedBusiness.name);

        mTvCashRegisterName = view.findViewById(R.id.tv_ecommerce_cash_register);
        mVgCashRegisterSelector = view.findViewById(R.id.la_ecommerce_cash_register_selector);
        mTvCashRegisterArrow = view.findViewById(R.id.tv_ecommerce_cash_register_arrow);
        // Opens or closes the cash register dropdown depending on whether its container is
        // showing.
        mVgCashRegisterSelector.setOnClickListener(v -> {
            if (mVgCashRegisterContainer.getVisibility() == View.VISIBLE) {
                collapseCashRegisterSelector();
            } else {
                uncollapseCashRegisterSelector();
            }
        });

        // mListAdapter is still null here. searchProducts later sets the real adapter on the list
        // directly, and the empty view shows until then.
        setListMode();
        return view;
    }

    /**
     * Opens the cart only when a cash register is assigned, and only when the cart has items or
     * the caller allows an empty cart. Otherwise a tap with an empty cart does nothing. The shared
     * mCartProducts list goes to CartFragment, so edits there change the same Product objects
     * shown here.
     */
    public void showCartFragment(boolean disabledEmptyCart) {
        if (mAssignedCashRegister == null) {
            showNotAssignedCashRegisterDialog();
            return;
        }
        if (disabledEmptyCart || mCartProducts.size() != 0) {
            this.hideKeyboard();
            CartFragment cartFragment = CartFragment.newInstance(null, mSelectedBusiness.id, mCartProducts, mAssignedCashRegister, disabledEmptyCart, new CartFragment.CartFragmentListener() {
                @Override
                public void onOrderPlaced() {
                    // Each product's quantity is zeroed before the list is cleared, because the
                    // catalog adapters display product.quantity on these same objects. The catalog
                    // is then reloaded from the server.
                    for (Product product : mCartProducts) {
                        product.quantity = 0;
                    }
                    mCartProducts.clear();
                    mQuantity = 0;
                    mEtFilter.setText("");
                    updateBadge();
                    searchProducts();
                }

                @Override
                public void onProductChanged(Product product) {
                    // Drops the product once it reaches zero units, then recounts the badge from
                    // the cart. Only products with a positive id count. For example, id 5 with 2
                    // units, id 7 with 1 unit and a line with a null id and 3 units give a badge
                    // of 3.
                    mGridAdapter.notifyDataSetChanged();
                    mListAdapter.notifyDataSetChanged();
                    if (product.quantity == 0) {
                        mCartProducts.remove(product);
                    }
                    mQuantity = 0;
                    for (Product p : mCartProducts) {
                        if (p.id != null && p.id > 0) {
                            mQuantity += p.quantity;
                        }
                    }
                    updateBadge();
                }

                @Override
                public void onAddClick(Product product) {
                    // Recounts the badge from the whole cart instead of adding one, with the same
                    // positive-id rule as onProductChanged.
                    mGridAdapter.notifyDataSetChanged();
                    mListAdapter.notifyDataSetChanged();
                    mQuantity = 0;
                    for (Product p : mCartProducts) {
                        if (p.id != null && p.id > 0) {
                            mQuantity += p.quantity;
                        }
                    }
                    updateBadge();
                }


                @Override
                public void onRemoveClick(Product product) {
                    // Same remove-at-zero and full recount as onProductChanged, so the cart never
                    // keeps a product with zero units after a removal.
                    mGridAdapter.notifyDataSetChanged();
                    mListAdapter.notifyDataSetChanged();
                    if (product.quantity == 0) {
                        mCartProducts.remove(product);
                    }
                    mQuantity = 0;
                    for (Product p : mCartProducts) {
                        if (p.id != null && p.id > 0) {
                            mQuantity += p.quantity;
                        }
                    }
                    updateBadge();
                }

                @Override
                public void onItemSelected(Product product) {
                }
            });
            ((MainActivity) getActivity()).setFragment("cart", cartFragment, true);
        }
    }

    public void collapseCategorySelector() {
        // The arrow glyph comes from an HTML string resource, so it goes through Html.fromHtml.
        mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgCategorySelectorOptions.setVisibility(View.GONE);
    }

    /**
     * Opening one dropdown closes the other, so at most one is expanded at a time. The options
     * list is scrolled back to the top each time it opens.
     */
    public void uncollapseCategorySelector() {
        collapseCashRegisterSelector();
        mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mSvCategorySelectorOptions.scrollTo(0, 0);
        mVgCategorySelectorOptions.setVisibility(View.VISIBLE);
    }

    public void collapseCashRegisterSelector() {
        mTvCashRegisterArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgCashRegisterContainer.setVisibility(View.GONE);
    }

    /**
     * Mirror of uncollapseCategorySelector: it closes the category dropdown before expanding the
     * cash register list.
     */
    public void uncollapseCashRegisterSelector() {
        collapseCategorySelector();
        mTvCashRegisterArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgCashRegisterContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread, closes the camera and plays the confirmation sound. The barcode is
     * matched only after the sound finishes, and the player is released in that completion
     * listener. The search is linear over mProducts and the first product whose EAN equals the
     * code wins, so only products in the grid's currently selected category can be found.
     */
    private void searchProduct(String code) {
        try {
            getActivity().runOnUiThread(() -> mScannerView.post(() -> {
                stopPreview();
                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.access_positive);
                mp.setVolume(1, 1);
                mp.start();
                mp.setOnCompletionListener(mp1 -> {
                    mp1.release();
                    boolean productFound = false;
                    for (Product product : mProducts) {
                        if (code.equals(product.ean)) {
                            productFound = true;
                            // Each scan adds one unit to the product and one to the badge, whether
                            // or not the product was already in the cart.
                            product.quantity++;
                            mQuantity++;
                            updateBadge();
                            // A product joins the cart only on its first scan. Later scans just
                            // raise its quantity, and the toast says which case happened.
                            if (!mCartProducts.contains(product)) {
                                mCartProducts.add(product);
                                Toast.makeText(getContext(), "Producto añadido al carrito", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), "Unidad añadida al carrito", Toast.LENGTH_LONG).show();
                            }

                            mGridAdapter.notifyDataSetChanged();
                            mListAdapter.notifyDataSetChanged();
                            mVgScanner.setVisibility(View.GONE);
                            break;
                        }
                    }
                    // No product in mProducts had this EAN, so a non-cancelable error dialog is
                    // shown instead.
                    if (!productFound) {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.product_not_found)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }));
        } catch (Exception e) {
            getView().post(() -> Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Plays the confirmation sound and sends the lookup only after it finishes. The camera is
     * stopped later, by the response or failure callback of callOrderByReference.
     */
    private void searchOrder(String reference) {
        try {
            getActivity().runOnUiThread(() -> mScannerView.post(() -> {
                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.access_positive);
                mp.setVolume(1, 1);
                mp.start();
                mp.setOnCompletionListener(mp1 -> {
                    mp1.release();
                    callOrderByReference(reference);
                });
            }));
        } catch (Exception e) {
            getView().post(() -> Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show());
        }
    }


    /**
     * Looks the scanned reference up for the selected business. On success the parsed order opens
     * in a cart screen with no-op callbacks, so changes made there do not update this screen's
     * badge or adapters. On a failure response the message falls back to the generic not-found
     * text when the error object or its array is missing, because the null dereference lands in
     * the catch. Parse errors are ignored.
     */
    private void callOrderByReference(String reference) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidFinishOK(String result) {
                stopPreview();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        // The order view receives the shared mCartProducts and the assigned cash
                        // register, with false so it does not open as an empty extra-line cart.
                        CartFragment cartFragment = CartFragment.newInstance(JSONParser.parseCartOrder(json.optJSONObject("order")), mSelectedBusiness.id, mCartProducts, mAssignedCashRegister, false, new CartFragment.CartFragmentListener() {
                            @Override
                            public void onProductChanged(Product product) {

                            }

                            @Override
                            public void onAddClick(Product product) {

                            }

                            @Override
                            public void onRemoveClick(Product product) {

                            }

                            @Override
                            public void onItemSelected(Product product) {

                            }

                            @Override
                            public void onOrderPlaced() {

                            }
                        });
                        ((MainActivity) getActivity()).setFragment("cart", cartFragment, true);
                    } else {
                        String title = getString(R.string.error);
                        String message = getString(R.string.error_order_not_found);
                        try {
                            message = json.optJSONObject("error").optJSONArray("errors").optString(0);
                        } catch (Exception e1) {
                            // do nothing.
                        }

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
                    // do nothing.
                }
            }

            @Override
            public void requestDidStart() {

            }

            // Returns false, so this listener never cancels the request.
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String message) {
                // A transport failure still closes the scanner before showing the generic error
                // toast.
                stopPreview();
                Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show();
            }
        }).orderByReference(reference, mSelectedBusiness.id);
    }

    /**
     * Undoes startPreview: hides the keyboard, stops the camera, hides the overlay and shows the
     * toolbar again.
     */
    private void stopPreview() {
        hideKeyboard();
        mCodeScanner.stopPreview();
        mVgScanner.setVisibility(View.GONE);
        ((MainActivity) getActivity()).setShowToolbar(true);
    }

    /**
     * Produces two results. The grid gets matching products from mProducts, which is the selected
     * category only. The list gets a pruned copy of the whole tree in which a subcategory survives
     * only with matches and a category survives with direct matches or any surviving subcategory.
     * Product names are trimmed and both sides are accent-stripped, so "proteina" matches "
     * Proteína Whey".
     */
    private void applyFilter() {
        filteredCategories = new ArrayList<>();
        List<Product> auxProducts = new ArrayList<>();
        for (Product product : mProducts) {
            if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                auxProducts.add(product);
            }
        }
        for (ProductCategory category : mCategories) {
            // Copies carry only name and id plus the matching lists, not the originals' expanded
            // state, so every applyFilter starts the list from fresh category objects.
            ProductCategory catFiltered = new ProductCategory();
            catFiltered.name = category.name;
            catFiltered.id = category.id;
            for (ProductCategory sub : category.subcategories) {
                ProductCategory subFiltered = new ProductCategory();
                subFiltered.name = sub.name;
                subFiltered.id = sub.id;
                for (Product product : sub.products) {
                    if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                        subFiltered.products.add(product);
                    }
                }
                if (subFiltered.products.size() > 0) {
                    catFiltered.subcategories.add(subFiltered);
                }
            }
            for (Product product : category.products) {
                if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                    catFiltered.products.add(product);
                }
            }

            if (catFiltered.products.size() > 0 || catFiltered.subcategories.size() > 0) {
                filteredCategories.add(catFiltered);
            }
        }


        mGridAdapter.setList(auxProducts);
        // The flag is set before the rows are built, so later expand and collapse taps keep
        // working on filteredCategories.
        mFilterEnabled = true;
        mListAdapter.setList(setCategoryAdapterListItems(filteredCategories));
    }

    /**
     * Collapses both dropdowns and stops the camera, then shows a dialog that cannot be dismissed
     * by tapping outside. Picking a business empties the cart and zeroes each product's quantity,
     * drops the assigned cash register, and reloads the products and cash registers for that
     * business.
     */
    private void showBusinessSelectorFragment() {
        collapseCashRegisterSelector();
        collapseCategorySelector();
        mCodeScanner.stopPreview();
        BusinessSelectorFragment businessSelectorFragment = BusinessSelectorFragment.newInstance(new BusinessSelectorFragment.BusinessSelectorListener() {
            @Override
            public void onItemSelected(BusinessSelectorFragment fragment, Business business) {
                mSelectedBusiness = business;
                mTvBusinessName.setText(mSelectedBusiness.name);
                fragment.dismiss();
                for (Product product : mCartProducts) {
                    product.quantity = 0;
                }
                mCartProducts.clear();
                mQuantity = 0;
                updateBadge();
                mAssignedCashRegister = null;
                mTvCashRegisterName.setText(R.string.cash_register_not_asigned);
                searchProducts();
                requestCashRegisters();
            }

            @Override
            public void onClose(BusinessSelectorFragment fragment) {
                fragment.dismiss();
            }
        }, businesses);
        businessSelectorFragment.setCancelable(false);
        businessSelectorFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * The category dropdown is hidden in list mode because the list shows every category. The
     * dropdown's choice affects only the grid.
     */
    private void setListMode() {
        collapseCategorySelector();
        collapseCashRegisterSelector();
        mBtList.setSelected(true);
        mBtGrid.setSelected(false);
        mRvProductsList.setAdapter(mListAdapter);
        mRvProductsGrid.setVisibility(View.GONE);
        mRvProductsList.setVisibility(View.VISIBLE);
        mVgCategorySelector.setVisibility(View.GONE);
        checkEmptyViewVisibility();
    }

    /**
     * Shows the category dropdown, since the grid shows one category (or "all") at a time.
     */
    private void setGridMode() {
        mBtList.setSelected(false);
        mBtGrid.setSelected(true);
        mRvProductsGrid.setAdapter(mGridAdapter);
        mRvProductsGrid.setVisibility(View.VISIBLE);
        mRvProductsList.setVisibility(View.GONE);
        mVgCategorySelector.setVisibility(View.VISIBLE);
        checkEmptyViewVisibility();
    }

    /**
     * Both loads start here, after the views exist, because their callbacks bind results straight
     * into those views.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchProducts();
        requestCashRegisters();
    }

    /**
     * Shows a progress dialog and requests every product of the selected business. On success it
     * parses each element of the "products" array as a category and flattens each category's
     * direct and subcategory products into mProducts. It then builds the grid dropdown and creates
     * fresh adapters that share one listener. Parse errors are only printed, and a failed request
     * only hides the progress dialog.
     */
    public void searchProducts() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        JSONArray products = json.optJSONArray("products");
                        mProducts = new ArrayList<>();
                        mCategories = new ArrayList<>();
                        for (int i = 0; i < products.length(); i++) {
                            ProductCategory category = JSONParser.parseProductCategory(products.getJSONObject(i));
                            mCategories.add(category);
                        }
                        for (ProductCategory category : mCategories) {
                            mProducts.addAll(category.products);
                            for (ProductCategory cat : category.subcategories) {
                                mProducts.addAll(cat.products);
                            }
                        }

                        // The "all" entry has id 0 and its own copy of mProducts. It must be a
                        // copy: category taps clear mProducts in place, which would otherwise
                        // empty this entry too.
                        mCategoriesGrid = new ArrayList<>(mCategories);
                        ProductCategory all = new ProductCategory();
                        all.name = getString(R.string.all_the_categories);
                        all.id = 0L;
                        all.products = new ArrayList<>(mProducts);
                        mCategoriesGrid.add(0, all);
                        bindCategories();

                        OnProductSelectorListener listener = new OnProductSelectorListener() {
                            @Override
                            public void onDiscountClick(Product product) {

                            }

                            @Override
                            public void onItemSelected(Product product) {
                                // Reads the quantity as the adapter left it. At 1 the product
                                // joins the cart once and counts toward the badge if its id is
                                // positive. At 0 nothing was added, so the out-of-stock dialog is
                                // shown.
                                if (product.quantity == 1) {
                                    if (!mCartProducts.contains(product)) {
                                        mCartProducts.add(product);
                                        if (product.id != null && product.id > 0) {
                                            mQuantity++;
                                        }
                                        updateBadge();
                                    }
                                } else if (product.quantity == 0) {
                                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                            .setMessage(R.string.no_more_stock_error)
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
                            public void onAddClick(Product product) {
                                // Adds one unit to the badge for products with a positive id. Cart
                                // membership is left unchanged.
                                if (product.id != null && product.id > 0) {
                                    mQuantity++;
                                }
                                updateBadge();
                            }

                            @Override
                            public void onRemoveClick(Product product) {
                                // Removes the product from the cart when it hits zero, and takes
                                // one unit off the badge for positive-id products.
                                if (product.quantity == 0) {
                                    mCartProducts.remove(product);
                                }
                                if (product.id != null && product.id > 0) {
                                    mQuantity--;
                                }
                                updateBadge();
                            }

                            @Override
                            public void onCategoryClick(ProductCategory category) {
                                // Flips the expanded flag on the category object passed in and
                                // rebuilds the rows from the active tree. While filtered, that
                                // object is a copy, so the flag is lost on the next applyFilter.
                                category.uncollapsed = !category.uncollapsed;
                                mListAdapter.setList(setCategoryAdapterListItems(mFilterEnabled ? filteredCategories : mCategories));
                            }

                            @Override
                            public void onSubCategoryClick(ProductCategory category) {
                                category.uncollapsed = !category.uncollapsed;
                                mListAdapter.setList(setCategoryAdapterListItems(mFilterEnabled ? filteredCategories : mCategories));
                            }

                            @Override
                            public void onAddNewLineClick() {
                            }
                        };

                        // The grid adapter is created with mProducts itself, and the list adapter
                        // with rows from the full, unfiltered tree.
                        mGridAdapter = new EcommerceProductGridAdapter(mProducts, listener);
                        mRvProductsGrid.setAdapter(mGridAdapter);

                        mListAdapter = new EcommerceProductListAdapter(setCategoryAdapterListItems(), listener);
                        mRvProductsList.setAdapter(mListAdapter);

                        checkEmptyViewVisibility();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String message) {
                showProgressDialog(false);
            }
        });

        httpClient.allProducts(mSelectedBusiness.id);
    }


    private void updateBadge() {
        // Shows the count and hides the badge whenever it is zero or below.
        mTvBadge.setText(String.valueOf(mQuantity));
        mTvBadge.setVisibility(mQuantity > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the dropdown rows from mCategoriesGrid. Each row carries its category as a tag, and
     * the click handler reads the selection back from that tag. Each load resets the selection to
     * the "all" entry at index 0.
     */
    private void bindCategories() {
        mVgCategorySelectorOptionsContainer.removeAllViews();
        for (int i = 0; i < mCategoriesGrid.size(); i++) {
            ProductCategory category = mCategoriesGrid.get(i);
            ViewGroup vg = mVgCategorySelectorOptionsContainer;
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent so addView assigns the container's layout params.
            View view = inflater.inflate(R.layout.item_business, null, true);
            ((TextView) view.findViewById(R.id.tv_name)).setText(category.name);
            view.setTag(category);
            vg.addView(view);

            view.setOnClickListener(v -> {
                hideKeyboard();
                mSelectedCategory = (ProductCategory) v.getTag();
                mVgCategorySelectorOptions.setVisibility(View.GONE);
                mTvCategory.setText(mSelectedCategory.name.toUpperCase());
                mTvCategory.setTextColor(getResources().getColor(R.color.slate, null));
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // mProducts is refilled in place and only the grid is updated. The list view and
                // any active text filter are not reapplied, so the grid shows the category
                // unfiltered.
                mProducts.clear();
                mProducts.addAll(mSelectedCategory.products);
                for (ProductCategory cat : mSelectedCategory.subcategories) {
                    mProducts.addAll(cat.products);
                }

                mGridAdapter.setList(mProducts);
                checkEmptyViewVisibility();
            });
        }
        mSelectedCategory = mCategoriesGrid.get(0);
        mTvCategory.setText(mSelectedCategory.name.toUpperCase());
        mTvCategory.setTextColor(getResources().getColor(R.color.slate, null));
        mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
    }

    /**
     * Hides the soft keyboard through the input method manager with the fragment root's window
     * token, then through MainActivity's helper. It needs a live view and context.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        MainActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera only if the scanner overlay was open, because onPause released it.
        if (mCodeScanner != null && mVgScanner != null && mVgScanner.getVisibility() == View.VISIBLE) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    public void onPause() {
        // Releases the camera before the fragment pauses so other apps can use it.
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown can happen after the view or context is gone, so any exception from hiding the
        // keyboard is swallowed.
        try {
            hideKeyboard();
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Grid mode checks the products the grid shows and list mode checks the category tree shown,
     * filtered while a filter is applied.
     */
    private void checkEmptyViewVisibility() {
        if (mRvProductsGrid.getVisibility() == View.VISIBLE) {
            // In grid mode the empty view also shows before the first load, while no grid adapter
            // exists.
            mEmptyView.setVisibility(mGridAdapter != null && mGridAdapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        } else {
            // List mode counts categories, not products. Before any load mCategories is an empty
            // list, so the empty view shows.
            mEmptyView.setVisibility((mFilterEnabled ? filteredCategories : mCategories).size() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Resets the filter flag and builds rows from the full tree. Callers use it to leave filtered
     * mode.
     */
    public List<EcommerceProductListAdapterItem> setCategoryAdapterListItems() {
        mFilterEnabled = false;
        return setCategoryAdapterListItems(mCategories);
    }

    // Item types: 0 = category, 1 = subcategory, 2 = product
    public List<EcommerceProductListAdapterItem> setCategoryAdapterListItems(List<ProductCategory> categories) {
        // Flattens the tree into rows. Each category comes first, and if it is expanded, either
        // its subcategories follow (with their products under the expanded ones) or, when it has
        // none, its direct products follow. A category with subcategories lists no direct products
        // here. For example, expanded A with expanded S1 (p1, p2) and collapsed S2 gives A, S1,
        // p1, p2, S2.
        mCategoriesAdapterItems = new ArrayList<>();
        for (ProductCategory cat : categories) {
            EcommerceProductListAdapterItem itemCat = new EcommerceProductListAdapterItem(EcommerceProductListAdapterItem.TYPE_CATEGORY, cat, null, null);
            mCategoriesAdapterItems.add(itemCat);
            if (cat.uncollapsed) {
                if (cat.subcategories.size() > 0) {
                    for (ProductCategory subCat : cat.subcategories) {
                        EcommerceProductListAdapterItem itemSubCat = new EcommerceProductListAdapterItem(EcommerceProductListAdapterItem.TYPE_SUBCATEGORY, null, subCat, null);
                        mCategoriesAdapterItems.add(itemSubCat);
                        if (subCat.uncollapsed) {
                            for (Product product : subCat.products) {
                                EcommerceProductListAdapterItem itemProduct = new EcommerceProductListAdapterItem(EcommerceProductListAdapterItem.TYPE_PRODUCT, null, null, product);
                                mCategoriesAdapterItems.add(itemProduct);
                            }
                        }
                    }
                } else {
                    for (Product product : cat.products) {
                        EcommerceProductListAdapterItem itemProduct = new EcommerceProductListAdapterItem(EcommerceProductListAdapterItem.TYPE_PRODUCT, null, null, product);
                        mCategoriesAdapterItems.add(itemProduct);
                    }
                }
            }
        }
        // The list is also kept in mCategoriesAdapterItems and replaced on every call.
        return mCategoriesAdapterItems;
    }

    /**
     * Fetches the opened and closed cash registers for the selected business without a progress
     * dialog. Both lists are reset before the success check, and missing arrays count as empty.
     * The assigned register is replaced only when the response carries one, which is why a
     * business switch sets it to null first. Failures and parse errors are ignored.
     */
    private void requestCashRegisters() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    mOpenedCashRegisters = new ArrayList<>();
                    mClosedCashRegisters = new ArrayList<>();
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        JSONArray openedCRs = json.optJSONArray("opened");
                        for (int i = 0; openedCRs != null && i < openedCRs.length(); i++) {
                            CashRegister cashRegister = JSONParser.parseCashRegister(openedCRs.optJSONObject(i));
                            mOpenedCashRegisters.add(cashRegister);
                        }

                        JSONArray closedCRs = json.optJSONArray("closed");
                        for (int i = 0; closedCRs != null && i < closedCRs.length(); i++) {
                            CashRegister cashRegister = JSONParser.parseCashRegister(closedCRs.optJSONObject(i));
                            mClosedCashRegisters.add(cashRegister);
                        }

                        if (json.optJSONObject("assigned") != null) {
                            mAssignedCashRegister = JSONParser.parseCashRegister(json.optJSONObject("assigned"));
                        }
                        bindCashRegisters();
                    }
                } catch (Exception e) {
                    // do nothing.
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String message) {
                // do nothing.
            }
        });
        httpClient.cashRegisters(mSelectedBusiness.id);
    }

    /**
     * Sends the assignment and shows a progress dialog. The response has the same shape as the
     * listing, so the same parse and rebind run and the new assignment is highlighted in the
     * dropdown.
     */
    private void assignCashRegister(long cashRegisterId) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    showProgressDialog(false);
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        mOpenedCashRegisters = new ArrayList<>();
                        mClosedCashRegisters = new ArrayList<>();

                        JSONArray openedCRs = json.optJSONArray("opened");
                        for (int i = 0; openedCRs != null && i < openedCRs.length(); i++) {
                            CashRegister cashRegister = JSONParser.parseCashRegister(openedCRs.optJSONObject(i));
                            mOpenedCashRegisters.add(cashRegister);
                        }

                        JSONArray closedCRs = json.optJSONArray("closed");
                        for (int i = 0; closedCRs != null && i < closedCRs.length(); i++) {
                            CashRegister cashRegister = JSONParser.parseCashRegister(closedCRs.optJSONObject(i));
                            mClosedCashRegisters.add(cashRegister);
                        }

                        if (json.optJSONObject("assigned") != null) {
                            mAssignedCashRegister = JSONParser.parseCashRegister(json.optJSONObject("assigned"));
                        }

                        bindCashRegisters();
                    }
                } catch (Exception e) {
                    // do nothing.
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String message) {
                showProgressDialog(false);
            }
        });
        httpClient.asignCashRegister(cashRegisterId);
    }


    /**
     * Rebuilds the dropdown: opened registers, then a separator, then closed ones. Each row asks
     * for confirmation and then calls assignCashRegister. Closed rows use the open-and-assign
     * wording but make the same call. The separator is added even when either list is empty.
     */
    private void bindCashRegisters() {
        mVgCashRegisterContainer.removeAllViews();
        for (CashRegister cr : mOpenedCashRegisters) {

            View view = getLayoutInflater().inflate(R.layout.item_cash_register_selector, null, true);
            TextView tvName = view.findViewById(R.id.tv_name);
            TextView tvState = view.findViewById(R.id.tv_state);
            tvName.setText(cr.name);
            tvState.setText(R.string.opened_cash_register);

            mVgCashRegisterContainer.addView(view);

            // The assigned register is found by id and drawn with the principal color background
            // and white text.
            if (mAssignedCashRegister != null && cr.id == mAssignedCashRegister.id) {
                view.findViewById(R.id.v_bg).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
                tvName.setTextColor(getContext().getColor(R.color.white));
                tvState.setTextColor(getContext().getColor(R.color.white));
            }

            view.setOnClickListener(v -> {
                // The register's name is formatted into the subtitle and highlighted within it.
                SpannableString message = ContextResourceHelper.getSpannableString(getContext(), String.format(getString(R.string.assign_cash_register_subtitle), cr.name), cr.name);
                ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // The dropdown is collapsed before the request, so it is closed when the
                        // progress dialog appears.
                        collapseCashRegisterSelector();
                        dialog.dismiss();
                        assignCashRegister(cr.id);
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.assign_cash_register_title), message,
                        new SpannableString(getString(R.string.assign_cash_register_subtitle2)),
                        getString(R.string.yes), getString(R.string.no),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()))
                        .show(getParentFragmentManager(), "dialog");
            });
        }

        View separatorView = getLayoutInflater().inflate(R.layout.item_cash_register_seperator, null, true);
        separatorView.findViewById(R.id.v_item_separator_central).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mVgCashRegisterContainer.addView(separatorView);

        for (CashRegister cr : mClosedCashRegisters) {
            View view = getLayoutInflater().inflate(R.layout.item_cash_register_selector, null, true);
            TextView tvName = view.findViewById(R.id.tv_name);
            TextView tvState = view.findViewById(R.id.tv_state);
            tvName.setText(cr.name);
            tvState.setText(R.string.closed_cash_register);

            mVgCashRegisterContainer.addView(view);

            view.setOnClickListener(v -> {
                SpannableString message = ContextResourceHelper.getSpannableString(getContext(), String.format(getString(R.string.open_and_assign_cash_register_subtitle), cr.name), cr.name);
                ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        collapseCashRegisterSelector();
                        dialog.dismiss();
                        assignCashRegister(cr.id);

                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.open_and_assign_cash_register_title), message,
                        new SpannableString(getString(R.string.open_and_assign_cash_register_subtitle2)),
                        getString(R.string.yes), getString(R.string.no),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()))
                        .show(getParentFragmentManager(), "dialog");
            });
        }

        // The label changes only when a register is assigned. Otherwise it keeps the not-assigned
        // text set at a business switch, or the layout's default text.
        if (mAssignedCashRegister != null) {
            SpannableString message = ContextResourceHelper.getSpannableString(getContext(), mAssignedCashRegister.name.toUpperCase(), mAssignedCashRegister.name.toUpperCase());
            mTvCashRegisterName.setText(message);
            mTvCashRegisterName.setTextColor(getContext().getColor(R.color.slate));

        }
    }

    /**
     * Explains that a cash register must be assigned. Both buttons only dismiss the dialog.
     */
    private void showNotAssignedCashRegisterDialog() {
        MessageDialog.newInstance(new MessageDialog.MessageDialogListener() {
            @Override
            public void onOkClick(MessageDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        }, R.string.cash_register_not_asigned, R.string.cash_register_not_assigned_message, R.string.cash_register_not_assigned_message2, R.string.ok,
                ContextResourceHelper.getPrincipalColor(getContext()),
                ContextResourceHelper.getPrincipalColor(getContext()))
                .show(getParentFragmentManager(), "dialog");
    }

    /**
     * The back key leaves this screen unchanged.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * Chooses which lookup a decoded code feeds: a local EAN match against the catalog, or a
     * server order lookup.
     */
    private enum ScanItemMode {
        PRODUCT,
        ORDER
    }
}
