package com.welleria.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.gui.components.ImagePane;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.renderable.video.VideoRenderable;
import com.welleria.rendering.style.ImageStyle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.lang.reflect.Field;

import javafx.geometry.BoundingBox;

import org.imgscalr.Scalr;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tensorflow.Graph;

class RendererTest {

    private Renderer renderer;

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.startProgram(true);
        DesktopApp.styleManager = new StyleManager();
        DesktopApp.startRenderer();
        renderer = DesktopApp.renderer;
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            com.welleria.desktopapp.util.DesktopUtils.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    void cropAndRotateGiveTheRightSize() {
        DAEImage image = renderer.loadImage(TestSupport.testImage(200, 100));
        assertEquals(Renderer.MODE_IMAGE, renderer.getMode());

        // Bounds are in display units; at a display ratio of 0.5 they cover twice as many pixels.
        renderer.crop(new BoundingBox(10, 20, 60, 30), 0.5);
        assertEquals(120, image.getOriginalImage().getWidth());
        assertEquals(60, image.getOriginalImage().getHeight());

        renderer.rotate(Scalr.Rotation.CW_90);
        assertEquals(60, image.getOriginalImage().getWidth());
        assertEquals(120, image.getOriginalImage().getHeight());
    }

    @Test
    void modelFilesInTheAssetsFolderAreLoadedAsSessions() throws Exception {
        try (Graph empty = new Graph()) {
            Files.write(new File(DesktopApp.ASSETS_DIR, "render_probe.model").toPath(), empty.toGraphDef());
        }
        Files.writeString(new File(DesktopApp.ASSETS_DIR, "render_broken.model").toPath(), "no graph");

        assertTrue(waitFor(() -> renderer.isSessionLoaded("render_probe")));
        assertNotNull(renderer.load("render_probe"));
        assertFalse(renderer.isSessionLoaded("render_broken"));
        assertNull(renderer.load("render_broken"));
    }

    @Test
    void aVideoIsPreparedAndItsStyledPassEndsWithThePluginError() throws Exception {
        File video = TestSupport.writeVideo("clip.mp4", 5);
        renderer.prepareVideo(video, true);
        assertEquals(Renderer.MODE_VIDEO, renderer.getMode());
        assertTrue(VideoRenderable.PROCESSED_FILE.length() > 0);

        DesktopApp.settings.chosenRenderer = RenderType.vincentAI;
        ImageStyle style = new ImageStyle(TestSupport.writeImage("style.png", TestSupport.testImage(64, 64)));
        // The model has no session under the plugin's hidden name, so the plugin fails.
        assertThrows(Exception.class, () -> renderer.getVideoRenderer().applyStyle(style));
    }

    @Test
    void savingEndsWhenTheRenderedFramesOutnumberTheInput() throws Exception {
        VideoRenderable.RENDERED_FILE.getParentFile().mkdirs();
        renderer.prepareVideo(TestSupport.writeVideo("clip.mp4", 5), true);
        Files.copy(TestSupport.writeVideo("longer.mp4", 8).toPath(), VideoRenderable.RENDERED_FILE.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File out = new File(DesktopApp.APP_DIR, "out.mp4");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> renderer.getVideoRenderer().saveTo(out));
        assertTrue(out.length() > 0);
    }

    @Test
    void theWebcamStandInFileShowsFramesUntilItIsTurnedOff() throws Exception {
        TestSupport.startFx();
        MainWindow window = new MainWindow();
        // The window shows frames in its image pane, which start() would build.
        ImagePane pane = new ImagePane();
        Field paneField = MainWindow.class.getDeclaredField("imagePane");
        paneField.setAccessible(true);
        paneField.set(window, pane);
        DesktopApp.mainWindow = window;
        System.setProperty("webcam.file", TestSupport.writeVideo("webcam.mp4", 20).getPath());

        renderer.toggleWebcam();
        assertEquals(Renderer.MODE_WEBCAM, renderer.getMode());
        assertTrue(waitFor(() -> pane.getImage() != null));
        assertEquals(160, pane.getImage().getWidth());

        renderer.toggleWebcam();
        assertEquals(Renderer.MODE_NONE, renderer.getMode());
    }
}
