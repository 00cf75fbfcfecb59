/*
 * Links a location and timetable role to its users; the user list starts empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class AssignableUserToSpecialSession {

    public Location location;
    public TimetableRole timetableRole;
    public List<User> users = new ArrayList<>();

}
