/*
 * One labelled line of pay information, with a value, an icon and a colour.
 */
package es.ellarix.gymup.model;

public class RemunerationInfo {
    public String key;
    public String text;
    public String value;
    public String icon;
    public String iconText;
    public String color;
}
