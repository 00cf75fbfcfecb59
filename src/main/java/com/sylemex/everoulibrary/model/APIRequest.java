/*
 * Describes one API call waiting in a queue, whose column constants name both the table's columns
 * and the JSON keys the object is read from. The constructors give each call a random uid, a UTC
 * creation time and unlimited retries. parse(Cursor) copies the current row into a JSONObject and
 * passes it to parse(JSONObject), so both paths read values the same way. Body parameters build up
 * in a JSONObject that is created on first add. getParamsAsMap flattens them, and getCompleteURL
 * joins the base URL, the path and the query.
 */
package com.sylemex.everoulibrary.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.sylemex.everoulibrary.R;
import com.sylemex.everoulibrary.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

// Model class used to store information of API call to execute
public class APIRequest implements BaseColumns {

    /**
     * These names are also the keys parse(JSONObject) reads, because parse(Cursor) builds its JSON
     * from the column names, so renaming one changes both the table and the JSON format.
     */
    public static final String TABLE_API_REQUEST_QUEUE              = "api_request_queue";
    public static final String COLUMN_API_REQUEST_UID               = "uid";
    public static final String COLUMN_API_REQUEST_TYPE              = "type";
    public static final String COLUMN_API_REQUEST_API_PATH          = "api_path";
    public static final String COLUMN_API_REQUEST_URL_PARAMS        = "url_params";
    public static final String COLUMN_API_REQUEST_BODY_PARAMS       = "body_params";
    public static final String COLUMN_API_REQUEST_EXTRA_DATA        = "extra_data";
    public static final String COLUMN_API_REQUEST_DATETIME          = "datetime";
    public static final String COLUMN_API_REQUEST_EXPIRATION_DATE   = "expiration_date";
    public static final String COLUMN_API_REQUEST_RETRIES           = "retries";
    public static final String COLUMN_API_REQUEST_ERROR_HANDLER     = "error_handler";
    public static final String COLUMN_API_REQUEST_PROCESSING        = "processing";
    public static final String COLUMN_API_REQUEST_GROUP_TAG         = "group_tag";

    protected String uid;
    protected int type;
    protected String apiPath;
    protected String urlParams;
    /**
     * Stays null until addParam, addParams or setBodyParams runs, or parse finds the key;
     * getParamsAsMap expects it to be set.
     */
    protected JSONObject bodyParams;
    protected JSONObject extraData;
    /**
     * Text in the form "yyyy-MM-dd HH:mm:ss", written by the constructor or copied as is by parse.
     */
    protected String datetime;
    protected String expirationDate;
    protected int retries;
    protected String errorHandler;
    protected boolean processing;
    protected String groupTag;


    /**
     * Even this empty request gets a fresh uid and creation time, because it chains to the full
     * constructor.
     */
    public APIRequest() {
        this(0, null, null, null);
    }

    public APIRequest(int type, String apiPath) {
        this(type, apiPath, null);
    }


    public APIRequest(int type, String apiPath, String groupTag) {
        this(type, apiPath, null, groupTag);
    }

    /**
     * Every other constructor ends here, so each new request gets a new Util.getRandomString() uid
     * and the current time; bodyParams, extraData, expirationDate and errorHandler stay null.
     */
    public APIRequest(int type, String apiPath, String urlParams, String groupTag) {
        uid = Util.getRandomString();
        this.type = type;
        this.apiPath = apiPath;
        this.urlParams = urlParams;

        // Creation datetime of the API Request, in UTC
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Locale.US on the formatter keeps the digits and separators in the same form whatever the
        // device locale is.
        sdf.setTimeZone(TimeZone.getTimeZone("utc"));
        datetime = sdf.format(new Date()) ;

        // Default to try as much times as it can to execute this API call
        retries = Integer.MAX_VALUE;

        // By default it's not processing
        processing = false;
        // Api request group tag. This can be used to group API requests
        this.groupTag = groupTag;
    }

    /**
     * optString returns "" for a missing key, so absent text fields become empty strings rather
     * than null. A missing type becomes 0, retries falls back to Integer.MAX_VALUE as in the
     * constructor, and processing falls back to false. The method always returns true.
     */
    public boolean parse(JSONObject json){
        uid = json.optString(APIRequest.COLUMN_API_REQUEST_UID);
        apiPath = json.optString(APIRequest.COLUMN_API_REQUEST_API_PATH);
        urlParams = json.optString(APIRequest.COLUMN_API_REQUEST_URL_PARAMS);
        type = json.optInt(APIRequest.COLUMN_API_REQUEST_TYPE);
        // The value is read back as text and parsed again, so it works both for a nested object
        // and for the JSON string stored in a cursor column. If parsing fails, the trace is
        // printed and the previous bodyParams is kept.
        if (json.has(COLUMN_API_REQUEST_BODY_PARAMS)){
            try{
                bodyParams = new JSONObject(json.optString(COLUMN_API_REQUEST_BODY_PARAMS));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if (json.has(COLUMN_API_REQUEST_EXTRA_DATA)){
            try{
                extraData = new JSONObject(json.optString(COLUMN_API_REQUEST_EXTRA_DATA));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        datetime = json.optString(APIRequest.COLUMN_API_REQUEST_DATETIME);
        expirationDate = json.optString(APIRequest.COLUMN_API_REQUEST_EXPIRATION_DATE);
        retries = json.optInt(APIRequest.COLUMN_API_REQUEST_RETRIES, Integer.MAX_VALUE);
        errorHandler = json.optString(APIRequest.COLUMN_API_REQUEST_ERROR_HANDLER);
        processing = json.optBoolean(APIRequest.COLUMN_API_REQUEST_PROCESSING, false);
        groupTag = json.optString(APIRequest.COLUMN_API_REQUEST_GROUP_TAG);

        return true;
    }

    /**
     * Reads the cursor's current row, so the caller must move the cursor first. Every column is
     * read with getString, so type and retries arrive as text and are converted by optInt. A null
     * column makes put drop the key, so that field gets its parse(JSONObject) default.
     */
    public void parse(Cursor cursor){
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++){
            try {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parse(row);
    }

    public JSONObject getExtraData() {
        return extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    /**
     * getString turns non-string values into text, so a body of {"n":5} gives "n" mapped to "5". A
     * key that throws is printed and skipped.
     */
    public Map<String, String> getParamsAsMap(){
        Map<String, String> params = new HashMap<>();
        Iterator<String> keys = bodyParams.keys();
        while (keys.hasNext()){
            String key = keys.next();
            try {
                params.put(key, bodyParams.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    public String getAPIPath() {
        return apiPath;
    }

    public void setAPIPath(String path) {
        this.apiPath = path;
    }

    public String getURLParams() {
        return urlParams;
    }

    public void setURLParams(String urlParams) {
        this.urlParams = urlParams;
    }

    /**
     * Example: if apiPath is "users" and urlParams is "a=1", the result is the api_url resource
     * followed by "users?a=1". If urlParams is "?a=1", no second '?' is added. No '/' is put
     * between the base and the path, and with a null context only the path and query are returned.
     */
    public String getCompleteURL(Context context){
        StringBuilder builder = new StringBuilder();
        if (context != null) {
            builder.append(context.getString(R.string.api_url));
        }
        builder.append(apiPath);
        if (urlParams != null && !urlParams.isEmpty()) {
            if (urlParams.charAt(0) != '?') {
                builder.append('?');
            }
            builder.append(urlParams);
        }

        return builder.toString();
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public JSONObject getBodyParams() {
        return bodyParams;
    }

    /**
     * Existing keys are overwritten by the new values. The try surrounds the whole loop, so an
     * exception stops the remaining keys from being added, while those already put are kept. A
     * null map changes nothing.
     */
    public void addParams(Map<String, String> params){
        if (params != null) {
            if (bodyParams == null) {
                bodyParams = new JSONObject();
            }
            try {
                for (String key : params.keySet()) {
                    bodyParams.put(key, params.get(key));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exceptions are swallowed without a trace; put with a null value removes the key instead of
     * storing it.
     */
    public void addParam(String key, String param){
        try {
            if (bodyParams == null) {
                bodyParams = new JSONObject();
            }
            bodyParams.put(key, param);
        } catch (Exception ex){}
    }

    public void setBodyParams(JSONObject bodyParams) {
        this.bodyParams = bodyParams;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(String errorHandler) {
        this.errorHandler = errorHandler;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }
}
