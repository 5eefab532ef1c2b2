package com.welleria.rendering.renderable.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.gui.components.ImagePane;
import com.welleria.desktopapp.tracking.TrackingClient;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.Renderer;
import com.welleria.rendering.renderable.edge.BackgroundRemover;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The effect chain of DAEImage.render as the window's sliders and buttons set it, on an original
 * (red left, blue right, a light bar at x 48..51) and a styled image.
 */
class DAEImageEffectsTest {

    private static final int W = 200, H = 100;
    private static final BufferedImage ORIGINAL = TestSupport.testImage(W, H);

    @BeforeAll
    static void startProgram() throws Exception {
        TestSupport.startProgram(false);
        DesktopApp.mainWindow = new MainWindow();
        DesktopApp.renderer = new Renderer(DesktopApp.ASSETS_DIR);
        BackgroundRemover.initOpenCv();
    }

    private DAEImage image;

    @BeforeEach
    void resetEffects() {
        image = new DAEImage(ORIGINAL, ORIGINAL);
        image.setForceRefresh(true);
        image.setStrength(1f);
        image.setThreshold(0f);
        image.setSoftness(0f);
        image.setSharpness(0f);
        image.setBlendMode(DAEImage.MODE_NONE);
        DesktopApp.settings.mirror = false;
    }

    private static BufferedImage filled(Color color) {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return image;
    }

    private static int rgb(BufferedImage image, int x) {
        return image.getRGB(x, H / 2) & 0xFFFFFF;
    }

    @Test
    void strengthAndSplitModesMixOriginalAndStyled() {
        DAEImage styled = new DAEImage(ORIGINAL, filled(Color.GREEN));
        styled.setForceRefresh(true);
        assertEquals(0x00FF00, rgb(styled.render(false), 150));

        styled.setBlendMode(DAEImage.MODE_HALF);
        BufferedImage half = styled.render(false);
        assertEquals(rgb(ORIGINAL, 20), rgb(half, 20), "left half shows the original");
        assertEquals(0x00FF00, rgb(half, 150), "right half shows the styled image");

        styled.setBlendMode(DAEImage.MODE_NONE);
        styled.setStrength(0.25f);
        Color mixed = new Color(rgb(styled.render(false), 150));
        assertEquals(86, mixed.getGreen(), 2);
        assertEquals(135, mixed.getBlue(), 2);
    }

    @Test
    void mirrorFlipsTheResult() {
        DesktopApp.settings.mirror = true;
        BufferedImage mirrored = image.render(false);
        assertEquals(rgb(ORIGINAL, W - 1 - 20), rgb(mirrored, 20));
        assertEquals(rgb(ORIGINAL, 49), rgb(mirrored, W - 1 - 49));
    }

    @Test
    void edgeBlurAndSharpenWorkAtEdgesOnly() {
        int edge = 47;
        int flat = 75;
        image.setThreshold(0.5f);
        BufferedImage contours = image.render(false);
        assertNotEquals(rgb(ORIGINAL, edge), rgb(contours, edge));
        assertEquals(rgb(ORIGINAL, flat), rgb(contours, flat));

        image.setThreshold(0f);
        image.setSoftness(0.5f);
        BufferedImage blurred = image.render(false);
        assertNotEquals(rgb(ORIGINAL, edge), rgb(blurred, edge));
        assertEquals(rgb(ORIGINAL, flat), rgb(blurred, flat));

        image.setSoftness(0f);
        image.setSharpness(0.5f);
        assertNotEquals(rgb(ORIGINAL, edge - 1), rgb(image.render(false), edge - 1));
    }

    @Test
    void theStyleInsetWithoutAStyleShowsTheImage() {
        image.setBlendMode(DAEImage.MODE_PREVIEW_INSET);
        assertEquals(rgb(ORIGINAL, 20), rgb(image.render(false), 20));
    }

    private static void press(Stage dialog, String label) {
        Platform.runLater(() -> dialog.getScene().getRoot().lookupAll(".button").stream()
                .map(Button.class::cast).filter(b -> b.getText().equals(label)).findFirst().get().fire());
    }

    @Test
    void theOilFilterPreviewAndApplyLeaveTheImageTheyReadAsItWas() throws Exception {
        TestSupport.startFx();
        Field pane = MainWindow.class.getDeclaredField("imagePane");
        pane.setAccessible(true);
        pane.set(DesktopApp.mainWindow, new ImagePane());
        DesktopApp.trackingClient = new TrackingClient("test");
        DAEImage shown = DesktopApp.renderer.loadImage(ORIGINAL);
        BufferedImage read = shown.getCurrentImage();
        int bar = rgb(read, 49);

        Platform.runLater(shown::buildOilControls);
        Stage dialog = TestSupport.showing(Messages.get("oil_filter"));
        press(dialog, Messages.get("preview"));
        assertNotNull(TestSupport.showing(Messages.get("preview")));
        assertEquals(bar, rgb(read, 49));

        press(dialog, Messages.get("ok"));
        TestSupport.waitForFx();
        assertEquals(bar, rgb(read, 49));
        assertNotEquals(bar, rgb(shown.getCurrentImage(), 49), "the result shows the filter");
        DesktopApp.renderer.clear();
    }
}
