/*
 * Holds one loyalty level: identifying and display fields, an integer points range and a list of
 * benefit entries, with no methods.
 */
package es.ellarix.gymup.model;

import java.util.List;

public class LoyaltyLevel {

        public long id;
        public String name;
        public String description;
        public int pointsFrom;
        public int pointsTo;
        public String iconUrl;
        public int position;
        public String iconCssClass;
        public String colorHex;
        /**
         * Has no initializer, so the list is null until assigned.
         */
        public List<LoyaltyLevelBenefit> benefits;

}
