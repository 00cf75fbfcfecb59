/*
 * Callbacks from a schedule view: session taps, creating a session at an hour string, calendar
 * navigation and picker, and download.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnScheduleFragmentInteractionListener {
    void onItemSelected(ScheduleSessionAdapter.SessionAdapterItem item);

    void onCreatePtSession(String hour);

    void onCalendarNextClick();

    void onCalendarPrevClick();

    void onCalendarPickerClick();

    void onDownloadClick();
}
