/*
 * Represents a selectable provider whose equality and hash depend only on its primitive long id.
 */
package es.ellarix.gymup.model;

import java.util.Objects;

public class Provider {

    public long id;
    public String name;
    public boolean selected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Provider provider = (Provider) o;
        // A primitive id defaults to 0, so two providers that were never given an id compare
        // equal.
        return id == provider.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
