/*
 * Callbacks from the customer sessions screen for the text filter, calendar navigation, day or
 * week view, session picks and activity choice.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnCustomerSessionsFragmentInteractionListener {
    void applyTextFilter(String filter);
    void onCalendarPickerClick();
    void onCalendarPrevClick();
    void onCalendarNextClick();
    void onDayClick();
    void onWeekClick();
    void onItemSelected(CustomerSessionAdapter.SessionAdapterItem item);
    void onActivitySelectorClick();
}
