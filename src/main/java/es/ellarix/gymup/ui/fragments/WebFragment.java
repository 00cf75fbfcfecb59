/*
 * Hosts a WebView that shows the app's web pages and links them to native features: session
 * cookies and login post, downloads and document viewers chosen by URL, a camera or gallery file
 * chooser, and a check-in flow gated by Wi-Fi and location. onViewCreated configures the WebView
 * and its clients, then loads either the URL from the arguments or posts the stored id and token
 * to the stored login URL. A check-in starts in proximityCheck or positionCheck, which record
 * mLastUrl and ask BaseActivity for a location; updateLocation then tests it with checkLocation
 * and either calls doCheckIn or loads a retry page. mLastUrl, mobility, punchingIn and
 * mLocationPending carry that state between the calls. File chooser results come back through the
 * activity-result launchers into _onActivityResult, which answers the WebView's pending callback.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.ellarix.gymup.App;
import es.ellarix.gymup.QuickstartPreferences;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.service.CheckInAlertHelper;
import es.ellarix.gymup.ui.GymUpFragmentCallback;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.activities.WebViewActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WebFragment extends BaseFragment implements GymUpFragmentCallback {
    /**
     * Filled by doCheckIn with latitude, longitude and the check-in token; %f writes six decimals
     * using the default locale, so doCheckIn replaces commas with dots afterwards.
     */
    public static final String URL_PUNCH_IN_OUT_LAT_LNG = "https://manager.company.example/punchInOut/%f/%f?check_in_token=%s";
    public static final String URL_PUNCH_IN_OUT = "https://manager.company.example/punchInOut/?check_in_token=%s";
    /**
     * Loaded when a check fails on a page whose URL contains "/proximity_check/1", and also after
     * a failed position check.
     */
    public static final String RETRY_PROXIMITY_CHECK_1 = "https://manager.company.example/punchInOut/retry_proximity_check/android/1/1";
    /**
     * Loaded when a check fails on a page whose URL contains "/proximity_check/0".
     */
    public static final String RETRY_PROXIMITY_CHECK_0 = "https://manager.company.example/punchInOut/retry_proximity_check/android/0/1";
    /**
     * Substring that positionCheck looks for to choose between the two retry pages.
     */
    public static final String RETRY_PROXIMITY_CHECK = "retry_proximity_check";

    /**
     * Content URI that the camera writes to; _onActivityResult uses it when the capture result
     * carries no data URI.
     */
    private Uri mDocumentUri;
    private File mDocumentFile;

    /**
     * Pending WebView chooser callback, set in onShowFileChooser; _onActivityResult passes the
     * chosen URI (or null) to it and then clears it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Absolute path of the last capture file made by _createImageFile.
     */
    private String mCurrentDocumentFilePath;
    WebView mWebView;
    private SharedPreferences sharedPreferences;
    private SwipeRefreshLayout mSrl;
    private final String mInOutConstraintCheckUrl = null;
    /**
     * Page URLs for the signature result (request code 3000): _onActivityResult loads
     * callback_start only when mode is 1, and callback_end on every successful result.
     */
    private String callback_start;
    private String callback_end;
    // Whether the location permission has been requested from this fragment
    private boolean mLocationPermissionRequested;
    /**
     * Static, so it is shared by every instance: set true in onViewCreated and false in
     * onDestroyView.
     */
    public static boolean activeNow = false;

    /**
     * The method goes only into the field, not into the arguments; onViewCreated falls back to the
     * field when "method" is absent. URLs containing punchInOut are still loaded with GET and
     * postData is then ignored.
     */
    public static WebFragment newInstance(String url, byte[] postData) {
        Bundle args = new Bundle();
        if (url != null) args.putString("url", url);
        if (postData != null) args.putByteArray("postData", postData);

        WebFragment fr = new WebFragment();
        fr.mMethod = "POST";
        fr.setArguments(args);
        return fr;
    }

    /**
     * "method" is also stored in the arguments because a fragment the framework rebuilds starts
     * with the field's default of POST and would otherwise post the URL.
     */
    public static WebFragment newInstance(String url) {
        Bundle args = new Bundle();
        if (url != null) args.putString("url", url);

        WebFragment fr = new WebFragment();
        fr.mMethod = "GET";
        args.putString("method", "GET");
        fr.setArguments(args);
        return fr;
    }

    /**
     * Returns the empty string when the Wi-Fi network is not connected or there is no connection
     * info; otherwise it returns getBSSID() as it is, which _checkBssid compares verbatim with the
     * stored set.
     */
    public static String getCurrentBssid(Context context) {
        String currentBSSID = "";

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifi == NetworkInfo.State.CONNECTED) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                currentBSSID = connectionInfo.getBSSID();
            }
        }

        return currentBSSID;
    }

    /**
     * Returns the empty string when Wi-Fi is not connected.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = "";

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String strSsid = "";
        if (wifi == NetworkInfo.State.CONNECTED) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                strSsid = connectionInfo.getSSID();
                // Strip the surrounding quotes of the SSID
                if (strSsid != null && strSsid.startsWith("\"") && strSsid.endsWith("\"")) {
                    strSsid = strSsid.substring(1, strSsid.length() - 1);
                }
                ssid = strSsid;
            }
        }

        return ssid;
    }

    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        return splitQuery(url, true);
    }

    /**
     * Splits the query on "&" and each pair on its first "=", keeping insertion order, so "a=b=c"
     * maps a to "b=c" and a bare "flag" maps to the empty string. For a repeated key the last
     * value wins. A URL with no query gives an empty map. With decode false, values stay
     * percent-encoded, as in shouldOverrideUrlLoading, which decodes asset_url itself.
     */
    public static Map<String, String> splitQuery(URL url, boolean decode) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) return query_pairs;
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String sKey = idx < 0 ? pair : pair.substring(0, idx);
            if (decode) sKey = URLDecoder.decode(sKey, "UTF-8");
            String sValue = idx < 0 ? "" : pair.substring(idx + 1);
            if (decode) sValue = URLDecoder.decode(sValue, "UTF-8");
            query_pairs.put(sKey, sValue);
        }
        return query_pairs;
    }

    /**
     * Crops the bitmap to the bounding box of pixels whose colour int is not 0, using four scans:
     * leftmost column, rightmost column, top row and bottom row. For example, in a 10x10 bitmap
     * whose only non-zero pixels are (2,3) and (5,7), the result is createBitmap(bmp, 2, 3, 4, 5).
     * A bitmap with no non-zero pixel leaves smallX at -1, which Bitmap.createBitmap rejects with
     * an exception.
     */
    public static Bitmap TrimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        int smallX = -1;
        int largeX = 0;
        int smallY = -1;
        int largeY = 0;

        // Starting positions
        int i = 0;
        int j = 0;

        // Columns are scanned left to right; the outer loop ends as soon as smallX is set.
        while (i < imgWidth && smallX < 0) {
            j = 0;
            while (j < imgHeight) {
                if (bmp.getPixel(i, j) != 0) {
                    smallX = i;
                    break;
                }
                j++;
            }
            i++;
        }

        // Right Part
        i = imgWidth - 1;
        j = 0;
        // Zero doubles as the "not found" value here; if column 0 holds the only content, the loop
        // runs down to -1 and largeX stays 0, which is still the right answer.
        while (i >= 0 && largeX == 0) {
            j = 0;
            while (j < imgHeight) {
                if (bmp.getPixel(i, j) != 0) {
                    largeX = i;
                    break;
                }
                j++;
            }
            i--;
        }

        // Small y
        j = 0;
        i = 0;
        // Rows are scanned top to bottom, in the same way as the column scans.
        while (j < imgHeight && smallY < 0) {
            i = 0;
            while (i < imgWidth) {
                if (bmp.getPixel(i, j) != 0) {
                    smallY = j;
                    break;
                }
                i++;
            }
            j++;
        }

        // End y
        j = imgHeight - 1;
        i = 0;
        // Zero is again the "not found" value, so content only in row 0 still gives largeY 0.
        while (j >= 0 && largeY == 0) {
            i = 0;
            while (i < imgWidth) {
                if (bmp.getPixel(i, j) != 0) {
                    largeY = j;
                    break;
                }
                i++;
            }
            j--;
        }

        // The bounds are inclusive, hence the +1: columns 2 to 5 give a width of 4.
        Bitmap trimmedBmp = Bitmap.createBitmap(bmp, smallX, smallY, largeX - smallX + 1, largeY - smallY + 1);
        return trimmedBmp;
    }

    /**
     * Default HTTP method; newInstance and the "method" argument override it.
     */
    private String mMethod = "POST";

    /**
     * Time of the previous onResume in milliseconds; 0 means the fragment has not resumed yet, so
     * the first resume never reloads.
     */
    private long mLastOnResume = 0;
    private String mLastUrl = null;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when more than 5*60*1000 = 300000 ms have passed since the previous resume,
        // counted from that resume rather than from onPause; resumes 360000 ms apart reload,
        // resumes 200000 ms apart do not.
        if ((mLastOnResume > 0) && ((System.currentTimeMillis() - mLastOnResume) > (5 * 60 * 1000))) {
            // Any exception from reload is dropped so that resuming never fails because of it.
            try {
                mWebView.reload();
            } catch (Exception e) {
                //
            }
        }
        mLastOnResume = System.currentTimeMillis();

        // onPause only hides the overlay, so a location request still pending when the fragment
        // paused is started again here and the overlay is shown again.
        if (mLocationPending) {
            showProgressDialog(true);
            mLocationPending = true;
            ((BaseActivity) getFragmentContext()).startLocation(true);
        }
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    /**
     * Installed in onViewCreated and installed again after each chooser result in
     * _onActivityResult.
     */
    private void setWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the app will answer filePathCallback, so
                // the callback is kept until _onActivityResult delivers a value.
                mUploadMessage = filePathCallback;
                openImageIntent(fileChooserParams);
                return true;
            }
        });
    }

    /**
     * commit writes the password removal synchronously, before the alerts are cleared and the
     * login screen is opened.
     */
    private void logout() {
        PreferenceManager.getDefaultSharedPreferences(getFragmentContext())
                .edit()
                .remove("password")
                .commit();
        CheckInAlertHelper.removeAllAlerts(App.getInstance().getApplicationContext());
        goToLogin();
    }

    /**
     * Assumes the host activity is a MainActivity; any other host throws ClassCastException.
     */
    private void goToLogin() {
        ((MainActivity) getFragmentContext()).doLogout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Views, settings, cookies and both clients are all set up before the first load at the
        // end, so the first page's request and events already use them.
        super.onViewCreated(view, savedInstanceState);
        mWebView = view.findViewById(R.id.webview);
        mSrl = view.findViewById(R.id.srl);

        // The swipe spinner is stopped at once and the fragment's own overlay is shown instead;
        // onPageFinished hides the overlay.
        mSrl.setOnRefreshListener(() -> {
            try {
                mSrl.setRefreshing(false);

                showProgressDialog(true);
                mWebView.reload();
            } catch (Exception e) {
                //
            }
        });

        WebFragment.activeNow = true;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        // id defaults to 0 and the token and login URL to null; these feed the login post built
        // further down.
        int user_id = sharedPreferences.getInt("id", 0);
        String accessToken = sharedPreferences.getString("access_token", null);
        String login_url = sharedPreferences.getString("login_url", null);

        // Page JavaScript sees this fragment as window.Android; from API 17 only methods annotated
        // with @JavascriptInterface can be called.
        mWebView.addJavascriptInterface(this, "Android");

        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        Log.d("FONT-SCALE", "" + getResources().getConfiguration().fontScale);
        // Zoom is turned off and text zoom is fixed at 100%, so the system font scale logged above
        // does not resize page text.
        mWebSettings.setSupportZoom(false);
        mWebSettings.setTextZoom(100);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are set before any page loads, so the first request already carries the stored
        // session cookie and the two webview flags; the session cookie defaults to the empty
        // string.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://manager.company.example", "without_bars=true");
        cookieManager.setCookie("https://manager.company.example", "in_webview=true");
        cookieManager.setCookie("https://manager.company.example", sharedPreferences.getString("cookie", ""));
        // The menu's web pages are on manager.webapp.example (MainActivity.setFragmentFromMenu).
        cookieManager.setCookie("https://manager.webapp.example", sharedPreferences.getString("cookie", ""));

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload forwards to the String overload so that both paths
                // use one routing table.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Pull-to-refresh is turned off on pages whose URL contains "users/edit" or
                // "dashboard" and turned back on for every other page as it commits.
                boolean disableRefresh = (url.contains("users/edit") || url.contains("dashboard"));
                mSrl.setEnabled(!disableRefresh);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows the overlay; onPageFinished hides it except on
                // proximity_check pages.
                showProgressDialog(true);
            }

            // Returning true means the URL was handled natively and the WebView does not load it;
            // returning false, or super's default of false, lets the WebView load it. The first
            // matching test wins, so a payslip URL on the cloud storage host is caught by the
            // first check.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URL", url);
                if (url.startsWith("https://storage.googleapis.com/")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                }
                // After switching to MessagesFragment this branch falls through to the final
                // return, so the WebView loads the URL as well.
                if (url.endsWith("messages/received")) {
                    ((MainActivity) getActivity()).setFragment("messages", new MessagesFragment(), false);
                } else if (url.contains("remuneration/payslip/")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                } else if (url.startsWith("javascript:")) {
                    return false;
                } else if (url.contains("users/logout")) {
                    logout();
                    return false;
                } else if (url.contains("render_journey_report")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                } else if (url.contains("holidays_requests/report")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                } else if (url.contains("/document/mobile/preview")) {
                    try {
                        String assetUrl = URLDecoder.decode(splitQuery(new URL(url), false).get("asset_url"));
                        String mime = splitQuery(new URL(url), false).get("asset_content_type");
                        if ("application/pdf".equals(mime)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(assetUrl));
                            // resolveActivity checks that some app can handle the intent before
                            // startActivity, which would otherwise throw
                            // ActivityNotFoundException.
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getFragmentContext(), "No hay ninguna app que soporte este tipo de contenido", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Intent intent = new Intent(getFragmentContext(), WebViewActivity.class);
                            intent.putExtra("asset_url", assetUrl);
                            intent.putExtra("asset_content_type", mime);
                            startActivity(intent);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.contains("/document/mobile/download")) {
                    try {
                        String assetUrl = URLDecoder.decode(splitQuery(new URL(url), false).get("asset_url"));
                        String mime = splitQuery(new URL(url), false).get("asset_content_type");
                        downloadAndPreviewAndSave(assetUrl, mime);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.contains("/users/edit")) {
                    try {
                        new HttpClient(new HttpClient.HttpClientListener() {
                            @Override
                            public void requestDidStart() {

                            }

                            @Override
                            public void requestDidFinishOK(String response) {
                                JSONObject jObj = null;
                                try {
                                    jObj = new JSONObject(response);
                                    if (jObj.optBoolean("success")) {
                                        JSONObject user = jObj.optJSONObject("user");
                                        // getJSONObject throws when there is no "user" entry (for
                                        // example with the "{}" default); the catch below then
                                        // leaves every preference unchanged.
                                        JSONObject profiles = new JSONObject(sharedPreferences.getString("user_profiles", "{}"));
                                        JSONObject userProfile = profiles.getJSONObject("user");
                                        // Missing fields are stored as empty strings.
                                        userProfile.put("name", user.optString("name", ""));
                                        userProfile.put("surname", user.optString("surname", ""));
                                        userProfile.put("surname2", user.optString("surname2", ""));
                                        userProfile.put("fullname", user.optString("fullname", ""));
                                        userProfile.put("full_avatar_url", user.optString("full_avatar_url", ""));
                                        profiles.put("user", userProfile);
                                        // Update
                                        sharedPreferences.edit().putString("user_profiles", profiles.toString()).commit();
                                        sharedPreferences.edit().putString("user_name", user.optString("name", "")).commit();
                                        sharedPreferences.edit().putString("user_surname", user.optString("surname", "")).commit();
                                        sharedPreferences.edit().putString("user_surname2", user.optString("surname2", "")).commit();
                                        sharedPreferences.edit().putString("full_avatar_url", user.optString("full_avatar_url", "")).commit();
                                        sharedPreferences.edit().putString("user_picture", user.optString("full_avatar_url", "")).commit();
                                        sharedPreferences.edit().putString("user_fullname", user.optString("fullname", "")).commit();
                                    }
                                } catch (Exception e) {
                                    //
                                }
                            }

                            @Override
                            public void requestDidFailed(String msgError) {
                            }

                            @Override
                            public boolean shouldAbort() {
                                return false;
                            }
                        }).profile_data();
                    } catch (Exception e) {
                        //
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // While the fragment is visible the WebView is made visible and the overlay is hidden,
            // except on proximity_check pages, where it stays up until updateLocation hides it.
            // showProgressDialog ignores calls while the fragment is not visible.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isVisible()) {
                    if (!url.contains("/proximity_check")) {
                        showProgressDialog(false);
                    }
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (!url.contains("proximity_check")) {
                    showProgressDialog(false);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is on only for builds flagged FLAG_DEBUGGABLE.
            WebView.setWebContentsDebuggingEnabled((getFragmentContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        setWebChromeClient();

        if (getArguments() != null && getArguments().containsKey("url")) {
            // Postdata
            String url = getArguments().getString("url");
            byte[] postData = getArguments().getByteArray("postData");
            mMethod = getArguments().getString("method", mMethod);

            // Posts only when the method is not GET and the URL is not a punchInOut URL; every
            // other case is loaded with GET and carries a locale parameter.
            if (!mMethod.equals("GET") && !url.contains("punchInOut")) {
                mWebView.postUrl(url, postData);
            } else {
                String locale = getResources().getConfiguration().locale.getLanguage();
                if (url.indexOf("locale=") < 0) {
                    if (url.indexOf("?") >= 0) {
                        url = url + "&locale=" + locale;
                    } else {
                        url = url + "?locale=" + locale;
                    }
                } else {
                    url = url.replaceAll("locale=[a-z]+", "locale=" + locale);
                }
                mWebView.loadUrl(url);
            }
        } else {
            // Values are concatenated without URL encoding; a missing token appears as the text
            // null.
            String postData = "id=" + user_id + "&access_token=" + accessToken;
            // Optional to_controller and to_action extras on the host activity's intent are passed
            // on in the login post.
            if (getActivity().getIntent().hasExtra("to_controller")) {
                postData += "&to_controller=" + getActivity().getIntent().getStringExtra("to_controller");
            }
            if (getActivity().getIntent().hasExtra("to_action")) {
                postData += "&to_action=" + getActivity().getIntent().getStringExtra("to_action");
            }
            // With no stored login URL there is nothing to post to, so the user is sent to login
            // instead.
            if (login_url == null) {
                goToLogin();
            } else {
                mWebView.postUrl(login_url, postData.getBytes());
            }
        }
        // Shown after the load starts; onPageFinished hides it again.
        showProgressDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the webview, srl and v_processing views that the fragment looks
        // up by id.
        View v = inflater.inflate(R.layout.fr_web, container, false);

        return v;
    }

    public static boolean isDeveloperSettingsON(Context context) {
        return false;
    }

    /**
     * Records the URL so that updateLocation and doCheckIn can use it. If the Wi-Fi check passes,
     * the location permission is required when geolocation check-in is on. With geolocation on,
     * the check-in waits for updateLocation; with it off, doCheckIn(null) runs at once with
     * mobility false, which gives the plain punch URL. If the Wi-Fi check fails, the retry page
     * matching the URL is loaded, or nothing when neither "/1" nor "/0" matches.
     */
    private void proximityCheck(String url) {
        mLastUrl = url; // LAST PROXIMITY CHECK
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", mLastUrl);
        if (notifyDeveloperSettingsEnabled()) return;
        if (checkSsid() && !isDeveloperSettingsON(getFragmentContext())) {
            if (sharedPreferences.getBoolean("geolocation_check_in", false)) {
                String[] mPermissionLoc = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                if (ContextCompat.checkSelfPermission(getFragmentContext(), mPermissionLoc[0]) != PackageManager.PERMISSION_GRANTED) {
                    // The system dialog is shown on the first request or when Android advises a
                    // rationale; after a denial with no rationale, the user is pointed to the
                    // app's settings page. Either way the method returns without checking in.
                    if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(mPermissionLoc[0])) {
                        mLocationPermissionRequested = true;
                        // The request goes through the activity, so the activity receives the
                        // result under code 1000.
                        ActivityCompat.requestPermissions(getActivity(), mPermissionLoc, 1000);
                    } else {
                        new AlertDialog.Builder(getFragmentContext())
                                .setTitle("Ubicación")
                                .setMessage("Para realizar esta acción debes otorgar el permiso de ubicación desde los ajustes de la aplicación")
                                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getFragmentContext().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            //
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                    return;
                }
            }
            // Set before the location request so that onKeyDown does not start a second proximity
            // check while this one is running.
            punchingIn = true;
            if (PreferenceManager.getDefaultSharedPreferences(getFragmentContext()).getBoolean("geolocation_check_in", false)) {
                showProgressDialog(true);
                // Lets onPause hide the overlay and onResume restart the request if the fragment
                // is paused before a location arrives.
                mLocationPending = true;
                ((BaseActivity) getFragmentContext()).startLocation(true);
            } else {
                doCheckIn(null);
            }

        } else {
            if (mLastUrl.contains("/proximity_check/1")) {
                mWebView.loadUrl(RETRY_PROXIMITY_CHECK_1);
            } else if (mLastUrl.contains("/proximity_check/0")) {
                mWebView.loadUrl(RETRY_PROXIMITY_CHECK_0);
            }
        }
    }

    /**
     * Returns true after showing the dialog so that the caller stops. "Sí" opens developer
     * settings, or the general settings screen if that activity cannot be started.
     */
    private boolean notifyDeveloperSettingsEnabled() {
        if (isDeveloperSettingsON(getFragmentContext())) {
            new AlertDialog.Builder(getFragmentContext())
                    .setTitle("Ajustes de desarollador activados")
                    .setMessage("Para poder realizar esta acción debes desactivar los ajustes de desarrollador. ¿Deseas ir a ajustes para desactivar los Ajustes de desarrollador?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // starting Developer Settings
                                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            } catch (Exception e) {
                                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                            }
                        }
                    })
                    .create()
                    .show();

            return true;
        }

        return false;
    }

    /**
     * Static diagnostic flag: while it is set, updateLocation and checkLocation show toasts
     * instead of checking in, and updateLocation clears it after one location result.
     */
    private static boolean mToast = false;

    /**
     * Diagnostic path: shows the Wi-Fi check result and the state of the GPS and network
     * providers, then asks for a location if either provider is on. A provider query that throws
     * counts as disabled.
     */
    private void printToasts() {
        boolean developerOn = isDeveloperSettingsON(getFragmentContext());
        Toast.makeText(getFragmentContext(), "SSID=" + checkSsid(), Toast.LENGTH_LONG).show();
        boolean gpsEnabled = false;
        boolean networkLocationEnabled = false;
        LocationManager locationManager = (LocationManager)getFragmentContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Toast.makeText(getFragmentContext(), "gps=" + gpsEnabled, Toast.LENGTH_LONG).show();
        } catch(Exception ex) {
            //
        }

        try {
            networkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Toast.makeText(getFragmentContext(), "network=" + networkLocationEnabled, Toast.LENGTH_LONG).show();
        } catch(Exception ex) {
            networkLocationEnabled = false;
        }

        if (gpsEnabled || networkLocationEnabled) {
            ((BaseActivity) getFragmentContext()).startLocation(true);
        }
    }

    /**
     * When set, the next doCheckIn puts coordinates in the punch URL; doCheckIn and the failure
     * branch of updateLocation both reset it.
     */
    public boolean mobility = false;
    /**
     * Marks a check-in as running; onKeyDown does not start proximityCheck while it is set.
     */
    public boolean punchingIn = false;

    /**
     * Like proximityCheck but with no Wi-Fi check: it sets mobility so that doCheckIn sends
     * coordinates, and it always waits for a location. When developer settings are reported on, it
     * loads a retry page instead: RETRY_PROXIMITY_CHECK_1 when the URL contains the retry marker,
     * RETRY_PROXIMITY_CHECK_0 otherwise.
     */
    private void positionCheck(String url) {
        mLastUrl = url; // LAST POSITION CHECK
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", mLastUrl);
        if (!isDeveloperSettingsON(getFragmentContext())) {
            if (sharedPreferences.getBoolean("geolocation_check_in", false)) {
                String[] mPermissionLoc = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                if (ContextCompat.checkSelfPermission(getFragmentContext(), mPermissionLoc[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (!mLocationPermissionRequested || shouldShowRequestPermissionRationale(mPermissionLoc[0])) {
                        mLocationPermissionRequested = true;
                        ActivityCompat.requestPermissions(getActivity(), mPermissionLoc, 1000);
                    } else {
                        new AlertDialog.Builder(getFragmentContext())
                                .setTitle("Ubicación")
                                .setMessage("Para realizar esta acción debes otorgar el permiso de ubicación desde los ajustes de la aplicación")
                                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getFragmentContext().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            //
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                    return;
                }
            }
            mobility = true;
            showProgressDialog(true);
            ((BaseActivity) getFragmentContext()).startLocation(true);
            return;
        }

        if (url.contains(RETRY_PROXIMITY_CHECK)) {
            mWebView.loadUrl(RETRY_PROXIMITY_CHECK_1);
        } else {
            mWebView.loadUrl(RETRY_PROXIMITY_CHECK_0);
        }
    }

    private boolean checkSsid() {
        // Devuelve el resultado de la comprobación activa (bssid o ssid), o true si no hay ninguna.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        // The BSSID check takes precedence: with check_bssids on, the SSID setting is never
        // consulted.
        if (pref.getBoolean("check_bssids", false)) {
            return _checkBssid();
        } else if (pref.getBoolean("check_ssids", false)) {
            return _checkSsid();
        }

        return true;
    }

    /**
     * Repeats the preference test, so when called directly it returns true while SSID checking is
     * off. Matching is exact and case-sensitive against the name with its quotes stripped.
     */
    private boolean _checkSsid() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        if (pref.getBoolean("check_ssids", false)) {
            final Set<String> ssids = pref.getStringSet("ssids", new HashSet<String>());
            String ssid = WebFragment.getCurrentSsid(getFragmentContext());
            return ssids.contains(ssid);
        }

        return true;
    }

    /**
     * The stored strings must use the same format and letter case as WifiInfo.getBSSID(), because
     * contains compares them verbatim.
     */
    private boolean _checkBssid() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        if (pref.getBoolean("check_bssids", false)) {
            final Set<String> bssids = pref.getStringSet("bssids", new HashSet<String>());
            String bssid = WebFragment.getCurrentBssid(getFragmentContext());
            return bssids.contains(bssid);
        }

        return true;
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        // A data URI means a gallery pick; an OK result without one is a camera capture written to
        // mDocumentUri. Any other result passes null, which tells the WebView the choice was
        // cancelled.
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) { // chosen image capture
            if (resultCode == Activity.RESULT_OK) {

                // Get the file url.
                Uri url;

                if (data != null && data.getData() != null) {
                    //Selecting a pre-existing image.
                    url = data.getData();
                } else {
                    // Use the capture image location.
                    url = mDocumentUri;
                }

                if (url != null) {
                    // mUploadMessage was set by onShowFileChooser before the chooser was launched;
                    // each chooser receives exactly one value here before the field is cleared.
                    mUploadMessage.onReceiveValue(new Uri[]{url});
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
            } else {
                mUploadMessage.onReceiveValue(null);
            }

            setWebChromeClient();
            mUploadMessage = null;
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3000) {
            if (data.getIntExtra("mode", 0) == 1) {
                mWebView.loadUrl(callback_start);
            }
            mWebView.loadUrl(callback_end);
        } else if (resultCode != Activity.RESULT_OK && requestCode == 3000) {
            Toast.makeText(getContext(), "Error inesperado con la firma", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On punchInOut pages Back reruns the stored constraint check instead of navigating back, if
     * such a URL is stored; other pages go back in history. Outside the Back-with-history case
     * (Back with no history, or any other key) the host activity is finished. Every path returns
     * true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mLastUrl = null;

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            if (mWebView.getUrl().contains("punchInOut/?")) { // ALL CHECK IN/OUT OPTIONS
                if (mLastUrl == null) {
                    if (mInOutConstraintCheckUrl != null) {
                        mLastUrl = mInOutConstraintCheckUrl;
                        if (mInOutConstraintCheckUrl.contains("position_check")) {
                            // Skipped while mobility is set, so a position check already waiting
                            // for a location is not started again.
                            if (!mobility) positionCheck(mInOutConstraintCheckUrl);
                        } else if (mInOutConstraintCheckUrl.contains("proximity_check")) {
                            if (mToast) printToasts();
                            else {
                                if (!punchingIn) {
                                    proximityCheck(mInOutConstraintCheckUrl);
                                }
                            }
                        }
                    } else {
                        mWebView.goBack();
                    }
                } else {
                    mLastUrl = null;
                }
            } else {
                mWebView.goBack();
            }

            return true;
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return true;
    }

    /**
     * post queues the reload on the WebView's UI thread, whichever thread delivers this callback.
     */
    @Override
    public void onNetworkConnected() {
        mWebView.post(() -> {
            try {
                mWebView.reload();
            } catch (Exception e) {
                //
            }
        });
    }

    private File _createImageFile() throws IOException {
        // Names follow JPEG_yyyyMMdd_HHmmss_ plus random digits from createTempFile, so two
        // captures in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File file = File.createTempFile(imageFileName, ".jpg", ContextResourceHelper.getStorageDir(getContext()));
        mCurrentDocumentFilePath = file.getAbsolutePath();
        return file;
    }

    /**
     * Shows the source chooser dialog. Camera creates a capture file and passes its FileProvider
     * URI as EXTRA_OUTPUT; gallery opens a document picker filtered by MIME types. Both routes
     * launch through mGetContent, so their results reach _onActivityResult.
     */
    private void openImageIntent(final WebChromeClient.FileChooserParams fileChooserParams) {
        AttachmentSourceChooserDialogFragment.newInstance(new AttachmentSourceChooserDialogFragment.OnImageSourceSelectedListener() {
            @Override
            public void onCameraSelected() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                mDocumentFile = null;
                try {
                    mDocumentFile = _createImageFile();
                    // The authority must match a FileProvider declared in the manifest. If
                    // creating the file fails, the intent is launched without EXTRA_OUTPUT.
                    mDocumentUri = FileProvider.getUriForFile(getContext(), "com.example.fileprovider", mDocumentFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mDocumentUri);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                mGetContent.launch(takePictureIntent);
            }

            @Override
            public void onGalerySelected() {
                Intent intent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }

                intent.setType("image/*");
                if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length == 1 && TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "application/pdf"});
                } else {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                }
                mGetContent.launch(intent);
            }

            @Override
            public void onVideoSelected() {

            }
        }).show(getChildFragmentManager(), "dialog");
    }

    /**
     * Goes back in WebView history first and asks MainActivity to hide this fragment only when
     * there is no history left.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) mWebView.goBack();
        else {
            ((MainActivity) getActivity()).hideWebFragment();
        }
    }

    private Location mLastLocation = null;
    /**
     * True from startLocation until updateLocation or updateLocationFailed runs.
     */
    private boolean mLocationPending = false;

    @Override
    public void updateLocationFailed(String message){
        // A failure is treated as a null location, so checkLocation returns false and the retry
        // page for mLastUrl is loaded.
        updateLocation(null);
        mLocationPending = false;
    }

    /**
     * Ignores the result when no check is recorded in mLastUrl. A position check accepts any
     * non-null location without the radius test; every other check needs checkLocation to pass.
     * For example, with mLastUrl ending "/proximity_check/0" and a location 500 m from the only
     * site, whose radius is 200, the check fails and RETRY_PROXIMITY_CHECK_0 is loaded.
     */
    @Override
    public void updateLocation(Location location){
        showProgressDialog(false);
        mLocationPending = false;
        mLastLocation = location;
        if (mLastUrl == null) return;
        if(mToast) {
            Toast.makeText(getFragmentContext(), "proximityCheck=" + checkLocation(mLastLocation), Toast.LENGTH_LONG).show();
        } else {
            if ((mLastUrl.contains("position_check") && location != null) || checkLocation(mLastLocation)) {
                doCheckIn(location);
            } else {
                if (mLastUrl.contains("/proximity_check/1")) {
                    mWebView.loadUrl(RETRY_PROXIMITY_CHECK_1);
                } else if (mLastUrl.contains("/proximity_check/0")) {
                    mWebView.loadUrl(RETRY_PROXIMITY_CHECK_0);
                } else if (mLastUrl.contains("position_check")) {
                    mWebView.loadUrl(RETRY_PROXIMITY_CHECK_1);
                }
                // Both flags are cleared so that the next Back press or check can start over.
                punchingIn = false;
                mobility = false;
            }
        }
        mToast = false;
    }

    /**
     * The Referer header is the page that started the check. Latitude 40.4168 and longitude
     * -3.7038 give ".../punchInOut/40.416800/-3.703800?check_in_token=..." even in a locale that
     * writes commas; a null location gives 0.000000 for both. Both flags are cleared after the
     * load.
     */
    private void doCheckIn(Location location) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", mLastUrl);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        String checkInToken = prefs.getString(QuickstartPreferences.CHECK_IN_TOKEN, "");
        String url;
        if (mobility) {
            url = String.format(URL_PUNCH_IN_OUT_LAT_LNG, location != null ? location.getLatitude() : 0d, location != null ? location.getLongitude() : 0d, checkInToken).replace(",", ".");
        } else {
            url = String.format(URL_PUNCH_IN_OUT, checkInToken);
        }
        mWebView.loadUrl(url, headers);
        mobility = false;
        punchingIn = false;
    }

    /**
     * Each stored entry has the form "lat,lng,radius" with an integer radius in metres, the unit
     * of Location.distanceBetween. For example, "40.0,-3.0,150" with a computed distance of 120
     * passes. A null or mock location, or an empty set, gives false.
     */
    @Override
    public boolean checkLocation(Location location) {
        if (location == null) return false;

        if (location.isFromMockProvider())
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());
        Set<String> locationSet = prefs.getStringSet("lat_lng_radius", new HashSet<String>());

        boolean commonInRadius = false;

        for (String _location_radius:
                locationSet) {
            float lat = Float.valueOf(_location_radius.split(",")[0]);
            float lng = Float.valueOf(_location_radius.split(",")[1]);
            int radius = Integer.valueOf(_location_radius.split(",")[2]);
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);

            if (mToast) {
                Toast.makeText(getFragmentContext(), String.format("latlng: %f,%f   dst:%f", lat, lng, results[0]), Toast.LENGTH_LONG).show();
            }

            // OR-ing keeps the result true once any site matches; the loop still visits every
            // entry, which is how the diagnostic toast shows each distance.
            commonInRadius |= results[0] <= radius;
        }

        return commonInRadius;
    }

    @Override
    public void showProgressDialog(boolean show) {
        // getView() is null when the fragment is not visible, so the call does nothing then;
        // otherwise it toggles the overlay and MainActivity's progress indicator together.
        if (isVisible()) {
            getView().findViewById(R.id.v_processing).setVisibility(show ? View.VISIBLE : View.GONE);
            ((MainActivity) getFragmentContext()).showProgress(show);
        }
    }

    public void postUrl(String url, byte[] postData) {
        mWebView.postUrl(url, postData);
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API requires. Results arrive as
     * REQUEST_DOCUMENT_OR_CAMERA.
     */
    ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            _onActivityResult(REQUEST_DOCUMENT_OR_CAMERA, result.getResultCode(), result.getData());
        }
    });

    /**
     * Results from this launcher reach _onActivityResult as request code 3000.
     */
    ActivityResultLauncher<Intent> mPendingSignatureAction = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(3000, result.getResultCode(), result.getData());
                }
            });

    public Context getFragmentContext() {
        // Null while the fragment is not attached, and every cast made on it needs the host to be
        // a BaseActivity or MainActivity.
        return getContext();
    }

    @Override
    public void onDestroyView() {
        activeNow = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the overlay is hidden; mLocationPending stays set so that onResume can start the
        // location request again.
        if (mLocationPending) showProgressDialog(false);
    }
}
