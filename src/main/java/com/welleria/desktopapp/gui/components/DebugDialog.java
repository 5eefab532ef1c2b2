/*
 * Gathers the version, build kind, JVM, operating system and heap figures into one text and shows
 * it in a read-only area inside an AlertDialog.
 */
package com.welleria.desktopapp.gui.components;

import javafx.scene.control.TextArea;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.Messages;

/**
 * Shows facts that help with a bug report: program version, Java, operating system and memory.
 * The text can be selected and copied.
 */
public class DebugDialog {

    /**
     * Divisions by MB are integer divisions, so 1,572,864 bytes show as 1 MB.
     */
    private static final long MB = 1024 * 1024;

    public DebugDialog() {
        Runtime runtime = Runtime.getRuntime();
        // The memory line reads used, then currently reserved, then maximum heap, each truncated
        // to whole MB.
        String text = Messages.get("debug_version") + ": " + DesktopApp.version
                + (DesktopApp.gpuBuild ? " (GPU)" : " (CPU)") + "\n"
                + Messages.get("debug_java") + ": " + System.getProperty("java.version") + ", "
                + System.getProperty("java.vendor") + ", " + System.getProperty("java.vm.name") + "\n"
                + Messages.get("debug_os") + ": " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")\n"
                + Messages.get("debug_memory") + ": "
                + (runtime.totalMemory() - runtime.freeMemory()) / MB + " MB / "
                + runtime.totalMemory() / MB + " MB / " + runtime.maxMemory() / MB + " MB\n";

        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setPrefColumnCount(50);
        area.setPrefRowCount(5);

        // AlertDialog shows itself from its constructor, so nothing needs to be kept.
        new AlertDialog(Messages.get("info_view_debug"), ComponentFactory.wrap(area));
    }
}
