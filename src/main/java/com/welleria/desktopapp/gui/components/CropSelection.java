/*
 * Keeps one dashed rectangle in the group over the crop window's image and reshapes it from mouse
 * events. A press resets it to zero size at the anchor. A drag stretches it within the image
 * view's width and height. getSelectionBounds later turns the rectangle into the image view's own
 * coordinates, or falls back to the whole view.
 */
package com.welleria.desktopapp.gui.components;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Rubber-band selection over the crop window's image. A primary press sets the anchor; dragging
 * (handled by handleDrag) spans the rectangle between the anchor and the pointer.
 */
class CropSelection {

    /** Where the current selection started, in the group's coordinates. */
    static class Anchor {
        public double x;
        public double y;
    }

    /**
     * Shared between the press handler, which sets it, and handleDrag, which reads it.
     */
    final Anchor anchor = new Anchor();
    /**
     * Starts empty, so before any drag the selection is the whole view.
     */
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
        // Added to the group, so its coordinates are in the same space as the mouse events the
        // group receives.
        group.getChildren().add(selectionRect);

        group.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // The secondary button opens the crop window's context menu and keeps the selection.
            if (e.isSecondaryButtonDown()) {
                return;
            }
            // A plain click leaves a zero-size rectangle, which getSelectionBounds treats as no
            // selection.
            anchor.x = e.getX();
            anchor.y = e.getY();
            selectionRect.setX(anchor.x);
            selectionRect.setY(anchor.y);
            selectionRect.setWidth(0);
            selectionRect.setHeight(0);
        });
        group.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::handleDrag);
    }

    /**
     * Resizes the crop rectangle between the anchor and the pointer, clamped to the image view's
     * bounds.
     */
    void handleDrag(MouseEvent e) {
        // Right-button drags are ignored so opening the context menu does not reshape the selection.
        if (e.isSecondaryButtonDown()) {
            return;
        }

        // The sign of each offset decides which corner stays fixed on that axis.
        double offsetX = e.getX() - anchor.x;
        double offsetY = e.getY() - anchor.y;

        // Dragging right or down keeps the anchor as the origin. The size is capped at the space left
        // to the image edge, minus 1 px.
        if (offsetX > 0) {
            // Example: anchor.x 100, the pointer at 300 and a view width of 250 give width
            // min(200, 150) - 1 = 149.
            selectionRect.setX(anchor.x);
            selectionRect.setWidth(
                Math.min(
                    offsetX,
                    cropWindow.imageView.boundsInParentProperty().getValue().getWidth() -
                    selectionRect.getX()) - 1);
        }
        else {
            // Dragging left moves the left edge to the pointer, clamped at 0. Example: anchor.x 200 with
            // the pointer at -15 gives x 1 and width min(199, viewWidth - 1) - 1 = 198.
            selectionRect.setX(Math.max(0, e.getX()) + 1);
            selectionRect.setWidth(Math.min(anchor.x -
                selectionRect.getX(),
                cropWindow.imageView
                .boundsInParentProperty().getValue().getWidth() -
                selectionRect.getX()) - 1);
        }


        // The vertical axis follows the same rules as the horizontal one, using the view's height.
        if (offsetY > 0) {
            selectionRect.setY(anchor.y);
            selectionRect.setHeight(
                Math.min(
                    offsetY,
                    cropWindow.imageView.boundsInParentProperty().getValue().getHeight() -
                    selectionRect.getY()) - 1);
        }
        else {
            selectionRect.setY(Math.max(0, e.getY()) + 1);
            selectionRect.setHeight(Math.min(anchor.y -
                selectionRect.getY(),
                cropWindow.imageView
                .boundsInParentProperty().getValue().getHeight() -
                selectionRect.getY()) - 1);
        }
    }

    /**
     * The selection in the image view's coordinates. With no area selected, the whole view.
     */
    Bounds getSelectionBounds() {
        // Covers both the zero-size rectangle a click leaves and a drag too short to span 1 px.
        if (selectionRect.getWidth() < 1 || selectionRect.getHeight() < 1) {
            return cropWindow.imageView.getLayoutBounds();
        }
        // parentToLocal maps from the view's parent space into the view's own space, so any offset
        // or scaling of the view in its parent is taken out.
        return cropWindow.imageView.parentToLocal(new BoundingBox(selectionRect.getX(), selectionRect.getY(),
                selectionRect.getWidth(), selectionRect.getHeight()));
    }
}
