/*
 * Holds a pass's id, name, prices, taxes and unit count, with no behaviour.
 */
package es.ellarix.gymup.model;

public class Pass {

    public long id;
    public String name;
    public double totalPrice;
    public double price;
    public double taxes;
    public int units;


}
