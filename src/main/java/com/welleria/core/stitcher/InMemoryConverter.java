/*
 * Keeps tiles as native Mats. fromMat and toMat pass the object through unchanged, so ImageTiler
 * does not close those tiles, while the BufferedImage methods copy raw bytes in either direction.
 */
package com.welleria.core.stitcher;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.bytedeco.javacpp.opencv_core.Mat;

public class InMemoryConverter implements MatConverter {

    public Mat asMat(Mat mat) {
        return mat;
    }

    @Override
    public BufferedImage toBufferedImage(Object actual) {
        Mat mat = (Mat) actual;
        BufferedImage bufferedImage = new BufferedImage(mat.cols(), mat.rows(), BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        // The Mat must be continuous 8-bit three-channel data, rows times cols times three bytes,
        // to fill the BGR buffer.
        mat.data().get(pixels);
        return bufferedImage;
    }

    public Mat matFromImage(BufferedImage bufferedImage) {
        return ImageTiler.imageToMat(bufferedImage);
    }

    @Override
    public Mat toMat(Object actual) {
        return (Mat) actual;
    }

    @Override
    public Object fromBufferedImage(BufferedImage bufferedImage) {
        return matFromImage(bufferedImage);
    }

    @Override
    public Object fromMat(Mat mat) {
        return asMat(mat);
    }
}
