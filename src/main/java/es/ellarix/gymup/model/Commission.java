/*
 * Commission line with key, name, price, count and total, all as nullable numbers.
 */
package es.ellarix.gymup.model;

public class Commission {

    public String key;
    public String name;
    public Double price;
    public Integer num;
    public Double total;

}
