/*
 * Holds a meeting: display fields, a start and end time, flags, the related employee as both an
 * object and an id, and a list of users; there are no methods.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.List;

public class Meeting {


    public long id;
    public String color;
    public String name;
    public String description;
    /**
     * Held as a String apart from startTime and endTime, and nothing here keeps the three in
     * agreement.
     */
    public String duration;

    public Date startTime;
    public Date endTime;

    public String tipology;
    public boolean deleted;
    public boolean confirmAttendance;

    // Related employee user
    public User employee;
    public Long employeeId ;
    public List<User> users;
    public String weekDay;
    public Long businessId;
}
