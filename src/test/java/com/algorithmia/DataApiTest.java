/*
 * Runs the HTTP helpers, the data file client, the cloud image processors and the tracking client
 * against the endpoints the tests run with. Each test checks a round trip, not internal state. The
 * tracking test reads the server's log file to see which hits arrived.
 */
package com.algorithmia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.algorithmia.data.DataFile;
import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.tracking.TrackingClient;
import com.welleria.desktopapp.util.HttpUtil;
import com.welleria.rendering.CloudImageProcessor;
import com.welleria.rendering.StyleManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The HTTP clients against the stand-in servers.
 */
class DataApiTest {

    @Test
    void httpUtilReadsBodiesAndHeadersAndGivesNullOnFailure() throws Exception {
        // fetch returns an array whose first element is the body; an unknown path gives null, not
        // an exception.
        assertTrue(HttpUtil.fetch(StyleManager.RANDOM_STYLE_URL)[0].contains("uuid"));
        assertNull(HttpUtil.fetch("https://www.artservice.example/service/nothing"));

        URL model = new URL(StyleManager.ABSTRACT_MODEL_URL);
        // The reported content length must equal the length of the body actually fetched.
        assertEquals(HttpUtil.fetch(StyleManager.ABSTRACT_MODEL_URL)[0].length(), HttpUtil.getContentLength(model));
        assertTrue(HttpUtil.getLastModified(model) > 0);
    }

    @Test
    void dataFilesAreStoredReadAndDeleted() throws Exception {
        DataFile file = Algorithmia.file("data://.my/test/note.txt");
        file.put("hello");
        assertTrue(file.exists());
        assertEquals("hello", file.getString());

        file.delete();
        assertFalse(file.exists());
        // After deletion, reading throws APIException instead of returning empty text.
        assertThrows(APIException.class, file::getString, "a missing file is a non-OK status");
    }

    @Test
    void colorizeAndEnhanceReturnTheProcessedImage() throws Exception {
        TestSupport.startProgram(true);
        BufferedImage image = TestSupport.testImage(64, 48);
        // The same 64x48 image goes through colorize on the first pass and enhance on the second,
        // and both results must keep its size.
        for (int i = 0; i < 2; i++) {
            File input = TestSupport.writeImage("cloud" + i + ".png", image);
            BufferedImage result = i == 0 ? CloudImageProcessor.colorize(input) : CloudImageProcessor.enhance(input);
            assertNotNull(result);
            assertEquals(64, result.getWidth());
            assertEquals(48, result.getHeight());
        }
    }

    @Test
    void trackingHitsAreSentOnlyAfterConsent() throws Exception {
        TestSupport.startProgram(true);
        // A fresh random id per run lets the log filter below ignore hits from other runs.
        DesktopApp.settings.trid = "test-" + UUID.randomUUID();
        TrackingClient tracking = new TrackingClient("test-agent");
        // Sent before trackingActive is switched on.
        tracking.trackEvent("Test", "app", "before_consent");
        DesktopApp.settings.trackingActive = true;
        tracking.trackEvent("Test", "app", "after_consent");

        // The stand-in logs every hit it receives.
        Path log = Path.of("stubs/target/stub.log");
        String hits = "";
        // Polls up to 100 times, 50 ms apart (about 5 s), until the later hit appears. The earlier
        // hit went out first, so if it had been sent it would have had at least as long to arrive.
        for (int i = 0; i < 100 && !hits.contains("after_consent"); i++) {
            Thread.sleep(50);
            hits = Files.readAllLines(log).stream().filter(l -> l.contains(DesktopApp.settings.trid)).collect(Collectors.joining("\n"));
        }
        assertTrue(hits.contains("after_consent"));
        assertFalse(hits.contains("before_consent"));
    }
}
