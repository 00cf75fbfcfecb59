package es.ellarix.gymup.ui.views.calendar.format;

import java.text.DateFormat;

import es.ellarix.gymup.ui.views.calendar.CalendarDay;

/**
 * Formats the month title with a DateFormat, e.g. "LLLL" for the stand-alone month name.
 */
public class DateFormatTitleFormatter implements TitleFormatter {
    private final DateFormat dateFormat;

    public DateFormatTitleFormatter(DateFormat format) {
        this.dateFormat = format;
    }

    @Override
    public CharSequence format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }
}
