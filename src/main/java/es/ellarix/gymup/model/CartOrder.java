/*
 * Holds a placed order with customer, location, delivery, payment, loyalty and cash figures; its
 * order lines reuse Product and start empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CartOrder {

    public Long id;
    public double totalPrice;
    public boolean delivered;
    public String reference;
    /**
     * Customer data sits beside customerId and customerEmail, as location beside locationId and
     * deliveryAddress beside deliveryAddressText, so either form can be carried.
     */
    public User customerUserData;
    public Date invoicingDate;
    public Date date;
    public List<Product> orderLines = new ArrayList<>();
    public Long customerId;
    public String customerEmail;
    public Location location;
    public String name;
    public Long locationId;
    public String deliveryAddressText;
    public DeliveryAddress deliveryAddress;
    public String deliveryMode;
    public String paymentMethod;
    public Long businessId;
    public String businessName;
    public String businessColor;
    public String slimpayOrderReference;
    public String slimpayPaymentId;
    /**
     * Loyalty money amounts are doubles, while redeemed points are a whole count.
     */
    public double loyaltyRedeemedAmount;
    public double loyaltyPayedTotal;
    public int loyaltyRedeemedPoints;
    public double totalDiscount;
    public double totalTaxes;
    public boolean cashPayment;
    /**
     * Cash amounts are doubles and stay zero when not set.
     */
    public double cashPaymentAmount;
    public double cashPaymentAmountReturned;

    public boolean isNewOrder;

    public boolean paymentMade;
    public String fullQrUrl;

}
