/*
 * Holds a payment choice with a name, key and id. The constants are key values, and the two
 * constructors fill either all three fields or none.
 */
package es.ellarix.gymup.model;

public class PaymentOption {

    public String name;
    public String key;
    public Long id;

    /**
     * These are constants only, and the key field is never checked against them here.
     */
    public static final String OPTION_CASH = "CASH_PAYMENT";
    public static final String OPTION_CARD = "CARD";
    public static final String OPTION_APP = "APP";

    public PaymentOption(String name, String key, Long id) {
        this.name = name;
        this.key = key;
        this.id = id;
    }

    public PaymentOption() {
    }

}
