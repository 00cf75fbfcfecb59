/*
 * Shows a web page in a dialog and reports what happens there to a listener. A factory method
 * stores the target URL, any POST body and the method in the arguments. The listener is kept in a
 * field. When the view is created, the WebView is set up and cookies are seeded. The page is then
 * loaded by GET or POST, or the saved login URL is posted with the stored id and token. A client
 * watches each navigation URL: some URLs hand off to a PDF download, some log the user out, and
 * some become onCloseOK, onCloseKO or onClose callbacks. The static activeNow flag is true from
 * view creation until the view is destroyed.
 */
package es.ellarix.gymup.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.service.CheckInAlertHelper;
import es.ellarix.gymup.ui.GymUpFragmentCallback;
import es.ellarix.gymup.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebDialogFragment
        extends BaseDialogFragment
        implements GymUpFragmentCallback {

    final private static boolean mToast = false;
    private final boolean mLocationPending;
    private SharedPreferences sharedPreferences;
    /**
     * Starts as POST. Used at load time only when the arguments have no "method" key, which is the
     * case for the POST factory.
     */
    private String mMethod;
    private String cookie;
    private SwipeRefreshLayout mSrl;
    WebView mWebView;
    /**
     * Set only by the factory methods and never saved in the arguments, so a recreated instance
     * has no listener. The cancel and dismiss paths clear it after onClose, so the dismiss path
     * does not call onClose a second time.
     */
    OnWebDialogFragmentListener mListener;
    /**
     * Static, so it is shared by all instances and can be read without a reference. It is set true
     * in onViewCreated and false in onDestroyView.
     */
    public static boolean activeNow;

    public interface OnWebDialogFragmentListener {
        void onClose(WebDialogFragment dialog);
        void onCloseOK(WebDialogFragment dialog, Bundle result);
        void onCloseKO(WebDialogFragment dialog, Bundle result);
    }

    /**
     * A null url leaves out the "url" key, so onViewCreated posts the stored credentials to the
     * saved login URL instead. postData may be null.
     */
    public static WebDialogFragment newInstance(@Nullable String url, @Nullable byte[] postData,
                                                OnWebDialogFragmentListener listener) {
        Bundle args = new Bundle();
        if (url != null) {
            args.putString("url", url);
        }
        if (postData != null) {
            args.putByteArray("postData", postData);
        }
        WebDialogFragment f = new WebDialogFragment();
        f.mListener = listener;
        f.mMethod = "POST";
        f.setArguments(args);
        return f;
    }

    /**
     * Writes "method"="GET" into the arguments, so a recreated instance still loads with GET even
     * though its field defaults to POST.
     */
    public static WebDialogFragment newInstance(String url, OnWebDialogFragmentListener listener) {
        Bundle args = new Bundle();
        if (url != null) {
            args.putString("url", url);
        }
        args.putString("method", "GET");
        WebDialogFragment f = new WebDialogFragment();
        f.mListener = listener;
        f.mMethod = "GET";
        f.setArguments(args);
        return f;
    }

    /**
     * The framework calls this no-argument constructor when it recreates the fragment. Such an
     * instance gets its URL and method only from the arguments.
     */
    public WebDialogFragment() {
        mLocationPending = false;
        mMethod = "POST";
    }

    /**
     * Splits at the first "=" only, so "k=x=y" gives key k and value "x=y". A pair with no "="
     * gets the value "". Keys keep their first-insertion order, and a repeated key keeps its
     * position but takes the later value: "a=1&b&a=2" gives {a=2, b=""}. A URL with no query gives
     * an empty map.
     */
    public static Map<String, String> splitQuery(URL url, boolean decode) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query == null)
            return query_pairs;
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key = idx < 0 ? pair : pair.substring(0, idx);
            if (decode)
                key = URLDecoder.decode(key, "UTF-8");
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            if (decode)
                value = URLDecoder.decode(value, "UTF-8");
            query_pairs.put(key, value);
        }
        return query_pairs;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
    }

    private void setWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Removes the saved password with commit, which writes synchronously. It then clears the
     * check-in alerts, hands off to the host's logout, and dismisses this dialog.
     */
    private void logout() {
        PreferenceManager.getDefaultSharedPreferences(getFragmentContext()).edit().remove("password").commit();
        CheckInAlertHelper.removeAllAlerts(App.getInstance().getApplicationContext());
        goToLogin();
        dismiss();
    }

    /**
     * Requires the fragment's context to be a MainActivity, otherwise the cast throws
     * ClassCastException.
     */
    private void goToLogin() {
        ((MainActivity) getFragmentContext()).doLogout();
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mWebView = rootView.findViewById(R.id.webview);

        mSrl = rootView.findViewById(R.id.srl);
        if (mSrl != null) {
            // Pull-to-refresh hides its own spinner and shows the overlay instead. Any exception
            // thrown here is swallowed.
            mSrl.setOnRefreshListener(() -> {
                try {
                    mSrl.setRefreshing(false);
                    showProgressDialog(true);
                    mWebView.reload();
                } catch (Exception e) {
                }
            });
        }

        // Replaces the click listener set in onCreateView. This one clears mListener even when it
        // was already null.
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
            }
            mListener = null;
        });
        activeNow = true;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getFragmentContext());

        int id = sharedPreferences.getInt("id", 0);
        String access_token = sharedPreferences.getString("access_token", null);
        String login_url = sharedPreferences.getString("login_url", null);
        // Page scripts reach this fragment under the name "Android".
        mWebView.addJavascriptInterface(this, "Android");

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        Log.d("FONT-SCALE", "" + getResources().getConfiguration().fontScale);
        settings.setSupportZoom(false);
        // Fixing text zoom at 100 stops the system font scale logged above from enlarging page
        // text.
        settings.setTextZoom(100);

        // The two flag cookies and the saved "cookie" string are set on one fixed host before any
        // load starts. An empty saved string is passed as it is.
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://manager.webapp.example", "without_bars=true");
        cookieManager.setCookie("https://manager.webapp.example", "in_webview=true");
        String cookies = sharedPreferences.getString("cookie", "");
        cookieManager.setCookie("https://manager.webapp.example", cookies);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Checked on every commit, so refresh is turned off on pages whose URL contains
                // "users/edit" or "dashboard" and turned back on for other pages.
                boolean mDisableRefresh = url.contains("users/edit") || url.contains("dashboard");
                if (mSrl != null) mSrl.setEnabled(!mDisableRefresh);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the overlay at every page start. onPageFinished hides it.
                showProgressDialog(true);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URL", url);
                if (url.startsWith("https://storage.googleapis.com/")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                }
                if (url.contains("remuneration/payslip/")) {
                    downloadAndPreviewAndSave(url, "application/pdf");
                    return true;
                }
                if (url.startsWith("javascript:")) {
                    return false;
                }
                if (url.contains("users/logout")) {
                    logout();
                    return false;
                } else if (url.contains("/bookings/pay_with_card_result_OK")) {
                    if (mListener != null) mListener.onCloseOK(WebDialogFragment.this, null);
                } else if (url.contains("/bookings/pay_with_card_result_KO")) {
                    if (mListener != null) mListener.onCloseKO(WebDialogFragment.this, null);
                } else if (url.contains("/orders/pay_with_card_result_OK")) {
                    if (mListener != null) mListener.onCloseOK(WebDialogFragment.this, null);
                } else if (url.contains("/orders/pay_with_card_result_KO")) {
                    if (mListener != null) mListener.onCloseKO(WebDialogFragment.this, null);
                } else if (url.contains("/users/login")) {
                    if (mListener != null) mListener.onClose(WebDialogFragment.this);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgressDialog(false);
                // The WebView is shown only while the fragment is visible. The overlay is hidden
                // either way.
                if (isVisible()) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                showProgressDialog(false);
            }
        });
        // Remote debugging of the page is enabled only in debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean debuggable = (rootView.getContext().getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
        setWebChromeClient();

        if (getArguments() != null && getArguments().containsKey("url")) {
            String url = getArguments().getString("url");
            byte[] postData = getArguments().getByteArray("postData");
            // POST is used unless the method is GET or the URL contains "punchInOut". So a
            // POST-factory URL containing "punchInOut" is loaded with GET and its postData is
            // ignored.
            if (!getArguments().getString("method", mMethod).equals("GET") && !url.contains("punchInOut")) {
                mWebView.postUrl(url, postData);
            } else {
                mWebView.loadUrl(url);
                showProgressDialog(true);
            }
        } else {
            // The form body is id and token, plus "to_controller" and "to_action" when the host
            // intent carries them. For example, id 7 and token t with no extras gives
            // "id=7&access_token=t".
            String post_data = "id=" + id + "&" + "access_token=" + access_token;
            if (getActivity().getIntent().hasExtra("to_controller"))
                post_data += "&to_controller=" + getActivity().getIntent().getStringExtra("to_controller");
            if (getActivity().getIntent().hasExtra("to_action"))
                post_data += "&to_action=" + getActivity().getIntent().getStringExtra("to_action");
            if (login_url == null) {
                goToLogin();
            } else {
                mWebView.postUrl(login_url, post_data.getBytes());
            }
        }
        // Shows the overlay after every load path, including the one that sends the user to login.
        showProgressDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base-class check on the listener passes, no view is inflated, so onViewCreated
        // is not called.
        if (closedAfterProcessEnd(mListener))
            return null;
        View rootView = inflater.inflate(R.layout.fr_dialog_web, container, false);
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        });
        return rootView;
    }

    @Override
    public void onNetworkConnected() {
        // Posted to the WebView's queue so the reload runs on the thread that owns the view.
        // Exceptions from the reload are swallowed.
        mWebView.post(() -> {
            try {
                mWebView.reload();
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void showProgressDialog(boolean show) {
        try {
            getView().findViewById(R.id.v_processing).setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
        }
        try {
            getView().findViewById(R.id.login_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void updateLocation(Location location) {

    }

    @Override
    public void updateLocationFailed(String message) {

    }

    /**
     * Works only after onViewCreated has assigned mWebView.
     */
    public void postUrl(String url, byte[] postData) {
        mWebView.postUrl(url, postData);
    }

    public Context getFragmentContext() {
        return getContext();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Notifies onClose only if a listener is still set, then clears it, so a cancel that already
     * ran does not notify again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null) {
            if (mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        }
    }

    /**
     * Clears the static flag. For retained instances, the dismiss message is removed so destroying
     * the view does not send a dismiss.
     */
    @Override
    public void onDestroyView() {
        activeNow = false;
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Always returns false, so this fragment never consumes a key event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
