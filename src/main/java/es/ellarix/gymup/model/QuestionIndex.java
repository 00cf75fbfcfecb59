/*
 * Pairs a position in a question sequence with a status of previous, current or next.
 */
package es.ellarix.gymup.model;

import java.util.Objects;

public class QuestionIndex {
    public static int STATUS_PREV = 0;
    public static int STATUS_CURRENT = 1;
    public static int STATUS_NEXT = 2;

    public int index;
    /*
    0 -> prev; 1 -> current; 2 -> next
    */
    public int status;

    /**
     * Compares index only and ignores status, so two entries with the same index but different
     * statuses are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return (this.index == ((QuestionIndex)o).index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }
}
