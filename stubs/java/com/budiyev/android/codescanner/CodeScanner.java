/*
 * Stand-in for com.budiyev.android.codescanner.CodeScanner (the code-scanner library, an AAR
 * outside Maven Central, is not served here, and there is no camera on this host).
 *
 * A stand-in camera: while the preview runs, a decoder thread takes "frames" from a picture file
 * and decodes them with the real zxing (MultiFormatReader restricted to the formats set with
 * setFormats). When a code is found, the decode callback gets zxing's Result on that decoder
 * thread, as with the library, so callers post their UI work themselves. The preview then stops
 * (ScanMode.SINGLE). A picture without a readable code is tried again every FRAME_INTERVAL_MS,
 * like the next camera frame, until the preview stops.
 *
 * Where the picture comes from is a setting: the system property "codescanner.picture" holds the
 * path of an image file (PNG/JPEG) that the camera "sees"; unset or missing means the camera sees
 * nothing. Tests and the start command set it (System.setProperty or -Dcodescanner.picture=...),
 * and may change or clear it while the preview runs. The picture is decoded with BitmapFactory,
 * so under Robolectric the test needs real pixels (@GraphicsMode(NATIVE)).
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class CodeScanner {

    /** Back-facing camera; the stand-in has a single camera. */
    public static final int CAMERA_BACK = -1;

    /** System property naming the picture file the stand-in camera sees. */
    public static final String PICTURE_PROPERTY = "codescanner.picture";

    private static final long FRAME_INTERVAL_MS = 200;

    private final Object mLock = new Object();
    /** All formats until setFormats, as with the library. */
    private volatile List<BarcodeFormat> mFormats = Arrays.asList(BarcodeFormat.values());
    private volatile DecodeCallback mDecodeCallback;
    private Thread mDecoderThread;

    /** The view only shows where the preview would be; the stand-in camera draws nothing. */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        mDecodeCallback = decodeCallback;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = new ArrayList<>(formats);
    }

    /** The stand-in has one camera, the picture file. */
    public void setCamera(int cameraId) {
    }

    /** SINGLE, the one mode: the preview stops after the first decoded code. */
    public void setScanMode(ScanMode scanMode) {
    }

    /** A picture is always in focus. */
    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
    }

    /** A picture is always in focus. */
    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
    }

    /** Starts the preview and decoding; does nothing while the preview already runs. */
    public void startPreview() {
        synchronized (mLock) {
            if (mDecoderThread != null) {
                return;
            }
            mDecoderThread = new Thread(this::decodeFrames, "cs-decoder");
            mDecoderThread.setDaemon(true);
            mDecoderThread.start();
        }
    }

    public void stopPreview() {
        synchronized (mLock) {
            if (mDecoderThread != null) {
                mDecoderThread.interrupt();
                mDecoderThread = null;
            }
        }
    }

    /** Frees the camera: the stand-in's camera is the decoder thread. startPreview opens it again. */
    public void releaseResources() {
        stopPreview();
    }

    private boolean isCurrentDecoder() {
        synchronized (mLock) {
            return mDecoderThread == Thread.currentThread();
        }
    }

    private void decodeFrames() {
        while (isCurrentDecoder()) {
            Result result = decodeFrame();
            DecodeCallback callback = mDecodeCallback;
            if (result != null && callback != null && isCurrentDecoder()) {
                synchronized (mLock) {
                    mDecoderThread = null;
                }
                callback.onDecoded(result);
                return;
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: the current picture, decoded; null when there is none or no code in it. */
    private Result decodeFrame() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        // Read as bytes: decoding from a file descriptor is closed to the JVM's reflection here.
        Bitmap bitmap;
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, mFormats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
