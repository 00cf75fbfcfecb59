/*
 * Holds a scheduled call or visit with contact details, its date, color and state; the primitive
 * id and parentId default to zero, while the boxed employee, customer and business ids may stay
 * null.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class CallVisit {

    public long id;
    public String name;
    public String surname;
    public String surname2;
    public String address;
    public String city;
    public String postalCode;
    public String phone;
    public Date date;
    public String weekDay;
    public String color;
    public int state;
    public long parentId;
    public boolean showCallSchedule;
    public boolean sendReminderNotification;
    public Long employeeId;
    public Long customerId;
    public Long businessId;
    public String callVisitsType;

}
