/*
 * Holds the remaining days and hours for one user id as counters that all start at zero.
 */
package es.ellarix.gymup.model;

public class PermissionUserAvailableDays {

    public long userId = 0;
    public int unusedHolidaysRequestDays = 0;
    public int unusedPersonalDays = 0;
    public double unusedExtraHourCompensationHours = 0;
}
