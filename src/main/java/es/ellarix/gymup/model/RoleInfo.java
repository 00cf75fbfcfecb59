/*
 * A per-role pay breakdown: hour and price totals, a commission total, and the item and commission
 * lists, both of which start empty.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class RoleInfo {
    public String key;
    public String name;
    public String icon;
    public Double totalHours;
    public Double totalPrice;
    public Double commissionsTotal;
    public List<RoleInfoItem> items = new ArrayList<>();
    public List<Commission> commissions = new ArrayList<>();
}
