package com.zalvera.nativeconsole.gestures;

import android.app.Activity;

public final class GestureRecognizerFactory {
    /** How far the fingers must travel, in dp. */
    private static final float MIN_SWIPE_DP = 100;

    private GestureRecognizerFactory() {
    }

    /**
     * NONE gives a recognizer that never fires.
     */
    public static GestureRecognizer create(Activity activity, TouchMotion.Gesture gesture) {
        return new GestureRecognizer(gesture, MIN_SWIPE_DP * activity.getResources().getDisplayMetrics().density);
    }
}
