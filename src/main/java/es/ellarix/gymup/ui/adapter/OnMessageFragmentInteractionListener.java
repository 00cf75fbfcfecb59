/*
 * Callbacks from the message list for select, expand, collapse, reply, forward, compose, the
 * filter, the last row, and opening a document by URL and MIME type.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Message;

public interface OnMessageFragmentInteractionListener {
    void onItemSelected(Message item);
    void onExpandMessage(Message item);
    void onCollapseMessage(Message item);
    void onNewMessageClick();
    void onReply(Message item);
    void onForward(Message item);
    void onCollapseFilter();
    void onUnCollapseFilter();
    void downloadAndDisplayDocumentContent(String url, String mimeType);
    void onLastItemReached();
}
