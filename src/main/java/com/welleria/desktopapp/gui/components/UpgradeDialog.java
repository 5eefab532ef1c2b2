/*
 * Shows an upgrade offer in a window-modal dialog: a promotional image on the left and, on the
 * right, a headline, nine bulleted feature labels in two columns and an upgrade button. The
 * constructor lays everything out once in a GridPane. show wraps that grid in a new scene and
 * stage, blocks in showAndWait until the dialog closes and then returns true. The upgrade button
 * opens the purchase page in the system browser through the main window's host services and closes
 * the dialog.
 */
package com.welleria.desktopapp.gui.components;

import com.welleria.desktopapp.DesktopApp;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

public class UpgradeDialog {

    private Stage dialog;
    private GridPane grid;
    private Stage owner;
    private String title;
    private Button upgradeButton;

    public UpgradeDialog(Stage owner, String title, Image image, Image imgBullet) {
        this.owner = owner;
        this.title = title;

        // The 50-pixel padding surrounds the grid on all four sides and MID_BUFFER is the gap
        // between columns.
        int MID_BUFFER = 20;
        int TOP_PAD = 50, LEFT_PAD = 50, RIGHT_PAD = 50, BOTTOM_PAD = 50;
        grid = new GridPane();
        grid.setPadding(new Insets(TOP_PAD, LEFT_PAD, BOTTOM_PAD, RIGHT_PAD));
        grid.setHgap(MID_BUFFER);
        grid.setVgap(10);


        upgradeButton = new Button(Messages.get("buy_UPGRADE_NOW"));
        upgradeButton.prefWidth(300);
        upgradeButton.prefHeight(75);
        // The minimum size holds the button at least 300 by 75 whatever the layout offers.
        upgradeButton.setMinSize(300, 75);
        upgradeButton.setOnAction(event -> {
            DesktopApp.mainWindow.getHostServices().showDocument("https://shop.example/subscription/fastaccess?utm_source=software&utm_medium=button&utm_campaign=freesoftware%20ad");
            dialog.close();
        });

        upgradeButton.getStyleClass().add("upgrade-now-button");
        ImageView imageView = new ImageView(image);
        // Shifts the image 50 pixels down when drawn without changing its layout slot, so the rows
        // it spans are unaffected.
        imageView.setTranslateY(50);


        // buy dialog text
        Label label0 = new Label(Messages.get("buy_all_features"));
        label0.setAlignment(Pos.CENTER);
        label0.getStyleClass().add("buy-header1");

        // buy dialog text
        Label label1 = new Label(Messages.get("buy_get") + " ");
        label1.setAlignment(Pos.CENTER);
        label1.getStyleClass().add("buy-header1");

        Label label2 = new Label(Messages.get("Deep Art Effects "));
        label2.setAlignment(Pos.CENTER);
        label2.getStyleClass().add("buy-header2");

        Label label3 = new Label(Messages.get("PRO"));
        label3.setAlignment(Pos.CENTER);
        label3.getStyleClass().add("buy-header3");

        HBox labelBuyWrapper = new HBox();
        labelBuyWrapper.getChildren().addAll(label1, label2, label3);
        labelBuyWrapper.setAlignment(Pos.TOP_CENTER);

        VBox upgradeTexts = new VBox();
        upgradeTexts.getChildren().addAll(label0, labelBuyWrapper);
        upgradeTexts.setAlignment(Pos.TOP_CENTER);

        // buy dialog bullet points
        Label bullet1 = new Label(Messages.get("buy_watermark"));
        // Only this bullet appends fixed English text to the looked-up message.
        Label bullet2 = new Label(Messages.get("buy_more") + " Art Styles");
        Label bullet3 = new Label(Messages.get("buy_webcam"));
        Label bullet4 = new Label(Messages.get("buy_resize"));
        Label bullet5 = new Label(Messages.get("buy_print"));
        Label bullet6 = new Label(Messages.get("buy_video"));
        Label bullet7 = new Label(Messages.get("buy_colorize"));
        Label bullet8 = new Label(Messages.get("buy_batch"));
        Label bullet9 = new Label(Messages.get("buy_cli"));
        bullet1.getStyleClass().add("buy-argument");
        bullet2.getStyleClass().add("buy-argument");
        bullet3.getStyleClass().add("buy-argument");
        bullet4.getStyleClass().add("buy-argument");
        bullet5.getStyleClass().add("buy-argument");
        bullet6.getStyleClass().add("buy-argument");
        bullet7.getStyleClass().add("buy-argument");
        bullet8.getStyleClass().add("buy-argument");
        bullet9.getStyleClass().add("buy-argument");

        // Column widths: 380 for the image, 50 as an empty spacer, then 300 for each of the two
        // bullet columns.
        ColumnConstraints col1 = new ColumnConstraints(380);
        ColumnConstraints col2 = new ColumnConstraints(50);
        ColumnConstraints col3 = new ColumnConstraints(300);
        col3.setHalignment(HPos.CENTER);

        // Row heights by grid row: 0 is 120 for the headline, 1 is a 30-pixel gap, 2 to 6 are 50
        // for bullets, 7 is a 10-pixel gap and 8 to 9 are 50 for the button.
        RowConstraints row0 = new RowConstraints(120);
        RowConstraints row1 = new RowConstraints(50);
        RowConstraints row2 = new RowConstraints(30);
        RowConstraints row3 = new RowConstraints(10);

        // col3 is added twice, so columns 2 and 3 share one constraints object and both are 300
        // wide and centred.
        grid.getColumnConstraints().addAll(col1, col2, col3, col3);
        grid.getRowConstraints().addAll(row0, row2, row1, row1, row1, row1, row1, row3, row1, row1);


        // creating labels and attaching icons
        ImageView iconView1 = new ImageView(imgBullet);
        HBox bulletWrapper1 = new HBox(20, iconView1, bullet1);
        bulletWrapper1.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView2 = new ImageView(imgBullet);
        HBox bulletWrapper2 = new HBox(20, iconView2, bullet2);
        bulletWrapper2.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView3 = new ImageView(imgBullet);
        HBox bulletWrapper3 = new HBox(20, iconView3, bullet3);
        bulletWrapper3.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView4 = new ImageView(imgBullet);
        HBox bulletWrapper4 = new HBox(20, iconView4, bullet4);
        bulletWrapper4.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView5 = new ImageView(imgBullet);
        HBox bulletWrapper5 = new HBox(20, iconView5, bullet5);
        bulletWrapper5.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView6 = new ImageView(imgBullet);
        HBox bulletWrapper6 = new HBox(20, iconView6, bullet6);
        bulletWrapper6.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView7 = new ImageView(imgBullet);
        HBox bulletWrapper7 = new HBox(20, iconView7, bullet7);
        bulletWrapper7.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView8 = new ImageView(imgBullet);
        HBox bulletWrapper8 = new HBox(20, iconView8, bullet8);
        bulletWrapper8.setAlignment(Pos.CENTER_LEFT);
        ImageView iconView9 = new ImageView(imgBullet);
        HBox bulletWrapper9 = new HBox(20, iconView9, bullet9);
        bulletWrapper9.setAlignment(Pos.CENTER_LEFT);

        HBox wrapperBtnBox = new HBox();
        wrapperBtnBox.getChildren().addAll(upgradeButton);
        wrapperBtnBox.setAlignment(Pos.CENTER);

        // intoducing column index and row index
        grid.add(imageView, 0, 0, 1, 9);
        grid.add(upgradeTexts, 2, 0, 2, 1);
        grid.add(bulletWrapper1, 2, 2);
        grid.add(bulletWrapper2, 2, 3);
        grid.add(bulletWrapper3, 2, 4);
        grid.add(bulletWrapper4, 2, 5);
        grid.add(bulletWrapper5, 2, 6);
        grid.add(bulletWrapper6, 3, 2);
        grid.add(bulletWrapper7, 3, 3);
        grid.add(bulletWrapper8, 3, 4);
        grid.add(bulletWrapper9, 3, 5);
        grid.add(wrapperBtnBox, 2, 8, 2 ,2);

        grid.autosize();

    }

    public boolean show() {
        // Each call builds a new scene and stage around the same grid.
        Scene scene = new Scene(grid);
        scene.getStylesheets().add("style.css");

        this.dialog = new Stage();
        dialog.setTitle(title);
        dialog.setResizable(false);
        dialog.setScene(scene);
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        owner.getIcons().add(MainWindow.appIcon);

        // The close request only closes the dialog, so closing and buying both end showAndWait the
        // same way and show still returns true.
        dialog.setOnCloseRequest(event -> {
            dialog.close();
        });

        dialog.sizeToScene();
        dialog.showAndWait();

        return true;
    }
}
