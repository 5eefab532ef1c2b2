/*
 * Constructing a RequirementsChecker reports insufficient system resources when
 * DesktopApp.enoughResources is false. It builds one message naming only the RAM and disk minimums
 * that the available amounts fall short of, followed by the amounts on hand. It logs that message
 * as a warning and shows it in an AlertDialog over the main window on the JavaFX application
 * thread.
 */
package com.welleria.desktopapp.gui.components;

import com.welleria.desktopapp.DesktopApp;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welleria.desktopapp.util.Messages;

public class RequirementsChecker {
    public static final Logger logger = LoggerFactory.getLogger(RequirementsChecker.class);

    public RequirementsChecker() {
        if (!DesktopApp.enoughResources) {
            String errorTitle = Messages.get("min_req_not_met");
            String requiredAnd = " " + Messages.get("min_req_and");
            String youHave = Messages.get("min_req_you_have");
            String availableAnd = " " + Messages.get("and");

            String problems = Messages.get("min_req_problems");


            // Each part starts with a space so it can follow the preceding sentence text directly.
            StringBuilder minRAM = new StringBuilder(" ").append(DesktopApp.MIN_RAM_MB).append("MB ").append(Messages.get("min_req_ram"));

            StringBuilder minDISK = new StringBuilder(" ").append(DesktopApp.MIN_DISK_MB).append("MB ").append(Messages.get("min_req_disk"));

            StringBuilder availRAM = new StringBuilder(" ").append(DesktopApp.availableRamMb).append("MB ").append(Messages.get("min_req_ram"));
            StringBuilder availDISK = new StringBuilder(" ").append(DesktopApp.usableDiskMb).append("MB ").append(Messages.get("min_req_disk"));

            // If enoughResources is false while both values meet these limits, the message names no
            // requirement.
            boolean missingRAM = DesktopApp.availableRamMb < DesktopApp.MIN_RAM_MB,
                    missingDISK = DesktopApp.usableDiskMb < DesktopApp.MIN_DISK_MB;

            StringBuilder errorMessage = new StringBuilder(Messages.get("min_req_ensure"));

            // Example: with a RAM minimum of 4096, 2048 available and enough disk, the text is the
            // ensure phrase, " 4096MB" and the RAM word, a newline, the you-have phrase, " 2048MB"
            // and the RAM word, then a period, a newline and the problems text; the "and" joins
            // appear only when both are short.
            if (missingRAM) errorMessage.append(minRAM);
            if (missingDISK) {
                if (missingRAM) errorMessage.append(requiredAnd);
                errorMessage.append(minDISK);
            }

            errorMessage.append("\n").append(youHave);
            if (missingRAM) errorMessage.append(availRAM);
            if (missingDISK) {
                if (missingRAM) errorMessage.append(availableAnd);
                errorMessage.append(availDISK);
            }
            errorMessage.append(".\n");
            errorMessage.append(problems);

            String text = errorMessage.toString();

            logger.warn(text);

            // The callback is empty and no extra buttons are passed, so the alert only offers OK.
            Platform.runLater(() -> new AlertDialog(DesktopApp.mainWindow.getStage(), errorTitle, () -> {
            }, Messages.get("ok"), ComponentFactory.wrap(ComponentFactory.createTextLines(new String[]{errorTitle, text})),
                    new Button[0]));
        }
    }
}
