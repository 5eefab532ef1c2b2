/*
 * Declares the render-video subcommand: required input, output and a single style name, plus
 * optional chunk size and intensity, all parsed into static fields. Positional words go into the
 * files list.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.util.ArrayList;
import java.util.List;

@Parameters(commandDescription = "Render a file using the ArtFilter AI.")
public class RenderVideoCommand {

    @Parameter
    private List<String> files = new ArrayList<>();

    @Parameter(names = "-input", required = true,
            description = "Declare path to video to be rendered")
    public static String input;

    @Parameter(names = "-output", required = true,
            description = "Declare path where rendered video should be saved")
    public static String output;

    @Parameter(names = "-stylename", required = true,
            description = "specify the artfilter to be used")
    public static String styleName;

    @Parameter(names = "-chunksize", required = false,
            description = "set the chunksize between 128 and 2048")
    public static int chunkSize;

    @Parameter(names = "-intensity", required = false,
            description = "set the intensity of the ArtFilter from 0 to 100")
    public static int intensity = -1;


}
