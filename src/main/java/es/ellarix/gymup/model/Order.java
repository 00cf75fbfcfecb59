/*
 * Holds a sales order: customer and location references, delivery and payment details, monetary
 * totals as doubles, flags, and a list of order lines with boxed numeric fields; there are no
 * methods.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Order {

    public Long id;
    public Date date;
    public Long customerId;
    public String customerEmail;
    public User customerUserData;
    public Long locationId;
    public Location location;
    public String name;
    public String reference;
    public String deliveryMode;
    public String deliveryAddressText;
    public DeliveryAddress deliveryAddress;
    public String paymentMethod;
    public String slimpayPaymentId;
    public String slimpayOrderReference;
    /**
     * These totals are doubles with no link to orderLines in this class, and nothing here
     * recomputes them from the lines.
     */
    public double totalPrice;
    public double totalDiscount;
    public double totalTaxes;
    public boolean paymentMade;
    public double cashPaymentAmount;
    public double cashPaymentAmountReturned;
    public Date invoicingDate;
    public boolean cashPayment;
    public boolean delivered = false;
    public List<OrderLine> orderLines = new ArrayList<>();

    /**
     * Every numeric field of a line is a boxed Double with no default, so any of them may be null
     * and needs a check before arithmetic.
     */
    public static class OrderLine {
        public Long id;
        public Long productId;
        public String name;
        public Double price;
        public Double discountPercentage;
        public Double managementPercentage;
        public Double taxes;
        public Double taxesPercentage;
        public Double quantity;
    }
}
