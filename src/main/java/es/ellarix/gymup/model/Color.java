/*
 * Selectable color choice with an id and a hex string, unselected by default.
 */
package es.ellarix.gymup.model;

public class Color {

    public int id;
    public String hex;
    public boolean selected = false;

}
