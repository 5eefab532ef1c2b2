/*
 * Renders one Style per list cell; ListView reuses cells as it scrolls, so updateItem first clears
 * what the previous item left. The two sentinels are matched by reference and drawn with fixed
 * content, while real styles get their title at once and their thumbnail later. Thumbnails load on
 * one shared daemon thread and are set back on the FX thread only if the cell still holds that
 * style.
 */
package com.welleria.desktopapp.gui.components;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.style.ArtFilter;
import com.welleria.rendering.style.ImageStyle;
import com.welleria.rendering.style.Style;

/**
 * A cell of the style list: a thumbnail with the style's title (art filters) or file name (image
 * styles). Two sentinel entries stand for "add your own style image" and "get a random style".
 * Image styles can be removed through the context menu.
 */
public class StylePreviewCell extends ListCell<Style> {

    /**
     * Matched with ==, so another ImageStyle on a file of the same name is an ordinary style.
     */
    public static final Style ADD_SOURCE = new ImageStyle(new File("add_source"));
    public static final Style ADD_RANDOM = new ImageStyle(new File("add_random"));

    private static final double SIZE = MainWindow.ICON_SIZE;

    /** Previews may be read from disk or the net, so they load here, one at a time. */
    private static final ExecutorService PREVIEW_LOADER = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a pending load never keeps the JVM running at exit.
        Thread thread = new Thread(r, "style-previews");
        thread.setDaemon(true);
        return thread;
    });

    private final ImageView thumbnail = new ImageView();
    private final Label title = new Label();
    private final VBox box = new VBox(4, thumbnail, title);
    private final ContextMenu removeMenu = new ContextMenu();

    public StylePreviewCell(ListView<Style> list) {
        thumbnail.setFitWidth(SIZE);
        thumbnail.setFitHeight(SIZE);
        thumbnail.setPreserveRatio(true);
        title.setMaxWidth(SIZE);
        box.setAlignment(Pos.CENTER);

        MenuItem remove = new MenuItem(Messages.get("style_remove"));
        // Reads the item at click time, so it removes the style the cell shows now.
        remove.setOnAction(e -> {
            if (getItem() != null) {
                DesktopApp.styleManager.removeStyle(getItem());
            }
        });
        removeMenu.getItems().add(remove);
    }

    @Override
    protected void updateItem(Style style, boolean empty) {
        super.updateItem(style, empty);
        // Needed because cells are reused: without it an art filter could keep an image style's
        // remove menu or old thumbnail.
        setText(null);
        setContextMenu(null);
        thumbnail.setImage(null);

        if (empty || style == null) {
            setGraphic(null);
            return;
        }

        if (style == ADD_SOURCE) {
            thumbnail.setImage(MainWindow.addSourceIcon);
            title.setText("");
            setGraphic(box);
            return;
        }

        if (style == ADD_RANDOM) {
            Label random = new Label(Messages.get("style_add_random"));
            random.setWrapText(true);
            random.setAlignment(Pos.CENTER);
            random.setPrefSize(SIZE, SIZE);
            setGraphic(random);
            return;
        }

        // Anything whose type is not ArtFilter.TYPE is cast to ImageStyle, so only these two kinds
        // may appear in the list.
        if (style.getType() == ArtFilter.TYPE) {
            title.setText(((ArtFilter) style).getTitle());
        } else {
            title.setText(((ImageStyle) style).getFile().getName());
            setContextMenu(removeMenu);
        }
        setGraphic(box);

        // Every bind queues a load, even when the same style is bound again; getPreview runs off
        // the FX thread.
        PREVIEW_LOADER.execute(() -> {
            Image preview = style.getPreview();
            Platform.runLater(() -> {
                // The cell may show another style by now.
                if (getItem() == style) {
                    thumbnail.setImage(preview);
                }
            });
        });
    }
}
