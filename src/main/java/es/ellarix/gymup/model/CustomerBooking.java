/*
 * Customer-facing booking summary; duration and price are kept as ready-made strings, and the
 * penalty date appears both as text and as a full Date.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class CustomerBooking {
    public Long id;
    public String type;
    public String title;
    public String color;
    public long employee_user_id;
    public long user_id;
    public Date start;
    public Date end;
    public String duration;
    public String price;
    public String image_url;
    public String business_name;
    public boolean penalize;
    public String penalizeTime;
    public Date penalizeDateFull;
    public String penalizeDate;
}
