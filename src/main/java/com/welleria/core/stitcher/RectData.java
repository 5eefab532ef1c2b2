package com.welleria.core.stitcher;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.opencv_core.Mat;

/**
 * Tile layout of one image. rectangles[i] is the source region of representations[i], and width
 * and height are the full image size.
 */
public class RectData implements Serializable {
    private static final long serialVersionUID = -8852077269947402250L;
    List<Rectangle> rectangles = new ArrayList<Rectangle>();
    public List<Object> representations = new ArrayList<Object>();
    int width;
    int height;

    /**
     * Frees native Mats and empties the list. Other stored forms are left to their converter.
     * rectangles are kept.
     */
    public void cleanUp() {
        for (Object representation : representations) {
            if (representation instanceof Mat mat && !mat.isNull()) {
                mat.close();
            }
        }
        representations.clear();
    }
}
