package es.ellarix.gymup.ui.views.calendar;

/**
 * Told when a MaterialCalendarView shows another month; date is its first day.
 */
public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
