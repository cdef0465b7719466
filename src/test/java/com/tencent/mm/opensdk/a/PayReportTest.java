/*
 * Checks PayReport end to end against a report server on the loopback interface, started once for
 * the class and shared by every test. The server's handler puts each posted request body into the
 * forms queue. The test thread reads those bodies back with a timed poll, so a null read means
 * nothing was posted in that time. The endpoint property is set during class setup, before any
 * test makes PayReport post.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** PayReport posts its events to a report server on this machine, set by payreport.endpoint. */
@RunWith(RobolectricTestRunner.class)
public class PayReportTest {
    private static final BlockingQueue<String> forms = new LinkedBlockingQueue<>();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the port actually bound is read back
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("payreport.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * n runs from `from` up to but not including `to`, so events(1, 3) gives n 1 and 2.
     */
    private static List<f> events(int from, int to) throws Exception {
        List<f> events = new ArrayList<>();
        for (int n = from; n < to; n++) {
            events.add(new f(new JSONObject().put("n", n)));
        }
        return events;
    }

    /** The events of the next form posted, after checking its keyid; null when none comes. */
    private static JSONArray nextPostedEvents(long waitMs) throws Exception {
        String form = forms.poll(waitMs, TimeUnit.MILLISECONDS);
        if (form == null) {
            return null;
        }
        // The form is split on & with keyid expected first and events second; the events value is
        // URL-decoded before it is parsed as JSON.
        String[] fields = form.split("&");
        assertEquals("keyid=YOUR_KEY_ID", fields[0]);
        return new JSONArray(URLDecoder.decode(fields[1].substring("events=".length()), "UTF-8"));
    }

    @Test
    public void sendsAtOnceAndLeavesOutEventsWithoutJson() throws Exception {
        List<f> events = new ArrayList<>(Arrays.asList(new f(null)));
        events.addAll(events(1, 3));
        new PayReport().a(events, true);
        assertEquals("[{\"n\":1},{\"n\":2}]", nextPostedEvents(5000).toString());
    }

    @Test
    public void queuesAtMost200UntilFlushedOnce() throws Exception {
        PayReport report = new PayReport();
        // 150 plus 55 gives 205 events, n 0 to 204; the checks below expect nothing to be posted
        // before flush, then the 200 newest, n 5 to 204, in one form.
        report.a(events(0, 150), false);
        report.a(events(150, 205), false);
        assertNull(nextPostedEvents(300));

        report.flush();
        JSONArray posted = nextPostedEvents(5000);
        assertEquals(200, posted.length());
        assertEquals(5, posted.getJSONObject(0).getInt("n"));
        assertEquals(204, posted.getJSONObject(199).getInt("n"));
        // A second flush straight after the first is expected to post nothing.
        report.flush();
        assertNull(nextPostedEvents(300));
    }
}
