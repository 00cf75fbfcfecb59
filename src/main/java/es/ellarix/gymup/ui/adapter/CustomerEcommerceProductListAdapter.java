/*
 * Shows a shop catalogue as one RecyclerView list that mixes category headers, subcategory headers
 * and product rows. Each EcommerceProductListAdapterItem's type field picks the row layout through
 * getItemViewType and onCreateViewHolder, and onBindViewHolder reads that item's matching field:
 * category, subcategory or product. Header taps hand the ProductCategory to the
 * OnProductSelectorListener, and the arrow only reflects the category's uncollapsed flag. Product
 * rows change the shared Product's quantity in place before calling the listener.
 * updateQuantityAndPrice then redraws the badge, points and price from that Product.
 */
package es.ellarix.gymup.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link EcommerceProductListAdapterItem} and makes a call to the
 * specified {@link OnProductSelectorListener}.
 *
 */
public class CustomerEcommerceProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flat list in display order. For each entry, the type field decides which of its category,
     * subcategory or product fields the bind step reads.
     */
    private List<EcommerceProductListAdapterItem> mValues;
    /**
     * Called on every tap without a null check, so a listener must be supplied.
     */
    private final OnProductSelectorListener mListener;

    /**
     * Stores the caller's list reference itself, so later edits to that list only appear after a
     * notify call.
     */
    public CustomerEcommerceProductListAdapter(List<EcommerceProductListAdapterItem> items, OnProductSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Indexes straight into mValues, so an out-of-range position throws just as List.get does.
     */
    public EcommerceProductListAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    /**
     * The viewType passed in is the item's own type from getItemViewType, and each value maps to
     * its own layout and holder class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 = category, 1 = subcategory, 2 = product
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ecommerce_list, parent, false);
            return new CategoryViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ecommerce_list_subcategory, parent, false);
            return new SubcategoryViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ecommerce_list_product_customer, parent, false);
            return new ProductViewHolder(view);
        }
        return null;
    }

    /**
     * Branches on the holder's type rather than the item's, and these agree because RecyclerView
     * created the holder from getItemViewType for this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = holder.getItemViewType();
        if (viewType == 0) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            // Captured by the click lambda below, so a tap reports the category bound here even
            // after the list is replaced.
            ProductCategory category = mValues.get(position).category;
            Context context = categoryViewHolder.itemView.getContext();

            categoryViewHolder.mItem = mValues.get(position).category;
            // A null name is shown as empty text.
            categoryViewHolder.mTvCategory.setText(category.name != null ? category.name : "");

            categoryViewHolder.mVgSelector.setOnClickListener(v -> {
                mListener.onCategoryClick(category);
            });

            // The adapter never flips this flag itself, so the arrow changes only when something
            // else updates the flag and the row is bound again.
            if (category.uncollapsed) {
                //category is uncollapsed
                categoryViewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
            } else {
                //category is collapsed
                categoryViewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
            }
        } else if (holder.getItemViewType() == 1) {
            SubcategoryViewHolder subcategoryViewHolder = (SubcategoryViewHolder) holder;
            // Subcategory rows read the item's subcategory field. Its name is set without the
            // empty-string fallback used for categories.
            ProductCategory subcategory = mValues.get(position).subcategory;
            Context context = subcategoryViewHolder.itemView.getContext();
            subcategoryViewHolder.mItem = mValues.get(position).category;
            subcategoryViewHolder.mVgSelector.setVisibility(View.VISIBLE);

            subcategoryViewHolder.mTvSubcategory.setText(subcategory.name);

            subcategoryViewHolder.mVgSelector.setOnClickListener(v -> {
                mListener.onSubCategoryClick(subcategory);
            });

            if (subcategory.uncollapsed) {
                //subcategory is uncollapsed
                subcategoryViewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
                subcategory.uncollapsed = true;
            } else {
                //subcategory is collapsed
                subcategoryViewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
                subcategory.uncollapsed = false;
            }
        } else if (holder.getItemViewType() == 2){
            ProductViewHolder productViewHolder = (ProductViewHolder) holder;
            // All three click lambdas below capture this same Product instance, so their quantity
            // changes land on the object held in the list.
            Product product = mValues.get(position).product;
            Context context = productViewHolder.itemView.getContext();

            productViewHolder.mItem = product;

            productViewHolder.mTvName.setText(product.name);
            // Shows the placeholder drawable while the thumbnail loads and the other drawable if
            // loading fails.
            Picasso.get()
                    .load(product.thumbnailImageUrl)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.booking_category_default_image)
                    .into(productViewHolder.mIvImage);

            // Collects attribute values in their list order. That order later decides which ones
            // are bold.
            List<String> attributesList = new ArrayList<>();
            for (Product.Attribute attribute : product.attributes) {
                attributesList.add(attribute.value);
            }
            // For values M and Red, Arrays.toString gives "[M, Red]". The replace turns this into
            // "[M · Red]", and the substring below strips the brackets to leave "M · Red".
            String text = Arrays.toString(attributesList.toArray())
                    .replace(", ", " · ");
            // With no attributes, "[]" becomes an empty string, and neither styling loop does
            // anything.
            text = text.substring(1, text.length()-1);
            Spannable spannable = new SpannableString(text);
            // Colours each separator dot with the principal colour through a one-character span.
            // In "M · Red", that is the single index 2.
            int i = 0;
            while(i < text.length()) {
                char ch = text.charAt(i);
                if( ch == '·'){
                    spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(productViewHolder.itemView.getContext())), i, (i+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i++;
            }
            // Counts list positions, so the bold and semibold alternation follows attribute order
            // and not position in the text.
            int attributeIndex = 0;
            for(String string: attributesList){
                Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf");
                Typeface semiboldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
                // Styles alternate by list position, starting with bold. In "M · Red", "M" is bold
                // (attributeIndex 0) and "Red" is semibold (attributeIndex 1). Each span starts at the first occurrence
                // of the value in the text, where its own ", " reads " · " too.
                string = string.replace(", ", " · ");
                // indexOf returns the first match. If two attributes have the same value, both
                // spans start at that first occurrence.
                spannable.setSpan(new CustomTypefaceSpan("", attributeIndex % 2 == 0 ? boldTypeface : semiboldTypeface), text.indexOf(string), text.indexOf(string) + string.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                attributeIndex ++;
            }
            // The spans only take effect once this styled text is set on the view.
            productViewHolder.mTvSizeColor.setText(spannable);

            // Add is capped by stock. With stockQuantity 3, taps move quantity from 0 up to 3, and
            // the next tap shows the no-stock dialog instead of calling the listener.
            productViewHolder.mBtAdd.setOnClickListener( view ->  {
                if(product.quantity < product.stockQuantity){
                    product.quantity ++;
                    updateQuantityAndPrice(productViewHolder, product);
                    mListener.onAddClick(product);
                }else{
                    new AlertDialog.Builder(context, R.style.AlertDialog)
                            .setMessage(R.string.no_more_stock_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

            // Tapping the row puts the first unit in the cart only when the quantity is 0 and
            // stock exists. Otherwise the quantity stays as it is, and the listener is told in
            // either case.
            productViewHolder.itemView.setOnClickListener(v -> {
                if(product.quantity == 0 && product.stockQuantity > 0) product.quantity = 1;
                updateQuantityAndPrice(productViewHolder, product);
                mListener.onItemSelected(product);
            });

            // Remove does nothing at zero. Going from 1 to 0 hides the button group through
            // updateQuantityAndPrice.
            productViewHolder.mBtRemove.setOnClickListener( view ->  {
                if(product.quantity > 0) {
                    product.quantity--;
                    updateQuantityAndPrice(productViewHolder, product);
                    mListener.onRemoveClick(product);
                }
            });
            // Draws the current values at bind time, so a recycled row never keeps the previous
            // product's count or price.
            updateQuantityAndPrice(productViewHolder, product);
        }
    }

    /**
     * Redraws the parts of a product row that depend on quantity. It is called after every
     * quantity change and on each bind.
     */
    private void updateQuantityAndPrice(ProductViewHolder productViewHolder, Product product){
        // The add and remove buttons and the badge group are shown only while quantity is above
        // zero.
        productViewHolder.mVgButtons.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);
        productViewHolder.mTvQuantity.setText(String.valueOf(product.quantity));
        // product_points is a format string filled with loyaltyPointsToRedeem. The line is hidden
        // when the value is zero or negative.
        productViewHolder.mTvPoints.setText(String.format(productViewHolder.itemView.getContext().getString(R.string.product_points), product.loyaltyPointsToRedeem));
        productViewHolder.mTvPoints.setVisibility(product.loyaltyPointsToRedeem > 0 ? View.VISIBLE : View.GONE);
        // Locale.US forces a dot as the decimal sign, so a totalPrice of 12.5 shows as "12.50€".
        productViewHolder.mTvPrice.setText(String.format(Locale.US, "%.2f€", product.totalPrice));
    }

    /**
     * Replaces the whole list and redraws every row, since notifyDataSetChanged gives no finer
     * change details.
     */
    public void setList(List<EcommerceProductListAdapterItem> items) {
        mValues = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns the item's own type (0, 1 or 2), which onCreateViewHolder and onBindViewHolder both
     * branch on.
     */
    @Override
    public int getItemViewType(int position) {
        return mValues.get(position).type;
    }

    /**
     * Caches the views of a product row. The id lookups run once per inflated row, not on every
     * bind.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final ImageView mIvImage;
        public final TextView mTvSizeColor;
        public final TextView mTvQuantity;
        public final TextView mTvPrice;
        /**
         * Private, yet the outer adapter can still reach it, as Java allows for nested classes.
         */
        private final TextView mTvPoints;
        public final Button mBtAdd;
        public final Button mBtRemove;
        public final ViewGroup mVgButtons;
        public Product mItem;

        public ProductViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_item_ecommerce_list_product_name);
            mIvImage = view.findViewById(R.id.iv_item_ecommerce_list_product);
            mTvSizeColor = view.findViewById(R.id.tv_item_ecommerce_list_product_attributes);
            mTvQuantity = view.findViewById(R.id.tv_item_ecommerce_list_product_badge);
            mTvPrice = view.findViewById(R.id.tv_item_ecommerce_list_product_price);
            mTvPoints = view.findViewById(R.id.tv_item_ecommerce_list_product_points);
            mBtAdd = view.findViewById(R.id.bt_item_ecommerce_list_product_add);
            mBtRemove = view.findViewById(R.id.bt_item_ecommerce_list_product_remove);
            mVgButtons = view.findViewById(R.id.la_item_ecommerce_list_buttons);
        }
    }

    /**
     * Holds the views of a category header. mVgSelector is the tappable area.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mTvCategory;
        public final TextView mTvArrow;
        public final ViewGroup mVgSelector;
        public ProductCategory mItem;

        public CategoryViewHolder(View view) {
            super(view);
            mView = view;
            mTvCategory = view.findViewById(R.id.tv_item_ecommerce_list_category);
            mTvArrow = view.findViewById(R.id.tv_item_ecommerce_list_category_arrow);
            mVgSelector = view.findViewById(R.id.la_item_ecommerce_list_category_selector);
        }
    }

    /**
     * Holds the views of a subcategory header. Its layout mirrors the category header, with its
     * own view ids.
     */
    public static class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mTvSubcategory;
        public final TextView mTvArrow;
        public final ViewGroup mVgSelector;
        public ProductCategory mItem;

        public SubcategoryViewHolder(View view) {
            super(view);
            mView = view;
            mTvSubcategory = view.findViewById(R.id.tv_item_ecommerce_list_subcategory);
            mTvArrow = view.findViewById(R.id.tv_item_ecommerce_list_subcategory_arrow);
            mVgSelector = view.findViewById(R.id.la_item_ecommerce_list_subcategory_selector);
        }
    }

}
