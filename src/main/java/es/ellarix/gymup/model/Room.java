/*
 * A room with an ID, a title and a colour for its events.
 */
package es.ellarix.gymup.model;

public class Room {
    public Long id;
    public String title;
    public String eventColor;
}
