package es.ellarix.gymup.ui.views.calendar;

/**
 * Styles some days of a MaterialCalendarView. decorate fills a facade once, and the widget then
 * applies it to every shown day for which shouldDecorate is true. Decorators apply in the order
 * they were added, so a later span of the same kind wins.
 */
public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
