/*
 * Static helpers that build the labels, boxes, spacers and insets used in dialog layouts, so text
 * width and spacing stay the same everywhere.
 */
package com.welleria.desktopapp.gui.components;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Small building blocks shared by the window and the dialogs.
 */
public class ComponentFactory {

    /** Width at which dialog text wraps. */
    private static final double TEXT_WIDTH = 450;

    /**
     * The class holds only static helpers, so no instances are made.
     */
    private ComponentFactory() {}

    /**
     * A label that wraps at a fixed width, so long texts do not stretch a dialog.
     */
    public static Label createLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        // Text wraps at this width instead of widening the window.
        label.setMaxWidth(TEXT_WIDTH);
        return label;
    }

    /**
     * Returns the same wrapped label as createLabel, typed as Node.
     */
    public static Node createText(String text) {
        return createLabel(text);
    }

    /**
     * One wrapped text per line, stacked.
     */
    public static Node createTextLines(String[] lines) {
        // Lines sit 8 px apart, and an empty array gives an empty box.
        VBox box = new VBox(8);
        for (String line : lines) {
            box.getChildren().add(createText(line));
        }
        return box;
    }

    /**
     * Pads content for a dialog.
     */
    public static Node wrap(Node content) {
        VBox box = new VBox(content);
        // 10 px above and below, 20 px at the sides.
        box.setPadding(new Insets(10, 20, 10, 20));
        return box;
    }

    /**
     * An empty region of the given size; -1 leaves that side free.
     */
    public static Node spacer(int width, int height) {
        Region region = new Region();
        // Setting min, pref and max to the same value fixes that side. Example: spacer(20, -1) is
        // 20 px wide and takes any height.
        if (width >= 0) {
            region.setMinWidth(width);
            region.setPrefWidth(width);
            region.setMaxWidth(width);
        }
        if (height >= 0) {
            region.setMinHeight(height);
            region.setPrefHeight(height);
            region.setMaxHeight(height);
        }
        return region;
    }

    public static VBox vbox(Node... nodes) {
        return new VBox(10, nodes);
    }

    /**
     * Insets with vertical for top and bottom and horizontal for left and right.
     */
    public static Insets insets(double vertical, double horizontal) {
        // Example: insets(5, 10) gives top 5, right 10, bottom 5 and left 10.
        return new Insets(vertical, horizontal, vertical, horizontal);
    }
}
