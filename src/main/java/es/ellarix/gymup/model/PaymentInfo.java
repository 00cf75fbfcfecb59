/*
 * Holds what is needed to pay: a price, booking and order ids, two URL strings, a concept and a
 * list of payment options, where each option can carry pass details.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentInfo {

    public Double price;
    public Long booking_id;
    public Long order_id;
    public String pay_with_card_url;
    public String pay_with_card_and_save_url;
    public List<PaymentOption> payment_options = new ArrayList<>();
    public String concept;

    public static class PaymentOption {

       public String type;
       public String value;
       public String label;
       public PassInfo passInfo;
       /**
        * Options start unselected, and passInfo stays null unless set.
        */
       public boolean selected = false;


       public static class PassInfo {
            public int units;
            public Long id;
            public Date expirationDate;
            public int available;
       }
   }
}
