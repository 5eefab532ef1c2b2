package com.welleria.desktopapp.gui.components;

import javafx.scene.image.ImageView;

/**
 * The view that shows the current image in the main window and in previews.
 */
public class ImagePane extends ImageView {
}
