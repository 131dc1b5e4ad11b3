package com.google.android.play.core.appupdate;

/** Stand-in for the Play Store's in-app update: the options of one update flow. */
public final class AppUpdateOptions {
    final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }
}
