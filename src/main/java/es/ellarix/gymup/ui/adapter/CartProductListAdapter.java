/*
 * Shows a shopping cart as a mixed RecyclerView list of CartWrapper rows: product lines, a totals
 * row and an add-extra-line row. getItemViewType turns each wrapper into code 0, 1 or 2, and
 * onCreateViewHolder and onBindViewHolder switch on the same codes. The buttons on a product line
 * change that Product's quantity in place, redraw the row through updateQuantityAndPrice and then
 * report to OnProductSelectorListener. The totals row only shows the CartTotal it is given. The
 * wrapper list is held by reference and is replaced whole through setList.
 */
package es.ellarix.gymup.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.CartTotal;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row order follows this list, and each row's wrapper fields decide its view type. It is held
     * as given, not copied.
     */
    private List<CartWrapper> mValues;
    private final OnProductSelectorListener mListener;

    public CartWrapper getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Keeps list order and skips the totals and add-line rows. The returned list is new, but the
     * Product objects in it are the same ones the rows change when their buttons are pressed.
     */
    public List<Product> getProducts() {
        List<Product> products = new ArrayList<>();
        for (CartWrapper wrapper : mValues) {
            if (wrapper.product != null) {
                products.add(wrapper.product);
            }
        }
        return products;
    }

    /**
     * Counts only product rows. For rows [product, product, total, add-line] it returns 2, while
     * getItemCount returns 4.
     */
    public int getProductCount() {
        int count = 0;
        for (CartWrapper wrapper : mValues) {
            if (wrapper.product != null) {
                count++;
            }
        }
        return count;
    }

    public CartProductListAdapter(List<CartWrapper> items, OnProductSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These codes must match getItemViewType. Any code other than 0 or 1 falls through to the
        // add-extra-line layout, which is how code 2 is handled.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_product, parent, false);
            return new LineViewHolder(view);

        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_totals, parent, false);
            return new TotalViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_add_extra_line, parent, false);
            return new AddExtraLineHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 0) {
            LineViewHolder lineViewHolder = (LineViewHolder) holder;
            Product product = mValues.get(position).product;
            lineViewHolder.mItem = product;
            Context context = holder.itemView.getContext();

            // Every product row is marked selected on each bind, whatever its quantity.
            holder.itemView.setSelected(true);

            lineViewHolder.mTvName.setText(product.name);
            // Picasso loads the thumbnail in the background. The placeholder shows while it loads,
            // and the error drawable replaces it if the load fails.
            Picasso.get()
                    .load(product.thumbnailImageUrl)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.booking_category_default_image)
                    .into(lineViewHolder.mIvImage);

            List<String> descriptions = new ArrayList<>();

            for (Product.Attribute attribute : product.attributes) {
                descriptions.add(attribute.value);
            }

            // Joining with " · " turns values "M" and "Red" into "M · Red". With no attributes the
            // result is empty.
            String attributesString = TextUtils.join(" · ", descriptions);
            Spannable spannable = new SpannableString(attributesString);

            // Every '·' in the joined text gets the principal color, so the separators stand out
            // from the values.
            for (int i = 0; i < attributesString.length(); i++) {
                char character = attributesString.charAt(i);
                if (character == '·') {
                    spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(context)), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // j alternates the fonts across values: the first is bold, the second semibold, the
            // third bold again. For "M · Red", "M" spans 0–1 in bold, offset becomes 1 + 3 = 4,
            // and "Red" spans 4–7 in semibold.
            int j = 0;
            int offset = 0;
            for (String description : descriptions) {

                Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf");
                Typeface semiBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
                Typeface font = j % 2 == 0 ? boldFont : semiBoldFont;

                // Each value starts right after the previous value and its separator.
                int start = offset;
                int end = start + description.length();
                offset = end + " · ".length();
                // The span covers only the value's own characters, so the separators between
                // values keep the default font.
                spannable.setSpan(new CustomTypefaceSpan("", font), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                j++;
            }

            lineViewHolder.mTvSizeColor.setText(spannable);

            lineViewHolder.mBtPercentage.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(context));
            lineViewHolder.mBtPercentage.setOnClickListener(v -> mListener.onDiscountClick(product));
            // The discount button is shown only in employee mode, but its click listener is
            // attached on every bind anyway.
            int isEmployeeVisibility = SharedPreferencesHelper.isEmployeeMode() ? View.VISIBLE : View.GONE;
            lineViewHolder.mBtPercentage.setVisibility(isEmployeeVisibility);

            String buttonPercentageText = "%";

            // The label shows the whole-number part of the discount: 12.5 becomes "12%". A zero or
            // negative discount leaves the plain "%".
            if (product.discountPercentage > 0) {
                buttonPercentageText = String.format("%d%%", Double.valueOf(product.discountPercentage).intValue());
            }

            lineViewHolder.mBtPercentage.setText(buttonPercentageText);

            // Removing the item sets quantity to 0 and redraws before the listener is told, which
            // hides the quantity controls. The row itself stays in the list unless the listener
            // changes it.
            lineViewHolder.mIbtRemoveItem.setOnClickListener(view -> {
                product.quantity = 0;
                updateQuantityAndPrice(lineViewHolder, product);

                mListener.onRemoveClick(product);
            });

            lineViewHolder.mBtAdd.setOnClickListener(v -> {
                // Adding is capped at stockQuantity. At the cap, a non-cancelable error dialog is
                // shown, the quantity stays the same and the listener is not called.
                if (product.quantity < product.stockQuantity) {
                    product.quantity++;
                    updateQuantityAndPrice(lineViewHolder, product);

                    mListener.onAddClick(product);
                } else {
                    new AlertDialog.Builder(context, R.style.AlertDialog)
                            .setMessage(R.string.no_more_stock_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
            });

            // Tapping a row with quantity 0 and stock above 0 starts it at 1. onItemSelected is
            // called on every tap, even when the quantity stays at 0 for lack of stock.
            lineViewHolder.itemView.setOnClickListener(v -> {
                if (product.quantity == 0 && product.stockQuantity > 0) {
                    product.quantity = 1;
                }
                updateQuantityAndPrice(lineViewHolder, product);

                mListener.onItemSelected(product);
            });

            lineViewHolder.mBtRemove.setOnClickListener(v -> {
                // The decrement stops at 0, so presses at 0 do nothing and are not reported.
                if (product.quantity > 0) {
                    product.quantity--;
                    updateQuantityAndPrice(lineViewHolder, product);

                    mListener.onRemoveClick(product);
                }
            });

            // The first draw uses the current quantity. The listeners above capture this bind's
            // product and holder and are set again on each bind, so a recycled holder acts on its
            // new product.
            updateQuantityAndPrice(lineViewHolder, product);

        } else if (holder.getItemViewType() == 1) {
            TotalViewHolder totalViewHolder = (TotalViewHolder) holder;
            CartTotal cartTotal = mValues.get(position).cartTotal;
            totalViewHolder.mItem = cartTotal;

            Context context = holder.itemView.getContext();

            totalViewHolder.mTvTaxes.setTextColor(ContextResourceHelper.getPrincipalColor(context));
            totalViewHolder.mTvTotal.setTextColor(ContextResourceHelper.getPrincipalColor(context));

            // A total of 0 or less shows "-" for both taxes and total, even when the taxes value
            // is not zero.
            if (cartTotal.total > 0) {
                totalViewHolder.mTvTaxesValue.setText(String.format("%.2f€", cartTotal.taxes));
                totalViewHolder.mTvTotalValue.setText(String.format("%.2f€", cartTotal.total));

            } else {
                totalViewHolder.mTvTaxesValue.setText("-");
                totalViewHolder.mTvTotalValue.setText("-");
            }

            // The points row is hidden unless points are positive, but its text is set in every
            // case.
            totalViewHolder.mVgPoints.setVisibility(cartTotal.points > 0 ? View.VISIBLE : View.GONE);
            totalViewHolder.mTvPoints.setText(String.valueOf(cartTotal.points));

            totalViewHolder.mTvPointsLabel.setTextColor(ContextResourceHelper.getPrincipalColor(totalViewHolder.itemView.getContext()));

        } else {
            AddExtraLineHolder addExtraLineHolder = (AddExtraLineHolder) holder;

            // This row does no work of its own; it only forwards its button click to the listener.
            addExtraLineHolder.mBtAddLine.setOnClickListener(view -> mListener.onAddNewLineClick());
        }
    }

    /**
     * Redraws only the quantity-dependent views from product.quantity. It runs on bind and after
     * each button change, so the row follows the mutated Product without notifying the adapter.
     */
    private void updateQuantityAndPrice(LineViewHolder holder, Product product) {

        holder.mVgQuantity.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);
        holder.mTvQuantity.setText(String.valueOf(product.quantity));
        // Points scale with quantity: 50 points each at quantity 3 gives 150, formatted through
        // the product_points string.
        holder.mTvPoints.setText(String.format(holder.itemView.getContext().getString(R.string.product_points), product.loyaltyPointsToRedeem * product.quantity));
        holder.mTvPoints.setVisibility(product.loyaltyPointsToRedeem > 0 ? View.VISIBLE : View.GONE);

        // With price 10, quantity 2 and a 25 discount, the line reads "20.00€ / 15.00€". The first
        // amount is struck through and the second is colored.
        if (product.discountPercentage > 0) {
            String price = String.format(Locale.US,"%.2f€", product.price * product.quantity);
            String discountPrice = String.format(Locale.US,"%.2f€", product.price * product.quantity * (100 - product.discountPercentage) / 100);

            String prices = String.format("%s / %s", price, discountPrice);

            SpannableString spannable = new SpannableString(prices);
            spannable.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The color comes from the application instance rather than the row's context, and it
            // runs from the start of the discounted amount to the end.
            spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(App.getInstance())), prices.indexOf(discountPrice), prices.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.mTvPrice.setText(spannable);
        } else {
            holder.mTvPrice.setText(String.format(Locale.US,"%.2f€", product.price * product.quantity));
        }
    }

    /**
     * Swaps the reference and redraws every row, without computing any difference between the
     * lists.
     */
    public void setList(List<CartWrapper> list) {
        mValues = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // product is checked first, so a wrapper with both product and cartTotal set shows as a
        // product line. A wrapper with neither becomes the add-extra-line row.
        if (mValues.get(position).product != null) {
            return 0;
        } else if (mValues.get(position).cartTotal != null) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Holds one cart row. Which of product and cartTotal is non-null chooses the row's layout.
     */
    public static class CartWrapper {
        public Product product;
        public CartTotal cartTotal;
        public boolean addProduct;
    }

    /**
     * Looks up each child view once per inflation. mItem is set again on every bind.
     */
    public class LineViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final ImageView mIvImage;
        public final TextView mTvSizeColor;
        public final TextView mTvQuantity;
        public final TextView mTvPrice;
        private final TextView mTvPoints;
        public final Button mBtAdd;
        public final Button mBtRemove;
        public final ViewGroup mVgQuantity;
        public final ImageButton mIbtRemoveItem;
        public final CustomButton mBtPercentage;
        public Product mItem;

        public LineViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = mView.findViewById(R.id.tv_item_cart_product_name);
            mIvImage = mView.findViewById(R.id.iv_item_cart_product);
            mTvSizeColor = mView.findViewById(R.id.tv_item_cart_product_attributes);
            mTvQuantity = mView.findViewById(R.id.tv_item_cart_product_badge);
            mTvPrice = mView.findViewById(R.id.tv_item_cart_product_price);
            mTvPoints = mView.findViewById(R.id.tv_item_cart_product_points);
            mBtAdd = mView.findViewById(R.id.bt_item_cart_product_add);
            mBtRemove = mView.findViewById(R.id.bt_item_cart_product_remove);
            mVgQuantity = mView.findViewById(R.id.la_item_cart_buttons);
            mIbtRemoveItem = mView.findViewById(R.id.ibt_cart_product_remove_product);
            mBtPercentage = mView.findViewById(R.id.bt_item_cart_product_discount);
        }
    }

    /**
     * The fields are filled once here and rewritten on each bind from the CartTotal row.
     */
    public class TotalViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvTaxes;
        public TextView mTvTaxesValue;
        public TextView mTvTotal;
        public TextView mTvTotalValue;
        public ViewGroup mVgPoints;
        public TextView mTvPoints;
        public TextView mTvPointsLabel;
        public CartTotal mItem;

        public TotalViewHolder(View view) {
            super(view);
            mView = view;
            mTvTaxes = mView.findViewById(R.id.tv_item_cart_total_taxes);
            mTvTaxesValue = mView.findViewById(R.id.tv_item_cart_total_taxes_value);
            mTvTotal = mView.findViewById(R.id.tv_item_cart_total_total);
            mTvTotalValue = mView.findViewById(R.id.tv_item_cart_total_total_value);
            mVgPoints = mView.findViewById(R.id.la_item_cart_total_points_to_redeem);
            mTvPoints = mView.findViewById(R.id.tv_item_cart_total_points_to_redeem_value);
            mTvPointsLabel = mView.findViewById(R.id.tv_item_cart_total_points_to_redeem_label);
        }
    }

    public class AddExtraLineHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Button mBtAddLine;

        public AddExtraLineHolder(View view) {
            super(view);
            mView = view;
            mBtAddLine = mView.findViewById(R.id.bt_item_cart_add_extra_line);
        }
    }
}
