/*
 * Holds a category node that can nest subcategories of its own type and holds products and
 * attribute definitions. Every list starts empty, and the two flags start false.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class ProductCategory {

    public Long id;
    public String name;
    public String description;
    public String slug;
    public Long parentId;
    public Long businessId;
    public List<Attribute> attributes = new ArrayList<>();
    public List<ProductCategory> subcategories = new ArrayList<>();
    public List<Product> products = new ArrayList<>();

    public boolean uncollapsed = false;
    public boolean bound = false;

    public static class Attribute {
        public Long id;
        public String name;
        /**
         * Starts empty, so an attribute with no listed values has an empty list, not null.
         */
        public List<String> possibleValues = new ArrayList<>();
    }
}
