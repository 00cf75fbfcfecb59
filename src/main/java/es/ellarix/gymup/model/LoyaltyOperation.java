/*
 * Holds one points operation: a type code, points, a concept, the resulting balance, a date and a
 * list of voucher parts.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.List;

public class LoyaltyOperation {

    public Long id;
    public int operation_type;
    public int points;
    public String concept;
    /**
     * Has no initializer, so the list is null until assigned.
     */
    public List<LoyaltyOperationVoucher> partials;
    public int balance;

    public Date operationDate;
}
