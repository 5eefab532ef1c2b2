/*
 * Asks for a JPEG quality from 0 to 100 in a window-modal dialog. The constructor builds the grid
 * once, and each showAndGetQuality call puts that grid into a new scene and stage, then blocks
 * until the dialog closes. The slider listener writes the quality field and OK only closes the
 * dialog. Closing through the window sets the field to -1, so the returned value tells a confirmed
 * choice from a dismissal.
 */
package com.welleria.desktopapp.gui.components;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;

import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

public class JpegQualityDialog {

    private Stage dialog;
    private GridPane grid;
    /**
     * Starts at 90 to match the slider's initial value and persists across calls, so a later call
     * returns the last stored value unless the slider moves.
     */
    private int quality = 90;
    private Stage owner;
    private String title;
    private Button okButton;

    public JpegQualityDialog(Stage owner, String title) {
        this.owner = owner;
        this.title = title;

        grid = new GridPane();
        grid.setMaxWidth(265);
        grid.setPadding(new Insets(20, 20, 20, 20));
        grid.setHgap(20);
        grid.setVgap(10);


        okButton = new Button(Messages.get("ok"));
        okButton.setPrefWidth(75);
        okButton.setOnAction(event -> {
            // OK leaves quality as it stands, unlike a close request.
            dialog.close();
        });

        Label sliderLabel = new Label(Messages.get("jpeg_quality"));
        Slider slider = new Slider();
        slider.setMin(0.0);
        slider.setMax(100.0);
        slider.setValue(90);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        // Major ticks at 0, 50 and 100 with five minor ticks between each; keyboard increments
        // move the value by 10.
        slider.setMajorTickUnit(50f);
        slider.setMinorTickCount(5);
        slider.setBlockIncrement(10f);
        slider.setMinWidth(0);

        // update variable on change
        slider.valueProperty().addListener((obs, oldval, newVal) ->
                this.quality = newVal.intValue());


        // buttons pane
        Pane spaceFillerPane = new Pane();
        // The filler takes all spare width and keeps at least 10 pixels, which pushes OK to the
        // right edge.
        HBox.setHgrow(spaceFillerPane, Priority.ALWAYS);
        spaceFillerPane.setMinSize(10, 1);
        HBox buttons = new HBox();
        buttons.getChildren().addAll(spaceFillerPane, okButton);

        // put stuff into grid
        grid.add(sliderLabel, 0, 0, 1, 1);
        grid.add(slider, 0, 1, 1, 1);
        grid.add(buttons, 0, 2, 1, 1);

        grid.autosize();

    }

    // shows the dialog and returns the selected quality, or -1 if the dialog was closed
    public int showAndGetQuality() {
        // The grid can be the root of one scene only, so the last dialog's scene lets it go.
        if (grid.getScene() != null) {
            grid.getScene().setRoot(new Pane());
        }
        Scene scene = new Scene(grid);
        scene.getStylesheets().add("style.css");

        this.dialog = new Stage();
        dialog.setTitle(title);
        dialog.setResizable(false);
        dialog.setScene(scene);
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.getIcons().add(MainWindow.appIcon);

        dialog.setOnCloseRequest(event -> {
            quality = -1;
            dialog.close();
            event.consume();
        });

        dialog.sizeToScene();
        dialog.showAndWait();

        return quality;
    }
}
