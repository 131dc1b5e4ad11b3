/*
 * Runs as a scheduled job that downloads a JSON settings document from the URL in the job's
 * extras. onStartJob passes the work to one background thread and reports the result through
 * jobFinished. download sends a stored ETag for a conditional GET, so an unchanged document costs
 * only a 304. A body that arrives with 200 goes to UnitySettingsInitializer.prepareSettings. The
 * result, or the parse error, is recorded through addInitAnalytics.
 */
package com.zalvera.nativeservices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.internal.InitializationAnalytics;
import com.zalvera.nativeservices.internal.UnitySettingsInitializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduled by UnitySettingsInitializer.update(): downloads newer init params and applies them for
 * the next launch.
 */
public class NativeJobService extends JobService {
    private static final String TAG = "NativeJobService";
    /**
     * Kept in the same Unity shared preferences that download passes to prepareSettings.
     */
    private static final String ETAG_KEY = "com.zalvera.nativeservices.unity_settings_etag";
    /**
     * Applied separately to connecting and to reading, 30 seconds each.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * A single thread runs the blocking download off the thread that calls onStartJob.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(final JobParameters params) {
        final String url = params.getExtras().getString("downloadUrl");
        // Returning false ends the job at once, with no jobFinished call expected.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only a network error asks for a reschedule.
        executorService.execute(() -> jobFinished(params, !download(url)));
        // True keeps the job alive until jobFinished is called from the executor.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Interrupts a running download, and returning true asks the system to reschedule the job.
        executorService.shutdownNow();
        return true;
    }

    /**
     * Returns false on a network error.
     */
    private boolean download(String url) {
        Context context = getApplicationContext();
        SharedPreferences preferences = Utils.getUnitySharedPreferences(context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String etag = preferences.getString(ETAG_KEY, null);
            // With no ETag stored, as on the first run, the request is unconditional.
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            // getResponseCode sends the request. Timeouts and connection failures surface here as
            // IOException.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "Init settings not modified");
                return true;
            }
            // Statuses such as 404 or 500 return true, so the job counts as done and is not
            // retried, unlike an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Init settings download failed with status " + code);
                return true;
            }
            String body = read(connection.getInputStream());
            InitializationAnalytics analytics;
            try {
                analytics = UnitySettingsInitializer.prepareSettings(new JSONObject(body), preferences);
                // The ETag is stored only after prepareSettings returns. A body that fails to
                // parse keeps the old ETag, so the next run downloads it again instead of getting
                // a 304.
                preferences.edit().putString(ETAG_KEY, connection.getHeaderField("ETag")).apply();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse downloaded settings", e);
                analytics = new InitializationAnalytics(InitializationAnalytics.InitType.DOWNLOADED, e);
            }
            // Set on both paths, so every recorded entry is marked as coming from a download.
            analytics.type = InitializationAnalytics.InitType.DOWNLOADED;
            UnitySettingsInitializer.addInitAnalytics(context, analytics);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Init settings download failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        // Try-with-resources closes the response stream even when a read throws.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decodes all bytes at once, so a multi-byte UTF-8 character split across two 8 KB
            // reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
