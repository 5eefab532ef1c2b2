package com.welleria.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PersistentCacheTest {

    @Test
    void clearRenderDirectoryDeletesFoldersWithTheirContent() throws Exception {
        TestSupport.startProgram(false);
        File preview = new File(DesktopApp.CACHE_DIR, "preview");
        preview.mkdirs();
        Files.write(new File(DesktopApp.CACHE_DIR, "styles").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(preview, "style.png").toPath(), new byte[] {4, 5, 6});

        assertTrue(PersistentCache.clearRenderDirectory());
        assertArrayEquals(new File[0], new File(DesktopApp.CACHE_DIR).listFiles());
    }
}
