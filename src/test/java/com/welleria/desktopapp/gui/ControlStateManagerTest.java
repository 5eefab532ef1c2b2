package com.welleria.desktopapp.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/**
 * The presets MainWindow builds: a state applies its own values, then its parent's while the
 * parent's condition holds, so the parent wins.
 */
class ControlStateManagerTest {

    @Test
    void theParentIsAppliedAfterTheChildOnlyWhileItsConditionHolds() throws Exception {
        TestSupport.startFx();
        MenuItem licenseItem = new MenuItem("license");
        Button cutButton = new Button("cut");
        AtomicBoolean unlicensed = new AtomicBoolean(false);

        ControlStateManager fullVersion = new ControlStateManager();
        fullVersion.setMenuItemVisible(licenseItem, true);
        ControlStateManager noImage = new ControlStateManager();
        noImage.setMenuItemVisible(licenseItem, false);
        noImage.setNodeDisabled(cutButton, true);
        noImage.setParent(fullVersion, unlicensed::get);

        noImage.apply();
        TestSupport.waitForFx();
        assertFalse(licenseItem.isVisible());
        assertTrue(cutButton.isDisabled());

        unlicensed.set(true);
        noImage.apply();
        TestSupport.waitForFx();
        assertTrue(licenseItem.isVisible(), "the parent overrides the child");
        assertTrue(cutButton.isDisabled());
    }
}
