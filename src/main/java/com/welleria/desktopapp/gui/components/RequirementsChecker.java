package com.welleria.desktopapp.gui.components;

import com.welleria.desktopapp.DesktopApp;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welleria.desktopapp.util.Messages;

/**
 * On construction, if DesktopApp reports too few resources, the message is logged and an alert
 * lists only the requirements not met. Otherwise it does nothing.
 */
public class RequirementsChecker {
    public static final Logger logger = LoggerFactory.getLogger(RequirementsChecker.class);

    public RequirementsChecker() {
        if (!DesktopApp.enoughResources) {
            String errorTitle = Messages.get("min_req_not_met");
            String errorString = " " + Messages.get("min_req_and");
            String errorString2 = Messages.get("min_req_you_have");
            String errorString2_AND = " " + Messages.get("and");

            String errorString3 = Messages.get("min_req_problems");


            StringBuilder minRAM = new StringBuilder(" ").append(4096).append("MB ").append(Messages.get("min_req_ram"));

            StringBuilder minDISK = new StringBuilder(" ").append(2048).append("MB ").append(Messages.get("min_req_disk"));

            StringBuilder availRAM = new StringBuilder(" ").append(DesktopApp.availableRamMb).append("MB ").append(Messages.get("min_req_ram"));
            StringBuilder availDISK = new StringBuilder(" ").append(DesktopApp.usableDiskMb).append("MB ").append(Messages.get("min_req_disk"));

            // These limits must match the 4096 and 2048 figures in the text above. If
            // enoughResources is false while both values meet them, the message names no
            // requirement.
            boolean missingRAM = DesktopApp.availableRamMb < 4096L,
                    missingDISK = DesktopApp.usableDiskMb < 2048L;

            StringBuilder errorMessage = new StringBuilder(Messages.get("min_req_ensure"));

            // Example: 3000 MB RAM and 5000 MB disk add only the RAM parts, giving "... 4096MB
            // ram", then a new line with "... 3000MB ram.".
            if (missingRAM) errorMessage.append(minRAM);
            if (missingDISK) {
                // The joining word is added only when both parts are listed.
                if (missingRAM) errorMessage.append(errorString);
                errorMessage.append(minDISK);
            }

            errorMessage.append("\n").append(errorString2);
            if (missingRAM) errorMessage.append(availRAM);
            if (missingDISK) {
                if (missingRAM) errorMessage.append(errorString2_AND);
                errorMessage.append(availDISK);
            }
            errorMessage.append(".\n");
            errorMessage.append(errorString3);

            String text = errorMessage.toString();

            logger.warn(text);

            // The alert is shown on the FX thread. Its OK callback does nothing beyond closing.
            Platform.runLater(() -> new AlertDialog(DesktopApp.mainWindow.getStage(), errorTitle, () -> {
            }, Messages.get("ok"), ComponentFactory.wrap(ComponentFactory.createTextLines(new String[]{errorTitle, text})),
                    new Button[0]));
        }
    }
}
