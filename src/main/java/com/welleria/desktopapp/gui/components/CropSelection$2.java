package com.welleria.desktopapp.gui.components;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Drag handler that resizes the crop rectangle between the anchor and the pointer, clamped to the
 * image view's bounds.
 */
class CropSelection$2
  implements EventHandler
{
  final CropSelection cropSelection;

  CropSelection$2(CropSelection paramCropSelection) {
    cropSelection = paramCropSelection;
  }
  
  public void handleDrag(MouseEvent e)
  {
    // Right-button drags are ignored so opening the context menu does not reshape the selection.
    if (e.isSecondaryButtonDown()) {
      return;
    }
    
    double offsetX = e.getX() - cropSelection.anchor.x;
    double offsetY = e.getY() - cropSelection.anchor.y;
    
    // Dragging right or down keeps the anchor as the origin. The size is capped at the space left
    // to the image edge, minus 1 px.
    if (offsetX > 0.0D) {
      cropSelection.selectionRect.setX(cropSelection.anchor.x);
      cropSelection.selectionRect.setWidth(
        Math.min(
          offsetX, 
          cropSelection.cropWindow.imageView.boundsInParentProperty().getValue().getWidth() - 
          cropSelection.selectionRect.getX()) - 1.0D);
    }
    else {
      // Dragging left moves the left edge to the pointer, clamped at 0. Example: anchor.x 200 with
      // the pointer at -15 gives x 1 and width min(199, viewWidth - 1) - 1 = 198.
      cropSelection.selectionRect.setX(Math.max(0.0D, e.getX()) + 1.0D);
      cropSelection.selectionRect.setWidth(Math.min(cropSelection.anchor.x - 
        cropSelection.selectionRect.getX(), 
        cropSelection.cropWindow.imageView
        .boundsInParentProperty().getValue().getWidth() - 
        cropSelection.selectionRect.getX()) - 1.0D);
    }
    

    if (offsetY > 0.0D) {
      cropSelection.selectionRect.setY(cropSelection.anchor.y);
      cropSelection.selectionRect.setHeight(
        Math.min(
          offsetY, 
          cropSelection.cropWindow.imageView.boundsInParentProperty().getValue().getHeight() - 
          cropSelection.selectionRect.getY()) - 1.0D);
    }
    else {
      cropSelection.selectionRect.setY(Math.max(0.0D, e.getY()) + 1.0D);
      cropSelection.selectionRect.setHeight(Math.min(cropSelection.anchor.y - 
        cropSelection.selectionRect.getY(), 
        cropSelection.cropWindow.imageView
        .boundsInParentProperty().getValue().getHeight() - 
        cropSelection.selectionRect.getY()) - 1.0D);
    }
  }
  
  @Override
  public void handle(Event e)
  {
    // The cast assumes this handler is only registered for mouse events.
    handleDrag((MouseEvent)e);
  }
}
