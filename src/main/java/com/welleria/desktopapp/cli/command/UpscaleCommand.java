/*
 * Declares the upscale subcommand, with required -input and -output paths stored in static fields;
 * the class itself does no upscaling.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Intelligently upscale an image by factor 4.")
public class UpscaleCommand {

    @Parameter(names = "-input", required = true,
            description = "Declare path to image to be upscaled")
    public static String input;

    @Parameter(names = "-output", required = true,
            description = "Declare path where upscaled image should be saved")
    public static String output;


}
