/*
 * One line of a role breakdown: hours, price and total.
 */
package es.ellarix.gymup.model;

public class RoleInfoItem {
    public String key;
    public String name;
    public Double numHours;
    public Double price;
    public Double total;
}
