// Stand-in for the door-lock service the bundled lock library calls (locks.example), part of the stand-in server.
package stubs.server;

import static stubs.server.StandInServer.on;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the door-lock service the bundled lock library talks to (its api_url, locks.example):
 * a plain server that knows which doors each API key may open. It answers the user info, the user's
 * devices and regions, records each opening reported from the phone, and keeps the devices' origin
 * keys. Errors carry the library's error_code (102 unknown API key, 203 unknown device).
 */
final class Locks {

    private Locks() {
    }

    static void routes() {
        on("GET", "/api/1.0/user/info", r -> {
            JSONObject u = user(r);
            return Reply.json(200, new JSONObject().put("uid", "usr-" + u.optLong("id")).put("apikey", key(r))
                    .put("name", u.optString("name")).put("last_name", (u.optString("surname") + " " + u.optString("surname2")).trim())
                    .put("email", u.optString("email")).put("email_verified", "true").put("phone", u.optString("phone"))
                    .put("avatar", u.optString("avatar")).put("timezone", "Europe/Madrid").put("locale", "es")
                    .put("superuser", "false").put("pin_code_enable", "false"));
        });
        on("GET", "/api/1.0/user/devices", r -> {
            user(r);
            JSONArray a = new JSONArray();
            for (JSONObject d : devices(key(r))) {
                a.put(deviceJson(d));
            }
            return array(a);
        });
        on("GET", "/api/1.0/user/extended/regions", r -> {
            user(r);
            JSONArray a = new JSONArray();
            for (JSONObject loc : Store.rows("lock_locations")) {
                if (!has(loc.optJSONArray("api_keys"), key(r))) {
                    continue;
                }
                JSONArray devices = new JSONArray();
                for (JSONObject d : devices(key(r))) {
                    if (d.optString("loc_uid").equals(loc.optString("loc_uid"))) {
                        devices.put(deviceJson(d));
                    }
                }
                JSONObject o = Store.copy(loc);
                o.remove("api_keys");
                a.put(o.put("devices", devices));
            }
            return array(a);
        });
        on("POST", "/api/1.0/device/action_mobile", r -> {
            JSONObject d = device(r, r.s("uid"));
            Store.add("lock_actions", new JSONObject().put("device_uid", d.optString("uid")).put("api_key", key(r))
                    .put("status", r.i("status")).put("rssi", r.has("rssi") ? r.i("rssi") : JSONObject.NULL)
                    .put("trigger_uid", r.s("trigger_uid")).put("battery", r.has("battery") ? r.i("battery") : JSONObject.NULL)
                    .put("created_at", Store.iso(Store.now())));
            d.put("last_action_at", Store.iso(Store.now())).put("last_status", r.i("status"));
            return Reply.json(200, new JSONObject().put("result", "ok"));
        });
        on("POST", "/api/1.0/device/new_key", Locks::newKey);
        on("POST", "/api/1.0/brain/new_key", Locks::newKey);
        on("GET", "/api/1.0/device/origin/key/info", r -> {
            JSONObject d = device(r, r.s("uid"));
            return Reply.json(200, new JSONObject().put("bluetooth_id", d.optString("bluetooth_id"))
                    .put("origin", d.optString("origin")).put("origin_key", d.optString("origin_key")));
        });
        on("POST", "/api/1.0/device/origin/key/update", r -> {
            JSONObject d = device(r, r.s("uid"));
            if (!hex(r.s("origin")) || !hex(r.s("origin_key"))) {
                return fail(400, 101, "Parámetros incorrectos");
            }
            d.put("origin", r.s("origin")).put("origin_key", r.s("origin_key"));
            return Reply.json(200, new JSONObject().put("result", "ok"));
        });
    }

    private static String key(Req r) {
        String auth = r.headers.getFirst("Authorization");
        return auth == null ? "" : auth.replaceFirst("(?i)^Basic\\s+", "").trim();
    }

    /** The app user holding the API key; 401 with error_code 102 otherwise. */
    private static JSONObject user(Req r) {
        String key = key(r);
        for (JSONObject u : Store.rows("users")) {
            if (!key.isEmpty() && key.equals(u.optString("everou_api_key"))) {
                return u;
            }
        }
        throw new StandInServer.Fail(401, errorBody(102, "API key no válida"));
    }

    private static java.util.List<JSONObject> devices(String key) {
        return Store.where("locks", d -> key.equals(d.optString("api_key")));
    }

    private static JSONObject device(Req r, String uid) {
        user(r);
        for (JSONObject d : devices(key(r))) {
            if (d.optString("uid").equals(uid)) {
                return d;
            }
        }
        throw new StandInServer.Fail(404, errorBody(203, "El dispositivo no existe"));
    }

    private static JSONObject deviceJson(JSONObject d) throws Exception {
        JSONObject o = Store.copy(d);
        o.remove("api_key");
        o.remove("last_action_at");
        o.remove("last_status");
        return o;
    }

    private static boolean has(JSONArray a, String s) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (s.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hex(String s) {
        return s != null && s.matches("[0-9A-Fa-f]*") && s.length() % 2 == 0;
    }

    private static JSONObject errorBody(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply fail(int status, int code, String message) {
        return Reply.json(status, errorBody(code, message));
    }

    private static Reply array(JSONArray a) {
        return new Reply(200, "application/json; charset=utf-8", a.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A user-creation packet for the device: the origin the phone will use and a packet bound to the
     * device, its current key and the phone's generated key (gen_key) and device data (packet).
     */
    private static Object newKey(Req r) throws Exception {
        JSONObject d = device(r, r.s("uid"));
        if ((r.has("gen_key") && !hex(r.s("gen_key"))) || (r.has("packet") && !hex(r.s("packet")))) {
            return fail(400, 513, "Clave bluetooth incorrecta");
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha.digest((d.optString("uid") + "|" + d.optString("origin_key") + "|" + r.s("gen_key", "") + "|"
                + r.s("packet", "") + "|" + Store.rows("lock_actions").size()).getBytes(StandardCharsets.UTF_8));
        StringBuilder packet = new StringBuilder();
        for (byte b : digest) {
            packet.append(String.format("%02X", b & 0xFF));
        }
        String origin = packet.substring(0, 8);
        d.put("pending_origin", origin);
        return Reply.json(200, new JSONObject().put("bluetooth_id", origin).put("packet", packet.toString()));
    }
}
