/*
 * Callbacks from an admin permission list to its host, one per row action, each given the
 * Permission the action applies to.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Permission;

public interface OnAdminPermissionFragmentInteractionListener {
    void onItemSelected(Permission item);
    void onAcceptPermission(Permission item);
    void onDenyPermission(Permission item);
    void onSendMessage(Permission item);
    void onExtendPermission(Permission item);
    void onDownloadDocuments(Permission item);
    void onGenerateReport(Permission item);
    void onDeletePermission(Permission item);
}
