/*
 * Plain data holder for a role: id, name, key, avatar, and a list of Activity entries that starts
 * empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class UserRole {
    public Long id;
    public String name;
    public String key;
    public String avatar;
    public List<Activity> activities = new ArrayList<>();
}
