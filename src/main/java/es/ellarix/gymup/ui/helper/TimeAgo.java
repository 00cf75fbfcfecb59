/*
 * Formats a millisecond duration as a comma-separated list of Spanish unit counts, from years down
 * to seconds, keeping at most a given number of non-zero units.
 */
package es.ellarix.gymup.ui.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimeAgo {
    /**
     * LinkedHashMap keeps insertion order, so units run from largest to smallest, which the greedy
     * loop in toRelative relies on. A month counts as 30 days and a year as 365.
     */
    public static final Map<String, Long> times = new LinkedHashMap<String, Long>();

    static {
        times.put("año", TimeUnit.DAYS.toMillis(365));
        times.put("mes", TimeUnit.DAYS.toMillis(30));
        times.put("semana", TimeUnit.DAYS.toMillis(7));
        times.put("día", TimeUnit.DAYS.toMillis(1));
        times.put("h", TimeUnit.HOURS.toMillis(1));
        times.put("min", TimeUnit.MINUTES.toMillis(1));
        times.put("s", TimeUnit.SECONDS.toMillis(1));
    }

    public static String toRelative(long duration, int maxLevel) {
        StringBuilder res = new StringBuilder();
        int level = 0;
        for (Map.Entry<String, Long> time : times.entrySet()) {
            // For example, 90061000 ms gives 1 día, leaving 3661000, then 1 h, 1 min and 1 s; with
            // maxLevel 2 the loop stops after "1 día, 1 h". Counts above one get an "s", as in "2
            // hs".
            long timeDelta = duration / time.getValue();
            if (timeDelta > 0) {
                res.append(timeDelta).append(" ")
                        .append(time.getKey())
                        .append(timeDelta > 1 ? "s" : "")
                        .append(", ");
                duration -= time.getValue() * timeDelta;
                level++;
            }
            if (level == maxLevel) {
                break;
            }
        }
        // Durations under one second, and negative ones, append nothing and give "0 s.".
        if ("".equals(res.toString())) {
            return "0 s.";
        } else {
            // Drops the trailing ", " left after the last unit.
            res.setLength(res.length() - 2);
            return res.toString();
        }
    }

    public static String toRelative(long duration) {
        return toRelative(duration, times.size());
    }

    public static String toRelative(Date start, Date end) {
        return toRelative(Math.abs(end.getTime() - start.getTime()));
    }

    public static String toRelative(Date start, Date end, int level) {
        // Unlike the two-Date variant, the difference is not made absolute, so an end before start
        // gives "0 s.".
        return toRelative(end.getTime() - start.getTime(), level);
    }
}
