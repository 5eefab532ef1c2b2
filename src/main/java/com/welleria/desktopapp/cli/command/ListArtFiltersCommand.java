/*
 * Prints the titles of art filters fetched from the shared style manager, under a heading that
 * follows the -downloaded flag.
 */
package com.welleria.desktopapp.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.rendering.style.ArtFilter;

@Parameters(commandDescription = "Print a list of all available Artfilters")
public class ListArtFiltersCommand {

    @Parameter(names = "-downloaded", required = false,
            description = "only show already downloaded styles")
    public static boolean downloaded;

    public static void listArtFilters(){

        if(downloaded) {
            System.out.println("Downloaded Artfilters:");
        } else {
            System.out.println("Available Artfilters:");
        }

        for(ArtFilter artFilter: DesktopApp.styleManager.fetchArtFilters()){
            // With -downloaded set, filters whose updated() is false are skipped; without it every
            // fetched filter is printed.
            if(downloaded && !artFilter.updated()){
                continue;
            }
            System.out.println(artFilter.getTitle());
        }
    }

}
