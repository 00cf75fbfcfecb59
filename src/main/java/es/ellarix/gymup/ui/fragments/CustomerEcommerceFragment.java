/*
 * Runs a customer store screen that loads a business's catalogue over HTTP and shows it two ways:
 * as a collapsible category list, or as a two-column grid narrowed by a category dropdown. Users
 * can search by name, add products by tapping or by scanning a barcode, and open a cart.
 * searchProducts fills mCategories and the flat mProducts, prepends an "all" entry to
 * mCategoriesGrid, then builds both adapters around one shared selection listener. Cart state is
 * held in mCartProducts and in each Product's quantity, while mQuantity is the unit total that
 * updateBadge renders. Both adapters stay null until the first successful load, so the clear and
 * search handlers check for that first.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.CustomerEcommerceProductListAdapter;
import es.ellarix.gymup.ui.adapter.EcommerceProductGridAdapter;
import es.ellarix.gymup.ui.adapter.EcommerceProductListAdapterItem;
import es.ellarix.gymup.ui.adapter.OnProductSelectorListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerEcommerceFragment extends BaseFragment {

    /**
     * Read in onCreateView and used without a null check: its name is shown at once, and its id
     * keys the product request and the cart.
     */
    private Business mSelectedBusiness;
    private RecyclerView mRvCartGrid;
    /**
     * Top-level categories from the last successful response, each holding its own products and
     * subcategories; searchProducts replaces it with a new list rather than clearing it.
     */
    private List<ProductCategory> mCategories = new ArrayList<>();
    /**
     * The same categories with a synthetic "all" category (id 0) at index 0 that holds every
     * product; the dropdown options are built from this list.
     */
    private List<ProductCategory> mCategoriesGrid = new ArrayList<>();
    /**
     * Flat product list behind the grid, the name filter and the barcode lookup. After a dropdown
     * choice it holds only that category's products, so filtering and scanning then see only that
     * subset.
     */
    private List<Product> mProducts = new ArrayList<>();
    private EcommerceProductGridAdapter mGridAdapter;
    private RecyclerView mRvCartList;
    private CustomerEcommerceProductListAdapter mListAdapter;
    private CustomButton mBtCommand;
    private CustomButton mBtGrid;
    private CustomButton mBtList;
    private CustomButton mBtCart;
    private CustomButton mBtScanProduct;

    //adapter items
    private List<EcommerceProductListAdapterItem> mCategoriesAdapterItems;
    private TextView mTvSearch;

    private ViewGroup mVgCategorySelector;
    private ViewGroup mVgCategorySelectorOptions;
    /**
     * Null until bindCategories runs. bindCategories runs before mGridAdapter is created, so the
     * clear handler's adapter check also guarantees this is set.
     */
    private ProductCategory mSelectedCategory;
    private TextView mTvCategory;
    private TextView mTvCategoryArrow;
    private TextView mTvBadge;
    /**
     * Total units in the cart. Tap handlers change it by one per call, while the cart callbacks
     * recompute it from mCartProducts.
     */
    private int mQuantity = 0;
    private SharedPreferences sharedPreferences;
    /**
     * Last submitted search text; it changes only on the keyboard search action, not while typing.
     */
    private String mTextFilter = "";
    private ViewGroup mVgFilter;
    private EditText mEtFilter;
    /**
     * Chooses whether list rebuilds and the empty check read filteredCategories or mCategories.
     * applyFilter sets it, and the no-argument setCategoryAdapterListItems resets it.
     */
    private boolean mFilterEnabled = false;
    private TextView mTvClear;
    private View mEmptyView;
    private ViewGroup mVgScanner;
    private CodeScannerView mScannerView;
    private CodeScanner mCodeScanner;
    /**
     * Holds the same Product objects as the catalogue, so quantity changes made in either place
     * show up in both adapters and in the cart screen.
     */
    private final List<Product> mCartProducts = new ArrayList<>();
    /**
     * Null until applyFilter first runs, and read only while mFilterEnabled is true, which
     * applyFilter sets after assigning it.
     */
    private List<ProductCategory> filteredCategories;

    public static CustomerEcommerceFragment newInstance() {
        return new CustomerEcommerceFragment();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex drops the
     * marks, and the result is lowercased, so "Proteína" becomes "proteina". Both sides of the
     * filter pass through here, which makes matching accent- and case-insensitive.
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        s = s.toLowerCase();
        return s;
    }

    /**
     * Hides the toolbar, reconfigures the scanner for QR, EAN-13, EAN-8 and UPC/EAN extension
     * codes from the back camera in single-scan mode, then shows the overlay and starts the
     * camera. stopPreview undoes each of these steps.
     */
    private void startPreview() {
        ((MainActivity) getActivity()).setShowToolbar(false);
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_EAN_EXTENSION));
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
        View v = inflater.inflate(R.layout.fragment_customer_ecommerce, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        mEmptyView = v.findViewById(R.id.la_ecommerce_no_products);

        ((TextView) v.findViewById(R.id.tv_ecommerce_store)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mBtCommand = v.findViewById(R.id.bt_ecommerce_command);
        // Stays disabled until updateBadge sees at least one unit in the cart.
        mBtCommand.setEnabled(false);
        mBtCommand.setOnClickListener(v1 -> goToCart());
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCommand);
        mTvSearch = v.findViewById(R.id.tv_ecommerce_search);
        mTvClear = v.findViewById(R.id.bt_ecommerce_clear);
        mEtFilter = v.findViewById(R.id.et_ecommerce_filter);
        mVgFilter = v.findViewById(R.id.la_ecommerce_seach);
        mTvSearch.setOnClickListener(view -> {
        });
        // Empties the field and restores the grid to the selected category's own and subcategory
        // products. It also rebuilds the list from the unfiltered tree, which resets
        // mFilterEnabled.
        mTvClear.setOnClickListener(view -> {
            mEtFilter.setText("");
            mTvSearch.setVisibility(View.VISIBLE);
            mTvClear.setVisibility(View.GONE);
            // Before the first load there is nothing to restore, so only the search and clear
            // controls are toggled.
            if (mGridAdapter == null) {
                return;
            }
            mProducts = new ArrayList<>(mSelectedCategory.products);
            for (ProductCategory subcategory : mSelectedCategory.subcategories) {
                mProducts.addAll(subcategory.products);
            }
            mGridAdapter.setList(mProducts);
            mListAdapter.setList(setCategoryAdapterListItems());
            checkEmptyViewVisibility();
        });
        // Only swaps the search label for the clear button while the field has text; filtering
        // itself waits for the search action.
        mEtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 1) {
                    mTvSearch.setVisibility(View.GONE);
                    mTvClear.setVisibility(View.VISIBLE);
                } else {
                    mTvSearch.setVisibility(View.VISIBLE);
                    mTvClear.setVisibility(View.GONE);
                }
            }
        });

        // Filtering runs only on the keyboard search action. An empty submission just clears
        // mTextFilter and leaves the lists as they are; the clear button restores them.
        mEtFilter.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Editable editable = mEtFilter.getText();
                if (editable.length() >= 1) {
                    mTextFilter = editable.toString();
                    if (mGridAdapter != null) {
                        applyFilter();
                    }
                } else {
                    mTextFilter = "";
                }
                checkEmptyViewVisibility();
                // Returning true consumes the search action; any other action returns false and
                // falls through to default handling.
                return true;
            }
            return false;
        });

        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> stopPreview());

        mScannerView = v.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        // Each decoded code goes to bindEan, which moves the work onto the UI thread before
        // touching views or lists.
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                bindEan(result.getText());
            }
        });

        // The overlay starts hidden; onResume restarts the camera only while it is visible.
        mVgScanner = v.findViewById(R.id.la_qr_reader_scanner);
        mVgScanner.setVisibility(View.GONE);

        mRvCartGrid = (RecyclerView) v.findViewById(R.id.rv_ecommerce_products_grid);
        mRvCartGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRvCartGrid.addItemDecoration(new DividerItemDecoration(getContext(), 1, R.drawable.grid_divider));
        mRvCartGrid.addItemDecoration(new DividerItemDecoration(getContext(), 0, R.drawable.grid_divider_hor));
        mRvCartGrid.setHasFixedSize(false);
        mRvCartGrid.setNestedScrollingEnabled(false);
        mRvCartGrid.setItemViewCacheSize(12);
        mRvCartList = (RecyclerView) v.findViewById(R.id.rv_ecommerce_products_list);
        mRvCartList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRvCartList.addItemDecoration(new DividerItemDecoration(getContext(), 1, R.drawable.list_divider));
        mRvCartList.setHasFixedSize(false);
        mRvCartList.setNestedScrollingEnabled(false);
        mRvCartList.setItemViewCacheSize(12);

        mVgCategorySelector = (ViewGroup) v.findViewById(R.id.la_ecommerce_category_selector);
        mVgCategorySelectorOptions = (ViewGroup) v.findViewById(R.id.la_ecommerce_category_options);
        mTvCategory = (TextView) v.findViewById(R.id.tv_ecommerce_category);
        mTvCategoryArrow = (TextView) v.findViewById(R.id.tv_ecommerce_category_arrow);
        // Toggles the dropdown panel and switches the arrow glyph to match. The keyboard is hidden
        // first so it does not cover the options.
        mVgCategorySelector.setOnClickListener(view -> {
            hideKeyboard();
            if (mVgCategorySelectorOptions.getVisibility() == View.GONE) {
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgCategorySelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgCategorySelectorOptions.setVisibility(View.GONE);
            }
        });

        mBtScanProduct = (CustomButton) v.findViewById(R.id.bt_ecommerce_scan_product);
        mBtScanProduct.setOnClickListener(view -> startPreview());
        mBtGrid = (CustomButton) v.findViewById(R.id.bt_ecommerce_grid);
        mBtList = (CustomButton) v.findViewById(R.id.bt_ecommerce_list);
        mBtCart = (CustomButton) v.findViewById(R.id.bt_ecommerce_cart);
        mTvBadge = (TextView) v.findViewById(R.id.tv_item_ecommerce_badge);
        mTvBadge.setVisibility(View.GONE);
        mTvBadge.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
        mBtGrid.setOnClickListener(v1 -> setGridMode());
        mBtList.setOnClickListener(v1 -> setListMode());
        mBtCart.setOnClickListener(v1 -> goToCart());

        ContextResourceHelper.prepareIconPrincipalColorButton(getContext(), mBtScanProduct);
        // The business must already be stored, because its name and id are dereferenced directly.
        mSelectedBusiness = SharedPreferencesHelper.customerSelectedBusiness();
        ((TextView) v.findViewById(R.id.tv_ecommerce_business_name)).setText(mSelectedBusiness.name);
        // Starts in list mode before any data exists: mListAdapter is still null, and mCategories
        // is empty, so the empty view shows until searchProducts completes.
        setListMode();
        return v;
    }

    /**
     * Does nothing while the cart is empty. Otherwise it hands the shared mCartProducts list and
     * the business id to CartFragment, and its callbacks keep this screen's counts, badge and
     * adapters in step with edits made there.
     */
    public void goToCart() {
        if (mCartProducts.size() == 0) {
            return;
        }
        CartFragment fragment = CartFragment.newInstance(null, mSelectedBusiness.id, mCartProducts, null, false, new CartFragment.CartFragmentListener() {
            @Override
            public void onOrderPlaced() {
                // After an order every catalogue quantity is zeroed and the cart emptied, then the
                // catalogue is fetched again, which rebuilds both adapters and resets the filter.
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
                mGridAdapter.notifyDataSetChanged();
                mListAdapter.notifyDataSetChanged();
                // Drops the product once it reaches zero, then recomputes the total from the cart
                // because a cart edit can change it by any amount. Example: A at 2 and B dropping
                // to 0 gives a cart of [A] and mQuantity 2.
                if (product.quantity == 0) {
                    mCartProducts.remove(product);
                }
                mQuantity = 0;
                for (Product mCartProduct : mCartProducts) {
                    mQuantity += mCartProduct.quantity;
                }
                updateBadge();
            }

            @Override
            public void onAddClick(Product product) {
                // Only recounts; the product is not added to mCartProducts here.
                mGridAdapter.notifyDataSetChanged();
                mListAdapter.notifyDataSetChanged();
                mQuantity = 0;
                for (Product mCartProduct : mCartProducts) {
                    mQuantity += mCartProduct.quantity;
                }
                updateBadge();
            }

            @Override
            public void onRemoveClick(Product product) {
                mGridAdapter.notifyDataSetChanged();
                mListAdapter.notifyDataSetChanged();
                if (product.quantity == 0) {
                    mCartProducts.remove(product);
                }
                mQuantity = 0;
                for (Product mCartProduct : mCartProducts) {
                    mQuantity += mCartProduct.quantity;
                }
                updateBadge();
            }

            @Override
            public void onItemSelected(Product product) {
            }
        });
        ((MainActivity) getActivity()).setFragment("cart", fragment, true);
    }

    /**
     * Stops the scanner, plays a confirmation sound, and only when the sound ends looks the code
     * up in mProducts. The first product whose ean equals the code gains one unit and joins the
     * cart on its first scan; later scans add units. With no match, a not-found toast is shown.
     */
    private void bindEan(final String ean) {
        try {
            // The decode callback is not assumed to be on the UI thread, so the work is moved
            // there and queued on the scanner view.
            getActivity().runOnUiThread(() -> mScannerView.post(() -> {
                stopPreview();
                MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), R.raw.access_positive);
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(mp -> {
                    // The player is used once, so it is released as soon as playback completes,
                    // before the lookup runs.
                    mediaPlayer.release();
                    boolean productFound = false;
                    for (Product product : mProducts) {
                        if (ean.equals(product.ean)) {
                            product.quantity += 1;
                            // Raised together with product.quantity so the badge total stays equal
                            // to the sum of cart quantities.
                            mQuantity += 1;
                            updateBadge();
                            if (!mCartProducts.contains(product)) {
                                mCartProducts.add(product);
                                Toast.makeText(getContext(), "Producto añadido al carrito", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), "Unidad añadida al carrito", Toast.LENGTH_LONG).show();
                            }
                            mGridAdapter.notifyDataSetChanged();
                            mListAdapter.notifyDataSetChanged();
                            mVgScanner.setVisibility(View.GONE);
                            productFound = true;
                            break;
                        }
                    }
                    if (!productFound) {
                        Toast.makeText(getContext(), "PRODUCTO NO ENCONTRADO", Toast.LENGTH_LONG).show();
                    }
                });
            }));
        } catch (Exception e) {
            getView().post(() -> Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show());
        }
    }

    private void stopPreview() {
        hideKeyboard();
        mCodeScanner.stopPreview();
        mVgScanner.setVisibility(View.GONE);
        ((MainActivity) getActivity()).setShowToolbar(true);
    }

    /**
     * The badge shows mQuantity and hides at zero, and the order button is enabled only above
     * zero. The amount sums totalPrice times quantity over the cart: 2 units at 3.5 plus 1 at 10
     * gives mQuantity 3 and amount 17.0.
     */
    private void updateBadge() {
        mTvBadge.setText(String.valueOf(mQuantity));
        mTvBadge.setVisibility(mQuantity > 0 ? View.VISIBLE : View.GONE);
        mBtCommand.setEnabled(mQuantity > 0);
        if (mQuantity > 0) {
            double amount = 0;
            for (Product product : mCartProducts) {
                amount += (product.totalPrice * product.quantity);
            }
            // The format resource receives the unit count first and the amount second.
            mBtCommand.setText(String.format(getString(R.string.command_items), mQuantity, amount));
        } else {
            mBtCommand.setText(R.string.command);
        }
    }

    /**
     * Builds two results from mTextFilter. The grid gets a flat subset of mProducts, so only the
     * current dropdown category is searched. The list gets fresh copies of the whole category tree
     * holding only matching products. Example: "cafe" turns Bebidas [Café solo, Agua] into a
     * Bebidas copy with only Café solo.
     */
    private void applyFilter() {
        filteredCategories = new ArrayList<>();
        List<Product> filteredProducts = new ArrayList<>();
        for (Product product : mProducts) {
            // Product names are trimmed but the filter text is not, and products without a name
            // never match.
            if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                filteredProducts.add(product);
            }
        }

        for (ProductCategory category : mCategories) {
            // Copies share Product objects, so quantities stay in sync. Expanding or collapsing in
            // the filtered list changes only these copies, not mCategories.
            ProductCategory filteredCategory = new ProductCategory();
            filteredCategory.name = category.name;
            filteredCategory.id = category.id;
            for (ProductCategory subcategory : category.subcategories) {
                ProductCategory filteredSubcategory = new ProductCategory();
                filteredSubcategory.name = subcategory.name;
                filteredSubcategory.id = subcategory.id;
                for (Product product : subcategory.products) {
                    if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                        filteredSubcategory.products.add(product);
                    }
                }
                // A subcategory copy is kept only if something in it matched; a category copy is
                // kept if it has its own matches or a surviving subcategory.
                if (filteredSubcategory.products.size() > 0) {
                    filteredCategory.subcategories.add(filteredSubcategory);
                }
            }
            for (Product product : category.products) {
                if (product.name != null && stripAccents(product.name.trim()).contains(stripAccents(mTextFilter))) {
                    filteredCategory.products.add(product);
                }
            }
            if (filteredCategory.products.size() > 0 || filteredCategory.subcategories.size() > 0) {
                filteredCategories.add(filteredCategory);
            }
        }
        mGridAdapter.setList(filteredProducts);
        mFilterEnabled = true;
        // The one-argument overload leaves mFilterEnabled true, so later expand and collapse taps
        // rebuild from the filtered tree.
        mListAdapter.setList(setCategoryAdapterListItems(filteredCategories));
    }

    /**
     * Hides the dropdown because the list shows every category itself; the dropdown only drives
     * the grid. It reattaches mListAdapter, which is null before the first load.
     */
    private void setListMode() {
        mBtList.setSelected(true);
        mBtGrid.setSelected(false);
        mRvCartList.setAdapter(mListAdapter);
        mRvCartGrid.setVisibility(View.GONE);
        mRvCartList.setVisibility(View.VISIBLE);
        mVgCategorySelector.setVisibility(View.GONE);
        checkEmptyViewVisibility();
    }

    /**
     * In grid mode, emptiness means no grid adapter yet or no grid items. In list mode, it means
     * no top-level categories in whichever tree is active.
     */
    private void checkEmptyViewVisibility() {
        if (mRvCartGrid.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(mGridAdapter == null || mGridAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            mEmptyView.setVisibility((mFilterEnabled ? filteredCategories : mCategories).size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setGridMode() {
        mBtList.setSelected(false);
        mBtGrid.setSelected(true);
        mRvCartGrid.setAdapter(mGridAdapter);
        mRvCartGrid.setVisibility(View.VISIBLE);
        mRvCartList.setVisibility(View.GONE);
        mVgCategorySelector.setVisibility(View.VISIBLE);
        checkEmptyViewVisibility();
    }

    /**
     * Fetches the catalogue once this fragment's view has been built.
     */
    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        searchProducts();
    }

    /**
     * Requests all products of the selected business, showing the progress dialog while the
     * request runs. A response whose success flag is missing or false leaves the screen unchanged.
     */
    public void searchProducts() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String responseBody) {
                showProgressDialog(false);
                try {
                    JSONObject jResponse = new JSONObject(responseBody);
                    boolean success = jResponse.optBoolean("success");
                    if (success) {
                        // Each element of this array is a category object, parsed with its
                        // products and subcategories by JSONParser.
                        JSONArray jsonArray = jResponse.optJSONArray("products");
                        mProducts = new ArrayList<>();
                        mCategories = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            mCategories.add(JSONParser.parseProductCategory(jsonArray.getJSONObject(i)));
                        }
                        // Flattens the tree in order: each category's own products, then its
                        // subcategories' products. Cat A [p1] with sub A1 [p2], plus Cat B [p3],
                        // gives [p1, p2, p3].
                        for (ProductCategory productCategory : mCategories) {
                            mProducts.addAll(productCategory.products);
                            for (ProductCategory subcategory : productCategory.subcategories) {
                                mProducts.addAll(subcategory.products);
                            }
                        }
                        mCategoriesGrid = new ArrayList<>(mCategories);
                        ProductCategory all = new ProductCategory();
                        all.name = getString(R.string.all_the_categories);
                        all.id = 0L;
                        // Copied because bindCategories clears and refills mProducts in place;
                        // sharing the list would empty "all" as soon as another category was
                        // picked.
                        all.products = new ArrayList<>(mProducts);
                        mCategoriesGrid.add(0, all);

                        // Runs before the adapters are built so that mSelectedCategory is set
                        // before any handler can read it.
                        bindCategories();
                        // One listener serves both adapters, so taps in grid or list update the
                        // same cart, count and badge.
                        OnProductSelectorListener onProductSelectorListener = new OnProductSelectorListener() {
                            @Override
                            public void onItemSelected(Product product) {
                                // A quantity of exactly 1 is treated as the first unit, so the
                                // product joins the cart and is counted once. A quantity of 0
                                // shows the out-of-stock dialog instead.
                                if (product.quantity == 1) {
                                    if (!mCartProducts.contains(product)) {
                                        mCartProducts.add(product);
                                        mQuantity += 1;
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
                                            }).show();
                                }
                            }

                            @Override
                            public void onAddClick(Product product) {
                                // Add and remove change mQuantity by one each. Example: a product
                                // at 1, then one add, then one remove leaves mQuantity at 1 and
                                // the product still in the cart.
                                mQuantity += 1;
                                updateBadge();
                            }

                            @Override
                            public void onRemoveClick(Product product) {
                                if (product.quantity == 0) {
                                    mCartProducts.remove(product);
                                }
                                mQuantity -= 1;
                                updateBadge();
                            }

                            @Override
                            public void onCategoryClick(ProductCategory category) {
                                // The flag lives on the category object itself, and the whole
                                // flattened list is rebuilt from whichever tree is active.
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

                            @Override
                            public void onDiscountClick(Product product) {

                            }
                        };

                        // The grid adapter receives the mProducts list object itself, so the
                        // in-place refill in bindCategories changes its backing data before
                        // setList is called.
                        mGridAdapter = new EcommerceProductGridAdapter(mProducts, onProductSelectorListener);
                        mRvCartGrid.setAdapter(mGridAdapter);
                        // The no-argument overload resets mFilterEnabled, so a reload shows the
                        // unfiltered tree in the list.
                        mListAdapter = new CustomerEcommerceProductListAdapter(setCategoryAdapterListItems(), onProductSelectorListener);
                        mRvCartList.setAdapter(mListAdapter);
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
            public void requestDidFailed(String errorResponse) {
                showProgressDialog(false);
            }
        }).allProducts(mSelectedBusiness.id);
    }

    /**
     * Adds one dropdown row per mCategoriesGrid entry, tagged with its category. Tapping a row
     * closes the panel, refills mProducts with that category's own and subcategory products, and
     * updates only the grid. The initial selection is the "all" entry.
     */
    private void bindCategories() {
        // Drop options from a previous load so categories are not listed twice
        mVgCategorySelectorOptions.removeAllViews();
        for (int i = 0; i < mCategoriesGrid.size(); i++) {
            ProductCategory pCategory = mCategoriesGrid.get(i);
            ViewGroup vgItem = this.mVgCategorySelectorOptions;
            // With a null root the attach flag has no effect; the row is added to the panel
            // explicitly afterwards.
            View v1 = getLayoutInflater().inflate(R.layout.item_business, null, true);
            TextView tvName = v1.findViewById(R.id.tv_name);
            tvName.setText(pCategory.name);
            v1.setTag(pCategory);
            vgItem.addView(v1);
            v1.setOnClickListener(v -> {
                hideKeyboard();
                // The category is read back from the row's tag rather than captured from the loop.
                mSelectedCategory = (ProductCategory) v.getTag();
                mVgCategorySelectorOptions.setVisibility(View.GONE);
                mTvCategory.setText(mSelectedCategory.name.toUpperCase());
                mTvCategory.setTextColor(getResources().getColor(R.color.slate, null));
                mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mProducts.clear();
                mProducts.addAll(mSelectedCategory.products);
                for (ProductCategory subcategory : mSelectedCategory.subcategories) {
                    mProducts.addAll(subcategory.products);
                }
                mGridAdapter.setList(mProducts);
                checkEmptyViewVisibility();
            });
        }
        // Index 0 is always the synthetic "all" category added by searchProducts, so this list is
        // never empty here.
        mSelectedCategory = mCategoriesGrid.get(0);
        mTvCategory.setText(mSelectedCategory.name.toUpperCase());
        mTvCategory.setTextColor(getResources().getColor(R.color.slate, null));
        mTvCategoryArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
    }

    /**
     * Hides the soft keyboard twice over: through the input method service with this fragment's
     * window token, then through MainActivity's own helper.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
        MainActivity mainActivity = (MainActivity) getActivity();
        MainActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera only if the scanner overlay was open when the fragment paused.
        if (mCodeScanner != null && mVgScanner != null && mVgScanner.getVisibility() == View.VISIBLE) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    public void onPause() {
        if (mCodeScanner != null) {
            // Frees the camera on every pause; the null check covers a pause before onCreateView
            // has created the scanner.
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is being torn down at this point, so any failure while hiding the keyboard is
        // ignored.
        try {
            hideKeyboard();
        } catch (Exception e) {
        }
    }

    /**
     * Every unfiltered rebuild goes through here, which is what turns filter mode off.
     */
    public List<EcommerceProductListAdapterItem> setCategoryAdapterListItems() {
        mFilterEnabled = false;
        return setCategoryAdapterListItems(mCategories);
    }

    /**
     * Flattens the tree into adapter rows: type 0 for categories, 1 for subcategories, 2 for
     * products. An expanded category with subcategories lists only those subcategories, not its
     * own products; one without subcategories lists its products. Example: expanded A with
     * expanded A1 [p, q] and collapsed A2 gives [A, A1, p, q, A2].
     */
    public List<EcommerceProductListAdapterItem> setCategoryAdapterListItems(List<ProductCategory> mCategories) {
        mCategoriesAdapterItems = new ArrayList<>();
        for (ProductCategory category : mCategories) {
            EcommerceProductListAdapterItem itemCategory = new EcommerceProductListAdapterItem(0, category, null, null);
            mCategoriesAdapterItems.add(itemCategory);
            if (category.uncollapsed) {
                if (category.subcategories.size() > 0) {
                    for (ProductCategory subcategory : category.subcategories) {
                        EcommerceProductListAdapterItem itemSubcategory = new EcommerceProductListAdapterItem(1, null, subcategory, null);
                        mCategoriesAdapterItems.add(itemSubcategory);
                        if (subcategory.uncollapsed) {
                            for (Product product : subcategory.products) {
                                EcommerceProductListAdapterItem itemProductCategory = new EcommerceProductListAdapterItem(2, null, null, product);
                                mCategoriesAdapterItems.add(itemProductCategory);
                            }
                        }
                    }
                } else {
                    for (Product product : category.products) {
                        EcommerceProductListAdapterItem item = new EcommerceProductListAdapterItem(2, null, null, product);
                        mCategoriesAdapterItems.add(item);
                    }
                }
            }
        }
        return mCategoriesAdapterItems;
    }

    @Override
    public void onBackPressed() {
    }
}
