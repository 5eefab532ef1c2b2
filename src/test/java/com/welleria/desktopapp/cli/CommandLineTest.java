package com.welleria.desktopapp.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.cli.command.GenerateCommand;
import com.welleria.rendering.StyleManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each command as DesktopApp.main runs it: parseArguments, then executeCommand, whose result
 * says whether the window opens.
 */
class CommandLineTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.startProgram(false);
    }

    private static String run(String... args) throws Exception {
        CommandLine.showVersion = false;
        return TestSupport.console(() -> {
            CommandLine.parseArguments(args);
            assertFalse(CommandLine.executeCommand(), "a command does not open the window");
        });
    }

    @Test
    void versionAndListCommandsPrintAndEnd() throws Exception {
        assertTrue(run("-version").contains("v. " + DesktopApp.version));
        assertTrue(run("listgenerative").contains("artwork"));
    }

    @Test
    void liststylesPrintsTheStyleListOfTheServer() throws Exception {
        DesktopApp.styleManager = new StyleManager();
        assertTrue(run("liststyles").contains("Mosaic"));
    }

    @Test
    void generateSavesTheImageOfTheGenerator() throws Exception {
        // Output paths are taken relative to the working folder: leading slashes are stripped.
        File output = new File("target/generated/art.png");
        assertTrue(run("generate", "-name", "artwork", "-output", output.getPath()).contains("Finished!"));
        assertNotNull(ImageIO.read(output));

        File unknown = new File("target/generated/none.png");
        String printed = run("generate", "-name", "nothing", "-output", unknown.getPath());
        assertTrue(printed.contains("no generator available") && printed.contains("artwork"));
        assertFalse(unknown.exists());
    }

    @Test
    void generateReportsAnImageItCouldNotSave() throws Exception {
        // JPEG has no writer for an image with an alpha channel.
        File source = TestSupport.writeImage("generated.png", new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
        GenerateCommand.generators.put("transparent", source.toURI() + "?");
        try {
            String printed = run("generate", "-name", "transparent", "-output", "target/generated/transparent.jpg");
            assertTrue(printed.contains("Could not save image!") && !printed.contains("Finished!"), printed);
        } finally {
            GenerateCommand.generators.remove("transparent");
        }
    }

    @Test
    void renderCommandsAndLicenseKeysStopAtTheLicenseCheck() throws Exception {
        File output = new File(DesktopApp.APP_DIR, "gate.png");
        String printed = run("vincent", "-input", "in.png", "-output", output.getPath(), "-stylename", "s.png", "-styleweight", "50");
        assertTrue(printed.contains("not yet registered") && printed.contains("-add"));
        assertFalse(output.exists());

        assertTrue(run("license", "-add", "ABCD-EFGH").contains("failed to register"));
        assertEquals(null, DesktopApp.settings.d);
    }
}
