/*
 * Batches report events and posts them as one url-encoded form to a fixed HTTP endpoint. Callers
 * pass lists to a(list, flush). With flush, the list is copied and sent by a task on a two-thread
 * executor. Without it, the events join a shared buffer capped at 200 entries; flush() queues a
 * FlushTask, and flushPending empties that buffer under its lock. Sending turns each event into
 * JSON through b(), builds a keyid/events body and posts it with five-second timeouts, logging and
 * swallowing every failure.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayReport implements a {
    private static final String APPID = "YOUR_KEY_ID";

    /**
     * The payreport.endpoint system property overrides the default endpoint.
     */
    private static final String ENDPOINT = System.getProperty("payreport.endpoint", "https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");

    private static final String TAG = "MicroMsg.SDK.PayReport";

    /**
     * Shared buffer, oldest first, guarded by synchronizing on the list itself.
     */
    final List<f> events = new ArrayList<>();

    /**
     * At most two reports are sent at once; the thread factory receives this instance.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ReportThreadFactory(this));

    /**
     * Takes all queued events out of the buffer and sends them in one request.
     */
    static void flushPending(PayReport report) {
        List<f> pending;
        synchronized (report.events) {
            if (report.events.isEmpty()) {
                // An empty buffer sends no request.
                return;
            }
            // Copies and clears under the lock, then sends outside it, so network I/O never blocks
            // producers adding events in a().
            pending = new ArrayList<>(report.events);
            report.events.clear();
        }
        send(pending);
    }

    static void sendAll(List<f> list) {
        // Sends the given list directly, with no copy and no lock, so the caller must not change
        // it during the send.
        send(list);
    }

    /**
     * Reads the response body in 512-byte chunks and discards it, then closes the stream; an error
     * while reading just closes it.
     */
    private static void drain(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            byte[] b = new byte[512];
            while (stream.read(b) != -1) {
            }
        } catch (Throwable e) {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            stream.close();
        } catch (Throwable ignored) {
        }
    }

    private static void send(List<f> list) {
        // Null when no event produced a JSON object, in which case nothing is posted.
        String events = buildEventsJson(list);
        if (events == null) {
            return;
        }
        String form = buildBody(events);
        if (form != null) {
            post(form);
        }
    }

    private static String buildBody(String eventsJson) {
        try {
            // Both values are url-encoded so characters in the JSON do not break the form; for
            // example [{"a":1}] becomes %5B%7B%22a%22%3A1%7D%5D.
            return "keyid=" + URLEncoder.encode(APPID, "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable t) {
            Log.w(TAG, "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    private static String buildEventsJson(List<f> list) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                f event = list.get(i);
                if (event != null) {
                    // Null events and events whose b() returns null are skipped, so a list of
                    // three with one null yields an array of two.
                    JSONObject obj = event.b();
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable t) {
            Log.w(TAG, "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    private static boolean post(String form) {
        HttpURLConnection connection = null;
        boolean ok = false;
        OutputStream output = null;
        try {
            try {
                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] body = form.getBytes("UTF-8");
                // Content-Length is the UTF-8 byte count, not the character count, since non-ASCII
                // characters take several bytes.
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                output = connection.getOutputStream();
                output.write(body);
                output.flush();
                int code = connection.getResponseCode();
                // Only 2xx counts as success; for other codes the error stream is drained instead,
                // because getInputStream throws on error responses.
                if (code >= 200 && code < 300) {
                    ok = true;
                }
                drain(ok ? connection.getInputStream() : connection.getErrorStream());
                if (!ok) {
                    Log.w(TAG, "report http code=" + code);
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
                // send ignores this result, so a failed report is never retried.
                return ok;
            } catch (IOException e) {
                // IOException covers connection failures and the five-second timeouts; resources
                // are released and false is returned.
                Log.w(TAG, "report io ex: " + e.getMessage());
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
                return false;
            } catch (Throwable e) {
                Log.w(TAG, "report ex: " + e.getMessage());
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
                return false;
            }
        } catch (Throwable t) {
            // Logging failed inside a handler: still release the connection before rethrowing.
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
            throw t;
        }
    }

    @Override
    public final void a(List<f> list, boolean flush) {
        // A null or empty list is ignored.
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (flush) {
                // The copy lets the caller reuse its list once the task is queued.
                List<f> copy = new ArrayList<>(list);
                this.executor.execute(new SendTask(this, copy));
                return;
            }
            synchronized (this.events) {
                this.events.addAll(list);
                // Caps the buffer by dropping the oldest entries, so 190 buffered plus 20 added
                // leaves the newest 200.
                while (this.events.size() > 200) {
                    this.events.remove(0);
                }
            }
        } catch (Throwable t) {
            // If execute or buffering throws, the events are logged and dropped.
            Log.w(TAG, "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // Only queues a FlushTask; nothing is sent on the calling thread.
            this.executor.execute(new FlushTask(this));
        } catch (Throwable e) {
            Log.w(TAG, "flush drop: " + e.getMessage());
        }
    }
}
