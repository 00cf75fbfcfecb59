/*
 * Volley string request that always decodes the response body as UTF-8 and keeps the server's
 * cache headers, so callers get correct text even when the Content-Type header names no charset.
 */
package com.sylemex.everoulibrary.connections;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.sylemex.everoulibrary.model.APIRequest;

import java.nio.charset.StandardCharsets;

public class SentioStringRequest extends StringRequest {
    public SentioStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Volley's StringRequest uses GET for this form.
     */
    public SentioStringRequest(String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public SentioStringRequest(Context context, APIRequest request, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        // The APIRequest supplies both the Volley method constant and the full URL, which it
        // builds using the context.
        this(request.getType(), request.getCompleteURL(context), listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Volley's own StringRequest takes the charset from the Content-Type header and falls back
        // to ISO-8859-1, which would garble UTF-8 text sent without a charset.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }
}
