/*
 * Declares the remove-background subcommand, with required -input and -output paths held in static
 * fields; this class does no processing itself.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Detect the Background of the image and remove it.")
public class RemoveBackgroundCommand {

    @Parameter(names = "-input", required = true,
            description = "Declare path to image to get the background removed")
    public static String input;

    @Parameter(names = "-output", required = true,
            description = "Declare path where edited image should be saved")
    public static String output;


}
