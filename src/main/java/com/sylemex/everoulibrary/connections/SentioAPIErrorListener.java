/*
 * Handles failed Volley requests by logging the server's JSON error body under the tag APIError,
 * prefixed with the API path given at construction. getCode parses the same body separately to
 * pull out its numeric error_code for comparison with APIError constants, so each call decodes the
 * bytes again.
 */
package com.sylemex.everoulibrary.connections;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sylemex.everoulibrary.model.APIRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SentioAPIErrorListener implements Response.ErrorListener {
    public final String api;
    public final APIRequest request;
    public final Context context;

    public SentioAPIErrorListener(Context context, String api) {
        this.context = context;
        this.api = api;
        this.request = null;
    }

    public SentioAPIErrorListener(Context context, APIRequest request) {
        this.context = context;
        // A null request throws here, because getAPIPath is called on it.
        this.api = request.getAPIPath();
        this.request = request;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            try {
                // The bytes are decoded with the platform default charset; a body that is not a
                // JSON object lands in the catch and nothing is logged under APIError.
                JSONObject object = new JSONObject(new String(error.networkResponse.data));
                Log.w("APIError", api + "\n" + object.toString(5));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // No network response means there is no body, as with a timeout or a failed
            // connection, so only the stack trace is printed.
            error.printStackTrace();
        }
    }

    /**
     * Returns -1 when there is no response, the body is not JSON, error_code is absent, or its
     * value cannot be read as an int.
     */
    public int getCode(VolleyError error){
        if (error.networkResponse != null) {
            try {
                JSONObject object = new JSONObject(new String(error.networkResponse.data));
                if(object.has("error_code")) {
                    return object.getInt("error_code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }
}
