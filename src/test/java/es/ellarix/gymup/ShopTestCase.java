package es.ellarix.gymup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * What the shop, stock and money tests share: the drawer, dialogs, the camera, the stand-in's tables. They run
 * on a common phone's screen, tall enough for the lists' rows they tap to be laid out.
 */
@Config(qualifiers = "w411dp-h891dp")
public abstract class ShopTestCase extends AppTestCase {

    @After
    public void takeAwayPicture() {
        System.clearProperty("codescanner.picture");
    }

    /** Puts a picture of this code in front of the scanner stand-in's camera. */
    static void showToCamera(BarcodeFormat format, String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 300 : 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                if (m.get(x, y)) bitmap.setPixel(x + 20, y + 20, Color.BLACK);
            }
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("codescanner.picture", file.getAbsolutePath());
        // The confirmation sound the app plays after a scan: a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Like waitFor, letting time pass on the main looper (the confirmation sounds play to the end). */
    static boolean waitPlaying(BooleanSupplier condition) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static JSONObject product(long id) {
        return row("products", id);
    }

    /** The documents app the user picks a file from: it tells the file's type; the resolver hands its bytes. */
    public static class PickedDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Taps the view that asks for a document, picks "files" in the chooser and hands back this file. */
    protected void pickFile(View picker, String name, String content) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        picker.performClick();
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1);
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Robolectric.buildContentProvider(PickedDocuments.class).create("picked.documents");
        Uri uri = Uri.parse("content://picked.documents/" + name);
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Opens the side drawer from the toolbar and taps one of its items; returns the dialog it shows. */
    protected <T extends Fragment> T openDrawerItem(int id, Class<T> type) {
        click(R.id.bt_tb_side_menu);
        click(id);
        assertTrue(waitFor(() -> find(type) != null && find(type).getView() != null));
        return find(type);
    }

    protected <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The view that takes the taps for the text shown under root: the text view or its nearest clickable parent. */
    static View withText(View root, String text) {
        View t = textView(root, text);
        assertNotNull(text, t);
        for (View v = t; v != root && v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) return v;
        }
        return t;
    }

    static View textView(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String dialogText(android.app.Dialog d) {
        return screenOf(d.getWindow().getDecorView());
    }

    static String screenOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screenOf(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The shown dialog fragment of this type, once its view is up. */
    protected <T extends Fragment> T dialog(Class<T> type) {
        assertTrue(type.getSimpleName(), waitFor(() -> find(type) != null && find(type).getView() != null && find(type).isResumed()));
        return find(type);
    }

    /** Taps the OK button of the shown dialog fragment of this type. */
    protected void ok(Class<? extends Fragment> type) {
        dialog(type).getView().findViewById(R.id.bt_ok).performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    static JSONObject row(String table, long id) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            if (t.optJSONObject(i).optLong("id") == id) return t.optJSONObject(i);
        }
        throw new AssertionError("no " + table + " " + id);
    }

    static JSONArray table(String name) {
        synchronized (StandInServer.class) {
            return StandInServer.data().optJSONArray(name);
        }
    }

    static int count(String name) {
        return table(name).length();
    }

    static JSONObject last(String name) {
        JSONArray t = table(name);
        assertNotNull(t);
        return t.optJSONObject(t.length() - 1);
    }
}
