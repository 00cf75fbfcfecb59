/*
 * Describes a business's booking category, with flags for which kinds of booking it allows and a
 * list of its services that starts empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class BookingCategory {

    public Long id;
    public String name;
    public String color;
    public Long businessId;
    public String short_name;
    public String image_url;
    public boolean allow_booking_services;
    public boolean allow_booking_hours;
    public boolean allow_self_organized_games;

    public List<Service> services = new ArrayList<>();

    /**
     * A Service starts unselected with an empty role id list, so the list can be iterated without
     * a null check.
     */
    public static class Service {
        public Long id;
        public String name;
        public Long booking_product_type;
        public boolean selected = false;
        public List<Long> booking_timetable_role_ids = new ArrayList<>();
    }

}
