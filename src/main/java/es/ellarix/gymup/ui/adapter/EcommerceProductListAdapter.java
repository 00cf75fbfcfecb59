/*
 * Shows a collapsible shop catalogue in which category, subcategory and product rows share one
 * list. Each EcommerceProductListAdapterItem's type is returned as the view type. That value picks
 * the layout and holder in onCreateViewHolder and the branch in onBindViewHolder. Category and
 * subcategory rows draw a name and an arrow, and pass taps to the listener without changing the
 * row themselves. Product rows draw an attribute line and quantity controls that edit
 * product.quantity in place, and updateQuantityAndPrice redraws the row before the listener hears
 * of it.
 */
package es.ellarix.gymup.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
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
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** {@link RecyclerView.Adapter} that can display a {@link Product}. */
public class EcommerceProductListAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Replaced by setList. Each entry's type must match the field it fills, since each bind branch
	 * reads only that field.
	 */
	private List<EcommerceProductListAdapterItem> mValues;
	private final OnProductSelectorListener mListener;

	public EcommerceProductListAdapter(List<EcommerceProductListAdapterItem> items, OnProductSelectorListener listener) {
		mValues = items;
		mListener = listener;
	}

	public EcommerceProductListAdapterItem getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		// viewType comes from getItemViewType, which returns the item's type; any other value
		// yields no holder.
		if (viewType == EcommerceProductListAdapterItem.TYPE_CATEGORY) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecommerce_list, parent, false);
			return new CategoryViewHolder(view);
		} else if (viewType == EcommerceProductListAdapterItem.TYPE_SUBCATEGORY) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecommerce_list_subcategory, parent, false);
			return new SubcategoryViewHolder(view);
		} else if (viewType == EcommerceProductListAdapterItem.TYPE_PRODUCT) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ecommerce_list_product, parent, false);
			return new ProductViewHolder(view);
		} else {
			return null;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
		// The literals 0, 1 and 2 are the values of TYPE_CATEGORY, TYPE_SUBCATEGORY and
		// TYPE_PRODUCT.
		if (holder.getItemViewType() == 0) {
			final ProductCategory category = mValues.get(position).category;

			final CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
			Context context = viewHolder.itemView.getContext();
			viewHolder.mItem = mValues.get(position).category;

			// A null name shows as empty text.
			viewHolder.mTvCategory.setText(category.name != null ? category.name : "");
			viewHolder.mVgSelector.setOnClickListener(view -> mListener.onCategoryClick(category));
			// The arrow points up while the category is uncollapsed and down otherwise. The flag
			// is only read here, so the arrow changes only when the row is bound again.
			if (category.uncollapsed) {
				viewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
			} else {
				viewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
			}

		} else if (holder.getItemViewType() == 1) {
			final ProductCategory subcategory = mValues.get(position).subcategory;

			final SubcategoryViewHolder viewHolder = (SubcategoryViewHolder) holder;
			Context context = viewHolder.itemView.getContext();
			viewHolder.mItem = subcategory;

			viewHolder.mVgSelector.setVisibility(View.VISIBLE);

			viewHolder.mTvSubcategory.setText(subcategory.name);

			viewHolder.mVgSelector.setOnClickListener(view -> mListener.onSubCategoryClick(subcategory));

			// The subcategory arrow follows the same up/down rule from its uncollapsed flag.
			if (subcategory.uncollapsed) {
				viewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
				subcategory.uncollapsed = true;
			} else {
				viewHolder.mTvArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
				subcategory.uncollapsed = false;
			}
		} else if (holder.getItemViewType() == 2) {
			final Product product = mValues.get(position).product;

			final ProductViewHolder viewHolder = (ProductViewHolder) holder;
			Context context = viewHolder.itemView.getContext();
			viewHolder.mItem = product;

			viewHolder.mTvName.setText(product.name);

			Picasso.get().load(product.thumbnailImageUrl).
					placeholder(R.drawable.product_placeholder).
					error(R.drawable.booking_category_default_image).
					into(viewHolder.mIvImage);

			List<String> stringToShowList = new ArrayList<>();

			// Unlike the grid adapter, the stock count always leads the attribute line.
			String stockQuantity = String.format(context.getString(R.string.product_item_stock_quantity), product.stockQuantity);
			stringToShowList.add(stockQuantity);
			for (Product.Attribute attribute : product.attributes) {
				stringToShowList.add(attribute.value);
			}

			// Arrays.toString gives "[a, b]", and dropping the first and last characters leaves
			// "a, b", so the pieces stay separated by ", ". For stock text S and the value Red,
			// the result is "S, Red".
			String fullString = Arrays.toString(stringToShowList.toArray());
			fullString = fullString.substring(1, fullString.length() - 1);

			Spannable spanString = new SpannableString(fullString);

			// Colors any middle dot found in the joined text with the principal color.
			for (int i = 0; i < fullString.length(); i++) {
				char c = fullString.charAt(i);
				if (c == '·') {
					spanString.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(viewHolder.itemView.getContext())), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			// Even pieces get bold and odd pieces semibold. Each piece is found by indexOf, so
			// repeated text styles only its first occurrence.
			int i = 0;
			for (String stringToShow : stringToShowList) {
				// A failure is printed and that piece is left unstyled. Since i++ sits inside the
				// try, the next piece takes the failed piece's weight.
				try {
					Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf");
					Typeface fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Semibold.ttf");
					Typeface selectedTypeface = (i % 2 == 0) ? fontBold : fontSemiBold;
					int start = fullString.indexOf(stringToShow);
					int end = fullString.indexOf(stringToShow) + stringToShow.length();
					CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", selectedTypeface);
					spanString.setSpan(typefaceSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					i++;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			viewHolder.mTvSizeColor.setText(spanString);

			viewHolder.mBtAdd.setOnClickListener(view -> {
				// Same rules as the grid card. Add stops at stockQuantity with a dialog, a row tap
				// starts an empty product at 1 when there is stock, and remove stops at 0.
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
				if (product.quantity == 0 && product.stockQuantity > 0) {
					product.quantity = 1;
				}
				updateQuantityAndPrice(viewHolder, product);
				mListener.onItemSelected(product);
			});

			viewHolder.mBtRemove.setOnClickListener(view -> {
				if (product.quantity > 0) {
					product.quantity--;
					updateQuantityAndPrice(viewHolder, product);
					mListener.onRemoveClick(product);
				}
			});

			// Runs on every bind so a recycled row never shows another product's quantity.
			updateQuantityAndPrice(viewHolder, product);
		}
	}

	/**
	 * At quantity 0 the add button, remove button and badge are all hidden, so a row tap is the
	 * only way to start a product. From 1 up all three show. The price uses Locale.US, so 3 prints
	 * as 3.00€.
	 */
	private void updateQuantityAndPrice(ProductViewHolder holder, Product product) {
		holder.mBtAdd.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);
		holder.mBtRemove.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);
		holder.mTvQuantity.setVisibility(product.quantity > 0 ? View.VISIBLE : View.GONE);

		// set the quantity
		holder.mTvQuantity.setText(String.valueOf(product.quantity));
		holder.mTvPrice.setText(String.valueOf(product.quantity));

		// set the price
		holder.mTvPrice.setText(
				String.format(
						Locale.US,
						"%.2f€",
						product.totalPrice));

		holder.mTvPoints.setText(String.format(holder.itemView.getContext().getString(R.string.product_points), product.loyaltyPointsToRedeem));

		// The points text is always formatted but shown only when loyaltyPointsToRedeem is
		// positive.
		holder.mTvPoints.setVisibility(product.loyaltyPointsToRedeem > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps the caller's list by reference and redraws all rows.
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
	 * The item's type decides both which holder is created and which bind branch runs.
	 */
	@Override
	public int getItemViewType(int position) {
		return mValues.get(position).type;
	}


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

	public static class ProductViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final ImageView mIvImage;
		public final TextView mTvName;
		public Product mItem;
		public final TextView mTvSizeColor;
		public final TextView mTvQuantity;
		public final TextView mTvPrice;
		public final TextView mTvPoints;
		public final Button mBtAdd;
		public final Button mBtRemove;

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
		}
	}
}
