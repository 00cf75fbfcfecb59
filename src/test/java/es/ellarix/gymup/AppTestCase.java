package es.ellarix.gymup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import stubs.server.StandInServer;

/**
 * Runs the app as its host would: MainActivity under Robolectric against the stand-in server, driven
 * through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void newStart() throws Exception {
        StandInServer.reset();
        // Each test is a new start of the app: its in-memory store and caches begin empty, as in a
        // new process.
        Field store = DataStore.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        store.set(null, null);
        ContextResourceHelper.setSpecialDays(null);
        // A device creates the content providers that the manifest declares when the app starts;
        // Robolectric leaves that out.
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** The answers still on their way belong to this test's app: they are dropped, as when its process ends. */
    @After
    public void end() throws Exception {
        Field field = HttpClient.class.getDeclaredField("sQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(null);
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs what the main looper holds, and what the server's answers post to it, until the
     * condition holds (30 s at most).
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system ends the app's process in the background, and the user comes back: a new activity
     * is built from the state the old one saved, with no callback to the old one, as on a device.
     */
    protected void restoreAfterTheProcessEnds() {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        idle();
    }

    /** Types the e-mail and password on the login screen and presses the sign-in button. */
    protected void login(String email, String password) {
        if (activity == null) start();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((Button) activity.findViewById(R.id.email_sign_in_button)).performClick();
        idle();
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    protected boolean waitForFragment(Class<?> type) {
        return waitFor(() -> type.isInstance(current()));
    }

    /** Waits for a fragment of this type with its view up (a dialog, mostly), and fails if none comes. */
    protected <T> T shownDialog(Class<T> type) {
        waitFor(() -> shownFragment(type) != null);
        T f = shownFragment(type);
        if (f == null) throw new AssertionError(type.getSimpleName() + " not shown");
        return f;
    }

    /** The added fragment of this type whose view is up and that is not being removed, or null. */
    protected <T> T shownFragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && !f.isRemoving()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Clicks the view with this id on the current screen. */
    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens the menu from the toolbar and taps the item with this menu key. */
    protected void openMenuItem(String key) {
        click(R.id.bt_tb_menu_big);
        activity.findViewById(R.id.menu_view).findViewWithTag(key).performClick();
        idle();
    }

    /** The texts that the visible views of the activity show, top to bottom. */
    public static String screenText(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The texts that a view and its visible children show, top to bottom. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
