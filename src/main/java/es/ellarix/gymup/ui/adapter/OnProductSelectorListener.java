/*
 * Product list callbacks for item, category, subcategory, add, remove, discount and new-line taps;
 * OrderProductListAdapter calls only onItemSelected and onDiscountClick.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;

public interface OnProductSelectorListener {
    void onItemSelected(Product item);

    void onCategoryClick(ProductCategory category);

    void onSubCategoryClick(ProductCategory subcategory);

    void onAddClick(Product item);

    void onRemoveClick(Product product);

    void onDiscountClick(Product product);

    void onAddNewLineClick();
}
