/*
 * Exercises how the launcher picks Unity's graphics flag and stores it in the Unity shared
 * preferences. It covers evaluating the embedded settings on a version's first launch, retries
 * counted under the attempts key, and choosing a renderer by its conditions with a default. It
 * also covers the capped analytics list and the scheduled job that downloads new settings and
 * revalidates them by ETag. Each test starts from a fresh MainActivity whose creation already ran
 * one evaluation, and any local HTTP server a test starts is stopped after it.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.nativeservices.Jobs;
import com.zalvera.nativeservices.MainActivity;
import com.zalvera.nativeservices.NativeJobService;
import com.zalvera.nativeservices.Utils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitySettingsInitializerTest {
    /**
     * Keys the initializer reads and writes: the chosen argument string, the count of fallback
     * attempts, and a JSON array of analytics records.
     */
    private static final String ARGS = "com.zalvera.nativeservices.unity_cmd_arguments";
    private static final String ATTEMPTS = "com.zalvera.nativeservices.unity_settings_attempts";
    private static final String ANALYTICS = "com.zalvera.nativeservices.init_analytics";

    private Activity activity;
    private SharedPreferences unityPrefs;
    private HttpServer server;
    /**
     * The If-None-Match value of each request the test server received, in order, with "null" when
     * the header was absent.
     */
    private final List<String> requestEtags = new ArrayList<>();

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(MainActivity.class);
        unityPrefs = Utils.getUnitySharedPreferences(activity);
    }

    @After
    public void stopServer() {
        // A delay of zero closes the server without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
    }

    /**
     * An empty array when no analytics were stored yet.
     */
    private JSONArray analytics() throws Exception {
        return new JSONArray(unityPrefs.getString(ANALYTICS, "[]"));
    }

    @Test
    public void newVersionEvaluatesTheEmbeddedSettingsOnTheRealGpu() throws Exception {
        // The launcher's start evaluated the asset: lavapipe answers the Vulkan condition.
        assertEquals("-force-vulkan", activity.getIntent().getStringExtra("unity"));
        // The choice is also persisted, which is what lets later starts of the same version skip
        // evaluation.
        assertEquals("-force-vulkan", unityPrefs.getString(ARGS, null));
        JSONObject record = analytics().getJSONObject(0);
        assertEquals("EMBEDDED", record.getString("type"));
        assertEquals("CONDITION", record.getString("space"));
        // conditionMatched lists the keys and values of the condition that held, joined by
        // semicolons.
        assertEquals("androidSdk=30;driverVersion=1", record.getString("conditionMatched"));
        assertEquals("65541", record.getString("vendorId"));
        assertTrue(record.getString("gpuName").startsWith("llvmpipe"));
        // A successful evaluation leaves the attempts counter at zero.
        assertEquals(0, unityPrefs.getInt(ATTEMPTS, -1));

        // The same version starts again without evaluating.
        unityPrefs.edit().putString(ARGS, "-force-gles20").commit();
        assertEquals("-force-gles20", UnitySettingsInitializer.getUnityCmdArguments(activity));
        assertEquals(1, analytics().length());
    }

    @Test
    public void attemptsRetryAfterFallbacksUntilFour() throws Exception {
        // With four attempts recorded, the stored value is returned unchanged. At three, the
        // initializer evaluates again, finds Vulkan, resets the counter and appends a second
        // record.
        unityPrefs.edit().putString(ARGS, "-force-gles30").putInt(ATTEMPTS, 4).commit();
        assertEquals("-force-gles30", UnitySettingsInitializer.getUnityCmdArguments(activity));
        unityPrefs.edit().putInt(ATTEMPTS, 3).commit();
        assertEquals("-force-vulkan", UnitySettingsInitializer.getUnityCmdArguments(activity));
        assertEquals(0, unityPrefs.getInt(ATTEMPTS, -1));
        assertEquals(2, analytics().length());
    }

    @Test
    public void firstMatchingRendererWinsElseTheDefault() throws Exception {
        // The app is version 1.0.0, 10000 once converted.
        JSONObject data = new JSONObject("{\"gles31\": [{\"versionMin\": \"1.0.1\"}, {\"model\": \"other,phone\"}],"
                + " \"fallback\": \"gles20\", \"gles30\": [{}, {\"versionMax\": \"1.0.0\", \"versionMin\": \"1.0.x\"}], \"vulkan\": [{\"androidSdk\": \"1\"}], \"default\": \"vulkan\"}");
        InitializationAnalytics analytics = UnitySettingsInitializer.prepareSettings(data, unityPrefs);
        assertEquals(InitializationAnalytics.Space.CONDITION, analytics.space);
        assertEquals("versionMax=1.0.0;versionMin=1.0.x", analytics.conditionMatched);
        assertEquals("-force-gles30", unityPrefs.getString(ARGS, null));

        // None of the three gles31 conditions holds on this GPU, and a driverVersion past the int
        // range does not make evaluation fail, so the default gles32 is used and reported as
        // DEFAULT.
        data = new JSONObject("{\"gles31\": [{\"gpuName\": \"\"}, {\"vendorId\": \"4318\"}, {\"deviceId\": \"0\", \"driverVersion\": \"99999999999\"}], \"default\": \"gles32\"}");
        analytics = UnitySettingsInitializer.prepareSettings(data, unityPrefs);
        assertEquals(InitializationAnalytics.Space.DEFAULT, analytics.space);
        assertEquals("-force-gles32", unityPrefs.getString(ARGS, null));

        // A default the initializer has no flag for stores an empty argument string.
        UnitySettingsInitializer.prepareSettings(new JSONObject("{\"default\": \"metal\"}"), unityPrefs);
        assertEquals("", unityPrefs.getString(ARGS, null));
    }

    @Test
    public void analyticsKeepTheLastThreeRecords() throws Exception {
        for (int i = 1; i <= 3; ++i) {
            InitializationAnalytics record = new InitializationAnalytics();
            record.attemptsCount = i;
            UnitySettingsInitializer.addInitAnalytics(activity, record);
        }
        // The launch had already written one record, so four were added in all. The oldest was
        // dropped, and the three kept stay oldest first.
        JSONArray records = analytics();
        assertEquals(3, records.length());
        assertEquals(1, records.getJSONObject(0).getInt("attemptsCount"));
        assertEquals(3, records.getJSONObject(2).getInt("attemptsCount"));
    }

    @Test
    public void updateSchedulesTheDownloadOfTheUrlInNativeData() {
        // Creating the activity already scheduled job 1011, whose extras carry the
        // unityInitParamsUrl value from the app's settings object.
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(1011);
        assertEquals(NativeJobService.class.getName(), job.getService().getClassName());
        assertEquals(Utils.getSettingsObject(activity).optString("unityInitParamsUrl"), job.getExtras().getString("downloadUrl"));
    }

    /**
     * Runs job 1011 in the service with the given URL and requires Jobs.run to return true and the
     * job to be finished. It returns whether the job asked to be rescheduled.
     */
    private boolean download(String url) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("downloadUrl", url);
        NativeJobService service = Robolectric.setupService(NativeJobService.class);
        assertTrue(Jobs.run(service, Jobs.params(1011, extras)));
        assertTrue(shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test
    public void downloadedSettingsApplyForTheNextLaunchOnce() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/init", exchange -> {
            String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
            requestEtags.add(String.valueOf(etag));
            // A request revalidating with ETag "v1" gets 304 with no body (length -1). Any other
            // request gets a gles31 settings body tagged "v1".
            if ("\"v1\"".equals(etag)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "{\"gles31\": [{\"androidSdk\": \"28\"}], \"default\": \"gles30\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/init";

        // The first download has no stored ETag, so the body arrives and its androidSdk 28
        // condition holds, giving gles31 rather than the gles30 default. The job needs no
        // reschedule, and the record at index 1 follows the launch's record.
        assertFalse(download(url));
        assertEquals("-force-gles31", unityPrefs.getString(ARGS, null));
        assertEquals("DOWNLOADED", analytics().getJSONObject(1).getString("type"));
        // The downloaded value is what the next launch gets.
        assertEquals("-force-gles31", UnitySettingsInitializer.getUnityCmdArguments(activity));

        // Unchanged on the server: nothing changes here.
        unityPrefs.edit().putString(ARGS, "-force-gles20").commit();
        // The second request sends the ETag from the first response, and the 304 leaves the stored
        // argument and the analytics untouched.
        assertFalse(download(url));
        assertEquals(List.of("null", "\"v1\""), requestEtags);
        assertEquals("-force-gles20", unityPrefs.getString(ARGS, null));
        assertEquals(2, analytics().length());

        // With the server gone the request fails, and the job asks to be rescheduled.
        server.stop(0);
        server = null;
        assertTrue(download(url));
    }
}
