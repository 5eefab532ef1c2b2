/*
 * Transfers the luma of one image onto the colours of another using OpenCV. Both BufferedImages
 * are copied byte for byte into Mats and converted to YUV. A new three-channel image takes its Y
 * channel from colorImage and its U and V channels from image. Its values are then stretched to
 * 0..255 by min-max normalization, converted back to RGB and returned through ImageOps.matToImage.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import com.welleria.core.imaging.ImageOps;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

public class ColorTransferPlugin implements ImagePlugin {

    private BufferedImage image;
    private BufferedImage colorImage;

    public ColorTransferPlugin(BufferedImage image, BufferedImage colorImage) {
        this.image = image;
        this.colorImage = colorImage;
    }

    private static Mat mergeChannels(MatVector mergedChannels, int height, int width) {
        Mat merged = new Mat(height, width, CV_8UC3);
        merge(mergedChannels, merged);
        return merged;
    }

    private static MatVector splitChannels(Mat source) {
        MatVector channels = new MatVector(3);
        split(source, channels);
        return channels;
    }

    /**
     * Copies the raster's backing byte array straight into a CV_8UC3 Mat. The cast throws
     * ClassCastException unless the raster is backed by a DataBufferByte, and the bytes must hold
     * three per pixel in row order. The channel order of the raster is passed through unchanged.
     */
    private static Mat toMat(BufferedImage input) {

        Mat result = new Mat(input.getHeight(), input.getWidth(), CV_8UC3);
        byte[] data = ((DataBufferByte) input.getRaster().getDataBuffer()).getData();
        result.data().put(data);
        return result;
    }

    @Override
    public BufferedImage process() {
        Mat source = toMat(image);
        Mat color = toMat(colorImage);

        // Convert both images to the working color space (YUV)
        Mat sourceYuv = new Mat(image.getHeight(), image.getWidth(), CV_8UC3);
        Mat colorYuv = new Mat(colorImage.getHeight(), colorImage.getWidth(), CV_8UC3);

        cvtColor(source, sourceYuv, COLOR_RGB2YUV);
        cvtColor(color, colorYuv, COLOR_RGB2YUV);

        // Take channel 0 from the color image and channels 1 and 2 from the source image
        MatVector srcChannels = splitChannels(sourceYuv);
        MatVector colChannels = splitChannels(colorYuv);

        // OpenCV's merge requires all three planes to have the same size. mergeChannels sizes the
        // result by colorImage, so image and colorImage must share dimensions.
        MatVector mergedChannels = new MatVector(3);
        mergedChannels.put(0, colChannels.get(0));
        mergedChannels.put(1, srcChannels.get(1));
        mergedChannels.put(2, srcChannels.get(2));

        // Merge channels, normalize and convert back to RGB
        Mat mergedMat = mergeChannels(mergedChannels, colorImage.getHeight(), colorImage.getWidth());

        Mat normMat = new Mat(colorImage.getHeight(), colorImage.getWidth(), CV_8UC3);
        // The min and max are taken over the whole Mat, since no mask is given and NORM_MINMAX is
        // not applied per channel. For example, values spanning 20..220 map 20 to 0, 220 to 255
        // and 120 to about 128.
        normalize(mergedMat, normMat, 0, 255, NORM_MINMAX, -1, null);

        Mat colorCorrected = new Mat(colorImage.getHeight(), colorImage.getWidth(), CV_8UC3);
        cvtColor(normMat, colorCorrected, COLOR_YUV2RGB);

        return ImageOps.matToImage(colorCorrected);
    }
}
