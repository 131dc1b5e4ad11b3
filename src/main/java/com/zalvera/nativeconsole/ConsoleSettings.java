/*
 * Holds console options parsed from JSON: the opening gesture name, the entry cap and the warning
 * display mode. The gesture name is mapped case-insensitively to a gesture enum, while its swipe
 * suffix picks the open and close slide animations, and a name without a known suffix gives no
 * animation. The display mode can be replaced later from a string.
 */
package com.zalvera.nativeconsole;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalvera.nativeconsole.gestures.TouchMotion;

import java.util.Locale;

import org.json.JSONObject;

public class ConsoleSettings {
    /**
     * Used when the JSON has no trimCount key.
     */
    private static final int TRIM_COUNT_DEFAULT = 1000;

    /**
     * Selects which error entries raise the warning popup while the console is hidden; NONE never
     * raises it.
     */
    public enum DisplayMode {
        NONE, ERRORS, EXCEPTIONS, ALL
    }

    private String gesture;
    private int trimCount;
    private DisplayMode displayMode;

    private ConsoleSettings() {}

    public TouchMotion.Gesture getGesture() {
        // Compared ignoring case, so twofingersswipedown also matches; any other name, including
        // the default none, gives NONE.
        if (gesture.equalsIgnoreCase("TwoFingersSwipeDown"))
            return TouchMotion.Gesture.TWO_FINGERS_SWIPE_DOWN;
        else if (gesture.equalsIgnoreCase("TwoFingersSwipeUp"))
            return TouchMotion.Gesture.TWO_FINGERS_SWIPE_UP;
        else if (gesture.equalsIgnoreCase("TwoFingersSwipeLeft"))
            return TouchMotion.Gesture.TWO_FINGERS_SWIPE_LEFT;
        else if (gesture.equalsIgnoreCase("TwoFingersSwipeRight"))
            return TouchMotion.Gesture.TWO_FINGERS_SWIPE_RIGHT;
        else if (gesture.equalsIgnoreCase("ThreeFingersSwipeDown"))
            return TouchMotion.Gesture.THREE_FINGERS_SWIPE_DOWN;
        else if (gesture.equalsIgnoreCase("ThreeFingersSwipeUp"))
            return TouchMotion.Gesture.THREE_FINGERS_SWIPE_UP;
        else if (gesture.equalsIgnoreCase("ThreeFingersSwipeLeft"))
            return TouchMotion.Gesture.THREE_FINGERS_SWIPE_LEFT;
        else if (gesture.equalsIgnoreCase("ThreeFingersSwipeRight"))
            return TouchMotion.Gesture.THREE_FINGERS_SWIPE_RIGHT;
        else return TouchMotion.Gesture.NONE;
    }

    public Animation getOpenAnimation(Context context) {
        // The slide comes from the edge named by the swipe: a swipe down slides in from the top, a
        // swipe left from the right.
        if(gesture.endsWith("SwipeDown")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_in_top);
        } else if(gesture.endsWith("SwipeUp")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_in_bottom);
        } else if(gesture.endsWith("SwipeLeft")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_in_right);
        } else if(gesture.endsWith("SwipeRight")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_in_left);
        } else {
            return null;
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void updateDisplayMode(String mode) {
        displayMode = displayModeFromString(mode);
    }

    /**
     * Mirrors getOpenAnimation, so the console leaves toward the edge it came from.
     */
    public Animation getCloseAnimation(Context context) {
        if(gesture.endsWith("SwipeDown")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_out_top);
        } else if(gesture.endsWith("SwipeUp")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_out_bottom);
        } else if(gesture.endsWith("SwipeLeft")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_out_right);
        } else if(gesture.endsWith("SwipeRight")) {
            return AnimationUtils.loadAnimation(context, R.anim.native_console_slide_out_left);
        } else {
            return null;
        }
    }

    public int getTrimCount() {
        return trimCount;
    }

    public static ConsoleSettings createFromJson(JSONObject json) {
        ConsoleSettings settings = new ConsoleSettings();
        // Missing keys fall back to gesture none, trimCount 1000 and display mode none, so an
        // empty object gives a console with no gesture and no popups.
        settings.gesture = json.has("gesture") ? json.optString("gesture") : "none";
        settings.trimCount = json.has("trimCount") ? json.optInt("trimCount") : TRIM_COUNT_DEFAULT;

        String modeValue = json.has("displayMode") ? json.optString("displayMode") : "none";
        settings.displayMode = displayModeFromString(modeValue);
        return settings;
    }

    private static DisplayMode displayModeFromString(String mode) {
        // Lowercased with Locale.US so the match does not depend on the device locale; unknown
        // text maps to NONE.
        switch (mode.toLowerCase(Locale.US)) {
            case "errors":
                return DisplayMode.ERRORS;
            case "exceptions":
                return DisplayMode.EXCEPTIONS;
            case "all":
                return DisplayMode.ALL;
            case "none":
            default:
                return DisplayMode.NONE;
        }
    }
}
