/*
 * Sends a token to a server as one JSON POST and turns the outcome into one of three statuses.
 * uploadWithContext builds the body from its arguments, the current time and the app's package
 * name read through ContextProxy. It then opens an HttpURLConnection with the shared request
 * timeout, writes the body and reads only the response code. The class keeps no state and cannot
 * be instantiated, so each call stands alone.
 */
package com.rentevex.android.internal;

import android.text.TextUtils;
import android.util.Log;

import com.rentevex.android.RentevexConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadCacheTask {
    private static final String TAG = "RenteVex Upload";

    public enum UploadStatus {
        Success, NetworkError, Failed
    }

    private UploadCacheTask() {
    }

    /**
     * Posts the token as one JSON object. Only a failed connection or a timeout is a NetworkError;
     * any answer other than 2xx is Failed.
     */
    public static UploadStatus uploadWithContext(ContextProxy context, String token, String platform, String store, String url) {
        // Stays null until openConnection succeeds, so the finally block disconnects only a
        // connection that was actually opened.
        HttpURLConnection connection = null;
        try {
            // The clock is read once so the numeric timestamp and the formatted local time
            // describe the same instant. TextUtils.isEmpty treats both null and "" as missing, so
            // the default platform id is used in either case.
            long now = System.currentTimeMillis();
            byte[] body = new JSONObject()
                    .put("token", token)
                    .put("platform", TextUtils.isEmpty(platform) ? RentevexConstants.PLATFORM_ID : platform)
                    .put("store", store)
                    .put(RentevexConstants.PROPERTY_TIMESTAMP, now)
                    .put(RentevexConstants.PROPERTY_USER_TIME, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(now)))
                    .put("packageName", context.getPackageName())
                    .toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(RentevexConstants.HTTP_REQUEST_TIMEOUT);
            connection.setReadTimeout(RentevexConstants.HTTP_REQUEST_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // The length is the byte count of the UTF-8 body, not its character count. With a
            // fixed length the connection can stream the body without buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 = 2 is Success, while 301
            // / 100 = 3 and 500 / 100 = 5 are Failed.
            if (code / 100 == 2) {
                return UploadStatus.Success;
            }
            Log.w(TAG, "Upload refused with status " + code);
            return UploadStatus.Failed;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Upload URL is malformed", e);
            return UploadStatus.Failed;
        } catch (IOException e) {
            // Covers connect and read timeouts, plus failures from writing the body or from
            // getResponseCode.
            Log.w(TAG, "Upload failed", e);
            return UploadStatus.NetworkError;
        } catch (JSONException e) {
            Log.e(TAG, "Upload can't be made", e);
            return UploadStatus.Failed;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
