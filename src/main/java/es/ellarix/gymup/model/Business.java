/*
 * Business record for display and feature checks; every boolean flag starts false, including
 * businessHasLoyaltySystem through Java defaults, and messageMaxRecipients starts at zero.
 */
package es.ellarix.gymup.model;

public class Business {

    public Long id;
    public String name;
    public String colorHex;
    public String corporateName;
    public boolean hasExpenseType = false;
    public boolean selected = false;
    public boolean businessAllowsAppPayments = false;
    public boolean availableForDeliveryHome = false;
    public boolean availableForPickUp = false;
    public int messageMaxRecipients = 0;
    public boolean businessHasLoyaltySystem;
}
