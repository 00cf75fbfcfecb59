/*
 * Stand-in for Play Core in-app updates (com.google.android.play:core, only on Google's Maven
 * repository, not served here; the Play Store is not on this host either). The stand-in answers
 * that no update is available.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {

    /** Listeners for install state changes. With no update, no state ever changes. */
    private final List<InstallStateUpdatedListener> mListeners = new ArrayList<>();

    AppUpdateManager() {
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        mListeners.remove(listener);
    }

    /** No store to ask: no update is available and nothing is downloading. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN));
    }

    /** Starts nothing unless the info offers an update (the stand-in's never does); true when started. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }

    /** Nothing was downloaded, so there is nothing to install. */
    public void completeUpdate() {
    }
}
