/*
 * Runs one background job behind a small dialog that other threads report progress to. After
 * construction every node change goes through runOnFx, while the closed flag and the latch are set
 * directly so a worker can end a wait without the FX thread. If close runs before the FX part of
 * show, no window is built, though the task thread still starts. waitAndBlock pairs with close:
 * the latch releases waiting workers, and exiting the nested loop releases the FX thread.
 */
package com.welleria.desktopapp.gui.components;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

/**
 * Small progress window with a bar, an optional preview image and a Stop button. show() opens it
 * and runs the task on a new thread; the task (or the stop handler) closes it. The bar is
 * indeterminate until setNumTicks is called with a positive count. Except for the constructor's
 * owner stage, every method may be called from any thread.
 */
public class ProgressView {

    /**
     * Shared width of the bar and the preview so the two line up; the preview keeps its aspect
     * ratio, e.g. a 640x480 image shows at 320x240.
     */
    private static final double PREVIEW_WIDTH = 320;

    private final Stage owner;
    private final String title;
    private final boolean stoppable;
    private final Runnable task;

    private final ProgressBar bar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
    private final ImageView preview = new ImageView();
    private final Button stop = new Button(Messages.get("cancel"));
    /**
     * Counted down only by close; with a count of one, any later close leaves it at zero.
     */
    private final CountDownLatch closedLatch = new CountDownLatch(1);

    private Stage stage;
    /**
     * Volatile since close may set it from the task thread while show's FX runnable and
     * waitAndBlock read it.
     */
    private volatile boolean closed = false;
    /** FX thread only: true while waitAndBlock runs a nested event loop. */
    private boolean blocking = false;

    /**
     * Guarded by this object's monitor through the synchronized methods; zero means no count is
     * set.
     */
    private int numTicks = 0;
    private int ticks = 0;

    public ProgressView(Stage owner, String title, boolean stoppable, Runnable task, Runnable onStop) {
        this.owner = owner;
        this.title = title;
        this.stoppable = stoppable;
        this.task = task;

        bar.setPrefWidth(PREVIEW_WIDTH);
        preview.setPreserveRatio(true);
        preview.setFitWidth(PREVIEW_WIDTH);
        preview.setVisible(false);
        preview.setManaged(false);

        stop.setVisible(stoppable);
        stop.setManaged(stoppable);
        stop.setOnAction(e -> {
            // Disabled before the thread starts, so a second click or a later close request cannot
            // start onStop again.
            stop.setDisable(true);
            // The handler may wait for the work to end, so it must not hold the FX thread.
            new Thread(onStop).start();
        });
    }

    public Button getStop() {
        return stop;
    }

    /**
     * Shows the window on the FX thread and starts the task on a new thread.
     */
    public void show() {
        runOnFx(() -> {
            // close already ran, e.g. the task ended before this runnable got its turn; no window
            // is built, though the task thread below has still started.
            if (closed) {
                return;
            }
            VBox root = new VBox(10, new Label(title), bar, preview, stop);
            root.setAlignment(Pos.CENTER);
            root.setPadding(new Insets(15, 20, 15, 20));
            Scene scene = new Scene(root);
            scene.getStylesheets().add("style.css");

            stage = new Stage();
            stage.initStyle(StageStyle.UTILITY);
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            if (MainWindow.appIcon != null) {
                stage.getIcons().add(MainWindow.appIcon);
            }
            stage.setTitle(title);
            stage.setResizable(false);
            stage.setScene(scene);
            // The window closes when the work ends; its close button acts as Stop.
            stage.setOnCloseRequest(e -> {
                // Consumed so the window never closes on its own; only close() removes it.
                e.consume();
                // A non-stoppable view ignores the close button; a stoppable one routes it through
                // the Stop handler, once.
                if (stoppable && !stop.isDisabled()) {
                    stop.fire();
                }
            });
            stage.show();
        });
        // Since runLater runs in order, FX work the task queues lands after the window exists;
        // called on the FX thread, the window is already built.
        new Thread(task).start();
    }

    /**
     * Closes the window and releases waitAndBlock. Idempotent.
     */
    public void close() {
        // Set before the FX part so a waiting worker is released and a pending show runnable skips
        // the window, even while the FX queue is busy.
        closed = true;
        closedLatch.countDown();
        runOnFx(() -> {
            if (stage != null) {
                stage.close();
            }
            // True only when waitAndBlock entered the loop keyed by this object; resetting it
            // keeps a second close from exiting a loop that is not running, which would throw
            // IllegalArgumentException.
            if (blocking) {
                blocking = false;
                Platform.exitNestedEventLoop(this, null);
            }
        });
    }

    /**
     * Returns once the view is closed. On the FX thread the events keep running meanwhile in a
     * nested event loop.
     */
    public void waitAndBlock() {
        if (Platform.isFxApplicationThread()) {
            // This check and close's FX part both run on the FX thread, so a close queued later
            // always finds blocking set and ends the loop.
            if (!closed) {
                blocking = true;
                Platform.enterNestedEventLoop(this);
            }
        } else {
            try {
                // An interrupt returns early with the flag restored, even though the view may
                // still be open.
                closedLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A positive count makes the bar determinate and starts it at zero.
     */
    public synchronized void setNumTicks(int numTicks) {
        // A zero or negative count is ignored, keeping any earlier count and the current bar.
        if (numTicks <= 0) {
            return;
        }
        this.numTicks = numTicks;
        this.ticks = 0;
        runOnFx(() -> bar.setProgress(0));
    }

    public synchronized boolean ticksSet() {
        return numTicks > 0;
    }

    /**
     * Advances the bar by one of the ticks set. Without a tick count it stays indeterminate.
     */
    public synchronized void tick() {
        if (numTicks <= 0) {
            return;
        }
        ticks++;
        // Capped at full: with numTicks 4, one tick gives 0.25, four give 1.0 and a fifth stays at
        // 1.0.
        double progress = Math.min(1.0, (double) ticks / numTicks);
        // Copied into a local so the queued update shows this tick's value.
        runOnFx(() -> bar.setProgress(progress));
    }

    /**
     * Advances the bar and shows the preview image.
     */
    public void tick(Image image) {
        tick();
        runOnFx(() -> {
            preview.setImage(image);
            // Only the first image reveals the preview and resizes the window; later ones replace
            // it in place.
            if (!preview.isVisible()) {
                preview.setVisible(true);
                preview.setManaged(true);
                if (stage != null) {
                    stage.sizeToScene();
                }
            }
        });
    }

    private static void runOnFx(Runnable r) {
        // Inline on the FX thread so the work keeps its order with the caller's; otherwise queued.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
