package es.ellarix.gymup.model;

/**
 * Helper class to return a name and surname from a instructor/coach object.
 */
public class Instructor {

    /**
     * name and surname default to "" so joining them never yields the text "null". avatar has no
     * default and may be null.
     */
    public String name = "";
    public String surname = "";
    public String avatar;

}
