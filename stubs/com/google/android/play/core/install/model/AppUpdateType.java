package com.google.android.play.core.install.model;

/** Stand-in for the Play Store's in-app update: the kinds of update flow. */
public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
