/*
 * Building an instance is the whole action: the constructor queues a localized alert whose label
 * is wrapped to fit, and the object keeps no state.
 */
package com.welleria.desktopapp.gui.components;

import javafx.application.Platform;

import com.welleria.desktopapp.util.Messages;

/**
 * Tells the user that a file or address could not be opened as an image or video. May be created
 * on any thread; the alert is shown on the FX thread.
 */
public class ErrorDialog {
    public ErrorDialog() {
        Platform.runLater(() -> new AlertDialog(Messages.get("io_not_opened_title"),
                ComponentFactory.wrap(ComponentFactory.createLabel(Messages.get("io_not_opened")))));
    }
}
