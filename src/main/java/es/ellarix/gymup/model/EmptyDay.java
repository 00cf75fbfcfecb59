/*
 * A day given by its start Date with ready-made weekday, short weekday and month-day labels.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class EmptyDay {

    public Date start;
    public String weekDay;
    public String weekDayShort;
    public String monthDay;

}
