/*
 * Wraps the backend's device calls as blocking methods. Each public method builds a Volley request
 * against the api_url resource and adds it to the manager's queue. It then parks the calling
 * thread on a one-slot Pair array until a success or error listener fills it with a status and
 * payload. A private handler per call turns that Pair into a return value or one of the nested
 * exceptions, and the device and brain new-key calls share one handler. One process-wide instance,
 * made on the first getInstance call, keeps the Context, User and queue, and every Authorization
 * header uses that User's apikey.
 */
package com.sylemex.everoulibrary.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sylemex.everoulibrary.R;
import com.sylemex.everoulibrary.connections.APIError;
import com.sylemex.everoulibrary.connections.APIUrl;
import com.sylemex.everoulibrary.connections.SentioAPIErrorListener;
import com.sylemex.everoulibrary.connections.SentioStringRequest;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.User;
import com.sylemex.everoulibrary.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    public static class DeviceAlreadyLinkedException extends Exception {}
    public static class UnknownDeviceValidateErrorException extends Exception{}
    public static class IncorrectBluetoothKeyException extends Exception {}
    public static class DeviceNotExistsException extends Exception {}
    public static class DeviceAlreadyUpdatedException extends Exception {}
    /**
     * Carries no message, the server's error body as text, or a wrapped JSONException, depending
     * on which handler path threw it.
     */
    public static class UnknownErrorException extends Exception {
        public UnknownErrorException(){}
        public UnknownErrorException(String text){
            super(text);
        }
        public UnknownErrorException(Throwable cause){
            super(cause);
        }
    }
    public static class DeviceTypeUpdateNotAllowedException extends Exception {}

    /**
     * Set once under lockManager by getInstance and never reset, so the first Context and User
     * passed stay in use for the life of the process.
     */
    private static DeviceManager instance;
    private static final Object lockManager = new Object();


    /**
     * Later calls return the existing instance and ignore both arguments, so passing a different
     * User here does not change the apikey sent in headers.
     */
    public static DeviceManager getInstance(Context context, User user) {
        synchronized (lockManager) {
            if (instance == null) instance = new DeviceManager(context, user);
        }
        return instance;
    }

    protected final Context context;
    protected final User user;
    protected final RequestQueue queue;

    /**
     * Public, so callers may also build separate managers, each with its own request queue.
     */
    public DeviceManager(Context context, User user) {
        // Only the application context is kept, so holding the manager does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.user = user;
        // Volley.newRequestQueue creates and starts a new queue with its own worker threads; all
        // requests from this manager go through it.
        this.queue = Volley.newRequestQueue(context);
    }

    /**
     * Holds the two byte arrays built from a new-key reply: origin from the JSON bluetooth_id and
     * packet from the JSON packet, each passed through Util.hexStringToByteArray.
     */
    public static class DeviceUserCreationPacket {
        public byte[] origin, packet;

        public DeviceUserCreationPacket(String originStr, String packetStr){
            origin = Util.hexStringToByteArray(originStr);
            packet = Util.hexStringToByteArray(packetStr);
        }
    }


    /**
     * Generates key for new device
     */
    public DeviceUserCreationPacket newKey(final String uid,
                                           final String roomUid,
                                           final String genKey,
                                           final String packet,
                                           final Integer type,
                                           final Integer buttonType)

            throws IncorrectBluetoothKeyException, DeviceNotExistsException, UnknownErrorException, DeviceTypeUpdateNotAllowedException{

        // One-slot mailbox shared by the listeners and the waiting thread, and also the monitor
        // for wait/notify. first is the status: 200 on success, the listener's getCode value on
        // error, or -1 when interrupted. second is the body String on success, or otherwise the
        // error's NetworkResponse, which may be null.
        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.DEVICE_NEW_KEY_URL;
        SentioStringRequest newKeyRequest = new SentioStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            // Every success is stored as 200 whatever HTTP code produced it, so
                            // the handlers only need to test for 200.
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "DEVICE_NEW_KEY") {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The base listener runs first; the stored status is whatever getCode
                        // returns for this error.
                        super.onErrorResponse(error);
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                }) {
            // Only uid is always sent; each other field is added only when non-null. For example,
            // type=3 with buttonType=null sends type=3 and no button_type key.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);

                if(roomUid != null) params.put("room_uid", roomUid);
                if(genKey != null) params.put("gen_key", genKey);
                if(packet != null) params.put("packet", packet);
                if(type != null) params.put("type", Integer.toString(type));
                if(buttonType != null) params.put("button_type", Integer.toString(buttonType));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                // The apikey is put after Basic exactly as stored on the User, with no encoding
                // here.
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };
        // Sending starts here, so a listener may fire before the wait block is entered; the null
        // check in the loop below covers that case.
        queue.add(newKeyRequest);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt becomes status -1 with no payload, which the handler's default case
                // reports as UnknownErrorException.
                responseTmp[0] = new Pair<>(-1, null);
            }

            // The handler runs while the monitor is still held; it only reads the stored Pair.
            return handleNewKeyResponse(responseTmp[0]);
        }
    }

    /**
     * Shared by newKey and brainNewKey. On 200 the body must be a JSON object with string fields
     * bluetooth_id and packet; an unparsable body or a missing field becomes UnknownErrorException
     * wrapping the JSONException.
     */
    private DeviceUserCreationPacket handleNewKeyResponse(Pair<Integer, Object> response) throws UnknownErrorException,
            DeviceNotExistsException, IncorrectBluetoothKeyException, DeviceTypeUpdateNotAllowedException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                try {
                    JSONObject responseJson = new JSONObject((String) payload);
                    return new DeviceUserCreationPacket(
                            responseJson.getString("bluetooth_id"),
                            responseJson.getString("packet")
                    );
                } catch (JSONException e){
                    throw new UnknownErrorException(e);
                }
            case APIError.INCORRECT_BLUETOOTH_KEY: throw new IncorrectBluetoothKeyException();
            case APIError.DEVICE_TYPE_UPDATE_NOT_ALLOWED: throw new DeviceTypeUpdateNotAllowedException();
            // Two API codes map to the same exception, so callers cannot tell a missing device
            // from a missing active brain.
            case APIError.DEVICE_NOT_EXISTS:
            case APIError.ACTIVE_BRAIN_NOT_EXISTS: throw new DeviceNotExistsException();
            // Every other status, including -1 from an interrupt, throws with no message.
            default: throw new UnknownErrorException();
        }
    }

    /**
     * Generates key for new brain
     */
    public DeviceUserCreationPacket brainNewKey(final String uid,
                                                final String roomUid,
                                                final String genKey,
                                                final String packet)

            throws IncorrectBluetoothKeyException, DeviceNotExistsException, UnknownErrorException, DeviceTypeUpdateNotAllowedException{

        // Uses the same mailbox and blocking scheme as newKey; only the URL, the listener tag and
        // the parameter set differ.
        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.BRAIN_NEW_KEY_URL;
        SentioStringRequest newKeyRequest = new SentioStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "BRAIN_NEW_KEY") {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                }) {
            // Like newKey but without type and button_type; null optional values are left out of
            // the form.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);

                if(roomUid != null) params.put("room_uid", roomUid);
                if(genKey != null) params.put("gen_key", genKey);
                if(packet != null) params.put("packet", packet);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };
        queue.add(newKeyRequest);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                responseTmp[0] = new Pair<>(-1, null);
            }

            // Reuses the device new-key handler, so a brain reply must carry the same bluetooth_id
            // and packet fields.
            return handleNewKeyResponse(responseTmp[0]);
        }
    }


    /**
     * Returns device origin key
     */
    public Device originKeyInfo(String uid) throws DeviceNotExistsException, UnknownErrorException {

        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        // A GET has no form body, so uid goes in the query string; Uri.encode escapes it, turning
        // a uid of "a b" into a%20b.
        String url = context.getString(R.string.api_url) + APIUrl.DEVICE_ORIGIN_KEY_INFO_URL + "?uid=" + Uri.encode(uid);
        SentioStringRequest request = new SentioStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "DEVICE_ORIGIN_KEY_INFO"){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                })

        {
            // Only the headers are overridden; parameters are not, since uid is already in the
            // URL.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };

        queue.add(request);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                responseTmp[0] = new Pair<>(-1, null);
            }

            return handleOriginKeyInfoResponse(responseTmp[0]);
        }
    }

    /**
     * Fills a new Device from the JSON reply, setting bluetoothId, origin and bluetoothKey only
     * for keys that are present and not JSON null; origin_key is stored as the bluetooth key.
     */
    private Device handleOriginKeyInfoResponse(Pair<Integer, Object> response) throws UnknownErrorException, DeviceNotExistsException {
        int status = response.first;
        Object payload = response.second;
        JSONObject jsonObject;

        switch (status){
            case 200:
                Device rv = new Device();
                try {
                    jsonObject = new JSONObject((String) payload);

                    if(!jsonObject.isNull("bluetooth_id")) rv.setBluetoothId(jsonObject.getString("bluetooth_id"));
                    if(!jsonObject.isNull("origin")) rv.setOrigin(jsonObject.getString("origin"));
                    if(!jsonObject.isNull("origin_key")) rv.setBluetoothKey(jsonObject.getString("origin_key"));

                    return  rv;
                } catch (JSONException e){
                    e.printStackTrace();
                    // A parse failure still returns a Device. It is empty if the body was not
                    // JSON, or has the fields set before the failing read.
                    return rv;
                }
            case APIError.DEVICE_NOT_EXISTS:
                throw new DeviceNotExistsException();
            default:
                // When the payload is a NetworkResponse with data, the error body, decoded with
                // the platform default charset, becomes the exception message. Otherwise the
                // exception has none.
                if(payload != null && payload instanceof NetworkResponse && ((NetworkResponse) payload).data != null){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else throw new UnknownErrorException();
        }
    }


    /**
     * Updates device origin key
     */
    public void originKeyUpdate(final String uid, final String origin, final String originKey) throws DeviceNotExistsException, UnknownErrorException{
        // Blocks like the other calls; success means only that the server answered with 200, and
        // nothing from the body is read.
        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.DEVICE_ORIGIN_KEY_UPDATE_URL;
        SentioStringRequest request = new SentioStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "DEVICE_ORIGIN_KEY_UPDATE"){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                })

        {
            // All three values are put unconditionally, even when null.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("origin", origin);
                params.put("origin_key", originKey);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };

        queue.add(request);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                responseTmp[0] = new Pair<>(-1, null);
            }

            // Returns normally only on 200; every other status throws from the handler.
            handleOriginKeyUpdateResponse(responseTmp[0]);
        }
    }

    /**
     * On 200 the body is ignored. DEVICE_NOT_EXISTS has its own exception, and any other code uses
     * the error body as the message when it is available.
     */
    private void handleOriginKeyUpdateResponse(Pair<Integer, Object> response) throws UnknownErrorException, DeviceNotExistsException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                return;
            case APIError.DEVICE_NOT_EXISTS:
                throw new DeviceNotExistsException();
            default:
                if(payload != null && payload instanceof NetworkResponse && ((NetworkResponse) payload).data != null){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else throw new UnknownErrorException();
        }
    }

    /**
     * Reports a mobile-side status or action for device uid. Every argument after uid is optional
     * and left out of the form when null. The call blocks until the server replies, under the same
     * threading rule as newKey.
     */
    public void actionMobile(final String uid, final Integer status, final Integer rssi,
            final Integer resetFactory, final Integer deleteUsers, final String triggerUid,
            final Integer beaconDetectedStatus, final Integer battery,
            final String... debugParams)
            throws UnknownErrorException, DeviceNotExistsException {
        final Pair<Integer, Object>[] resTmp = new Pair[1];

        final String url = context.getString(R.string.api_url) + APIUrl.DEVICE_ACTION_MOBILE_URL;
        SentioStringRequest request = new SentioStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (resTmp) {
                            resTmp[0] = new Pair<>(200, response);
                            resTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "DEVICE_ACTION_MOBILE"){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        synchronized (resTmp) {
                            resTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            resTmp.notify();
                        }
                    }
                })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);

                if(status != null) params.put("status", String.valueOf(status));
                if(rssi != null) params.put("rssi", String.valueOf(rssi));
                if(resetFactory != null) params.put("reset_factory", String.valueOf(resetFactory));
                if(deleteUsers != null) params.put("delete_users", String.valueOf(deleteUsers));
                if(triggerUid != null) params.put("trigger_uid", triggerUid);
                if(beaconDetectedStatus != null) params.put("beacon_detected_status", String.valueOf(beaconDetectedStatus));
                if(battery != null) params.put("battery", String.valueOf(battery));
                // Each debug value's position becomes its key suffix, and null entries are
                // skipped, so (x, null, z) sends debug_param_0=x and debug_param_2=z. A null or
                // empty array adds nothing.
                if(debugParams != null) {
                    for (int i = 0; i < debugParams.length; ++i) {
                        if(debugParams[i] != null) {
                            params.put("debug_param_" + i,debugParams[i]);
                        }
                    }
                }

                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };

        queue.add(request);

        synchronized (resTmp){
            try {
                while (resTmp[0] == null) resTmp.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                resTmp[0] = new Pair<>(-1, null);
            }

            // Nothing is returned; reaching the end of this call means the status was 200.
            handleActionMobileResponse(resTmp[0]);
        }
    }

    private void handleActionMobileResponse(Pair<Integer, Object> response) throws DeviceNotExistsException, UnknownErrorException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                break;
            case APIError.DEVICE_NOT_EXISTS:
                throw new DeviceNotExistsException();
            default:
                if(payload != null && payload instanceof NetworkResponse && ((NetworkResponse) payload).data != null){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else throw new UnknownErrorException();
        }
    }
}
