/*
 * Holds a stored payment method as nested data: a value, a label and a type, plus a data block
 * with a status, a reference and card details.
 */
package es.ellarix.gymup.model;

public class PaymentMethod   {

    public String value;
    public String label;
    public String type;
    /**
     * Created eagerly, so data is never null on a new object, while its card field stays null
     * until set.
     */
    public Data data = new Data();

    public static class Data {

        public Card card;
        public String status;
        public String reference;

        public static class Card {
            public String id;
            public String country;
            public String bin;
            public String type;
            public String typeMaskedCard;
            public boolean valid;
            public int expirationMonth;
            public int expirationYear;
            public String maskedCard;
            public String lastDigits;
        }
    }
}
