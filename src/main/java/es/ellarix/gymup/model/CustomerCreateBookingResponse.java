/*
 * Holds the result of creating a customer booking: the booking, its payment info and a customer
 * pass.
 */
package es.ellarix.gymup.model;

public class CustomerCreateBookingResponse {
    public Booking booking;
    public PaymentInfo payment_info;
    public CustomerPass customerPass;

    /**
     * The nested Booking and User classes shadow the model classes of the same names inside this
     * file, so within it Booking and User refer to these nested types.
     */
    public static class Booking {
        public long id;
        public int status;
        public int total_bookings;
        public PenalizeInfo penalize_info;
        public User user;
        public String token;
        public String link;
        /**
         * Start and end are split into separate date and hour strings rather than Date values.
         */
        public String start_date;
        public String start_hour;
        public String end_date;
        public String end_hour;
        public String phone;
        public String email;
        public String name;
        public String comments;
        public Long product_id;
        public Long order_id;
        public Long booking_configuration_id;
        public Long employee_user_id;
        public Long event_session_id;
        public PaymentInfo payment_info;


        /**
         * blocking_user_time is a primitive long paired with the unit string, while fouls_number
         * is a nullable Long.
         */
        public static class PenalizeInfo {
            public boolean penalize;
            public Long fouls_number;
            public String blocking_user_unit;
            public long blocking_user_time;
            public boolean bonus_consumption;
        }

        public static class User {
            public Long id;
            public String name;
            public String short_name;
            public String phone;
            public String email;
            public String logout_text;
            public String avatar;
        }
    }

}
