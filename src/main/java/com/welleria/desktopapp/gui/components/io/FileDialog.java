/*
 * Builds a fresh FileChooser per call, seeds its start folder from the shared settings, shows it
 * modally over the main window's stage and writes the chosen file's folder back. Open offers a
 * single filter. Save offers one filter per extension, then appends the selected filter's
 * extension when the typed name ends in none of the allowed ones.
 */
package com.welleria.desktopapp.gui.components.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.FileNames;
import com.welleria.desktopapp.util.Messages;

/**
 * File choosers over the main window. Open dialogs start in the last folder opened from, save
 * dialogs in the last folder saved to, and each choice is remembered in the settings. Every method
 * returns null when the user cancels, and must be called on the FX thread.
 */
public class FileDialog {

    /**
     * An image or a video.
     */
    public File open() {
        // List.of gives a fixed list, so it is copied before the video extensions are added; all
        // end up in one filter.
        List<String> extensions = new ArrayList<>(List.of(FileNames.EXTENSIONS));
        extensions.addAll(List.of(FileNames.VIDEO_EXTENSIONS));
        return open(Messages.get("file_image_open"),
                new ExtensionFilter(Messages.get("file_filter_media"), patterns(extensions.toArray(new String[0]))));
    }

    /**
     * A file with one of the given extensions (without dots).
     */
    public File openCustom(String[] extensions) {
        // The filter is labelled as images whatever extensions are passed.
        return open(Messages.get("file_image_open"),
                new ExtensionFilter(Messages.get("file_filter_images"), patterns(extensions)));
    }

    /**
     * A file to save an image to, in one of the formats that can be written. A name without such
     * an extension gets the one of the chosen filter.
     */
    public File getImageSaveFile() {
        return save(Messages.get("file_image_save"), FileNames.EXTENSIONS);
    }

    /**
     * A file to save a video to; videos are written as mp4.
     */
    public File getVideoSaveFile() {
        return save(Messages.get("file_video_save"), new String[]{"mp4"});
    }

    /**
     * A file to save to with the given extension (without a dot).
     */
    public File saveCustom(String extension) {
        return save(Messages.get("file_image_save"), new String[]{extension});
    }

    private File open(String title, ExtensionFilter filter) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(filter);
        // A folder that is gone or no longer a directory is skipped, and the chooser opens in its
        // own default.
        if (isFolder(DesktopApp.settings.lastOpenDir)) {
            chooser.setInitialDirectory(DesktopApp.settings.lastOpenDir);
        }
        File file = chooser.showOpenDialog(DesktopApp.mainWindow.getStage());
        if (file != null) {
            DesktopApp.settings.lastOpenDir = file.getParentFile();
        }
        return file;
    }

    private File save(String title, String[] extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // Each label is the extension upper-cased, e.g. png becomes PNG matching *.png and *.PNG.
        for (String extension : extensions) {
            chooser.getExtensionFilters().add(new ExtensionFilter(extension.toUpperCase(Locale.ROOT), patterns(new String[]{extension})));
        }
        if (isFolder(DesktopApp.settings.lastSaveDir)) {
            chooser.setInitialDirectory(DesktopApp.settings.lastSaveDir);
        }
        File file = chooser.showSaveDialog(DesktopApp.mainWindow.getStage());
        if (file == null) {
            return null;
        }
        DesktopApp.settings.lastSaveDir = file.getParentFile();

        // The check ignores case, so photo.JPG is returned unchanged.
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return file;
            }
        }
        // The filters were added in the order of the extensions.
        int chosen = chooser.getExtensionFilters().indexOf(chooser.getSelectedExtensionFilter());
        return new File(file.getParentFile(), file.getName() + "." + extensions[Math.max(chosen, 0)]);
    }

    /** Glob patterns for the extensions, in lower and upper case. */
    private static List<String> patterns(String[] extensions) {
        List<String> patterns = new ArrayList<>();
        for (String extension : extensions) {
            patterns.add("*." + extension.toLowerCase(Locale.ROOT));
            patterns.add("*." + extension.toUpperCase(Locale.ROOT));
        }
        return patterns;
    }

    private static boolean isFolder(File folder) {
        // Null is rejected before isDirectory touches the disk.
        return folder != null && folder.isDirectory();
    }
}
