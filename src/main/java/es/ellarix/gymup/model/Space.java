package es.ellarix.gymup.model;

/**
 * A space of a business where an incident can be reported. type tells which kind of space id is
 * (it is sent with the id when an incident is created). id is a boxed Long, so an unset id is null.
 */
public class Space {
    public Long id;
    public String type;
    public String name;
}
