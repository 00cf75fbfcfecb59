/*
 * Plain data holder pairing an activity's numeric id with its display name.
 */
package es.ellarix.gymup.model;

public class Activity {
    public Long id;
    public String name;
}
