/*
 * Each event call checks the shared settings, builds the whole hit URL on the caller's thread and
 * queues it. The single sender thread then issues one plain GET per hit in submission order,
 * reading only the status and never the body.
 */
package com.welleria.desktopapp.tracking;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends usage events to the analytics service. Nothing is sent unless the user allowed tracking
 * ({@code settings.trackingActive}) and a visitor id ({@code settings.trid}) exists. Hits are sent
 * one after another on a background thread; a failure is only logged.
 */
public class TrackingClient {

    private static final Logger LOG = LoggerFactory.getLogger(TrackingClient.class);
    public static final String COLLECT_URL = "https://analytics.imaging.example/collect";

    private final String userAgent;
    /**
     * Daemon, so hits still queued at exit are dropped rather than holding the JVM open.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tracking");
        thread.setDaemon(true);
        return thread;
    });

    public TrackingClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * @return a new random visitor id
     */
    public String newVisitorId() {
        // Only created here: a random UUID string of 36 characters.
        return UUID.randomUUID().toString();
    }

    public void trackEvent(String screen, String category, String action) {
        trackEventWithParams(screen, category, action);
    }

    public void trackEventWithParams(String screen, String category, String action, AnalyticsTracker.Param... params) {
        Settings settings = DesktopApp.settings;

        // Settings are read per call: turning tracking off stops later hits, but ones already
        // queued are still sent.
        if (settings == null || !settings.trackingActive || settings.trid == null) {
            return;
        }

        // Values are form-encoded, e.g. screen "Main Window" is sent as sn=Main+Window.
        StringBuilder query = new StringBuilder()
                .append("cid=").append(encode(settings.trid))
                .append("&sn=").append(encode(screen))
                .append("&ec=").append(encode(category))
                .append("&ea=").append(encode(action))
                .append("&av=").append(encode(DesktopApp.version));

        for (AnalyticsTracker.Param param : params) {
            // Extra values get a p. prefix, e.g. name style and value fast add &p.style=fast.
            query.append("&p.").append(encode(param.name)).append('=').append(encode(param.value));
        }

        String hit = COLLECT_URL + "?" + query;
        sender.execute(() -> send(hit));
    }

    private void send(String hit) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(hit).openConnection();
            con.setRequestProperty("User-Agent", userAgent);
            // getResponseCode sends the request; status 204 passes the check below, 404 is logged.
            int status = con.getResponseCode();
            con.disconnect();

            if (status / 100 != 2) {
                LOG.debug("tracking hit answered " + status);
            }
        } catch (IOException e) {
            LOG.debug("tracking hit failed: " + e);
        }
    }

    private static String encode(String value) {
        // String.valueOf turns a null into the text null, so a missing value is sent rather than
        // failing.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
