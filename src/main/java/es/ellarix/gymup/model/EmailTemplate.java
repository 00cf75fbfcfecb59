/*
 * Email template entry holding a numeric id and a display name.
 */
package es.ellarix.gymup.model;

public class EmailTemplate {
    public Long id;
    public String name;
}
