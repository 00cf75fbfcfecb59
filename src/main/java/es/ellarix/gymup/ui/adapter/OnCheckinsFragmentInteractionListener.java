/*
 * Callbacks from the check-ins list for row selection, validating a report through its week row
 * holder, and header icon clicks.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Checkin;

import java.util.List;

public interface OnCheckinsFragmentInteractionListener {
    void onItemSelected(Checkin.InOutsReport.Report item);
    void onValidate(CheckinAdapter.ViewHolderWeek holder, Checkin.InOutsReport.Report item);
    void onHeaderIconClick(List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> icons);
}
