/*
 * Implements the generate subcommand. The -name option picks a base address from a static map. A
 * random number is appended to that address, the image there is downloaded with ImageIO, and it is
 * written to the -output path. Options are parsed into static fields, so generate() needs
 * generatorName and output filled before it runs. The list command reads the same map to print
 * names.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.welleria.desktopapp.cli.ImageRenderer;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.FileNames;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

@Parameters(commandDescription = "Let the GAN generate an image")
public class GenerateCommand {

    /**
     * Maps lowercase generator names to base addresses. Keys must be lowercase because the lookup
     * lowercases the user's input first.
     */
    public static HashMap<String, String> generators = new HashMap<>();

    static {
        generators.put("artwork", "http://generator.example/");
    }

    @Parameter
    private List<String> files = new ArrayList<>();

    @Parameter(names = "-output", required = true,
            description = "Declare path where the generated image should be saved")
    public static String output;

    @Parameter(names = "-name", required = true,
            description = "specify the GAN to be used")
    public static String generatorName;

    /**
     * An unknown name prints the available list and returns without throwing. A failed save is
     * printed and returns without "Finished!".
     */
    public static void generate() {
        // Normalizing first lets " Artwork" or "ARTWORK" match the key "artwork".
        String generator = generatorName.toLowerCase().trim();
        if (!generators.containsKey(generator)) {
            System.err.println("no generator available for \"" + generator + "\"!");
            ListGeneratorsCommand.listGenerators();
            return;
        }

        URL url = null;
        try {
            // The cast gives a value from 0 to Integer.MAX_VALUE - 1, so each request address
            // differs. For example, 0.5 gives 1073741823.
            url = new URL(generators.get(generator) + (int) (Math.random() * Integer.MAX_VALUE));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        System.out.println("Generating...");
        BufferedImage result = null;

        try {
            result = ImageIO.read(url);
        } catch (IOException e) {
            throw new IllegalArgumentException("An error downloading generated Image occured.");
        }

        // ImageIO.read returns null instead of throwing when no reader fits the data, so both
        // failures end in the same exception.
        if (result == null) {
            throw new IllegalArgumentException("An error downloading generated Image occured.");
        }

        System.out.println("Downloaded generated image. Saving...");
        File outputFile = new File(ImageRenderer.stripLeadingSeparators(output));
        // Creates any missing parent folders of the absolute path so the write has a directory to
        // go into; the mkdirs result is not checked.
        outputFile.getAbsoluteFile().getParentFile().mkdirs();
        try {
            DesktopUtils.writeImage(result, FileNames.withDefaultExtension(output, "png"), outputFile);
        } catch (IOException e) {
            System.err.println("Could not save image!");
            System.err.println(e.getMessage());
            return;
        }

        System.out.println("Finished!");
    }

}
