/*
 * Holds a product's pricing, stock, category, attribute and provider data as public fields.
 * Equality and hashing use the id alone, so copies of one product with different quantities or
 * prices count as the same element in sets and list lookups.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Product {

    public Long id;
    public String description;
    public Long businessId;
    public String imageUrl;
    public String thumbnailImageUrl;
    public String mediumImageUrl;
    public double price;
    public double taxesPercentage;
    public Long categoryId;
    public ProductCategory category;
    public ProductCategory subcategory;
    /**
     * The attribute and provider lists start empty rather than null.
     */
    public List<Attribute> attributes = new ArrayList<>();
    public String slug;
    public int quantity;
    public int stockQuantity = 0;
    public List<Provider> productProviders = new ArrayList<>();
    public String ean;
    public String name;
    /**
     * Defaults to 0.0, as stockQuantity defaults to 0, until set.
     */
    public double discountPercentage = 0.0;
    public Long orderLineId;
    public byte[] image;
    public double costPrice;
    public double totalPrice;
    public double taxes;
    public int loyaltyPointsToRedeem;
    public int loyaltyPointsToAdd;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Product product = (Product) o;
        // Compares ids with Objects.equals, so two products with null ids are equal. The getClass
        // check keeps subclasses unequal.
        return Objects.equals(id, product.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public static class Attribute {

        public Long id;
        public String name;
        public String value;

        /**
         * One constructor fills all three fields, and the no-argument one leaves them null.
         */
        public Attribute(Long id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        public Attribute() {
        }
    }
}
