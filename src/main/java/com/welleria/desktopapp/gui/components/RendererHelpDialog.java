/*
 * Builds a help page as a VBox and hands it to AlertDialog: either the numbered first steps with a
 * row for every renderer, or one renderer's own row. Each row's name, texts and icon come from key
 * and icon, which map the renderer types to the same key parts; any other type falls to the fast
 * entries.
 */
package com.welleria.desktopapp.gui.components;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;

/**
 * Help pages: one per renderer, and a first-steps page with an overview of all renderers.
 */
public class RendererHelpDialog {

    /**
     * Order of the rows on the first-steps page.
     */
    private static final RenderType[] RENDERERS = {
            RenderType.artstyleAI, RenderType.abstractAI, RenderType.vincentAI, RenderType.artisticAI};

    /**
     * Shows the page for type, or the first-steps page, which holds the art filter's row, when type
     * is null or the art filter. FX thread only.
     */
    public void show(Stage owner, RenderType type) {
        VBox page = new VBox(15);
        String title;
        if (type == null || type == RenderType.artstyleAI) {
            title = Messages.get("help_first_steps");
            VBox steps = new VBox(5);
            // Reads help_step_1 to help_step_4 and numbers them, e.g. "1. " before the first.
            for (int i = 1; i <= 4; i++) {
                steps.getChildren().add(ComponentFactory.createLabel(i + ". " + Messages.get("help_step_" + i)));
            }
            page.getChildren().addAll(steps, new Label(Messages.get("help_overview")));
            for (RenderType renderer : RENDERERS) {
                page.getChildren().add(rendererRow(renderer, Messages.get(tooltipKey(renderer))));
            }
        } else {
            // For vincentAI the title is help_to's text plus the name, and the text is
            // tooltip_universal's text, a blank line, then help_universal's text.
            title = Messages.get("help_to") + " " + name(type);
            page.getChildren().add(rendererRow(type,
                    Messages.get(tooltipKey(type)) + "\n\n" + Messages.get("help_" + key(type))));
        }
        new AlertDialog(owner, title, ComponentFactory.wrap(page));
    }

    /** The renderer's icon beside its name and a text. */
    private static Node rendererRow(RenderType type, String text) {
        Label name = new Label(name(type));
        name.setStyle("-fx-font-weight: bold;");
        HBox row = new HBox(15, new ImageView(icon(type)), new VBox(5, name, ComponentFactory.createLabel(text)));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static String name(RenderType type) {
        // E.g. abstractAI gives renderer_adain's text, a space, then renderer_ai's text.
        return Messages.get("renderer_" + key(type)) + " " + Messages.get("renderer_ai");
    }

    private static String tooltipKey(RenderType type) {
        // The fast renderer's tooltip key carries a 1.
        return type == RenderType.artstyleAI ? "tooltip_fast1" : "tooltip_" + key(type);
    }

    /** The key part that the renderer bar uses for each renderer. */
    private static String key(RenderType type) {
        // artstyleAI reaches default and maps to fast, as any unlisted type would; a null type
        // would throw here, which show avoids by sending null to the first-steps page.
        switch (type) {
            case abstractAI:
                return "adain";
            case vincentAI:
                return "universal";
            case artisticAI:
                return "artistic";
            default:
                return "fast";
        }
    }

    /**
     * Follows the same mapping as key, so each row's icon matches its name.
     */
    private static Image icon(RenderType type) {
        switch (type) {
            case abstractAI:
                return MainWindow.adainIcon;
            case vincentAI:
                return MainWindow.universalIcon;
            case artisticAI:
                return MainWindow.artisticIcon;
            default:
                return MainWindow.fastIcon;
        }
    }
}
