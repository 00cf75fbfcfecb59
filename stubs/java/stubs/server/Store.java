// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: the in-memory store of the stand-in server and the helpers every
 * handler shares (rows by table, ids, dates, answers). Seeded from stubs/data.json, whose dates are
 * written relative to today ("@+1 10:00" is tomorrow at 10:00, "@-2" the day before yesterday), so the
 * dashboards always have something current to show.
 */
final class Store {

    static JSONObject db;

    private static final Pattern RELATIVE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d):(\\d\\d))?");

    private Store() {
    }

    static void load() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8);
        JSONObject seed = new JSONObject(text);
        resolve(seed);
        // Sessions survive a reload, so an app that is logged in stays logged in.
        seed.put("tokens", db != null ? db.getJSONObject("tokens") : new JSONObject());
        db = seed;
        Schedule.seed(seed);
    }

    // Replaces every "@<days>[ HH:mm]" string with the date (or date and time) it stands for.
    private static void resolve(Object node) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String k : keys(o)) {
                Object v = o.get(k);
                if (v instanceof String) {
                    o.put(k, relative((String) v));
                } else {
                    resolve(v);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) {
                    a.put(i, relative((String) v));
                } else {
                    resolve(v);
                }
            }
        }
    }

    private static String relative(String s) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches()) {
            return s;
        }
        Calendar c = today();
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        if (m.group(2) == null) {
            return day(c.getTime());
        }
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
        c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
        return iso(c.getTime());
    }

    // ---- rows ----

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    static JSONArray table(String name) {
        JSONArray a = db.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                db.put(name, a);
            } catch (Exception ignored) {
            }
        }
        return a;
    }

    static List<JSONObject> rows(String name) {
        return objects(table(name));
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                list.add(a.optJSONObject(i));
            }
        }
        return list;
    }

    static List<JSONObject> where(String name, Predicate<JSONObject> test) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : rows(name)) {
            if (test.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    static List<JSONObject> where(String name, String key, long value) {
        return where(name, o -> o.optLong(key) == value);
    }

    static JSONObject find(String name, long id) {
        for (JSONObject o : rows(name)) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    /** The row with that id, or a 404 answer naming what is missing. */
    static JSONObject get(String name, long id) {
        JSONObject o = find(name, id);
        if (o == null) {
            throw new StandInServer.Fail(404, error("No existe " + name + " " + id, 404));
        }
        return o;
    }

    /** Adds the row with the next free id and returns it. */
    static JSONObject add(String name, JSONObject row) throws Exception {
        long max = 0;
        for (JSONObject o : rows(name)) {
            max = Math.max(max, o.optLong("id"));
        }
        row.put("id", max + 1);
        table(name).put(row);
        return row;
    }

    static void remove(String name, long id) {
        JSONArray a = table(name);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) != null && a.optJSONObject(i).optLong("id") == id) {
                a.remove(i);
                return;
            }
        }
    }

    static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) {
            a.put(o);
        }
        return a;
    }

    static boolean contains(JSONArray a, long value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    // ---- answers ----

    static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true).put("code", 200);
    }

    /** A refusal in every shape the app's screens read: errors[], error.errors[], error.message. */
    static JSONObject error(String message, int code) {
        try {
            JSONArray errors = new JSONArray().put(message);
            return new JSONObject().put("success", false).put("code", code).put("errors", errors)
                    .put("error", new JSONObject().put("errors", errors).put("message", message).put("code", code));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A refusal sent with status 200, for screens that read it in their success path. */
    static JSONObject refuse(String message) {
        return error(message, 422);
    }

    static StandInServer.Fail missing(String what) {
        return new StandInServer.Fail(404, error(what, 404));
    }

    // ---- dates (server local time, the JVM's zone) ----

    static Date now() {
        return new Date();
    }

    static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    static Date startOfDay(Date d) {
        Calendar c = cal(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date addDays(Date d, int days) {
        Calendar c = cal(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** "2025-03-04T10:20:30.000+01:00" (or "...000Z" in UTC): the form JSONParser.parseDate reads in every zone. */
    static String iso(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(d);
    }

    static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    static String fmt(String pattern, Date d) {
        return new SimpleDateFormat(pattern, new Locale("es", "ES")).format(d);
    }

    /** Parses the dates the app and the seed send: ISO with or without zone, yyyy-MM-dd, dd-MM-yyyy, dd/MM/yyyy [HH:mm], unix seconds. */
    static Date date(String s) {
        if (s == null || s.isEmpty() || "null".equals(s)) {
            return null;
        }
        s = s.trim();
        if (s.matches("\\d{9,11}")) {
            return new Date(Long.parseLong(s) * 1000);
        }
        if (s.matches("\\d{12,14}")) {
            return new Date(Long.parseLong(s));
        }
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd/MM/yyyy '·' HH:mm:ssZ",
                "dd/MM/yyyy HH:mm", "dd-MM-yyyy HH:mm", "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            // Java's Date.toString form, which the app's clients may send for a java.util.Date.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
        } catch (Exception e) {
            throw new StandInServer.Fail(200, refuse("Fecha no válida: " + s));
        }
    }

    static Date date(JSONObject o, String key) {
        return date(o.optString(key, null));
    }

    static boolean sameDay(Date a, Date b) {
        return a != null && b != null && day(a).equals(day(b));
    }

    static int minutesBetween(Date a, Date b) {
        return (int) ((b.getTime() - a.getTime()) / 60000);
    }

    static JSONObject parts(int minutes) throws Exception {
        return new JSONObject().put("hours", minutes / 60).put("minutes", minutes % 60);
    }

    static String hhmm(Date d) {
        return fmt("HH:mm", d);
    }

    static String weekDay(Date d) {
        String s = fmt("EEEE", d);
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    static String duration(int minutes) {
        return minutes % 60 == 0 ? (minutes / 60) + "h" : minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "min" : minutes + "min";
    }

    static String ago(Date d) {
        long min = Math.max(0, minutesBetween(d, now()));
        if (min < 60) {
            return "hace " + min + " min";
        }
        if (min < 60 * 24) {
            return "hace " + (min / 60) + " h";
        }
        return "hace " + (min / 1440) + " días";
    }

    /** Unix seconds → Date. */
    static Date seconds(long s) {
        return new Date(s * 1000);
    }
}
