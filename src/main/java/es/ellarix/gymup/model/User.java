/*
 * Holds an employee or customer profile as public fields; equality, hashing and ordering all use
 * the numeric id alone.
 */
package es.ellarix.gymup.model;

import java.util.List;
import java.util.Objects;

public class User implements Comparable<User> {

    public Long id;
    public String email;
    public String phone;
    public String phone2;
    public String businessId;
    public String businessName;
    public String fullname;
    public String category;
    public boolean selfEmployed;
    public boolean externalEmployee;
    public double iva_perc;
    public double irpf_perc;
    public String full_avatar_url;
    public String full_my_card_qr_url;


    public List<TimetableRole> timetableRoles;

    public String name;
    public String surname;

    public String groupId;
    public String groupName;

    public String surname2;

    public boolean is_commercial;

    /**
     * Profile kinds come in paired string and int forms: employee is 0 and customer is 1.
     */
    public static final String USER_PROFILE_EMPLOYEE = "employee";
    public static final int USER_PROFILE_EMPLOYEE_INT = 0;
    public static final String USER_PROFILE_CUSTOMER = "customer";
    public static final int USER_PROFILE_CUSTOMER_INT = 1;
    public boolean payslip_amount_visible;
    public boolean compensate_hours_between_months;

    public long customerId;

    public String everouApiKey;

    @Override
    public boolean equals(Object obj) {
        // Any exception makes the result false, whether it comes from casting a non-User, a null
        // obj or a null id on either side. So a User whose id is null equals no User, itself
        // included.
        try {
            User u = (User) obj;
            return Long.valueOf(u.id.longValue()).equals(id.longValue());
        }
        catch (Exception ex){
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public int compareTo(User o) {
        // Sorts by id in ascending order. Unlike equals it catches nothing, so a null id on either
        // side throws NullPointerException.
        return Long.valueOf(this.id.longValue()).compareTo(Long.valueOf(o.id.longValue()));
    }
}
