/*
 * Common view of both style kinds: a numeric type tag to tell them apart and a preview image.
 */
package com.welleria.rendering.style;

import java.io.Serializable;

import javafx.scene.image.Image;

/**
 * A style that can be rendered onto an image: an art filter (type 11) or an image style (type 10).
 */
public interface Style extends Serializable {

    int getType();

    Image getPreview();
}
