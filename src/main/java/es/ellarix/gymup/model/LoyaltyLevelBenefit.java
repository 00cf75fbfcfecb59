/*
 * Holds a benefit's id, text and type string, with no behaviour.
 */
package es.ellarix.gymup.model;

public class LoyaltyLevelBenefit {

    public Long id;
    public String text;

    public String benefitType;
}
