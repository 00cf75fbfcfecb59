/*
 * Employee record with tax percentages, role flags, timetable roles and check-point settings;
 * equality, hashing and ordering all go by id alone.
 */
package es.ellarix.gymup.model;

import java.util.List;
import java.util.Objects;

public class Employee implements Comparable<Employee> {

    public Long id;
    public Long userId;
    public Double irpfPerc;
    public Double ivaPerc;
    public String category;
    public Boolean isPersonalTrainer;
    public Boolean isInstructor;
    public Boolean isCommercial;
    public Boolean isAdmin;
    public List<TimetableRole> timetableRoles;
    public Boolean canAddCheckPoints;
    public Boolean checkPointRequireRating;
    public Boolean checkPointRequireSignature;

    @Override
    public boolean equals(Object o) {
        Employee employee = (Employee) o;
        return Objects.equals(employee.id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Orders by ascending id; e.g. an employee with id 3 sorts before one with id 7.
     */
    @Override
    public int compareTo(Employee e) {
        return Long.valueOf(id).compareTo(Long.valueOf(e.id));
    }

}
