/*
 * Saves settings through DesktopApp.saveSettings and reads them back through the private
 * loadSettings that runs at start. The tests check that every field survives the round trip, that
 * the file does not hold the fields as plain text, and that an unreadable file falls back to
 * defaults. Each test starts from an empty program folder.
 */
package com.welleria.desktopapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welleria.TestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsPersistenceTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.startProgram(false);
    }

    /**
     * The reading path DesktopApp.main takes at start.
     */
    private static Settings loadSettings() throws Exception {
        Method load = DesktopApp.class.getDeclaredMethod("loadSettings");
        // loadSettings is private and static, so it is made accessible and invoked with a null
        // target; it replaces DesktopApp.settings, which is then returned.
        load.setAccessible(true);
        load.invoke(null);
        return DesktopApp.settings;
    }

    @Test
    void savedSettingsAreReadBackAtTheNextStart() throws Exception {
        Date expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-05-06 07:08:09");
        Settings settings = DesktopApp.settings;
        // Each field is set away from its default, and together they cover ints, an enum,
        // booleans, strings, a Date and a File.
        settings.chunkSize = 1024;
        settings.chosenRenderer = RenderType.vincentAI;
        settings.watermark = true;
        settings.trackingActive = true;
        settings.checkForUpdates = false;
        settings.artisticStyleEpochs = 42;
        settings.sourceScale = 1280;
        settings.trid = "tracking-id";
        settings.KEY = "KEY-1";
        settings.d = expiry;
        settings.lastOpenDir = new File("/tmp/opened");
        DesktopApp.saveSettings();

        String stored = new String(Files.readAllBytes(new File(DesktopApp.SETTINGS_FILE).toPath()), StandardCharsets.ISO_8859_1);
        // The plain field name must not appear in the bytes, which are read as ISO_8859_1 so that
        // every byte maps to one character.
        assertFalse(stored.contains("chunksize"), "the settings are stored encrypted");

        Settings read = loadSettings();
        assertEquals(1024, read.chunkSize);
        assertEquals(RenderType.vincentAI, read.chosenRenderer);
        assertEquals(true, read.watermark);
        assertEquals(true, read.trackingActive);
        assertEquals(false, read.checkForUpdates);
        assertEquals(42, read.artisticStyleEpochs);
        assertEquals(1280, read.sourceScale);
        assertEquals("tracking-id", read.trid);
        assertEquals("KEY-1", read.KEY);
        assertEquals(expiry, read.d);
        assertEquals(new File("/tmp/opened"), read.lastOpenDir);
    }

    @Test
    void anUnreadableSettingsFileGivesDefaults() throws Exception {
        // Arbitrary text in place of the settings file must not make loading throw.
        Files.write(new File(DesktopApp.SETTINGS_FILE).toPath(), "not settings".getBytes(StandardCharsets.UTF_8));

        Settings read = loadSettings();
        // 512 and null are what a freshly built Settings holds.
        assertEquals(512, read.chunkSize);
        assertNull(read.trid);
    }
}
