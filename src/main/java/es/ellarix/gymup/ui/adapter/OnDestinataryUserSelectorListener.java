/*
 * Reports the wrapped destinatary user row that was selected.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnDestinataryUserSelectorListener {
    void onItemSelected(DestinataryUserAdapter.ItemWrapper item);
}
