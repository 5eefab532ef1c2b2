/*
 * Classifies names by the text after their last dot, compared without regard to case.
 */
package com.welleria.desktopapp.util;

import java.io.File;
import java.util.Locale;

/**
 * File name rules: which extensions are written as images and which files are videos.
 */
public class FileNames {

    /**
     * Image formats that ImageIO can write.
     */
    public static final String[] EXTENSIONS = {"png", "jpg", "jpeg", "bmp", "gif"};

    public static final String[] VIDEO_EXTENSIONS = {"mp4", "avi", "mov", "mkv", "wmv", "flv", "webm", "m4v", "mpg", "mpeg"};

    private FileNames() {}

    public static boolean hasKnownExtension(String extension) {
        // Null is rejected first; case is ignored, so PNG counts.
        return extension != null && contains(EXTENSIONS, extension);
    }

    /**
     * The extension of name when it is a known image format, otherwise defaultExtension. For
     * example "a.JPG" gives "jpg", and "a.txt" or "a" give the default.
     */
    public static String withDefaultExtension(String name, String defaultExtension) {
        String extension = extensionOf(name);
        // E.g. photo.tiff with default png gives png.
        return hasKnownExtension(extension) ? extension : defaultExtension;
    }

    public static boolean isVideoFile(File file) {
        // E.g. clip.MP4 counts as a video.
        return contains(VIDEO_EXTENSIONS, extensionOf(file.getName()));
    }

    private static String extensionOf(String name) {
        // Only the last dot counts: photo.tar.png gives png, while photo. and a name without a dot
        // both give an empty extension.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] extensions, String extension) {
        for (String known : extensions) {
            if (known.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
