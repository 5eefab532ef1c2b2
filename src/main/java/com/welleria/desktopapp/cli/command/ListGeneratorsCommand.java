/*
 * Prints every key of the generate command's static generator map in HashMap iteration order,
 * which is not sorted.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Print a list of all available generative AI's")
public class ListGeneratorsCommand {

    public static void listGenerators(){
        System.out.println("Available generative AI's:");
        for(String name: GenerateCommand.generators.keySet()){
            System.out.println(name);
        }
    }
}
