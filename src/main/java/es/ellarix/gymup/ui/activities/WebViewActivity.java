package es.ellarix.gymup.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import es.ellarix.gymup.R;

/**
 * Shows a document preview in a WebView: the "asset_url" extra (already decoded) with its
 * "asset_content_type". Images and videos are put in a page that fits them to the width; any
 * other type is loaded as it is. The close button and back both finish the activity.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        findViewById(R.id.iv_cancel_big).setOnClickListener(v -> finish());

        String assetUrl = getIntent().getStringExtra("asset_url");
        String contentType = getIntent().getStringExtra("asset_content_type");

        WebView webView = findViewById(R.id.webview);
        // Links opened from the document stay in this view.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if (assetUrl == null) {
            return;
        }
        String src = Html.escapeHtml(assetUrl);
        if (contentType != null && contentType.startsWith("image/")) {
            webView.loadDataWithBaseURL(assetUrl, "<html><body style=\"margin:0\"><img src=\"" + src
                    + "\" style=\"width:100%\"/></body></html>", "text/html", "utf-8", null);
        } else if (contentType != null && contentType.startsWith("video/")) {
            webView.loadDataWithBaseURL(assetUrl, "<html><body style=\"margin:0\"><video src=\"" + src
                    + "\" style=\"width:100%\" controls></video></body></html>", "text/html", "utf-8", null);
        } else {
            webView.loadUrl(assetUrl);
        }
    }
}
