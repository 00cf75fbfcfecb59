/*
 * Holds one shopping payment choice: a key string with a euro amount and a point count. The
 * constants are keys for the money-only, points-only and mixed options.
 */
package es.ellarix.gymup.model;

public class ShoppingOption {


    public static final String SHOPPING_OPTION_JUST_MONEY = "just_money";
    public static final String SHOPPING_OPTION_POINTS = "points";
    public static final String SHOPPING_OPTION_MONEY_AND_POINTS = "money_and_points";

    public String key;
    public double euros;
    public int points;




}
