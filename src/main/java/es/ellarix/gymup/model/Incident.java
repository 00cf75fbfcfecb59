/*
 * Holds one incident record as public mutable fields, including lists of state entries and
 * documents that start empty, and a nested type for each state entry; there are no methods.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Incident {

    public Long id;
    public String subject;
    public String description;
    public Date created_at;
    public User user;
    public Integer status;
    public Space space;
    /**
     * Unlike states and documents, assigned_users has no initializer and stays null until set.
     */
    public List<User> assigned_users;
    public List<State> states = new ArrayList<>();
    public List<Document> documents = new ArrayList<>();
    public User author;
    public String open_comment;
    public String pre_assignment_comment;
    public Date pre_assignment_comment_at;
    public boolean urgent_for_order;

    public static class State {
        public Long id;
        public int status;
        public String description;
        public Date created_at;
        public Date updated_at;
    }
}
