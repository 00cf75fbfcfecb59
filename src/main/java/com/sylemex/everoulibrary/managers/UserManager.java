/*
 * Fetches user data from the backend as blocking calls: account info for an API key, the user's
 * device list, and per-location regions with their devices and triggers. Each public method queues
 * a GET on a shared Volley queue and waits on a one-slot Pair array until a listener stores the
 * status and payload. It then hands that Pair to a private handler, which builds model objects
 * from the JSON body or throws one of the nested exceptions. A single instance, made on the first
 * getInstance call, holds the application context and the queue, and the API key comes from each
 * call's argument or User rather than from stored state.
 */
package com.sylemex.everoulibrary.managers;

import android.content.Context;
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
import com.sylemex.everoulibrary.model.Location;
import com.sylemex.everoulibrary.model.Region;
import com.sylemex.everoulibrary.model.Trigger;
import com.sylemex.everoulibrary.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    /**
     * The message is the server's error body, a JSON error text, an empty string or absent,
     * depending on which path threw.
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
    
    public static class InvalidApiKeyException extends Exception {}
    public static class UserNotExistsException extends Exception {}
    public static class EmailAlreadyExistsException extends Exception {}

    private static UserManager instance;
    protected final static Object lockManager = new Object();


    /**
     * After the first call the context argument is ignored and the existing instance is returned.
     */
    public static UserManager getInstance(Context context) {
        synchronized (lockManager) {
            if (instance == null) instance = new UserManager(context);
        }
        return instance;
    }

    protected final Context context;
    private final RequestQueue queue;

    /**
     * Protected, so code outside the package and subclasses obtains the manager through
     * getInstance; only the application context is kept.
     */
    protected UserManager(Context context) {
        this.context = context.getApplicationContext();
        this.queue = Volley.newRequestQueue(context);
    }

    /**
     * Return user info by API key
     */
    public User info(final String apikey) throws UnknownErrorException, InvalidApiKeyException {

        // Slot and monitor shared with the listeners. first is 200, the getCode value, or -1 on
        // interrupt; second is the body String or the error's NetworkResponse.
        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.USER_INFO_URL;
        SentioStringRequest infoRequest = new SentioStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context, "USER_INFO") {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This override does not call super.onErrorResponse; it only records the
                        // status and payload.
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                // Uses the apikey argument directly, so this call needs no User yet.
                httpHeaders.put("Authorization", "Basic " + apikey);
                return httpHeaders;
            }
        };

        queue.add(infoRequest);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                // The interrupt is recorded as status -1 with a null payload, so handleInfo throws
                // UnknownErrorException with an empty message.
                responseTmp[0] = new Pair<>(-1, null);
            }

            return handleInfo(responseTmp[0]);
        }
    }


    /**
     * On 200, User.parse fills a new User from the JSON object, and JSON failures become
     * UnknownErrorException carrying the error text. An invalid key has its own exception.
     */
    private User handleInfo(Pair<Integer, Object> response) throws UnknownErrorException, InvalidApiKeyException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                User rv = new User();
                try {
                    JSONObject json = new JSONObject((String) payload);
                    rv.parse(json);

                } catch (JSONException e){
                    throw new UnknownErrorException(e.getMessage());
                }
                return rv;
            case APIError.INVALID_APIKEY: throw new InvalidApiKeyException();
            default:
                // A non-null payload here is treated as the error's NetworkResponse, and its data
                // becomes the message.
                if(payload != null){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else throw new UnknownErrorException("");
        }
    }


    /**
     * Returns list of the user's devices
     */
    public ArrayList<Device> devices(final User user) throws InvalidApiKeyException, UnknownErrorException {

        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.USER_DEVICES_URL;
        SentioStringRequest devicesRequest = new SentioStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(200, response);
                            responseTmp.notify();
                        }
                    }
                },
                new SentioAPIErrorListener(context,"USER_DEVICES") {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Authorization", "Basic " + user.apikey);
                return httpHeaders;
            }
        };

        queue.add(devicesRequest);

        // wait for response
        synchronized (responseTmp){
            try {
                while (responseTmp[0] == null) responseTmp.wait();
            } catch (InterruptedException e) {
                responseTmp[0] = new Pair<>(-1, null);
            }

            return handleDevices(responseTmp[0]);
        }
    }

    /**
     * Expects the 200 body to be a JSON array. Each element becomes a Device through parse, in
     * array order, so [] yields an empty list.
     */
    private ArrayList<Device> handleDevices(Pair<Integer, Object> response) throws InvalidApiKeyException, UnknownErrorException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                try {
                    ArrayList<Device> rv = new ArrayList<>();

                    JSONArray jArray = new JSONArray((String) payload);

                    for (int i = 0; i < jArray.length(); ++i) {
                        final JSONObject jsonObject = jArray.getJSONObject(i);

                        // Double-brace initialisation: each item is an anonymous subclass of
                        // Device whose initializer calls parse, so its getClass() is not
                        // Device.class.
                        Device item = new Device() {{
                            parse(jsonObject);
                        }};

                        rv.add(item);
                    }
                    return rv;

                } catch (JSONException e){
                    throw new UnknownErrorException(e.getMessage());
                }
            case APIError.INVALID_APIKEY: throw new InvalidApiKeyException();
            default:
                if(payload != null){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else throw new UnknownErrorException("");
        }
    }

    /**
     * Returns all user's regions with extended data
     */
    public ArrayList<Region> extendedRegions(final User user, final String location) throws InvalidApiKeyException, UnknownErrorException {

        final Pair<Integer, Object>[] responseTmp = new Pair[1];

        String url = context.getString(R.string.api_url) + APIUrl.USER_EXTENDED_REGIONS_URL;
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
                new SentioAPIErrorListener(context, "USER_EXTENDED_REGIONS") {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (responseTmp) {
                            responseTmp[0] = new Pair<Integer, Object>(getCode(error), error.networkResponse);
                            responseTmp.notify();
                        }
                    }
                })

        {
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
                responseTmp[0] = new Pair<>(-1, null);
            }

            return handleExtendedRegions(responseTmp[0]);
        }
    }

    /**
     * Each array element describes a location and is parsed into a new Location. Its devices and
     * triggers arrays, when present, not null and not empty, become Device and Trigger arrays of
     * the same length; otherwise those Region fields stay as the Region constructor left them.
     */
    private ArrayList<Region> handleExtendedRegions(Pair<Integer, Object> response ) throws UnknownErrorException {
        int status = response.first;
        Object payload = response.second;

        switch (status){
            case 200:
                try {
                    JSONArray locationsArray = new JSONArray((String) payload);

                    ArrayList<Region> rv = new ArrayList<Region>();

                    for(int i = 0; i < locationsArray.length(); i++) {
                        Region rg = new Region();
                        final JSONObject locationRg = locationsArray.getJSONObject(i);

                        rg.location = new Location();
                        rg.location.parse(locationRg);

                        // add devices
                        if(!locationRg.isNull("devices") && locationRg.getJSONArray("devices").length() > 0){
                            JSONArray devicesRg = locationRg.getJSONArray("devices");

                            rg.devices = new Device[devicesRg.length()];
                            for(int j = 0; j < devicesRg.length(); j++){
                                final JSONObject jsonDevice = devicesRg.getJSONObject(j);
                                Device newDevice = new Device(){{parse(jsonDevice);}};

                                rg.devices[j] = newDevice;
                            }
                        }

                        // add triggers
                        if(!locationRg.isNull("triggers") && locationRg.getJSONArray("triggers").length() > 0){
                            JSONArray triggerRg = locationRg.getJSONArray("triggers");

                            rg.triggers = new Trigger[triggerRg.length()];
                            for(int j = 0; j < triggerRg.length(); j++){
                                final JSONObject jsonTrigger = triggerRg.getJSONObject(j);
                                Trigger newTrigger = new Trigger(){{parse(jsonTrigger);}};

                                rg.triggers[j] = newTrigger;
                            }
                        }
                        rv.add(rg);
                    }
                    return rv;
                }catch (JSONException e) {
                    // Any JSON error fails the whole list, and no partial result is returned.
                    throw new UnknownErrorException(e);
                }
            // There is no case for API error codes here, so any status other than 200 throws
            // UnknownErrorException. The error body becomes the message when a NetworkResponse is
            // present.
            default:
                if(payload != null && payload instanceof NetworkResponse){
                    throw new UnknownErrorException(new String(((NetworkResponse) payload).data));
                } else {
                    throw new UnknownErrorException();
                }
        }
    }
}
