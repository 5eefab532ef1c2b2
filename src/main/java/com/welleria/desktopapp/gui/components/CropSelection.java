package com.welleria.desktopapp.gui.components;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Rubber-band selection over the crop window's image. A primary press sets the anchor; dragging
 * (handled by CropSelection$2) spans the rectangle between the anchor and the pointer.
 */
class CropSelection {

    /** Where the current selection started, in the group's coordinates. */
    static class Anchor {
        public double x;
        public double y;
    }

    final Anchor anchor = new Anchor();
    final Rectangle selectionRect = new Rectangle(0, 0, 0, 0);
    final CropWindow cropWindow;

    CropSelection(CropWindow cropWindow, Group group) {
        this.cropWindow = cropWindow;

        selectionRect.setFill(Color.color(1, 1, 1, 0.2));
        selectionRect.setStroke(Color.WHITE);
        selectionRect.setStrokeWidth(1);
        selectionRect.getStrokeDashArray().addAll(5.0, 5.0);
        // The rectangle must not take the mouse events from the group.
        selectionRect.setMouseTransparent(true);
        group.getChildren().add(selectionRect);

        group.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // The secondary button opens the crop window's context menu and keeps the selection.
            if (e.isSecondaryButtonDown()) {
                return;
            }
            anchor.x = e.getX();
            anchor.y = e.getY();
            selectionRect.setX(anchor.x);
            selectionRect.setY(anchor.y);
            selectionRect.setWidth(0);
            selectionRect.setHeight(0);
        });
        group.addEventHandler(MouseEvent.MOUSE_DRAGGED, new CropSelection$2(this));
    }

    /**
     * The selection in the image view's coordinates. With no area selected, the whole view.
     */
    Bounds getSelectionBounds() {
        if (selectionRect.getWidth() < 1 || selectionRect.getHeight() < 1) {
            return cropWindow.imageView.getLayoutBounds();
        }
        return cropWindow.imageView.parentToLocal(new BoundingBox(selectionRect.getX(), selectionRect.getY(),
                selectionRect.getWidth(), selectionRect.getHeight()));
    }
}
