/*
 * Holds profile screen data: ordered sections of typed form fields, plus orders, cloud documents,
 * payment methods and a card URL. Each field stores its value in one of several typed slots, and
 * value() picks the slot by the type string and returns it as text.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileUserData {

    public List<Section> sections = new ArrayList<>();
    public  List<CartOrder> orders = new ArrayList<>();
    public String addCardUrl;
    public List<CloudDocument> cloudDocuments = new ArrayList<>();
    public List<PaymentMethod> paymentMethods = new ArrayList<>();

    public static class Section {

        public String name;
        public int order;
        public boolean collapsable;
        public List<Field> fields = new ArrayList<>();
        public boolean collapsed;

        {
            // The instance initializer runs on every construction, so a new Section starts
            // collapsed even though a plain boolean field would default to false.
            collapsed = true;
        }

        public static class Field {
            public String key;
            public String type;
            public String label;
            public boolean editable;

            public int minWidth;
            public int minHeight;

            public String valueStr;
            public int valueInt;
            public double valueFloat;

            public Date valueDate;
            public List<Option> options = new ArrayList<>();

            public boolean mandatory;
            public String matchFieldErrorMessage;

            public String regularExpression;
            public String regularExpressionInfo;
            public String relatedField;

            public static class Option {
                public String key;
                public String value;
            }

            public CharSequence value() {

                // type must not be null, because type.equals is called on it directly. "integer"
                // and "float" format the number, while "date", "time" and "datetime" use
                // Date.toString, or the text "null" when valueDate is null. Any other type returns
                // valueStr. For example, type "float" with valueFloat 2.5 gives "2.5".
                return (type.equals("integer")) ? String.valueOf(valueInt)
                            : (type.equals("float")) ? String.valueOf(valueFloat)
                                  :  (type.equals("date")) ? String.valueOf(valueDate)
                                        :  (type.equals("time")) ? String.valueOf(valueDate)
                                                : (type.equals("datetime")) ? String.valueOf(valueDate) : valueStr;

            }
        }
    }
}
