/*
 * Stand-in for Play Core in-app updates (com.google.android.play:core, only on Google's Maven
 * repository, not served here; the Play Store is not on this host either). The stand-in answers
 * that no update is available.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
