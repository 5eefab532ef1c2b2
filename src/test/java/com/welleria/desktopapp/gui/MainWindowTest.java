package com.welleria.desktopapp.gui;

import static com.welleria.TestSupport.onFx;
import static com.welleria.TestSupport.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.components.JpegQualityDialog;
import com.welleria.desktopapp.tracking.TrackingClient;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.StyleManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The window as DesktopApp.main opens it, and the opening and saving of images through it.
 */
class MainWindowTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.startProgram(false);
        TestSupport.startFx();
        // The dialogs here are the only windows; closing them must not end the toolkit.
        Platform.setImplicitExit(false);
        Messages.load();
        DesktopApp.settings.trid = "test-visitor";
        DesktopApp.settings.checkForUpdates = false;
        DesktopApp.trackingClient = new TrackingClient("test");
        DesktopApp.styleManager = new StyleManager();
        DesktopApp.startRenderer();
        DesktopApp.mainWindow = new MainWindow();
        MainWindow.appIcon = new Image("ic_launcher.png");
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void aVideoOpensInWebcamMode() throws Exception {
        DesktopApp.settings.webcamMode = true;
        MainWindow window = new MainWindow();
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.runLater(() -> {
            window.start(new Stage());
            started.complete(null);
        });
        // Without a licence the start shows the upgrade dialog and waits for it.
        Stage upgrade = showing(Messages.get("buy_UPGRADE_NOW"));
        onFx(() -> {
            upgrade.close();
            return null;
        });
        started.get(30, TimeUnit.SECONDS);

        // What MediaController.loadVideo does once the licence is checked; the layout throws on a failure.
        DesktopApp.renderer.prepareVideo(TestSupport.writeVideo("clip.mp4", 5), false);
        onFx(() -> {
            window.resetSourceScale();
            return null;
        });
    }

    @Test
    void theQualityDialogCanBeShownTwice() throws Exception {
        JpegQualityDialog dialog = onFx(() -> new JpegQualityDialog(new Stage(), "quality"));
        CompletableFuture<Integer> second = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                dialog.showAndGetQuality();
                second.complete(dialog.showAndGetQuality());
            } catch (Throwable t) {
                second.completeExceptionally(t);
            }
        });
        for (int i = 0; i < 2; i++) {
            Stage shown = showing("quality");
            assertNotNull(shown, "the dialog shows");
            onFx(() -> {
                ((Button) shown.getScene().lookup(".button")).fire();
                return null;
            });
        }

        assertEquals(90, second.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aFileThatIsNoImageIsReportedAndNotOpened() throws Exception {
        File notImage = new File(DesktopApp.APP_DIR, "notes.png");
        Files.writeString(notImage.toPath(), "not an image");

        DesktopApp.mediaController.openFile(notImage);

        assertNull(DesktopApp.mediaController.getCurrentImage());
        assertNotNull(showing(Messages.get("io_not_opened_title")), "an error is shown");
    }

    @Test
    void aJpegSavedWithAQualityIsClosed() throws Exception {
        DesktopApp.renderer.loadImage(TestSupport.testImage(64, 48));
        File jpeg = new File(DesktopApp.APP_DIR, "saved.jpg");

        DesktopApp.mediaController.saveImage(jpeg, 80);

        assertNotNull(ImageIO.read(jpeg));
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(jpeg.toPath());
                } catch (IOException gone) {
                    return false;
                }
            }), "no file handle stays open on the saved file");
        }
    }
}
