/*
 * Stand-in for Play Core in-app updates (com.google.android.play:core, only on Google's Maven
 * repository, not served here; the Play Store is not on this host either). The stand-in answers
 * that no update is available.
 */
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;

    private UpdateAvailability() {
    }
}
