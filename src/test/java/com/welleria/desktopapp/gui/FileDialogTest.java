package com.welleria.desktopapp.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.components.io.FileDialog;
import com.welleria.desktopapp.util.Messages;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * The open and save choosers remember their folders in the settings. The native dialog is
 * answered with xdotool, as a user would type a path into it.
 */
class FileDialogTest {

    private static File choose(Supplier<File> dialog, String title, String path) throws Exception {
        CompletableFuture<File> chosen = new CompletableFuture<>();
        Platform.runLater(() -> chosen.complete(dialog.get()));
        new ProcessBuilder("xdotool", "search", "--sync", "--name", title, "windowfocus", "--sync",
                "sleep", "0.5", "key", "ctrl+l", "type", path).inheritIO().start().waitFor(20, TimeUnit.SECONDS);
        new ProcessBuilder("xdotool", "sleep", "0.5", "key", "Return").inheritIO().start().waitFor();
        return chosen.get(20, TimeUnit.SECONDS);
    }

    @Test
    void theChosenFoldersAreRemembered() throws Exception {
        TestSupport.startProgram(false);
        TestSupport.startFx();
        Messages.load();
        DesktopApp.mainWindow = new MainWindow();
        File image = TestSupport.writeImage("pictures/photo.png", TestSupport.testImage(8, 8));
        FileDialog dialog = new FileDialog();

        assertEquals(image, choose(dialog::open, "Open...", image.getPath()));
        assertEquals(image.getParentFile(), DesktopApp.settings.lastOpenDir);

        File target = new File(DesktopApp.APP_DIR, "saved/result.png");
        target.getParentFile().mkdirs();
        assertEquals(target, choose(dialog::getImageSaveFile, "Save...", target.getPath()));
        assertEquals(target.getParentFile(), DesktopApp.settings.lastSaveDir);
    }
}
