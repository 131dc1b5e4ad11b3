/*
 * Runs UploadJobService against a local HTTP server that records each request and answers with a
 * chosen status. The tests check the JSON the job posts. They also check that only a refused
 * connection asks for a reschedule while HTTP error codes finish the job, and that a missing token
 * starts no work.
 */
package com.rentevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;
import com.zalvera.nativeservices.Jobs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadJobServiceTest {
    private HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    /**
     * Read by the handler at request time, so changing it affects the next request.
     */
    private int status = 200;
    private UploadJobService service;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            // Stored as method, space, body so a test can check for "POST " and parse the JSON
            // from index 5.
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Each server start also makes a fresh service, which matters because startServer is
        // called again inside a test.
        service = Robolectric.setupService(UploadJobService.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PersistableBundle extras(String token, String url) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(UploadJobService.EXTRA_PARAMS_TOKEN, token);
        // The platform extra is empty, yet the posted body is expected to carry
        // RentevexConstants.PLATFORM_ID.
        extras.putString(UploadJobService.EXTRA_PARAMS_PLATFORM, "");
        extras.putString(UploadJobService.EXTRA_PARAMS_STORE, "GooglePlay");
        extras.putString(UploadJobService.EXTRA_PARAMS_URL, url);
        return extras;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    @Test
    public void uploadsTheTokenAndFinishes() throws Exception {
        assertTrue(Jobs.run(service, Jobs.params(1, extras("push-token", url()))));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        assertTrue(bodies.get(0).startsWith("POST "));
        JSONObject body = new JSONObject(bodies.get(0).substring(5));
        assertEquals("push-token", body.getString("token"));
        assertEquals(RentevexConstants.PLATFORM_ID, body.getString("platform"));
        assertEquals("GooglePlay", body.getString("store"));
        assertEquals(service.getPackageName(), body.getString("packageName"));
        // The posted timestamp must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - body.getLong(RentevexConstants.PROPERTY_TIMESTAMP)) < 60_000);
        assertTrue(body.has(RentevexConstants.PROPERTY_USER_TIME));
    }

    @Test
    public void onlyANetworkErrorAsksForARetry() throws Exception {
        // Taken while the server still runs, so the URL names a port that then refuses
        // connections.
        String refused = url();
        server.stop(0);
        assertTrue(Jobs.run(service, Jobs.params(1, extras("push-token", refused))));
        assertTrue(shadowOf(service).getIsRescheduleNeeded());

        for (int code : new int[]{404, 500}) {
            startServer();
            // Set after the restart, which binds a new port that url() then reports.
            status = code;
            assertTrue(Jobs.run(service, Jobs.params(1, extras("push-token", url()))));
            assertTrue(shadowOf(service).getIsJobFinished());
            assertFalse(shadowOf(service).getIsRescheduleNeeded());
            server.stop(0);
        }
    }

    @Test
    public void noTokenMeansNoWorkAndAStoppedServiceTakesTheNextJob() throws Exception {
        // Null and empty tokens make onStartJob return false, so nothing is posted.
        assertFalse(service.onStartJob(Jobs.params(1, extras(null, url()))));
        assertFalse(service.onStartJob(Jobs.params(1, extras("", url()))));
        // false here means the stopped job is not rescheduled; the next job still runs and posts
        // exactly once.
        assertFalse(service.onStopJob(Jobs.params(1, extras("push-token", url()))));
        assertTrue(bodies.isEmpty());
        assertTrue(Jobs.run(service, Jobs.params(1, extras("push-token", url()))));
        assertEquals(1, bodies.size());
    }
}
