/*
 * Holds an id, a points count and a voucher string, with no behaviour.
 */
package es.ellarix.gymup.model;

public class LoyaltyOperationVoucher {

    public Long id;
    public int points;
    public String voucher;
}
