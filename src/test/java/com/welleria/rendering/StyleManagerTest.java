package com.welleria.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.rendering.style.ArtFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StyleManagerTest {

    private static List<String> titles(List<ArtFilter> filters) {
        return filters.stream().map(ArtFilter::getTitle).collect(Collectors.toList());
    }

    /**
     * The constructor fetches the list on a thread of its own; the test reads it once that is done.
     */
    private static List<ArtFilter> fetchedList() {
        StyleManager manager = new StyleManager();
        DesktopUtils.sleep(1000);
        return manager.fetchArtFilters();
    }

    @Test
    void theStyleListComesFromTheServerAndFromItsEncryptedCopyWhenTheServerIsAway() throws Exception {
        TestSupport.startProgram(true);
        List<ArtFilter> online = fetchedList();
        assertEquals(List.of("Mosaic", "Starry Night", "Ink Wash", "Golden Hour"), titles(online));
        String stored = (String) DesktopUtils.readObject(StyleManager.STYLE_LIST_FILE);
        assertFalse(stored.contains("Mosaic"), "the copy is encrypted");

        // Offline only the filters whose model is already here are listed.
        new File(DesktopApp.ASSETS_DIR).mkdirs();
        Files.write(new File(DesktopApp.ASSETS_DIR, "artfilter_2.model").toPath(), new byte[0]);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            List<ArtFilter> offline = fetchedList();
            assertEquals(List.of("Starry Night"), titles(offline));
            assertTrue(offline.get(0).updated());
            // With no answer the random style fails with an error that the window can show.
            assertThrows(IOException.class, new StyleManager()::downloadRandomStyle);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
