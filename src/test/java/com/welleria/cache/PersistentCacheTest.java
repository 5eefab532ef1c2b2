/*
 * Checks PersistentCache at its edges. Clearing the render directory must empty it. A loader that
 * returns null must neither block nor store anything. A cache file whose stored classes can no
 * longer be loaded must be dropped in favour of an empty cache that still accepts entries.
 */
package com.welleria.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentCacheTest {

    @Test
    void clearRenderDirectoryDeletesFoldersWithTheirContent() throws Exception {
        TestSupport.startProgram(false);
        File preview = new File(DesktopApp.CACHE_DIR, "preview");
        preview.mkdirs();
        Files.write(new File(DesktopApp.CACHE_DIR, "styles").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(preview, "style.png").toPath(), new byte[] {4, 5, 6});

        assertTrue(PersistentCache.clearRenderDirectory());
        // An empty listing shows that the folder itself remains, while the loose file and the
        // nested preview folder with its file are gone.
        assertArrayEquals(new File[0], new File(DesktopApp.CACHE_DIR).listFiles());
    }

    /**
     * Written into the cache file below, then renamed inside the bytes so it can no longer be
     * resolved.
     */
    static class Gone implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    @Test
    void getReturnsNullWhenTheLoaderGivesNoValue(@TempDir File dir) {
        PersistentCache<String, String> cache = new PersistentCache<>(new File(dir, "c.cache"), key -> null);

        // The timeout fails the test if get blocks or loops instead of returning null.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(cache.get("missing")));
        // A null from the loader must not be stored as an entry.
        assertFalse(cache.containsKey("missing"));
    }

    @Test
    void fileWithAClassNoLongerThereGivesAnEmptyCache(@TempDir File dir) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("old", new Gone());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        // the same stream, naming a class that no longer exists
        String stream = bytes.toString(StandardCharsets.ISO_8859_1).replace("$Gone", "$Lost");
        File file = new File(dir, "c.cache");
        Files.write(file.toPath(), stream.getBytes(StandardCharsets.ISO_8859_1));

        PersistentCache<String, Object> cache = new PersistentCache<>(file, key -> null);
        assertFalse(cache.containsKey("old"));
        // The cache stays writable after discarding the old file.
        cache.put("new", "value");
        assertTrue(cache.containsKey("new"));
    }
}
