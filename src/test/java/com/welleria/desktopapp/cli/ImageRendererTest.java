package com.welleria.desktopapp.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.rendering.StyleManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ImageRenderer behind the license check, called as CommandLine.executeCommand calls it in a
 * headless build.
 */
class ImageRendererTest {

    private File input;
    private File output;

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.startProgram(true);
        DesktopApp.styleManager = new StyleManager();
        input = TestSupport.writeImage("in/photo.png", TestSupport.testImage(64, 48));
        output = new File(DesktopApp.APP_DIR, "out/result.png");
    }

    @Test
    void unknownNamesFallBackAndAStyleThatIsNoImageIsSkipped() throws Exception {
        File style = new File(DesktopApp.APP_DIR, "in/style.png");
        Files.writeString(style.toPath(), "not an image");
        DesktopApp.settings.chosenRenderer = RenderType.abstractAI;

        String printed = TestSupport.console(() -> ImageRenderer.renderFiles(RenderType.abstractAI, input.getPath(),
                output.getPath(), "xyz", false, new ArrayList<>(List.of(style.getPath())), "huge"));

        assertTrue(printed.contains("unknown resolution! (huge)"));
        assertTrue(printed.contains("scaling to original!"));
        assertTrue(printed.contains("Unknown image extension!"));
        assertTrue(printed.contains("Style image path not valid!"));
        assertFalse(output.exists());
    }

    @Test
    void anArtFilterRenderEndsWithThePluginErrorAndWritesNothing() {
        DesktopApp.settings.chosenRenderer = RenderType.artstyleAI;

        Exception error = assertThrows(Exception.class, () -> ImageRenderer.renderFiles(RenderType.artstyleAI,
                input.getPath(), output.getPath(), null, false, new ArrayList<>(List.of("Mosaic")), "sd"));

        assertTrue(error.getMessage().contains("No Operation"), error.getMessage());
        assertFalse(output.exists());
    }

    @Test
    void outputNamesForSeveralInputs() throws Exception {
        Method build = ImageRenderer.class.getDeclaredMethod("buildOutputPath", RenderType.class, File.class, File.class, String.class, String.class);
        build.setAccessible(true);
        File in = new File("cat.v2.jpg");
        File out = new File("/results");

        assertEquals("/results/cat_sr.png", build.invoke(null, RenderType.superResolutionAI, in, out, "png", "dummy"));
        assertEquals("/results/cat_wave.jpg", build.invoke(null, RenderType.vincentAI, in, out, "jpg", "/styles/wave.jpg"));
        assertEquals("/results/cat_Mosaic.png", build.invoke(null, RenderType.artstyleAI, in, out, "png", "Mosaic"));
    }

    @Test
    void leadingDotsAndSlashesAreStripped() {
        assertEquals("img/a.png", ImageRenderer.stripLeadingSeparators("../img/a.png"));
        assertEquals("home/a", ImageRenderer.stripLeadingSeparators("/home/a"));
        assertEquals("a.png", ImageRenderer.stripLeadingSeparators("a.png"));
    }
}
