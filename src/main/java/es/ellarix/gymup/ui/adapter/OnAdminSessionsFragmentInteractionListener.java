/*
 * Callbacks from the admin sessions screen for the text filter, calendar navigation, day or week
 * view, room choice, session picks, PT session creation and the business filter.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnAdminSessionsFragmentInteractionListener {
    void applyTextFilter(String filter);
    void onCalendarPickerClick();
    void onCalendarPrevClick();
    void onCalendarNextClick();
    void onDayClick();
    void onWeekClick();
    void onItemSelected(AdminSessionAdapter.SessionAdapterItem item);
    void onRoomSelectorClick();

    void onCreatePtSession(String date);

    void onCollapseBusinessFilter();
    void onUnCollapseBusinessFilter();
}
