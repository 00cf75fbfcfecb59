/*
 * Shows a cart or order as a RecyclerView list that mixes product lines with a totals row. Each
 * CartWrapper holds either a product or a CartTotal, and getItemViewType picks the row type from
 * which field is set. onCreateViewHolder and onBindViewHolder then branch on that type. Product
 * rows show attributes, quantity, points and price, and send taps on the row and on the discount
 * button to the OnProductSelectorListener. A row tap can change the product's quantity in place
 * before the listener hears of it, and the paid flag, fixed at construction, turns the discount
 * button into a read-only badge.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.model.CartTotal;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnProductSelectorListener mListener;
    /**
     * When true, the discount button is display only: it appears only for products that already
     * have a discount, and its click is ignored.
     */
    private final boolean mPaid;

    /**
     * Rows in display order. This field is not final because setList swaps in a new list; a
     * wrapper with a non-null product is a line, and any other wrapper is the totals row.
     */
    private List<CartWrapper> mValues;

    public OrderProductListAdapter(List<CartWrapper> items, boolean paid, OnProductSelectorListener listener) {
        mValues = items;
        mListener = listener;
        mPaid = paid;
    }

    public CartWrapper getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Collects only the product rows, skipping the totals wrapper, in list order. The list is new,
     * but it holds the same Product objects, so quantity changes made by row clicks show up in it.
     */
    public List<Product> getProducts() {
        List<Product> products = new ArrayList<>();
        for (CartWrapper item : mValues) {
            if (item.product != null) {
                products.add(item.product);
            }
        }
        return products;
    }

    /**
     * Filters the same way getProducts does, so the count always equals getProducts().size() for
     * the current list.
     */
    public int getProductCount() {
        int count = 0;
        for (CartWrapper item : mValues) {
            if (item.product != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a product line and any other value is the totals row, matching what
        // getItemViewType returns.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_product, parent, false);
            return new LineViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_totals, parent, false);
            return new TotalViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {
        if (baseHolder.getItemViewType() == 0) {
            LineViewHolder holder = (LineViewHolder) baseHolder;
            Product product = mValues.get(position).product;
            holder.mItem = product;
            final Context context = holder.itemView.getContext();
            // Unpaid orders always show the button so a discount can be set; paid orders show it
            // only when a discount already exists.
            holder.mBtDiscount.setVisibility(mPaid ? (product.discountPercentage > 0 ? View.VISIBLE : View.GONE) : View.VISIBLE);
            holder.mBtDiscount.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(context));
            // The listener stays attached when paid but does nothing then, so the visible badge
            // cannot open the discount action.
            holder.mBtDiscount.setOnClickListener(v -> {
                if (!mPaid) {
                    mListener.onDiscountClick(product);
                }
            });
            // The percentage is cast to int before formatting; with no discount the button shows a
            // bare "%" as its label.
            String discountText = product.discountPercentage > 0 ? String.format("%d%%", (int) product.discountPercentage) : "%";
            holder.mBtDiscount.setText(discountText);
            holder.itemView.setSelected(true);

            holder.mTvName.setText(product.name);
            Picasso.get().load(product.thumbnailImageUrl)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.booking_category_default_image)
                    .into(holder.mIvImage);
            List<String> values = new ArrayList<>();
            for (Product.Attribute attr : product.attributes) {
                values.add(attr.value);
            }
            // Joins the attribute values with " · ", e.g. ["Red", "M"] becomes "Red · M".
            String productText = TextUtils.join(" · ", values);

            Spannable spannable = new SpannableString(productText);
            // Color the separators between attribute values
            for (int i = 0; i < productText.length(); i++) {
                // Every '·' in the text gets the principal color, including any that appear inside
                // an attribute value itself.
                if (productText.charAt(i) == '·') {
                    spannable.setSpan(
                            new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(context)),
                            i,
                            i + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }

            // Gives the attribute values alternating typefaces, bold then semibold. start follows
            // where each value begins in productText: for ["Red", "M"], "Red" spans 0–3 in bold
            // and "M" spans 6–7 in semibold.
            int i = 0;
            int start = 0;
            for (String value : values) {
                Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf");
                Typeface tfSemibold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
                spannable.setSpan(
                        new CustomTypefaceSpan("",(i%2 == 0) ? tfBold : tfSemibold),
                        start,
                        start + value.length(),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                );
                // The step must equal the separator passed to TextUtils.join; otherwise later
                // spans drift off their values.
                start += value.length() + " · ".length();
                ++i;
            }

            holder.mTvSizeColor.setText(spannable);

            // A tap raises an empty line to one unit when stock remains, writing into the shared
            // Product. It then redraws only this row's quantity and price directly, without
            // notifying the adapter, before telling the listener.
            holder.itemView.setOnClickListener(v -> {
                if (product.quantity == 0 && product.stockQuantity > 0) {
                    product.quantity = 1;
                }
                updateQuantityAndPrice(holder, product);
                mListener.onItemSelected(product);
            });

            // First render of quantity and price; the click handler calls the same method again
            // after changing the quantity.
            updateQuantityAndPrice(holder, product);
        } else {
            TotalViewHolder holder = (TotalViewHolder) baseHolder;
            // Rows without a product read cartTotal, so the totals row must carry one.
            CartTotal total = mValues.get(position).cartTotal;
            holder.mItem = total;

            Context context = holder.itemView.getContext();
            holder.mTvTaxes.setTextColor(ContextResourceHelper.getPrincipalColor(context));
            holder.mTvTotal.setTextColor(ContextResourceHelper.getPrincipalColor(context));
            // These amounts use the default locale, unlike line prices fixed to Locale.US, so the
            // decimal separator can differ between lines and totals.
            holder.mTvTaxesValue.setText(String.format("%.2f\u20AC", total.taxes));
            holder.mTvTotalValue.setText(String.format("%.2f\u20AC", total.total));
            // The points block is hidden when there are no points, though its value text is still
            // set.
            holder.mVgPoints.setVisibility(total.points > 0 ? View.VISIBLE : View.GONE);
            holder.mTvPoints.setText(String.valueOf(total.points));
            holder.mTvPointsLabel.setTextColor(ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()));
        }
    }

    /**
     * Fills the quantity, points and price views from the product's current fields; it runs at
     * bind time and after each row click.
     */
    private void updateQuantityAndPrice(LineViewHolder holder, Product product) {
        final Context context = holder.itemView.getContext();
        // A quantity of 0 or 1 uses the single-unit string; only counts above 1 are formatted into
        // product_units.
        holder.mTvQuantity.setText(product.quantity > 1 ? String.format(context.getString(R.string.product_units), product.quantity) : context.getString(R.string.one_unit));
        holder.mTvPoints.setText(String.format(holder.itemView.getContext().getString(R.string.product_points), product.loyaltyPointsToRedeem));
        holder.mTvPoints.setVisibility(product.loyaltyPointsToRedeem > 0 ? View.VISIBLE : View.GONE);

        // Locale.US keeps '.' as the decimal separator. For example, price 10, quantity 2 and a 25
        // discount give 20 * (100 - 25) / 100 = 15, so the text is "20.00€ / 15.00€".
        if (product.discountPercentage > 0) {
            String priceNotDiscounted = String.format(Locale.US, "%.2f\u20AC", product.price * product.quantity);
            String priceDiscounted = String.format(Locale.US, "%.2f\u20AC", product.price * product.quantity * (100 - product.discountPercentage) / 100);
            String priceDiscountedString = String.format("%s / %s", priceNotDiscounted, priceDiscounted);
            Spannable spannable = new SpannableString(priceDiscountedString);
            // Strikes out only the undiscounted part (the first 6 characters in the example), then
            // colors from where the discounted string starts to the end of the text.
            spannable.setSpan(new StrikethroughSpan(), 0, priceNotDiscounted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Color part
            spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(App.getInstance())), priceDiscountedString.indexOf(priceDiscounted), priceDiscountedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTvPrice.setText(spannable);
        } else {
            holder.mTvPrice.setText(String.format(Locale.US, "%.2f\u20AC", product.price * product.quantity));
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy and redraws every row, so later changes to
     * that list reach the adapter only after another notify.
     */
    public void setList(List<CartWrapper> items) {
        this.mValues = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A wrapper with a product is a line even if cartTotal is also set; any other wrapper
        // becomes the totals row.
        return mValues.get(position).product != null ? 0 : 1;
    }

    /**
     * Holds a product row's views. mItem is set at bind, but the click handlers use the product
     * captured in onBindViewHolder.
     */
    public class LineViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final ImageView mIvImage;
        public final TextView mTvSizeColor;
        public final TextView mTvQuantity;
        public final TextView mTvPrice;
        private final TextView mTvPoints;
        public Product mItem;
        public final Button mBtDiscount;

        public LineViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = (TextView) view.findViewById(R.id.tv_item_order_product_name);
            mIvImage = (ImageView) view.findViewById(R.id.iv_item_order_product);
            mTvSizeColor = (TextView) view.findViewById(R.id.tv_item_order_product_attributes);
            mTvQuantity = (TextView) view.findViewById(R.id.tv_item_order_product_quantity);
            mTvPrice = (TextView) view.findViewById(R.id.tv_item_order_product_price);
            mTvPoints = (TextView) view.findViewById(R.id.tv_item_cart_product_points);
            mBtDiscount = (Button) view.findViewById(R.id.bt_item_order_product_discount);

        }

    }

    /**
     * Holds the totals row's views; mItem is set at bind for reference only.
     */
    public class TotalViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvTaxes;
        public TextView mTvTaxesValue;
        public TextView mTvTotal;
        public TextView mTvTotalValue;
        public CartTotal mItem;
        public ViewGroup mVgPoints;
        public TextView mTvPoints;
        public TextView mTvPointsLabel;

        public TotalViewHolder(View view) {
            super(view);
            mView = view;
            mTvTaxes = (TextView) view.findViewById(R.id.tv_item_cart_total_taxes);
            mTvTaxesValue = (TextView) view.findViewById(R.id.tv_item_cart_total_taxes_value);
            mTvTotal = (TextView) view.findViewById(R.id.tv_item_cart_total_total);
            mTvTotalValue = (TextView) view.findViewById(R.id.tv_item_cart_total_total_value);
            mVgPoints = (ViewGroup) view.findViewById(R.id.la_item_cart_total_points_to_redeem);
            mTvPoints = (TextView) view.findViewById(R.id.tv_item_cart_total_points_to_redeem_value);
            mTvPointsLabel = (TextView) view.findViewById(R.id.tv_item_cart_total_points_to_redeem_label);
        }

    }

    /**
     * Data for one row: set product for a line, or cartTotal for the totals row. getItemViewType
     * checks product first.
     */
    public static class CartWrapper {
        public Product product;
        public CartTotal cartTotal;
    }
}
