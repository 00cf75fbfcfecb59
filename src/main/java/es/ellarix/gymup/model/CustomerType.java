/*
 * Customer type choice with a name, key and id; TYPE_GUEST and TYPE_APP hold two fixed type
 * strings, and the no-argument constructor leaves every field null.
 */
package es.ellarix.gymup.model;

public class CustomerType {

    public static final String TYPE_GUEST = "guest";
    public static final String TYPE_APP = "app";

    public String name;
    public String key;
    public Long id;

    public CustomerType(String name, String key, Long id) {
        this.name = name;
        this.key = key;
        this.id = id;
    }

    public CustomerType() {
        // default no arg constructor
    }

}
