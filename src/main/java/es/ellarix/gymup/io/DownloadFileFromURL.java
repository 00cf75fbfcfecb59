package es.ellarix.gymup.io;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into a local file on a worker thread: execute(url, dstPath). Every listener
 * callback runs on the main thread: onStart first, then setProgress (0..100, only when the server
 * sends the length), then onFinishOk once the whole file is at dstPath or onFinishKo on any
 * failure. A failed download leaves no partial file behind.
 */
public class DownloadFileFromURL {

    public interface OnDownloadFileFromUrlListener {
        void setProgress(int progress);

        void onStart();

        void onFinishOk();

        void onFinishKo();
    }

    private final OnDownloadFileFromUrlListener mListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DownloadFileFromURL(OnDownloadFileFromUrlListener listener) {
        mListener = listener;
    }

    /**
     * params[0] is the URL, params[1] the destination path.
     */
    public void execute(String... params) {
        String url = params[0];
        String dstPath = params[1];
        // The web view's cookies go along, so session-protected files answer as they do there
        // (and as the HEAD request that found the file name did).
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie(url);
        } catch (Exception ignored) {
        }
        String finalCookie = cookie;
        mHandler.post(mListener::onStart);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean ok = download(url, dstPath, finalCookie);
            mHandler.post(ok ? mListener::onFinishOk : mListener::onFinishKo);
        });
        executor.shutdown();
    }

    private boolean download(String url, String dstPath, String cookie) {
        File dst = new File(dstPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (length > 0) {
                        int progress = (int) (total * 100 / length);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            mHandler.post(() -> mListener.setProgress(progress));
                        }
                    }
                }
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            dst.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
