/*
 * Declares the activate subcommand, whose required -add option stores the given product key in a
 * static field that can be read without an instance.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Activate your Canvas Studio copy. Only has to be done once.")
public class ActivateCommand {

    @Parameter(names = "-add", description = "provide your product key as value.", required = true)
    public static String productKey;


}
