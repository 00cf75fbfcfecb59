/*
 * Describes one timer round as preparation, exercise and rest seconds, formats each as minutes and
 * seconds, and identifies rounds by an id taken from the clock at creation.
 */
package es.ellarix.gymup.model;

import java.util.Objects;

public class ChronoRound {

    public long id;
    public long preparingTimeInSeconds;
    public long exerciseTimeInSeconds;
    public long restTimeInSeconds;

    /**
     * id is the current time in milliseconds, and equals and hashCode use only this id.
     */
    public ChronoRound() {
        this.id = System.currentTimeMillis();
    }

    public ChronoRound(long preparingTimeInSeconds, long exerciseTimeInSeconds, long restTimeInSeconds) {
        this.preparingTimeInSeconds = preparingTimeInSeconds;
        this.exerciseTimeInSeconds = exerciseTimeInSeconds;
        this.restTimeInSeconds = restTimeInSeconds;
        this.id = System.currentTimeMillis();
    }

    /**
     * Splits seconds into whole minutes and the remaining seconds, adding Min when minutes are
     * above zero and Sec otherwise; e.g. 75 gives 01:15 Min and 45 gives 00:45 Sec.
     */
    private String getFormattedDuration(long totalSeconds) {
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60;
        return String.format("%02d:%02d %s", minutes, seconds, (minutes > 0) ? "Min" : "Sec");
    }

    public String getFormattedRestTime() {
        return getFormattedDuration(restTimeInSeconds);
    }

    public String getFormattedExerciseTime() {
        return getFormattedDuration(exerciseTimeInSeconds);
    }

    public String getFormattedPreparingTime() {
        return getFormattedDuration(preparingTimeInSeconds);
    }

    public String getFormattedTotalTime() {
        return getFormattedDuration(getTotalTime());
    }

    /**
     * Sum of the three phases; e.g. 10, 30 and 15 give 55 seconds.
     */
    public long getTotalTime() {
        return preparingTimeInSeconds + exerciseTimeInSeconds + restTimeInSeconds;
    }

    /**
     * Equality ignores the durations: rounds with the same id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ChronoRound chronoRound = (ChronoRound) obj;
        return id == chronoRound.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

}
