/*
 * Holds an id, a permission type string, a user and a real from and to date range.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class PermissionUser {

    public Long id;
    public String permissionType;
    public User user;
    public Date fromDateReal;
    public Date toDateReal;
}
