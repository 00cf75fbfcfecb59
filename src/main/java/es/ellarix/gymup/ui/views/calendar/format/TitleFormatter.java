package es.ellarix.gymup.ui.views.calendar.format;

import es.ellarix.gymup.ui.views.calendar.CalendarDay;

/**
 * Gives the title of the month a MaterialCalendarView shows; day is that month's first day.
 */
public interface TitleFormatter {

    CharSequence format(CalendarDay day);
}
