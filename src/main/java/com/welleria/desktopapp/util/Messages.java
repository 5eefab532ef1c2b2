/*
 * Looks up user-facing texts by key in a table that load() replaces as a whole; before load()
 * runs, or when the file is missing, every lookup gives the key back.
 */
package com.welleria.desktopapp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * User-facing texts, read from messages.properties on the classpath. A key that has no text is
 * returned as it is, so literal text can be passed as a key.
 */
public class Messages {

    /**
     * Indexed by Settings.currentLocaleID. English is the only language shipped.
     */
    public static String[] languageNames = {"English"};

    private static Properties messages = new Properties();

    private Messages() {}

    public static void load() {
        Properties loaded = new Properties();
        try (InputStream in = Messages.class.getClassLoader().getResourceAsStream("messages.properties")) {
            // Read as UTF-8. A missing resource leaves in null, so the reader's constructor throws
            // the NullPointerException caught below.
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        // Swapped in only after reading, so lookups meanwhile see the old table.
        messages = loaded;
    }

    public static String get(String key) {
        return messages.getProperty(key, key);
    }
}
