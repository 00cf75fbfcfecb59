/*
 * Cart totals: money as doubles, points as an int, all starting at zero.
 */
package es.ellarix.gymup.model;

public class CartTotal {
    public double taxes = 0;
    public double total = 0;
    public int points = 0;
}
