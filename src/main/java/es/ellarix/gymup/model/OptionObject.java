/*
 * Represents a selectable option keyed by an Integer id. It has constructors for name-only,
 * name-with-image and date-with-employee forms, plus a no-argument one. Equality and hashing use
 * optionID alone, so the selected flag and the other fields never affect set or list lookups.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.Objects;

public class OptionObject {

    public Integer optionID;
    public String name;
    public boolean selected;
    public String image;
    public Date date;
    public Long employeeUserId;


    /**
     * Each constructor fills only its own fields; the rest stay null and selected stays false.
     */
    public OptionObject(Integer optionID, String name) {
        this.optionID = optionID;
        this.name = name;
    }

    public OptionObject(Integer optionID, String name, String image) {
        this.optionID = optionID;
        this.name = name;
        this.image = image;

    }

    public OptionObject(Integer optionID, Date date, Long employeeUserId) {
        this.optionID = optionID;
        this.date = date;
        this.employeeUserId = employeeUserId;

    }

    public OptionObject() {
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // OptionObject with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        OptionObject that = (OptionObject) o;
        return Objects.equals(optionID, that.optionID);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; options whose ids are both null are equal and hash alike.
        return Objects.hash(optionID);
    }
}
