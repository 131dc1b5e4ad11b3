/*
 * Keeps display and window facts of the application's activities in static fields for other code
 * to read. Every activity that is created or resumed overwrites them, so they describe whichever
 * did so last. update reads density and DPI from the display metrics. On API 30 and later it takes
 * window and display sizes from WindowMetrics and subtracts system-bar and cutout insets to get
 * the safe area. Earlier APIs fall back to the full display.
 */
package com.zalvera.nativeservices.internal;

import android.app.Activity;
import android.app.Application;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

/**
 * Registered on the application by the start; keeps the window and display facts of the activity
 * in front for getSessionInfo.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Set when the class is initialized, which MainActivity's field initializer triggers when the
     * activity instance is created.
     */
    private static final long applicationStartTime = System.currentTimeMillis();
    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so the lifetime is unaffected
     * by wall-clock changes.
     */
    private static final long applicationStartUptime = SystemClock.elapsedRealtime();
    private static int windowWidth;
    private static int windowHeight;
    private static int displayWidth;
    private static int displayHeight;
    private static float displayDensity;
    private static float displayPhysicalDpi;
    /**
     * Final and shared by all instances; update writes into it in place.
     */
    private static final RectF safeInset = new RectF();

    public static long getApplicationStartTime() {
        return applicationStartTime;
    }

    /** Milliseconds since the application started. */
    public static long getApplicationLifeTime() {
        return SystemClock.elapsedRealtime() - applicationStartUptime;
    }

    public static int getWindowWidth() {
        return windowWidth;
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    public static float getDisplayDensity() {
        return displayDensity;
    }

    public static float getDisplayPhysicalDpi() {
        return displayPhysicalDpi;
    }

    /** The part of the window that no cutout or system bar covers, in window pixels. */
    public static RectF getSafeInset() {
        // Returns a copy, so callers cannot change the shared rectangle.
        return new RectF(safeInset);
    }

    private static void update(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        displayDensity = metrics.density;
        // The mean of both axes, for example xdpi 400 and ydpi 404 give 402.
        displayPhysicalDpi = (metrics.xdpi + metrics.ydpi) / 2;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // No window metrics before API 30: the window is taken to fill the display.
            windowWidth = displayWidth = metrics.widthPixels;
            windowHeight = displayHeight = metrics.heightPixels;
            // Before API 30 nothing is treated as covered, so the safe area is the whole window.
            safeInset.set(0, 0, windowWidth, windowHeight);
            return;
        }
        WindowMetrics window = activity.getWindowManager().getCurrentWindowMetrics();
        windowWidth = window.getBounds().width();
        windowHeight = window.getBounds().height();
        // The maximum window metrics give the full display size, which in multi-window mode is
        // larger than the window.
        Rect display = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        displayWidth = display.width();
        displayHeight = display.height();
        Insets insets = window.getWindowInsets().getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // Converts inset widths into a rectangle in window coordinates. For a 1080 x 2400 window
        // with a top inset of 80 and a bottom inset of 48, the result is (0, 80, 1080, 2352).
        safeInset.set(insets.left, insets.top, windowWidth - insets.right, windowHeight - insets.bottom);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        update(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Refreshing on every resume picks up size or inset changes that happened while the
        // activity was away.
        update(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
