package es.ellarix.gymup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.service.EverouService;
import es.ellarix.gymup.ui.activities.MainActivity;

/**
 * The application: a static handle for code without a Context, the main activity for the menu, and
 * the activity in front while the app is resumed.
 */
public class App extends Application {

    private static App instance;

    public MainActivity mainActivity;
    private Activity currentActivity;

    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    // Starts the door-lock service, which initialises the Everou library with the user's API key.
    public void initEverou(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, EverouService.class));
    }

    // Set by BaseActivity.onResume and cleared in onPause.
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isAppOnForeground(Context context) {
        return currentActivity != null;
    }
}
