/*
 * A customer's pass with unit and available counts, a price, an expiry date and a selection flag.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class CustomerPass {
    public long id;
    public String name;
    public String reference;
    public Date expirationDate;
    public int units;
    public int available;
    public double price;
    public boolean selected;
}
