/*
 * Starts MainActivity under Robolectric and prints what a game would see: the Unity command line
 * extra, the console log after three messages, the session info and the current Unity activity.
 * Log output goes to standard out, so the messages sent to Unity appear as well.
 */
package com.zalvera.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvera.nativeconsole.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the launcher under Robolectric and plays Unity's part, a few calls a game's
 * scripts make. Not a test; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Unity command line: " + activity.getIntent().getStringExtra("unity"));

        Console console = new Console("{\"gesture\": \"ThreeFingersSwipeDown\", \"trimCount\": 100, \"displayMode\": \"all\"}");
        console.logMessage((byte) 3, "Game started", null);
        console.logMessage((byte) 2, "Texture is not power of two", null);
        console.logMessage((byte) 4, "NullReferenceException", "at Player.Update()");
        console.show();
        // Idles the main looper so the work that show posts runs before the log is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Console log:\n" + console.getLogText());

        System.out.println("Session info: " + Utils.getSessionInfo());
        // {0} is replaced by 42 in the message sent to the game.
        Utils.logE("Example error {0}", 42);
        System.out.println("Unity activity: " + UnityPlayer.currentActivity);
    }
}
