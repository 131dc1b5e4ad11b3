/*
 * Finds Unity's current activity and the UnityPlayer view inside it. getUnityPlayerView searches
 * depth-first from the window's decor view. It returns the first UnityPlayer met in child order.
 */
package com.zalvera.nativeconsole.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public final class UnityHelper {
    private UnityHelper() {
    }

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The UnityPlayer view the activity shows, or null when it shows none.
     */
    public static ViewGroup getUnityPlayerView(Activity activity) {
        // A null activity gives null without touching any window.
        return activity == null ? null : findUnityPlayer(activity.getWindow().getDecorView());
    }

    private static ViewGroup findUnityPlayer(View view) {
        if (view instanceof UnityPlayer) {
            return (ViewGroup) view;
        }
        // Non-group views have no children, so they end the search branch with null.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                ViewGroup found = findUnityPlayer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
