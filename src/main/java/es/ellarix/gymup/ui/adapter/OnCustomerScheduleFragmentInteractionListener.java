/*
 * Customer schedule callbacks: pick a session or create a PT session.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnCustomerScheduleFragmentInteractionListener {
    void onCreatePtSession(String date);
    void onItemSelected(CustomerScheduleSessionAdapter.SessionAdapterItem item);
}
