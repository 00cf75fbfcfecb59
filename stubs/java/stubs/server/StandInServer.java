// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTPS server (JDK httpserver, no
 * framework) on 127.0.0.1:443 (or the loopback address -Dstandin.address names) that answers every
 * call of es.ellarix.gymup.io.HttpClient, the door-lock library's API (/api/1.0/...) and the web
 * pages, doing the work on an in-memory store seeded from stubs/data.json. Every host name the app uses reaches it (stubs/hosts); it dispatches on the path only.
 * TLS comes from target/tls/server.p12 (build/tls.sh). Paths are relative to the project directory.
 */
public final class StandInServer {

    /** A route handler: returns a JSONObject (200), a Reply, or throws a Fail. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String verb;
        final Pattern pattern;
        final Handler handler;

        Route(String verb, Pattern pattern, Handler handler) {
            this.verb = verb;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final String KEEPER = "stand-in-server";
    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpsServer server;

    private StandInServer() {
    }

    /**
     * Starts the server once per JVM. A server left by another class loader (another Robolectric
     * sandbox) is stopped first, through its keeper thread, so the caller's data() is the store that
     * answers.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (KEEPER.equals(t.getName())) {
                    t.interrupt();
                    t.join(5000);
                }
            }
            Store.load();
            if (ROUTES.isEmpty()) {
                Accounts.routes();
                Dashboards.routes();
                Punches.routes();
                Permissions.routes();
                Schedule.routes();
                Bookings.routes();
                Messages.routes();
                Shop.routes();
                Locks.routes();
                WebPages.routes();
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/tls/server.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/", StandInServer::exchange);
            s.start();
            server = s;
            // The keeper waits until another class loader's start() interrupts it, then stops this server.
            CountDownLatch never = new CountDownLatch(1);
            Thread keeper = new Thread(() -> {
                try {
                    never.await();
                } catch (InterruptedException e) {
                    stop();
                }
            }, KEEPER);
            keeper.setDaemon(true);
            keeper.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the seed data (stubs/data.json), dropping every change. */
    public static void reset() {
        synchronized (StandInServer.class) {
            try {
                Store.load();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The live store the server answers from; hold the StandInServer.class lock to read it while it serves. */
    public static JSONObject data() {
        return Store.db;
    }

    static void on(String verb, String path, Handler handler) {
        // "{x}" stands for one path segment, handed to the handler as r.id(n) / r.seg(n).
        String regex = path.replaceAll("\\{[a-z_]+\\}", "([^/]+)");
        ROUTES.add(new Route(verb, Pattern.compile(regex), handler));
    }

    private static void exchange(HttpExchange ex) {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req(ex);
            reply = null;
            boolean pathKnown = false;
            for (Route route : ROUTES) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                // HEAD is answered as GET, without the body.
                if (!route.verb.equals(r.verb) && !("GET".equals(route.verb) && "HEAD".equals(r.verb))) {
                    continue;
                }
                r.m = m;
                Object out;
                synchronized (StandInServer.class) {
                    out = route.handler.handle(r);
                }
                reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JSONObject) out);
                break;
            }
            if (reply == null) {
                reply = pathKnown ? Reply.json(405, Store.error("Método no permitido", 405))
                        : Reply.json(404, Store.error("No existe: " + path, 404));
            }
        } catch (Fail f) {
            reply = Reply.json(f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Store.error(String.valueOf(e), 500));
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.type);
            for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                h.add(e.getKey(), e.getValue());
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 || head ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(head ? new byte[0] : reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** An answer other than a plain 200 JSON body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error answer: HTTP status and the JSON body the app reads. */
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;

        Fail(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** An uploaded file of a multipart body. */
    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Part(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One request: verb, path segments, parameters (query + form, JSON or multipart body), files, caller. */
    static final class Req {
        final String verb;
        final Headers headers;
        final JSONObject p = new JSONObject();
        final Map<String, Part> files = new HashMap<>();
        Matcher m;
        private JSONObject user;

        Req(HttpExchange ex) throws Exception {
            verb = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = headers.getFirst("Content-Type");
            type = type == null ? "" : type;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.toLowerCase().startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim());
            } else if (text.startsWith("{")) {
                JSONObject o = new JSONObject(text);
                for (String k : Store.keys(o)) {
                    p.put(k, o.get(k));
                }
            } else if (!text.isEmpty()) {
                form(text);
            }
        }

        private void form(String s) throws Exception {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                put(k, v);
            }
        }

        // Repeated keys and "key[]" collect into an array; a JSON-looking value is parsed.
        private void put(String k, String v) throws Exception {
            Object value = v;
            String t = v.trim();
            if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) {
                try {
                    value = t.startsWith("{") ? new JSONObject(t) : new JSONArray(t);
                } catch (Exception ignored) {
                }
            }
            boolean many = k.endsWith("[]");
            if (many) {
                k = k.substring(0, k.length() - 2);
            }
            if (p.has(k) && (many || !(p.get(k) instanceof JSONArray))) {
                Object old = p.get(k);
                JSONArray a = old instanceof JSONArray ? (JSONArray) old : new JSONArray().put(old);
                p.put(k, a.put(value));
            } else {
                p.put(k, many ? new JSONArray().put(value) : value);
            }
        }

        private void multipart(byte[] body, String boundary) throws Exception {
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    Matcher ct = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(head);
                    String key = name.group(1);
                    while (files.containsKey(key)) {
                        key = key + "+";
                    }
                    files.put(key, new Part(file.group(1), ct.find() ? ct.group(1) : "application/octet-stream", bytes));
                } else {
                    put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        /** The n-th path segment matched by "{x}" in the route, from 1. */
        String seg(int n) {
            return URLDecoder.decode(m.group(n), StandardCharsets.UTF_8);
        }

        long id(int n) {
            try {
                return Long.parseLong(seg(n));
            } catch (NumberFormatException e) {
                throw new Fail(404, Store.error("Identificador no válido: " + seg(n), 404));
            }
        }

        long id() {
            return id(1);
        }

        boolean has(String k) {
            return p.has(k) && !p.isNull(k) && !"null".equals(p.optString(k)) && !"".equals(p.optString(k));
        }

        String s(String k) {
            return has(k) ? p.optString(k) : null;
        }

        String s(String k, String def) {
            return has(k) ? p.optString(k) : def;
        }

        long l(String k) {
            return l(k, 0);
        }

        long l(String k, long def) {
            if (!has(k)) {
                return def;
            }
            try {
                return (long) Double.parseDouble(p.optString(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int i(String k) {
            return (int) l(k, 0);
        }

        double d(String k, double def) {
            if (!has(k)) {
                return def;
            }
            try {
                return Double.parseDouble(p.optString(k).replace(',', '.'));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean b(String k) {
            String v = s(k, "false");
            return "true".equalsIgnoreCase(v) || "1".equals(v);
        }

        /** A parameter sent as a JSON array, a repeated key or a single value. */
        JSONArray arr(String k) throws Exception {
            if (!has(k)) {
                return new JSONArray();
            }
            Object v = p.get(k);
            if (v instanceof JSONArray) {
                return (JSONArray) v;
            }
            String t = p.optString(k).trim();
            if (t.startsWith("[")) {
                return new JSONArray(t);
            }
            JSONArray a = new JSONArray();
            for (String x : t.split(",")) {
                a.put(x.trim());
            }
            return a;
        }

        /** The caller's token: Authorization "Token x" / "Bearer x", access_token, or the session cookie. */
        String token() {
            String auth = headers.getFirst("Authorization");
            if (auth != null && auth.contains(" ")) {
                String t = auth.substring(auth.indexOf(' ') + 1).replace("\"", "").trim();
                if (!t.isEmpty() && !"null".equals(t)) {
                    return t;
                }
            }
            if (has("access_token")) {
                return s("access_token");
            }
            String cookie = headers.getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && Accounts.COOKIE.equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        /** The logged-in user; 401 without a valid token. */
        JSONObject user() {
            if (user == null) {
                String t = token();
                long id = t == null ? 0 : Store.db.optJSONObject("tokens").optLong(t, 0);
                user = id == 0 ? null : Store.find("users", id);
                if (user == null) {
                    throw new Fail(401, Store.error("Sesión no válida: inicia sesión de nuevo", 401));
                }
            }
            return user;
        }

        long uid() {
            return user().optLong("id");
        }
    }
}
