/*
 * Tests the static Utils helpers against a running MainActivity, which they reach through
 * UnityPlayer.currentActivity. Setting that field to null checks each helper's answer when no
 * activity exists. Messages meant for the game are read back as log entries under the tag "Unity".
 * Store update offers are injected through AppUpdateManager.setOffer and cleared after each test.
 * Callbacks append what they receive to results.
 */
package com.zalvera.nativeservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.View;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void noOffer() {
        // Cleared so no offer leaks into the next test.
        AppUpdateManager.setOffer(null, null);
    }

    private String lastUnityMessage() {
        // Fails with an index error if nothing has been logged under the tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void logESendsTheFormattedMessageToTheGame() {
        // Arguments fill {0} and {1} by position, and the text reaches the game prefixed with
        // "NativeServices.OnError: ".
        Utils.logE("Level {0} failed after {1} tries", "forest", 3);
        assertEquals("NativeServices.OnError: Level forest failed after 3 tries", lastUnityMessage());
    }

    @Test
    public void uiServicesReachTheActivity() {
        Utils.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Utils.showNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Utils.sendEMail("help@example.com", "Bug", "It broke");
        // The mail intent is wrapped in another intent's EXTRA_INTENT and addressed by a mailto
        // URI.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With checkActivities on, Robolectric resolves only registered activities, so no mail
        // client is found and an error goes to the game instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.sendEMail("help@example.com", "Bug", "It broke");
        assertEquals("NativeServices.OnError: No email clients installed", lastUnityMessage());

        // Even -1 is accepted and leaves a pointer icon on the content view.
        assertTrue(Utils.setPointerIcon(-1));
        assertNotNull(activity.findViewById(android.R.id.content).getPointerIcon());
        assertTrue(Utils.setPointerCapture(true));
    }

    @Test
    public void launchIntentBundlesAndMetaValues() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"));
        // The empty key and the null value are skipped. The result is a flat array of names and
        // values beginning with the action and the launch URI, of which only the first eight
        // entries are compared.
        intent.putExtra("campaign", "spring").putExtra("", "no key").putExtra("count", 2).putExtra("none", (String) null);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertArrayEquals(new Object[]{"action", Intent.ACTION_VIEW, "launchUri", "game://level/3", "campaign", "spring", "count", 2},
                Arrays.copyOf(Utils.getLaunchIntent(), 8));

        // Strings, booleans, ints, longs and doubles are copied, while the object, the array and
        // the null are dropped, giving 5 keys. 9000000000 exceeds the int range and comes back as
        // a long.
        Bundle bundle = Utils.jsonToBundle("{\"s\": \"text\", \"b\": true, \"i\": 7, \"l\": 9000000000, \"d\": 1.5, \"o\": {}, \"a\": [1], \"n\": null}");
        assertEquals("text", bundle.getString("s"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(7, bundle.getInt("i"));
        assertEquals(9000000000L, bundle.getLong("l"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals(5, bundle.size());
        // An empty string gives null, but malformed JSON gives an empty bundle.
        assertNull(Utils.jsonToBundle(""));
        assertTrue(Utils.jsonToBundle("{broken").isEmpty());

        Bundle metaData = new Bundle();
        metaData.putInt("level", 5);
        // Meta-data is written into the package info directly. getMetaValue answers with the value
        // as text, "5", and with null for an absent key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("5", Utils.getMetaValue("level"));
        assertNull(Utils.getMetaValue("missing"));
    }

    @Test
    public void sessionInfoDescribesDeviceWindowAndNetwork() throws Exception {
        JSONObject info = new JSONObject(Utils.getSessionInfo());
        assertTrue(info.getLong("startTime") > 0);
        assertTrue(info.getLong("lifeTime") >= 0);
        assertEquals("cellular", info.getString("networkType"));
        JSONObject metrics = info.getJSONObject("displayMetrics");
        View content = activity.getWindow().getDecorView();
        // Width and height come from the decor view, and density from the resources' display
        // metrics.
        assertEquals(content.getWidth(), metrics.getInt("width"));
        assertEquals(content.getHeight(), metrics.getInt("height"));
        assertEquals(activity.getResources().getDisplayMetrics().density, metrics.getDouble("density"), 0.001);
        // With no insets, the safe area is as wide as the window.
        assertEquals(metrics.getInt("width"), metrics.getJSONObject("safeInset").getInt("width"));
        assertFalse(info.getBoolean("pointerCaptured"));
        assertTrue(info.has("freeSpace"));
        assertEquals("com.zalvera.nativeservices.init_analytics", info.getString("initAnalyticsPrefsKey"));

        UnityPlayer.currentActivity = null;
        // Without an activity there is no session info at all.
        assertNull(Utils.getSessionInfo());
    }

    @Test
    public void reviewAndUpdateAnswerTheAction() {
        // Both callbacks run before the calls return here, so results holds them in call order.
        Utils.requestReview(data -> results.add(data.toString()));
        Utils.requestUpdate(data -> results.add(data.toString()));
        assertEquals("{\"Success\":true}", results.get(0));
        // Nothing to install is told apart from a failure: no error key.
        assertEquals("{\"Success\":false}", results.get(1));

        UnityPlayer.currentActivity = null;
        // Without an activity, both requests still call back, with the error "Activity not found".
        Utils.requestReview(data -> results.add(data.optString("Error")));
        Utils.requestUpdate(data -> results.add(data.optString("Error")));
        assertEquals("Activity not found", results.get(2));
        assertEquals("Activity not found", results.get(3));
    }

    /**
     * Installs an offer as two finished tasks, the update info and the flow's result code, and
     * returns the single callback payload.
     */
    private String update(AppUpdateInfo info, int resultCode) {
        results.clear();
        AppUpdateManager.setOffer(Tasks.forResult(info), Tasks.forResult(resultCode));
        Utils.requestUpdate(data -> results.add(data.toString()));
        return results.get(0);
    }

    @Test
    public void updateBranches() {
        AppUpdateInfo immediate = new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.IMMEDIATE, AppUpdateType.FLEXIBLE);
        // An offer allowing IMMEDIATE succeeds with RESULT_OK. RESULT_CANCELED, whose value is 0,
        // reports "Update failed with status 0".
        assertEquals("{\"Success\":true}", update(immediate, Activity.RESULT_OK));
        assertEquals("{\"Success\":false,\"Error\":\"Update failed with status 0\"}", update(immediate, Activity.RESULT_CANCELED));
        // An offer allowing only FLEXIBLE is denied, and an update already in progress yields a
        // failure with no error.
        assertEquals("{\"Success\":false,\"Error\":\"Update flow denied\"}",
                update(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, AppUpdateType.FLEXIBLE), Activity.RESULT_OK));
        assertEquals("{\"Success\":false}",
                update(new AppUpdateInfo(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, AppUpdateType.IMMEDIATE), Activity.RESULT_OK));

        results.clear();
        // A failed result task and a failed info task each pass their exception message on. When
        // the info task fails, no result task is needed.
        AppUpdateManager.setOffer(Tasks.forResult(immediate), Tasks.forException(new IllegalStateException("Install interrupted")));
        Utils.requestUpdate(data -> results.add(data.optString("Error")));
        AppUpdateManager.setOffer(Tasks.forException(new IllegalStateException("Store not found")), null);
        Utils.requestUpdate(data -> results.add(data.optString("Error")));
        assertEquals(List.of("Install interrupted", "Store not found"), results);
    }

    @Test
    public void deviceStorageAndSettings() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1500;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject memoryInfo = new JSONObject(Utils.getMemoryInfo());
        // Used memory is total minus available: 4000 - 1500 = 2500.
        assertEquals(2500, memoryInfo.getLong("used"));
        assertTrue(Utils.getFreeDiskSpace() >= 0);

        // Written to the default preferences, then read back both through the helper and through
        // Utils' own default preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("com.zalvera.nativeservices.notification_show_time", 1234).commit();
        assertEquals(1234, Utils.getNotificationShowTime());
        assertEquals(1234, Utils.getDefaultSharedPreferences(activity).getLong("com.zalvera.nativeservices.notification_show_time", 0));
        Utils.getUnitySharedPreferences(activity).edit().putInt("score", 3).commit();
        // The Unity preferences file is named after the package plus ".v2.playerprefs".
        assertEquals(3, activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).getInt("score", 0));

        assertEquals("http://127.0.0.1:8080/unity_init_params.json", Utils.getSettingsObject(activity).getString("unityInitParamsUrl"));
        // getJsonObject returns null for a name it cannot find.
        assertNull(Utils.getJsonObject(activity, "missing"));

        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 320, 470, 60f), new Display.Mode(2, 640, 940, 60f), new Display.Mode(3, 320, 470, 59.94f), new Display.Mode(4, 320, 470, 90f));
        // The answer is JSON holding the current rate and a list of supported rates, written as
        // whole numbers.
        assertEquals("{\"Current\":60,\"Supported\":[60,60,90]}", Utils.getCurrentDisplayRefreshRate(activity));

        // Robolectric's SurfaceView has no surface: the Unity view gets one that records its rates.
        List<Float> rates = new ArrayList<>();
        // Records every setFrameRate call instead of passing it to a real surface.
        Surface surface = new Surface(new SurfaceTexture(0)) {
            @Override
            public void setFrameRate(float frameRate, int compatibility) {
                rates.add(frameRate);
            }
        };
        // The replacement takes the same id in the same parent, so Utils finds it where it looks
        // for the Unity surface.
        SurfaceView unitySurface = activity.findViewById(R.id.unitySurfaceView);
        ViewGroup unityPlayer = (ViewGroup) unitySurface.getParent();
        unityPlayer.removeView(unitySurface);
        SurfaceView recorded = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                // The proxy answers every SurfaceHolder call with the recording surface, which is
                // what getSurface must return.
                return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface);
            }
        };
        recorded.setId(R.id.unitySurfaceView);
        unityPlayer.addView(recorded);
        // The recorded rates show that restore does nothing before any rate is set, then reapplies
        // the last set rate, 30. A rate of -1 is passed through unchanged.
        Utils.restoreRefreshRate(activity);
        Utils.setDisplayRefreshRate(activity, 30);
        Utils.restoreRefreshRate(activity);
        Utils.setDisplayRefreshRate(activity, -1);
        assertEquals(List.of(30f, 30f, -1f), rates);
    }

    @Test
    public void strictModeFlagsInstallTheirPolicies() {
        String lax = StrictMode.ThreadPolicy.LAX.toString();
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // Flag 0x10 is stored and read back, and it changes the VM policy while the thread policy
        // stays LAX.
        Utils.setStrictMode(0x10);
        assertEquals(0x10, Utils.getStrictMode(activity));
        assertEquals(lax, StrictMode.getThreadPolicy().toString());
        assertFalse(StrictMode.VmPolicy.LAX.toString().equals(StrictMode.getVmPolicy().toString()));

        // Stored flags are applied at the next start.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt(activity.getString(R.string.com_zalvera_strict_mode_value), 0x1).commit();
        // While the app is not debuggable, the stored flag 0x1 is not applied and the thread
        // policy stays LAX.
        Utils.tryEnableStrictMode(activity);
        assertEquals(lax, StrictMode.getThreadPolicy().toString());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Once the app is debuggable, starting the activity again applies the stored flags and
        // changes the thread policy.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(lax.equals(StrictMode.getThreadPolicy().toString()));
        // Reset so later tests start with a lax thread policy.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }
}
