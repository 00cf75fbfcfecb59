/*
 * Delivery choice with a name, key and id; OPTION_HOME, OPTION_PLACE and OPTION_PICK_UP are fixed
 * strings, and the no-argument constructor leaves every field null.
 */
package es.ellarix.gymup.model;

public class DeliveryOption {

    public static final String OPTION_HOME = "HOME";
    public static final String OPTION_PLACE = "PLACE";
    public static final String OPTION_PICK_UP = "PICK_UP";

    public String name;
    public String key;
    public Long id;

    public DeliveryOption(String name, String key, Long id) {
        this.name = name;
        this.key = key;
        this.id = id;
    }

    public DeliveryOption() {
        // default no arg constructor
    }

}
