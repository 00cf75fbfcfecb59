/*
 * Expense type of a business with an amount, a maximum amount, and reportable and remunerable
 * flags.
 */
package es.ellarix.gymup.model;

public class ExpenseType {

    public long id;
    public String name;
    public long businessId;
    public String description;
    public double amount;
    public double maxAmount;
    public boolean reportable;
    public boolean remunerable;

}
