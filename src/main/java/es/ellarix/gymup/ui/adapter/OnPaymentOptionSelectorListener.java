/*
 * Callback through which a selector reports the payment option the user picked.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.PaymentInfo;

public interface OnPaymentOptionSelectorListener {
    void onItemSelected(PaymentInfo.PaymentOption item);
}
