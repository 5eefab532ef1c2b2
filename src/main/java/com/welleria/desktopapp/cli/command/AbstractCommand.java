package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameters;

/**
 * Takes the same options as the vincent command. The static option fields are shared with it,
 * which is safe because one run parses one command.
 */
@Parameters(commandDescription = "Render a file using the Abstract AI.")
public class AbstractCommand extends RenderImageCommand {

}
