package es.ellarix.gymup.ui.views.calendar;

/**
 * Told when a day of a MaterialCalendarView is tapped (selected is then true) or long-pressed.
 */
public interface OnDateSelectedListener {

    void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);

    void onDateLongClick(MaterialCalendarView widget, CalendarDay date);
}
