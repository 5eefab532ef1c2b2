/*
 * Records UI changes as closures and replays them on demand, so a preset can be applied again
 * whenever the window's state changes. Chained presets let a later one override chosen settings
 * while its condition holds.
 */
package com.welleria.desktopapp.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * A preset of control states: a list of (control, property, value) settings that apply() sets in
 * the order they were recorded. A parent preset, applied afterwards while its condition holds,
 * overrides this one.
 */
public class ControlStateManager {

    /**
     * Replayed in insertion order. When the same control is set twice, the later entry wins.
     */
    private final List<Runnable> changes = new ArrayList<>();
    private ControlStateManager parent;
    private BooleanSupplier condition;

    /**
     * The parent is applied after this preset whenever condition returns true at apply time.
     */
    public void setParent(ControlStateManager parent, BooleanSupplier condition) {
        this.parent = parent;
        this.condition = condition;
    }

    /**
     * Each setter only records a change, and nothing on screen changes until apply runs.
     */
    public void setMenuItemDisabled(MenuItem item, boolean disabled) {
        changes.add(() -> item.setDisable(disabled));
    }

    public void setMenuItemVisible(MenuItem item, boolean visible) {
        changes.add(() -> item.setVisible(visible));
    }

    public void setNodeDisabled(Node node, boolean disabled) {
        changes.add(() -> node.setDisable(disabled));
    }

    public void setNodeVisible(Node node, boolean visible) {
        changes.add(() -> node.setVisible(visible));
    }

    public void setNodeManaged(Node node, boolean managed) {
        changes.add(() -> node.setManaged(managed));
    }

    /**
     * Sets the recorded values, then applies the parent chain. Safe from any thread: off the FX
     * thread the work is handed to it.
     */
    public void apply() {
        if (!Platform.isFxApplicationThread()) {
            // The same call is queued for the FX thread, and the return stops it from running here
            // as well.
            Platform.runLater(this::apply);
            return;
        }
        for (Runnable change : changes) {
            change.run();
        }
        // The condition is checked on every apply. Example: this preset disables a button and the
        // parent enables it; with the condition true, the button ends up enabled.
        if (parent != null && condition.getAsBoolean()) {
            parent.apply();
        }
    }
}
