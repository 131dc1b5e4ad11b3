/*
 * Holds the offered update's availability and the update types it allows.
 */
package com.google.android.play.core.appupdate;

/** Stand-in for the Play Store's in-app update: what the store offers. */
public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int[] allowedTypes;

    public AppUpdateInfo(int updateAvailability, int... allowedTypes) {
        this.updateAvailability = updateAvailability;
        this.allowedTypes = allowedTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        for (int type : allowedTypes) {
            if (type == appUpdateType) return true;
        }
        return false;
    }
}
