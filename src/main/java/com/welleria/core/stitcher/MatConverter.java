/*
 * Lets tiles be kept in a form each implementation chooses; what fromMat or fromBufferedImage
 * return is what toMat and toBufferedImage take back.
 */
package com.welleria.core.stitcher;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.bytedeco.javacpp.opencv_core.Mat;

public interface MatConverter {

    Object fromMat(Mat mat);

    BufferedImage toBufferedImage(Object actual) throws IOException;

    Object fromBufferedImage(BufferedImage bufferedImage) throws IOException;

    Mat toMat(Object actual) throws IOException;
}
