/*
 * Callback reporting the Provider chosen from a provider list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Provider;

public interface OnProviderSelectorListener {
    void onItemSelected(Provider item);
}
