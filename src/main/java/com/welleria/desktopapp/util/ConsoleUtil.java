/*
 * setup decides once whether clearing codes are written; until it runs, clearConsole does nothing.
 */
package com.welleria.desktopapp.util;

/**
 * Console handling for the command line. Clearing uses ANSI codes, so it is done only on a
 * terminal that understands them.
 */
public class ConsoleUtil {

    private static boolean ansiTerminal = false;

    private ConsoleUtil() {}

    public static void setup() {
        String term = System.getenv("TERM");
        // No console means redirected input or output; TERM dumb marks a terminal without ANSI
        // support.
        ansiTerminal = System.console() != null && term != null && !term.equals("dumb");
    }

    public static void clearConsole() {
        if (ansiTerminal) {
            System.out.print("\033[H\033[2J");
            System.out.flush();
        }
    }
}
