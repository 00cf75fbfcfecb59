/*
 * Models a bookable resource's availability as nested layers: the resource holds dates, each date
 * holds hour ranges, and each range can carry booking details with passes to redeem or buy. The
 * dates, hourRanges and both pass lists start empty, while roleKeys and availableStarts stay null
 * until set.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookingCategoryHour {

    public Long id;
    public String name;
    public String full_avatar_url;
    public List<String> roleKeys;
    public boolean bookableByCustomers;
    public boolean bookableByEmployees;
    public List<AvailableDate> dates = new ArrayList<>();

    public static class AvailableDate {

        public String date;
        public List<HourRange> hourRanges = new ArrayList<>();

        public static class HourRange {

            public String location;
            public String productName;
            public Date start;
            public Date end;
            public String employeeName;
            public String bookingUserName;
            public String bookingEmployeeName;
            public int dayOrder;
            public String color;
            public BookingInfo bookingInfo;
            /**
             * Candidate start times kept as full Dates, apart from the range's own start and end.
             */
            public List<Date> availableStarts;

            /**
             * Numeric settings are boxed Integer or Double, so a value that is not supplied stays
             * null rather than becoming zero.
             */
            public static class BookingInfo {

                public boolean isBooked;
                public String title;
                public String titleForEmployee;
                public Integer type;
                public Integer maxSlots;
                public Integer durationMinutes;
                public Integer minimunBookigTime;
                public Param params;
                public Double unitPrice;

                public List<CustomerPass> availablePassesToRedeem = new ArrayList<>();
                public List<Pass> availablePassesToBuy = new ArrayList<>();

                /**
                 * Ids and names of the employee, booking configuration and product tied to this
                 * booking.
                 */
                public static class Param {
                    public Long employeeUserId;
                    public String employeeUserName;
                    public String bookableName;
                    public Long bookingConfigurationId;
                    public Long productId;
                }

            }

        }
    }

}
