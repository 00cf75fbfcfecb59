/*
 * Admin schedule callbacks: a session row was picked, or a PT session was requested.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnAdminScheduleFragmentInteractionListener {
    void onItemSelected(AdminScheduleSessionAdapter.SessionAdapterItem item);
    void onCreatePtSession(String date, int days);
}
