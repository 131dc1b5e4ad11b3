/*
 * Drives the native console on top of MainActivity under Robolectric. Each Console is built from
 * JSON settings (gesture, trimCount, displayMode), fed messages with a byte type, and checked
 * through the views it adds by resource id. Posted UI work, animations and view removals run only
 * when the test advances the main looper, which idle does. By the expectations, type 3 counts as a
 * log, 2 as a warning and 4 as an exception, while 0 and 1 pop the banner in "errors" mode.
 */
package com.zalvera.nativeconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvera.nativeconsole.ui.ToggleImageButton;
import com.zalvera.nativeconsole.utils.UnityHelper;
import com.zalvera.nativeservices.MainActivity;

import java.time.Duration;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private Console console(String gesture, int trimCount, String displayMode) throws JSONException {
        // Builds the settings by string concatenation, so names must not contain quotes.
        return new Console("{\"gesture\": \"" + gesture + "\", \"trimCount\": " + trimCount + ", \"displayMode\": \"" + displayMode + "\"}");
    }

    private void idle() {
        // Runs the main-looper tasks due within the next second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View logView() {
        return activity.findViewById(R.id.native_console_log_view);
    }

    private boolean visible(int id) {
        View view = activity.findViewById(id);
        // A missing view counts as not visible, so checks also work before the console has built
        // it.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private ListView list() {
        return activity.findViewById(R.id.native_console_log_list_view);
    }

    /** Swipes the given number of fingers across the Unity player view. */
    private void swipe(int fingers, float dx, float dy) {
        // The console is expected to see gestures on the Unity player view, so events go there.
        View game = UnityHelper.getUnityPlayerView(activity);
        long time = SystemClock.uptimeMillis();
        // Fingers start 20 px apart on y 200; with two fingers they sit at x 100 and 120.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 20 * i;
            coords[i].y = 200;
        }
        // The first finger goes down alone with count 1. Each later finger follows as
        // ACTION_POINTER_DOWN with its index shifted into the action, so for n = 2 the index is 1.
        game.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int n = 2; n <= fingers; ++n) {
            int action = MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            game.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Four moves of a quarter each: swipe(2, -300, 0) steps both fingers by -75 and ends them
        // at x -200 and -180.
        for (int step = 1; step <= 4; ++step) {
            for (int i = 0; i < fingers; ++i) {
                coords[i].x += dx / 4;
                coords[i].y += dy / 4;
            }
            game.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Ends with ACTION_UP of one pointer, then idles so the console's reaction lands before
        // the assertions.
        game.dispatchTouchEvent(MotionEvent.obtain(time, time + 5, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    public void createsFromSettingsAndItsGestureOpensTheConsole() throws JSONException {
        console("TwoFingersSwipeLeft", 10, "none");
        swipe(2, -300, 0);
        assertTrue(visible(R.id.native_console_log_view));

        // Malformed settings JSON fails in the constructor.
        assertThrows(JSONException.class, () -> new Console("{gesture"));
    }

    @Test
    public void gestureNamesMatchTheirFingersAndDirection() throws JSONException {
        String[] names = {"TwoFingersSwipeDown", "twofingersswipeup", "TwoFingersSwipeLeft", "TwoFingersSwipeRight",
                "ThreeFingersSwipeDown", "ThreeFingersSwipeUp", "ThreeFingersSwipeLeft", "ThreeFingersSwipeRight"};
        float[][] moves = {{0, 300}, {0, -300}, {-300, 0}, {300, 0}};
        for (int g = 0; g < names.length; ++g) {
            Console console = console(names[g], 10, "none");
            for (int fingers = 2; fingers <= 3; ++fingers) {
                for (int m = 0; m < moves.length; ++m) {
                    swipe(fingers, moves[m][0], moves[m][1]);
                    // Gesture g wants g / 4 + 2 fingers and move g % 4, the names being listed in
                    // Down, Up, Left, Right order. For example, g = 5, ThreeFingersSwipeUp, opens
                    // only for 3 fingers with {0, -300}. The lowercase name shows that matching
                    // ignores case.
                    boolean expected = fingers == g / 4 + 2 && m == g % 4;
                    assertEquals(names[g] + " " + fingers + " " + m, expected, visible(R.id.native_console_log_view));
                    // Closed and idled after each swipe so the next check starts without a log
                    // view.
                    console.close();
                    idle();
                }
            }
        }
        // "none" and an unsupported four-finger name register no gesture, so no swipe builds the
        // log view.
        for (String name : new String[]{"none", "FourFingersSwipeDown"}) {
            console(name, 10, "none");
            swipe(2, 0, 300);
            swipe(3, 0, 300);
            assertNull(logView());
        }
    }

    @Test
    public void showBuildsTheLogViewOnce() throws JSONException {
        Console console = console("TwoFingersSwipeDown", 10, "none");
        // A message logged before show still appears in the list that show builds.
        console.logMessage((byte) 3, "first", null);
        console.show();
        assertTrue(visible(R.id.native_console_log_view));
        assertNotNull(logView().getAnimation());
        assertEquals(1, list().getCount());
        assertEquals("Native console 1.0", ((TextView) activity.findViewById(R.id.native_console_status_bar)).getText().toString());
        ToggleImageButton lock = activity.findViewById(R.id.native_console_button_lock);
        assertNotNull(lock.getDrawable());

        // After idling and clearing the animation, a second show of the already visible view
        // starts no new animation.
        idle();
        logView().clearAnimation();
        console.show();
        assertNull(logView().getAnimation());
    }

    @Test
    public void logMessageStoresTrimsCountsAndPopsTheBanner() throws JSONException {
        Console console = console("none", 3, "errors");
        console.show();
        for (int i = 0; i < 4; ++i) console.logMessage((byte) 3, "log " + i, null);
        console.logMessage((byte) 2, "warning", null);
        // trimCount 3 keeps the last three of five messages. The counters count every message ever
        // logged, so Logs is 4 while only two logs remain, and Trimmed is 5 - 3 = 2.
        assertEquals("log 2\nlog 3\nwarning\n", console.getLogText());
        assertEquals(3, list().getCount());
        assertEquals("Logs: 4", ((TextView) activity.findViewById(R.id.native_console_filter_logs)).getText().toString());
        assertEquals("Warnings: 1", ((TextView) activity.findViewById(R.id.native_console_filter_warnings)).getText().toString());
        assertEquals("Trimmed: 2", ((TextView) activity.findViewById(R.id.native_console_trimmed_count)).getText().toString());

        // No banner while the console is shown.
        console.logMessage((byte) 0, "shown error", null);
        assertFalse(visible(R.id.native_console_warning_view));
        // Hiding completes on the main looper, so idle before the banner can pop.
        console.hide();
        idle();
        console.logMessage((byte) 0, "hidden error", null);
        assertTrue(visible(R.id.native_console_warning_view));
        assertEquals("hidden error", ((TextView) activity.findViewById(R.id.native_console_warning_text_message)).getText().toString());

        activity.findViewById(R.id.native_console_warning_button_dismiss).performClick();
        assertFalse(visible(R.id.native_console_warning_view));
        // Type 1 pops the banner again in "errors" mode; the details button then swaps the banner
        // for the log view.
        console.logMessage((byte) 1, "assert", null);
        activity.findViewById(R.id.native_console_warning_button_details).performClick();
        assertFalse(visible(R.id.native_console_warning_view));
        assertTrue(visible(R.id.native_console_log_view));
    }

    @Test
    public void displayModesChooseWhichErrorsPopTheBanner() throws JSONException {
        String[] modes = {"none", "errors", "exceptions", "all", "ALL", "unknown"};
        // One row per mode and one column per type 0 to 4. "ALL" acts as "all", "exceptions" pops
        // only type 4, and an unknown name pops nothing.
        boolean[][] expected = {
                {false, false, false, false, false},
                {true, true, false, false, false},
                {false, false, false, false, true},
                {true, true, false, false, true},
                {true, true, false, false, true},
                {false, false, false, false, false}};
        // Never shown, so no visible log view holds the banner back.
        Console console = console("none", 10, "none");
        for (int m = 0; m < modes.length; ++m) {
            console.setPopupDisplayMode(modes[m]);
            for (byte type = 0; type <= 4; ++type) {
                View banner = activity.findViewById(R.id.native_console_warning_view);
                // Hidden before each message so every assertion sees only that message's effect.
                if (banner != null) banner.setVisibility(View.GONE);
                console.logMessage(type, "message", null);
                assertEquals(modes[m] + " " + type, expected[m][type], visible(R.id.native_console_warning_view));
            }
        }
    }

    @Test
    public void filterKeepsTheShownTypesThatContainTheText() throws JSONException {
        Console console = console("none", 10, "none");
        console.logMessage((byte) 3, "Loaded Level", null);
        console.logMessage((byte) 2, "level is slow", null);
        console.logMessage((byte) 4, "NullReferenceException", "at LEVEL.Start()");
        console.logMessage((byte) 0, "network down", null);
        console.show();

        // By the results, the flags keep logs, hide warnings and keep errors and exceptions, so
        // the warning "level is slow" is dropped and "network down" lacks the text. Text matching
        // ignores case and includes the stack. Each entry is one list row even when its text has
        // two lines.
        console.setFilter(true, false, true, "LeVeL");
        assertEquals("Loaded Level\nNullReferenceException\nat LEVEL.Start()\n", console.getFilteredLogText());
        assertEquals(2, list().getCount());
        // Later messages pass the same filter: the matching type 1 message adds a row, while the
        // non-matching log does not.
        console.logMessage((byte) 1, "level assert", null);
        console.logMessage((byte) 3, "other", null);
        assertEquals(3, list().getCount());

        // The log view's own controls.
        ((EditText) activity.findViewById(R.id.native_console_filter_text)).setText("");
        ((CheckBox) activity.findViewById(R.id.native_console_filter_warnings)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.native_console_filter_errors)).setChecked(false);
        // Clearing the text box and unchecking both boxes changes the filter as well, leaving only
        // the logs.
        assertEquals("Loaded Level\nother\n", console.getFilteredLogText());
        ((CheckBox) activity.findViewById(R.id.native_console_filter_warnings)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.native_console_filter_errors)).setChecked(true);
        // With every box checked and no text, the filtered text equals the whole log.
        assertEquals(console.getLogText(), console.getFilteredLogText());
    }

    @Test
    public void textAskedFromTheGameThreadHoldsItsEarlierCalls() throws Exception {
        Console console = console("none", 10, "none");
        console.show();
        String[] texts = new String[2];
        Thread game = new Thread(() -> {
            console.logMessage((byte) 3, "log", null);
            console.logMessage((byte) 2, "warning", null);
            texts[0] = console.getLogText();
            console.setFilter(false, true, true, null);
            texts[1] = console.getFilteredLogText();
        });
        game.start();
        // A call from another thread waits for the main looper to run its work, so the loop idles
        // the looper whenever the thread is WAITING, or the thread would never finish. The
        // expected texts show that the earlier logMessage and setFilter calls take effect before
        // the text is read.
        while (game.isAlive()) {
            game.join(10);
            if (game.getState() == Thread.State.WAITING) idle();
        }
        assertEquals("log\nwarning\n", texts[0]);
        assertEquals("warning\n", texts[1]);
    }

    @Test
    public void tappingAnEntryShowsItsDetails() throws JSONException {
        Console console = console("none", 10, "none");
        console.logMessage((byte) 3, "log", null);
        console.logMessage((byte) 4, "Boom", "at Game.Update()");
        console.show();
        // Only warnings and errors are shown, so the exception is row 0.
        console.setFilter(false, true, true, null);
        idle();
        ListView list = list();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog shows the type name as its title, and as its message the text, a blank line,
        // then the stack.
        assertEquals("Exception", dialog.getTitle().toString());
        assertEquals("Boom\n\nat Game.Update()", dialog.getMessage().toString());
    }

    @Test
    public void lockStopsTheListFollowingNewEntries() throws JSONException {
        Console console = console("none", 100, "none");
        console.show();
        for (int i = 0; i < 40; ++i) console.logMessage((byte) 3, "entry " + i, null);
        idle();
        // With 40 entries the list follows the newest, at position 39.
        assertEquals(39, list().getLastVisiblePosition());

        // While locked, a scroll to the top survives ten new entries.
        activity.findViewById(R.id.native_console_button_lock).performClick();
        list().setSelection(0);
        idle();
        for (int i = 0; i < 10; ++i) console.logMessage((byte) 3, "more " + i, null);
        idle();
        assertEquals(0, list().getFirstVisiblePosition());

        activity.findViewById(R.id.native_console_button_lock).performClick();
        console.logMessage((byte) 3, "last", null);
        idle();
        // Once unlocked, the next entry scrolls the list again: 51 entries end at position 50.
        assertEquals(50, list().getLastVisiblePosition());
    }

    @Test
    public void hideKeepsTheViewCloseRemovesItAndClearEmptiesTheLog() throws JSONException {
        Console console = console("TwoFingersSwipeUp", 10, "none");
        console.logMessage((byte) 3, "one", null);
        console.show();
        View view = logView();
        activity.findViewById(R.id.native_console_button_hide).performClick();
        idle();
        // The hide button only makes the view GONE; show brings back the same view.
        assertEquals(View.GONE, view.getVisibility());
        console.show();
        assertEquals(view, logView());

        activity.findViewById(R.id.native_console_button_clear).performClick();
        assertEquals("", console.getLogText());
        assertEquals(0, list().getCount());
        assertEquals("Logs: 0", ((TextView) activity.findViewById(R.id.native_console_filter_logs)).getText().toString());

        console.close();
        // close removes the view on the main looper, so the view is still there until idle runs.
        assertNotNull(logView());
        idle();
        assertNull(logView());
        // Logging keeps working after close, and the next show builds a new log view with that
        // entry.
        console.logMessage((byte) 3, "after close", null);
        assertEquals("after close\n", console.getLogText());
        console.show();
        assertEquals(1, list().getCount());
    }
}
