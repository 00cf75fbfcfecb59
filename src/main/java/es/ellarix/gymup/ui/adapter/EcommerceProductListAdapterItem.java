/*
 * One row of EcommerceProductListAdapter. type, one of the TYPE constants, is also the
 * RecyclerView view type and says which of category, subcategory or product the adapter reads.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;

public class EcommerceProductListAdapterItem {

	public static int TYPE_CATEGORY = 0;
	public static int TYPE_SUBCATEGORY = 1;
	public static int TYPE_PRODUCT = 2;

	public int type;
	public ProductCategory category;
	public ProductCategory subcategory;
	public Product product;

	public EcommerceProductListAdapterItem() {
	}

	public EcommerceProductListAdapterItem(int type, ProductCategory category, ProductCategory subcategory, Product product) {
		this.type = type;
		this.category = category;
		this.subcategory = subcategory;
		this.product = product;
	}
}
