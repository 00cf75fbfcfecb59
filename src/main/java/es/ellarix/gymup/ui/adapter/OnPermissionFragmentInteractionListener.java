/*
 * Callbacks from a permission list: selecting an item, generating its report, or downloading its
 * documents.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Permission;

public interface OnPermissionFragmentInteractionListener {
    void onItemSelected(Permission item);

    void onGenerateReport(Permission item);

    void onDownloadDocuments(Permission item);
}
