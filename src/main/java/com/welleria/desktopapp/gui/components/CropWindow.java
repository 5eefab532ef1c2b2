/*
 * Shows an image in a utility window so the user can mark a region and crop the main image to it.
 * The image view sits in a Group inside a scroll pane, and a CropSelection is attached to that
 * same group. The Cut menu item, the bottom button and the Enter key all call cutImage. cutImage
 * passes the selection to DesktopApp.renderer as a crop, records the event and closes the window.
 * Callers use showScaled rather than show, because the image view is only fitted to the scene
 * after the window is shown.
 */
package com.welleria.desktopapp.gui.components;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welleria.desktopapp.gui.MainWindow;

public class CropWindow extends Stage {
    public static final Logger logger = LoggerFactory.getLogger(CropWindow.class);

    private Image image;
    private CropSelection selection;

    ImageView imageView;

    public CropWindow(Image image) {
        this.image = image;
        setTitle(Messages.get("crop_title"));
        initStyle(StageStyle.UTILITY);
        BorderPane root = new BorderPane();

        ScrollPane container = new ScrollPane();
        Group group = new Group();


        imageView = new ImageView(image);
        imageView.setCursor(Cursor.CROSSHAIR);

        group.getChildren().add(imageView);
        container.setContent(group);

        root.setCenter(container);

        // CropSelection receives this window and the group that holds the image view; cutImage
        // later reads its bounds.
        selection = new CropSelection(this, group);

        // context menu
        ContextMenu contextMenu = new ContextMenu();
        MenuItem cutItem = new MenuItem(Messages.get("cut"));
        cutItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                cutImage();
            }
        });
        contextMenu.getItems().add(cutItem);


        // show context menu on right mouse click
        group.setOnMousePressed(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent e) {
                // Only a press while the secondary button is down opens the menu, so left-button
                // presses on the group do nothing here.
                if (e.isSecondaryButtonDown()) {
                    contextMenu.show(group, e.getScreenX(), e.getScreenY());
                }
            }
        });

        double imageHeight = this.image.getHeight();
        double imageWidth = this.image.getWidth();

        double maxHeight = 766;
        double maxWidth = 1022;

        double height = maxHeight;
        double width = maxWidth;
        // The smaller factor fits the image into a 1022 by 766 box. Example: a 2000x1000 image gives
        // heightScale 0.766 and widthScale 0.511, so the window is 1022 wide and 511 high. Smaller
        // images are scaled up.
        double  heightScale = maxHeight/imageHeight;
        double  widthScale = maxWidth/imageWidth;
        if(heightScale<widthScale){
            height=maxHeight;
            width=imageWidth*heightScale;
        }else{
            height=imageHeight*widthScale;
            width=maxWidth;
        }





        Button cropButton = new Button((Messages.get("crop_cut")));

        cropButton.setOnAction(e -> {
            cutImage();
        });
        root.setBottom(cropButton);

        cropButton.setPrefHeight(30);
        cropButton.setMinHeight(30);
        cropButton.setMaxHeight(30);
        // A very large preferred width makes the button stretch across the whole bottom edge of
        // the BorderPane.
        cropButton.setPrefWidth(99999);

        // keyboard controls
        Scene scene = new Scene(root, width, height+40);
        scene.getStylesheets().add("style.css");
        scene.setOnKeyPressed(e -> {
            if(e.getCode() == KeyCode.ENTER) {
                cutImage();
            }
            // Every key press is consumed here, not only Enter.
            e.consume();
        });
        setScene(scene);
        getIcons().add(MainWindow.appIcon);

    }

    // shows the window and fits the image view to the scene
    public void showScaled() {
        super.show();

        imageView.setPreserveRatio(true);
        // The scene is the fitted size plus 40 in height; subtracting 32 and 2 keeps the image
        // view inside the scroll pane. Example: a 2000x1000 image gives a 1022x551 scene and fit
        // bounds of 1020x519, and with the ratio kept the view is 1020x510.
        imageView.setFitHeight(getScene().getHeight()-32);
        imageView.setFitWidth(getScene().getWidth()-2);
    }

    // crop image in main window
    final void cutImage() {
        Bounds selectionBounds = selection.getSelectionBounds();
        // Displayed width over pixel width; in the 2000-pixel example shown 1020 wide this is
        // 0.51, and it is passed to the renderer together with the selection bounds.
        double ratio = imageView.getBoundsInParent().getWidth()/imageView.getImage().getWidth();
        DesktopApp.renderer.crop(selectionBounds, ratio);
        DesktopApp.trackingClient.trackEvent("Cut Image", "image", "image_cut");
        close();
    }

}
