/*
 * Adds two optimisation options to the ones it inherits from RenderImageCommand.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

/**
 * The vincent command's options plus the content weight and the number of steps. The static
 * option fields are shared with it, which is safe because one run parses one command.
 */
@Parameters(commandDescription = "Render a file using the Artistic AI.")
public class ArtisticCommand extends RenderImageCommand {

    /**
     * The default of 5 applies when the option is absent, and no range check happens here.
     */
    @Parameter(names = "-contentweight", required = false,
            description = "the content weight applied by this AI")
    public static float contentWeight = 5f;

    /**
     * Defaults to 300. As a static field it keeps the last parsed value for the rest of the run.
     */
    @Parameter(names = "-epochs", required = false,
            description = "number of optimisation steps")
    public static int epochs = 300;
}
