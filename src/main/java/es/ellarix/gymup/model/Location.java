/*
 * Holds a location's integer id, name and colour string, with no behaviour.
 */
package es.ellarix.gymup.model;

public class Location {
    public int id;
    public String name;
    public String color;
}
