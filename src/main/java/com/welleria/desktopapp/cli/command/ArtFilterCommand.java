/*
 * Options of the ArtFilter command, declared as static fields that JCommander fills during
 * parsing, so they can be read without an instance.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ArtisticCommand, this class extends no other command class and declares every option
 * itself.
 */
@Parameters(commandDescription = "Render a file using the ArtFilter AI.")
public class ArtFilterCommand {

    @Parameter
    private List<String> files = new ArrayList<>();

    /**
     * A required option makes parsing fail when it is absent, so input and output are both set
     * once parsing succeeds.
     */
    @Parameter(names = "-input", required = true,
            description = "Declare path to image to be rendered")
    public static String input;

    @Parameter(names = "-output", required = true,
            description = "Declare path where rendered image should be saved")
    public static String output;

    /**
     * Each repeated -stylename adds another entry to this list.
     */
    @Parameter(names = "-stylename", required = true,
            description = "specify the artfilter to be used, by its title")
    public static List<String> styleNames;

    /**
     * Stays 0 when not given, and no range check happens here.
     */
    @Parameter(names = "-chunksize", required = false,
            description = "set the chunksize between 128 and 2048")
    public static int chunkSize;

    /**
     * Stays -1 when not given, below the described 0–100 range.
     */
    @Parameter(names = "-intensity", required = false,
            description = "set the intensity of the ArtFilter from 0 to 100")
    public static int intensity = -1;

    /**
     * Parsed as a float. It stays 0 when the option is absent, and no range is checked here.
     */
    @Parameter(names = "-bokeh", required = false,
            description = "add a bokeh blur to the image")
    public static float bokeh = 0f;

    /**
     * Null when not given.
     */
    @Parameter(names = "-extension", required = false,
            description = "define the image type for the result")
    public static String extension;

    /**
     * A boolean option takes no value: its presence alone sets it to true.
     */
    @Parameter(names = "-originalcolors", required = false,
            description = "use original colors")
    public static boolean originalColors;

    /**
     * Defaults to "original". The value is not checked against the listed choices here.
     */
    @Parameter(names = "-resolution", required = false,
            description = "final resolution: [preview, sd, hd, fullhd, ultrahd, original]")
    public static String resolution = "original";


}
