/*
 * Cuts an image into overlapping tiles and hands each one to a MatConverter. The converter's
 * result and the tile's rectangle are recorded at the same index in a RectData, along with the
 * full image size.
 */
package com.welleria.core.stitcher;

import static org.bytedeco.javacpp.opencv_core.CV_8UC3;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_core.Rect;
import org.bytedeco.javacpp.opencv_core.Scalar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits image into tiles
 */
public class ImageTiler {
    private static final Logger logger = LoggerFactory.getLogger(ImageTiler.class);

    /**
     * The raster must be byte-backed with three bytes per pixel, such as TYPE_3BYTE_BGR, because
     * the bytes are copied straight into an 8-bit three-channel Mat.
     */
    public static Mat imageToMat(BufferedImage image) {
        Mat mat = new Mat(image.getHeight(), image.getWidth(), CV_8UC3);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer())
                .getData();
        mat.data().put(data);

        return mat;
    }

    public static RectData splitIntoTiles(MatConverter converter, BufferedImage bufferedImage, int tileSize, double overlap) {
        RectData rectData = new RectData();
        Mat mat = imageToMat(bufferedImage);
        int width = mat.size().width();
        int height = mat.size().height();
        int overlapSize = 0;
        if (overlap > 0) {
            // For example tileSize 512 and overlap 0.25 give 128 shared pixels.
            overlapSize = (int) (tileSize * overlap);
        }
        logger.debug(String.format("Source width: %d, height: %d ", width, height));
        // Tiles start every tileSize - overlapSize pixels, and the x == 0 test keeps one column
        // even for narrow images; width 1000, tile 512 and overlap 128 give starts 0, 384 and 768,
        // the last clipped to 232 wide.
        for (int x = 0; x == 0 || x < width - overlapSize; x += tileSize - overlapSize) {
            for (int y = 0; y == 0 || y < height - overlapSize; y += tileSize - overlapSize) {
                int rwidth = x + tileSize > width ? width - x : tileSize;
                int rheight = y + tileSize > height ? height - y : tileSize;
                Rect roi = new Rect(x, y, rwidth, rheight);
                logger.debug(String.format("x: %d, y: %d, width: %d, height: %d ", x, y, rwidth, rheight));
                Mat image = new Mat(mat, roi);
                Mat minSizeRoi = new Mat(rwidth, rheight, mat.type(), new Scalar(0));
                // Copying detaches the tile from the source Mat, whose memory is freed after the
                // loop.
                image.copyTo(minSizeRoi);
                Object representation = converter.fromMat(minSizeRoi);
                rectData.representations.add(representation);
                // A converter that stores another form keeps no reference to the tile's Mat.
                if (representation != minSizeRoi) {
                    minSizeRoi.close();
                }
                Rectangle r = new Rectangle(x, y, rwidth, rheight);
                rectData.rectangles.add(r);

                if (!image.isNull()) {
                    image.close();
                }
            }
        }

        if (!mat.isNull()) {
            mat.close();
        }

        rectData.width = width;
        rectData.height = height;
        return rectData;
    }
}
