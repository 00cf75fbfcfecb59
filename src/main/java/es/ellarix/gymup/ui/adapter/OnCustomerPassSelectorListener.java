/*
 * Reports the customer pass that was selected.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.CustomerPass;

public interface OnCustomerPassSelectorListener {
    void onItemSelected(CustomerPass item);
}
