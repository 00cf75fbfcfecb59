/*
 * Shows products as grid cards where the shopper picks quantities. onBindViewHolder builds an
 * attribute line from the stock count (in employee mode only) and each attribute value, joined by
 * middle dots. It also loads the thumbnail and wires add, remove and card taps, which change
 * product.quantity on the listed Product itself. After each change updateQuantityAndPrice redraws
 * the quantity, price and points views, and only then is the listener told.
 */
package es.ellarix.gymup.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** {@link RecyclerView.Adapter} that can display a {@link Product}. */
public class EcommerceProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Replaced wholesale by setList. The products inside are edited in place by the click handlers.
   */
  private List<Product> mValues;
  private final OnProductSelectorListener mListener;

  public EcommerceProductGridAdapter(List<Product> items, OnProductSelectorListener listener) {
    mValues = items;
    mListener = listener;
  }

  public Product getItem(int position) {
    return mValues.get(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecommerce_grid, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
    final ViewHolder viewHolder = (ViewHolder) holder;
    final Product product = mValues.get(position);
    viewHolder.mItem = mValues.get(position);
    Context context = holder.itemView.getContext();

    holder.itemView.setSelected(true);

    viewHolder.mTvName.setText(product.name);

    Picasso.get().load(product.thumbnailImageUrl).
        placeholder(R.drawable.product_placeholder).
        error(R.drawable.booking_category_default_image).
        into(viewHolder.mIvImage);

    // Stock appears only in employee mode, so the attribute text depends on
    // SharedPreferencesHelper's mode at bind time.
    List<String> stringToShowList = new ArrayList<>();
    if (SharedPreferencesHelper.isEmployeeMode()) {
      String stockQuantity = String.format(context.getString(R.string.product_item_stock_quantity), product.stockQuantity);
      stringToShowList.add(stockQuantity);
    }

    for (Product.Attribute attribute : product.attributes) {
      stringToShowList.add(attribute.value);
    }

    // Arrays.toString adds brackets and ", " separators. The replace turns each separator into " ·
    // ", and substring drops the brackets. Values M and Red give "[M, Red]", then "[M · Red]",
    // then "M · Red". An empty list gives "[]" and so an empty string.
    String fullString = Arrays.toString(stringToShowList.toArray());
    fullString = fullString.replace(", ", " · ");
    fullString = fullString.substring(1, fullString.length() - 1);

    final Spannable spanString = new SpannableString(fullString);

    // Colors each middle dot, whether it is a separator or part of a value, with the principal
    // color.
    for (int i = 0; i < fullString.length(); i++) {
      char c = fullString.charAt(i);
      if (c == '·') {
        spanString.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(context)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    // Pieces alternate bold and semibold: piece 0 is bold, piece 1 semibold, and so on. Each piece
    // gets the same replace so its text matches the joined string. Because indexOf finds the first
    // occurrence, two equal pieces both style that first spot.
    int i = 0;
    for (String stringToShow : stringToShowList) {
      Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf");
      Typeface fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
      Typeface selectedTypeface = (i % 2 == 0) ? fontBold : fontSemiBold;
      int start = fullString.indexOf(stringToShow.replace(", ", " · "));
      int end = start + stringToShow.replace(", ", " · ").length();
      CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", selectedTypeface);
      spanString.setSpan(typefaceSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
      i++;
    }
    viewHolder.mTvSizeColor.setText(spanString);

    viewHolder.mBtAdd.setOnClickListener(view -> {
      // Adding stops at stockQuantity. A further tap shows a dialog that only its button closes,
      // and the listener is not called.
      if (product.quantity < product.stockQuantity) {
        product.quantity++;
        updateQuantityAndPrice(viewHolder, product);
        mListener.onAddClick(product);
      } else {
        new AlertDialog.Builder(context, R.style.AlertDialog)
            .setMessage(R.string.no_more_stock_error)
            .setTitle(R.string.error)
            .setCancelable(false)
            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
              }
            })
            .show();
      }
    });

    viewHolder.itemView.setOnClickListener(view -> {
      // Tapping the card of an empty product that has stock starts it at 1. Otherwise the quantity
      // is kept, and the listener is still called.
      if (product.quantity == 0 && product.stockQuantity > 0) {
        product.quantity = 1;
      }
      updateQuantityAndPrice(viewHolder, product);
      mListener.onItemSelected(product);
    });

    viewHolder.mBtRemove.setOnClickListener(view -> {
      // Quantity never drops below 0, and a tap at 0 calls no listener.
      if (product.quantity > 0) {
        product.quantity--;
        updateQuantityAndPrice(viewHolder, product);
        mListener.onRemoveClick(product);
      }
    });

    // Runs on every bind so a recycled card shows this product's quantity and price, not the
    // previous one's.
    updateQuantityAndPrice(viewHolder, product);
  }

  /**
   * Hides the quantity controls at 0, and shows points only when loyaltyPointsToRedeem is
   * positive.
   */
  private void updateQuantityAndPrice(ViewHolder holder, Product product) {
    holder.mVgQuantity.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);

    // set the quantity
    holder.mTvQuantity.setText(String.valueOf(product.quantity));

    if (product.loyaltyPointsToRedeem > 0) {
      holder.mTvPoints.setVisibility(View.VISIBLE);
    } else {
      holder.mTvPoints.setVisibility(View.GONE);
    }

    // Locale.US keeps a dot as the decimal separator on any device, so 12.5 prints as 12.50€.
    holder.mTvPrice.setText(
        String.format(
            Locale.US,
            "%.2f€",
            product.totalPrice));

    holder.mTvPoints.setText(String.format(holder.itemView.getContext().getString(R.string.product_points), product.loyaltyPointsToRedeem));
  }


  /**
   * Keeps the given list by reference rather than copying it, then redraws every card.
   */
  public void setList(List<Product> items) {
    mValues=items;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return mValues.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final ImageView mIvImage;
    public final TextView mTvName;
    public Product mItem;
    public final TextView mTvSizeColor;
    public final TextView mTvQuantity;
    public final TextView mTvPrice;
    private final TextView mTvPoints;
    public final Button mBtAdd;
    public final Button mBtRemove;
    public final ViewGroup mVgQuantity;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      mTvName = view.findViewById(R.id.tv_item_ecommerce_grid_title);
      mIvImage = view.findViewById(R.id.iv_item_ecommerce_grid);
      mTvSizeColor = view.findViewById(R.id.tv_item_ecommerce_grid_size_color);
      mTvQuantity = view.findViewById(R.id.tv_item_ecommerce_grid_quantity);
      mTvPrice = view.findViewById(R.id.tv_item_ecommerce_grid_price);
      mTvPoints = view.findViewById(R.id.tv_item_ecommerce_grid_points);
      mBtAdd = view.findViewById(R.id.bt_item_ecommerce_grid_add);
      mBtRemove = view.findViewById(R.id.bt_item_ecommerce_grid_remove);
      mVgQuantity = view.findViewById(R.id.la_item_ecommerce_quantity);
    }
  }
}
