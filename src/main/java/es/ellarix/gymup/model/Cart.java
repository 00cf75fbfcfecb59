/*
 * Collects what a customer is about to order: location, delivery and payment choices, an optional
 * delivery address, and order lines that start as an empty list.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Cart {

    public Date date;
    public Long locationId;
    public Long customerId;
    public String deliveryMode;
    public String paymentMethod;
    public boolean cashPayment;
    public DeliveryAddress deliveryAddress;

    public List<CartLine> orderLines = new ArrayList<>();

    /**
     * Every numeric line value is a boxed Double, so any of them can be null when not supplied.
     */
    public static class CartLine {

        public Long id;
        public Long productId;
        public Double quantity;
        public Double price;
        public Double discountPercentage;
        public Double managementPercentage;
        public String name;
        public Double taxes;
        public Double taxesPercentage;

    }

}
