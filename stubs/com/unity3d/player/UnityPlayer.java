package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here): a FrameLayout
 * holding the SurfaceView Unity renders into, with only the members this project calls.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        SurfaceView surfaceView = new SurfaceView(activity);
        // Looked up by name like Unity's own view, so the id stays a resource of the app.
        surfaceView.setId(getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The engine takes every touch the player view gets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Unity hands the message to the script method of the named game object; here it is logged so
     * a run can read what the plugins sent.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
