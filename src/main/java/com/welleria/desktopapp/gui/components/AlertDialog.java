/*
 * Builds and shows a non-modal message window. Every public constructor fills in defaults and
 * delegates to one private constructor. That constructor places the content above a right-aligned
 * row of buttons, picks an owner and shows the stage.
 */
package com.welleria.desktopapp.gui.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

/**
 * Message dialog with a title, some content, a main button and optional extra buttons beside it.
 * It does not block: the constructor shows it at once, and it must run on the FX thread. The main
 * button runs its action (if any) and closes the dialog; extra buttons do what their caller set.
 */
public class AlertDialog {

    private static final Insets DEFAULT_PADDING = new Insets(10, 10, 10, 10);

    /** Closes the dialog. */
    public Runnable action;

    /**
     * Several nodes are stacked in a VBox with 10 px spacing.
     */
    public AlertDialog(String title, Node... content) {
        this(null, title, null, null, new VBox(10, content), DEFAULT_PADDING);
    }

    public AlertDialog(String title, Node content, Button... extra) {
        this(null, title, null, null, content, DEFAULT_PADDING, extra);
    }

    public AlertDialog(String title, Node content, Insets padding) {
        this(null, title, null, null, content, padding);
    }

    public AlertDialog(String title, Runnable okAction, String okLabel, Node content, Button... extra) {
        this(null, title, okAction, okLabel, content, DEFAULT_PADDING, extra);
    }

    public AlertDialog(Stage owner, String title, Node content) {
        this(owner, title, null, null, content, DEFAULT_PADDING);
    }

    public AlertDialog(Stage owner, String title, Runnable okAction, String okLabel, Node content, Button... extra) {
        this(owner, title, okAction, okLabel, content, DEFAULT_PADDING, extra);
    }

    private AlertDialog(Stage owner, String title, Runnable okAction, String okLabel, Node content,
                        Insets padding, Button... extra) {
        Stage stage = new Stage();
        // Set first, so a caller holding the dialog can close it later without a button press.
        action = stage::close;

        Button okButton = new Button(okLabel != null ? okLabel : Messages.get("ok"));
        // As the default button it also fires when Enter is pressed.
        okButton.setDefaultButton(true);
        okButton.setMinWidth(75);
        // okAction runs first, and if it throws, the close below is skipped.
        okButton.setOnAction(e -> {
            if (okAction != null) {
                okAction.run();
            }
            stage.close();
        });

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // The extra buttons are added first so the main button always sits rightmost.
        buttons.getChildren().addAll(extra);
        buttons.getChildren().add(okButton);

        BorderPane root = new BorderPane();
        root.setCenter(content);
        BorderPane.setMargin(content, padding);
        root.setBottom(buttons);
        BorderPane.setMargin(buttons, new Insets(0, 10, 10, 10));

        Scene scene = new Scene(root);
        scene.getStylesheets().add("style.css");
        stage.setScene(scene);
        stage.setTitle(title);

        // Without an explicit owner, the main window's stage is used when one exists; otherwise
        // the dialog has no owner.
        if (owner == null && DesktopApp.mainWindow != null) {
            owner = DesktopApp.mainWindow.getStage();
        }
        if (owner != null) {
            stage.initOwner(owner);
        }
        if (MainWindow.appIcon != null) {
            stage.getIcons().add(MainWindow.appIcon);
        }
        // show returns at once, so the constructor does not wait for the user.
        stage.show();
    }
}
