/*
 * Checks, in a JVM where the Vulkan loader finds no driver, that the first launch falls back to
 * OpenGL ES 3.0 and stores a FALLBACK analytics record with the Vulkan error. It then checks that
 * further starts keep retrying until the attempts counter stops at four.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;

import com.zalvera.nativeservices.MainActivity;
import com.zalvera.nativeservices.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own JVM where the Vulkan loader finds no driver (pom: the no-gpu execution). */
@RunWith(RobolectricTestRunner.class)
public class NoGpuFallbackTest {
    @Test
    public void gpuErrorFallsBackAndRetriesUpToFourStarts() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences prefs = Utils.getUnitySharedPreferences(activity);
        // The stub player activity writes the final command line back into the "unity" intent
        // extra, so the extra shows what this launch chose.
        assertEquals("-force-gles30", activity.getIntent().getStringExtra("unity"));
        JSONObject record = new JSONArray(prefs.getString("com.zalvera.nativeservices.init_analytics", "[]")).getJSONObject(0);
        assertEquals("FALLBACK", record.getString("space"));
        assertEquals("Vulkan instance can't be created", record.getString("error"));

        // Four more starts (numbers 2 to 5) each call the initializer again, and Vulkan still
        // fails in this JVM.
        for (int start = 2; start <= 5; ++start) {
            UnitySettingsInitializer.getUnityCmdArguments(activity);
        }
        // Four fallbacks in a row stop the retries until the next update.
        assertEquals(4, prefs.getInt("com.zalvera.nativeservices.unity_settings_attempts", 0));
        // At most three records are kept, so index 2 is the newest, and it carries the count of
        // four.
        assertEquals(4, new JSONArray(prefs.getString("com.zalvera.nativeservices.init_analytics", "[]")).getJSONObject(2).getInt("attemptsCount"));
    }
}
