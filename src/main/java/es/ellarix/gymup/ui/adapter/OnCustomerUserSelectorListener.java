/*
 * Reports the user chosen from a customer user list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.User;

public interface OnCustomerUserSelectorListener {
    void onItemSelected(User item);
}
