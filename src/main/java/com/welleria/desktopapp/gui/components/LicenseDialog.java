/*
 * Building a LicenseDialog creates and shows a window-modal license key dialog owned by the main
 * window. Typed text is forced to upper case, and releasing any key hides the error label. OK
 * validates the trimmed key through DesktopApp.licenseManager and then checks isLicenseActive.
 * When the license is active it hides the main window's license menu and watermark button, stores
 * and saves the key, refreshes the style list and closes; otherwise the validator's string is
 * shown as the error. When a license is already active at start, the saved key is prefilled and
 * the buy and free-trial controls are hidden.
 */
package com.welleria.desktopapp.gui.components;

import com.welleria.desktopapp.DesktopApp;

import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

public class LicenseDialog {
    public LicenseDialog() {
        Stage stage = new Stage();


        HBox keyWrapper = new HBox(10);

        HBox keyRowBox = new HBox(10);

        Label enterYourLicense = new Label(Messages.get("license_enter_key"));

        TextField keyField = new TextField();
        keyField.setPrefWidth(250);

        // convert the license to upper case
        TextFormatter<String> keyFieldFormatter = new TextFormatter<>(change -> {
            // Locale.ROOT keeps the mapping the same under every system locale, for example
            // avoiding the Turkish dotted capital I; pasted text passes through here as well.
            change.setText(change.getText().toUpperCase(Locale.ROOT));
            return change;
        });
        keyField.setTextFormatter(keyFieldFormatter);
        Button okButton = new Button(Messages.get("ok"));
        Label keyError = new Label(Messages.get("license_invalid_key"));

        Label getNewLicense = new Label(Messages.get("license_get"));
        Button buyNewLicense = new Button(Messages.get("license_buy"));

        // Hidden but still managed, so its space is reserved and showing it later does not shift
        // the layout.
        keyError.setVisible(false);

        // Any key release hides the error, including keys that do not change the text.
        keyField.setOnKeyReleased(e -> keyError.setVisible(false));

        HBox.setHgrow(keyField, Priority.ALWAYS);
        // buttons pane


        Pane spaceFillerPane = new Pane();
        HBox.setHgrow(spaceFillerPane, Priority.ALWAYS);

        buyNewLicense.setPrefWidth(100);
        okButton.setPrefWidth(75);

        keyWrapper.getChildren().addAll(keyField, okButton, buyNewLicense);
        VBox bigWrapper = new VBox(15);
        bigWrapper.getChildren().addAll(enterYourLicense, keyWrapper, keyError);

        Label createNew = new Label(Messages.get("license_try_free"));
        Button createNewBtn = new Button(Messages.get("license_free_button"));

        HBox freeTrialLine = new HBox(spaceFillerPane, createNewBtn);
        createNewBtn.setPrefWidth(125);


        VBox middleWrapper = new VBox(30);
        middleWrapper.getChildren().addAll(new Separator(), createNew, freeTrialLine);

        VBox bigContainer = new VBox(15);
        bigContainer.getChildren().addAll(bigWrapper, middleWrapper);
        bigContainer.setPadding(new Insets(20, 20, 20, 20));


        Pane wrapper = new Pane();

        wrapper.getChildren().addAll(bigContainer);

        wrapper.setId("keyregistration");

        Scene scene = new Scene(wrapper);
        scene.getStylesheets().add("style.css");

        // if the license is already saved, just prefill the box
        if (DesktopApp.licenseManager.isLicenseActive()) {
            keyField.setText(DesktopApp.settings.KEY);
            buyNewLicense.setVisible(false);
            middleWrapper.setVisible(false);
            // Unmanaged as well as invisible, so the free-trial block gives up its space and the
            // dialog shrinks.
            middleWrapper.setManaged(false);
        }

        okButton.setOnAction(e -> {
            String enteredKey = keyField.getText().trim();
            String result = DesktopApp.licenseManager.validateLicense(enteredKey);

            // Success is decided by isLicenseActive after validateLicense. The returned string is only used
            // as the error text.
            if (DesktopApp.licenseManager.isLicenseActive()) {
                // found a valid key, activate everything
                DesktopApp.mainWindow.licenseMenu.setVisible(false);
                DesktopApp.mainWindow.removeWatermarkButton.setVisible(false);
                DesktopApp.mainWindow.removeWatermarkButton.setManaged(false);

                // Stored before saveSettings so the saved settings include the new key.
                DesktopApp.settings.KEY = enteredKey;

                // track successful registration
                DesktopApp.trackingClient.trackEvent("Main Window", "app", "successful_registered");

                DesktopApp.saveSettings();
                DesktopApp.mainWindow.refreshStyleList();
                stage.close();

            } else {
                // license invalid
                keyError.setText(result);
                keyError.setVisible(true);
            }


        });

        buyNewLicense.setOnAction(e -> {
            // open webbrowser with the buy page

                DesktopApp.mainWindow.getHostServices().showDocument("https://shop.example/subscription/fastaccess?utm_source=software&utm_medium=button&utm_campaign=freesoftware%20ad");
        });

        createNewBtn.setOnAction(e -> {
            // The free-trial button only closes the dialog; no license state changes.
            stage.close();
        });

        // Owner, modality, icon, title and scene are set on a later pass of the JavaFX application
        // thread, so the constructor returns before the dialog appears; owner and modality have to
        // be set before show.
        Platform.runLater(() -> {

            stage.initOwner(DesktopApp.mainWindow.getStage());

            stage.initModality(Modality.WINDOW_MODAL);
            stage.getIcons().add(MainWindow.appIcon);
            stage.setTitle(Messages.get("license_welcome") + " " + Messages.get("title") + "!");
            stage.setScene(scene);


            stage.show();
        });
    }
}
