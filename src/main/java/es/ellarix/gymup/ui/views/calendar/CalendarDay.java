package es.ellarix.gymup.ui.views.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar, compared and hashed by value. Months count from 0 (January), as in
 * java.util.Calendar. A day has no time: getDate, getCalendar and copyTo give its local midnight.
 */
public final class CalendarDay implements Comparable<CalendarDay> {
    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay today() {
        return from(Calendar.getInstance());
    }

    /**
     * Out-of-range values roll over as Calendar does, e.g. month 12 of 2024 is January 2025.
     */
    public static CalendarDay from(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return from(calendar);
    }

    public static CalendarDay from(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static CalendarDay from(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return from(calendar);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public Date getDate() {
        return getCalendar().getTime();
    }

    /**
     * A new Calendar on this day at 00:00:00.000, in the default time zone.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        copyTo(calendar);
        return calendar;
    }

    /**
     * Sets the given calendar to this day at 00:00:00.000, keeping its time zone.
     */
    public void copyTo(Calendar calendar) {
        calendar.clear();
        calendar.set(year, month, day);
    }

    public boolean isBefore(CalendarDay other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(CalendarDay other) {
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        return Integer.compare(day, other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay that = (CalendarDay) o;
        return year == that.year && month == that.month && day == that.day;
    }

    @Override
    public int hashCode() {
        return year * 10000 + month * 100 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + month + "-" + day + "}";
    }
}
