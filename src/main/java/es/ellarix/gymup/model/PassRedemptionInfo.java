/*
 * Holds a booking id, a price, a concept and a list of customer passes that starts empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class PassRedemptionInfo {
   public List<CustomerPass> customer_passes = new ArrayList<>();
   public Long booking_id;
   public Double price;
   public String concept;

}
