/*
 * Holds one booking's schedule, display text and penalty details; the penalty date is kept both as
 * preformatted strings and as a full Date in penalizeDateFull.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class Booking {
    public int id;
    public Date initialDate;
    public Date endDate;
    public String title;
    public String subtitle;
    public String startTime;
    public String weekDay;
    public boolean cancelable;
    public boolean penalize;
    public String penalizeDate;
    public String penalizeTime;
    public Date penalizeDateFull;
    public long userId;
    public long employeeUserId;
    public String businessName;
    public String color;
    public String token;

}
