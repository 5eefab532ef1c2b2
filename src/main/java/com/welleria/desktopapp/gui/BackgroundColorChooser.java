/*
 * Gives a worker thread a blocking choice that is made on the JavaFX thread. showDialog queues the
 * window's construction with Platform.runLater and waits on a latch. Each button records a color
 * and closes the window, and closing releases the latch. getChosenColor is read afterwards.
 */
package com.welleria.desktopapp.gui;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.Messages;

/**
 * Asks which background a cut-out gets: transparent, white or black. showDialog is called from a
 * worker thread and blocks it until the user has chosen.
 */
public class BackgroundColorChooser {

    public enum color { transparent, white, black }

    /**
     * Upper limit in pixels for each side of the preview's fit box.
     */
    private static final double PREVIEW_SIZE = 400;

    private final BufferedImage cutout;
    /** Closing the window without a choice keeps transparent. */
    private volatile color chosenColor = color.transparent;

    public BackgroundColorChooser(BufferedImage cutout) {
        this.cutout = cutout;
    }

    /**
     * Builds and shows the dialog on the FX thread and waits until it is closed. Must not be
     * called on the FX thread.
     */
    public void showDialog() {
        CountDownLatch closed = new CountDownLatch(1);
        // Stages and scenes must be created on the FX thread, so the work is handed over to it.
        Platform.runLater(() -> {
            Stage stage = new Stage();

            ImageView preview = new ImageView(SwingFXUtils.toFXImage(cutout, null));
            preview.setPreserveRatio(true);
            // The min keeps small cut-outs from being enlarged. With the ratio preserved the
            // tighter side wins, so 1200x600 shows as 400x200.
            preview.setFitWidth(Math.min(PREVIEW_SIZE, cutout.getWidth()));
            preview.setFitHeight(Math.min(PREVIEW_SIZE, cutout.getHeight()));

            HBox buttons = new HBox(10,
                    choiceButton(stage, Messages.get("background_transparent"), color.transparent),
                    choiceButton(stage, Messages.get("background_white"), color.white),
                    choiceButton(stage, Messages.get("background_black"), color.black));
            buttons.setAlignment(Pos.CENTER);

            VBox root = new VBox(15, new Label(Messages.get("background_choose")), preview, buttons);
            root.setAlignment(Pos.CENTER);
            root.setPadding(new Insets(20, 20, 20, 20));

            Scene scene = new Scene(root);
            scene.getStylesheets().add("style.css");
            stage.setScene(scene);
            stage.setTitle(Messages.get("background_title"));
            stage.setResizable(false);
            if (DesktopApp.mainWindow != null && DesktopApp.mainWindow.getStage() != null) {
                stage.initOwner(DesktopApp.mainWindow.getStage());
            }
            // While the dialog is open, input to the owner window is blocked; other windows stay
            // usable.
            stage.initModality(Modality.WINDOW_MODAL);
            if (MainWindow.appIcon != null) {
                stage.getIcons().add(MainWindow.appIcon);
            }
            // Covers both a choice and the window's close button.
            stage.setOnHidden(e -> closed.countDown());
            // show returns at once rather than waiting, so the FX thread stays free and the worker
            // does the waiting on the latch.
            stage.show();
        });

        try {
            // If this wait ran on the FX thread, the queued window could never be built and the
            // latch would never open.
            closed.await();
        } catch (InterruptedException e) {
            // On interrupt the method returns early, leaving chosenColor at whatever it holds, and
            // restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Read after showDialog returns. The field is volatile, so the write made on the FX thread is
     * visible here.
     */
    public color getChosenColor() {
        return chosenColor;
    }

    private Button choiceButton(Stage stage, String text, color value) {
        Button button = new Button(text);
        button.setPrefWidth(100);
        button.setOnAction(e -> {
            // Set before close, because closing fires onHidden and releases the waiting thread,
            // which must already see this value.
            chosenColor = value;
            stage.close();
        });
        return button;
    }
}
