/*
 * In-outs report callbacks: select a row, show it on a map, or reach the last row.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.CheckInsData;

public interface OnInOutsReportFragmentInteractionListener {
    void onItemSelected(CheckInsData item);
    void showMap(CheckInsData item);
    void onLastItemReached();
}
