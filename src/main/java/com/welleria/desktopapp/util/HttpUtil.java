/*
 * Wraps GET and HEAD requests so callers get a value or a fallback instead of an exception; any
 * status outside 200 to 299 and any IOException are logged as warnings.
 */
package com.welleria.desktopapp.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP requests through {@link HttpURLConnection}. The user agent is the JVM-wide
 * {@code http.agent} that DesktopApp sets.
 */
public class HttpUtil {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtil.class);

    private HttpUtil() {}

    /**
     * GETs {@code url}.
     *
     * @return the response body in element 0, or null if the request failed or the status was not 2xx
     */
    public static String[] fetch(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; a failed connection throws and lands in the
            // catch.
            int status = con.getResponseCode();

            // Dividing by 100 keeps the hundreds digit: 204 passes, while 301 or 404 return null.
            if (status / 100 != 2) {
                LOG.warn("GET " + url + " answered " + status);
                con.disconnect();
                return null;
            }

            try (InputStream in = con.getInputStream()) {
                // The one-element array tells an empty body, a single empty string, apart from a
                // failure, null; the body is decoded as UTF-8 whatever the server declares.
                return new String[] { new String(in.readAllBytes(), StandardCharsets.UTF_8) };
            }
        } catch (IOException e) {
            LOG.warn("GET " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * @return the Last-Modified time of {@code url} in milliseconds (HEAD request), 0 if unknown
     */
    public static long getLastModified(URL url) {
        HttpURLConnection con = head(url);
        // A missing Last-Modified header also gives 0.
        return con == null ? 0 : con.getLastModified();
    }

    /**
     * @return the Content-Length of {@code url} (HEAD request), -1 if unknown
     */
    public static long getContentLength(URL url) {
        HttpURLConnection con = head(url);
        // A missing Content-Length header also gives -1.
        return con == null ? -1 : con.getContentLengthLong();
    }

    private static HttpURLConnection head(URL url) {
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");

            // The connection keeps the status after the first read, so the second getResponseCode
            // in the log line sends nothing new.
            if (con.getResponseCode() / 100 != 2) {
                LOG.warn("HEAD " + url + " answered " + con.getResponseCode());
                return null;
            }

            return con;
        } catch (IOException e) {
            LOG.warn("HEAD " + url + " failed: " + e);
            return null;
        }
    }
}
