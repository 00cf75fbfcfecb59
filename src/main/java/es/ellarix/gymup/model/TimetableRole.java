/*
 * Plain data holder for a timetable role: a numeric id, a name, a key and an icon.
 */
package es.ellarix.gymup.model;

public class TimetableRole {
        public Integer id;
        public String name;
        public String key;
        public String icon;
}
