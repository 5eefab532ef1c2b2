/*
 * Converts AWT images to OpenCV Mats and back, and uses that bridge for Gaussian blur, unsharp
 * sharpening and mask-driven transparency. Each operation copies its input into a Mat with toMat,
 * runs OpenCV on it, and returns to AWT through toBufferedImage, which passes the data through an
 * in-memory PNG. The masking methods blur the mask and then use its red channel as per-pixel
 * alpha. initOpenCv loads the native OpenCV library that the other methods rely on.
 */
package com.welleria.rendering.renderable.edge;

import com.welleria.desktopapp.util.DesktopUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import nu.pattern.OpenCV;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundRemover {
    private static final Logger LOG = LoggerFactory.getLogger(BackgroundRemover.class);

    private static boolean initialized = false;

    /**
     * The flag is set before the native library loads, so a second call returns at once even if
     * the first one threw.
     */
    public static void initOpenCv() {
        if (!initialized) {
            initialized = true;
            LOG.debug("initializing OpenCV...");
            OpenCV.loadShared();

            // a small blur makes sure the native code is usable right away
            BackgroundRemover.blur(new BufferedImage(10, 10, BufferedImage.TYPE_3BYTE_BGR), 0.4f);
            LOG.debug("initialized OpenCV!");
        }
    }

    /**
     * The cast throws ClassCastException unless the image is backed by a byte buffer. The bytes
     * are copied in raster order into a three-channel 8-bit Mat, so a TYPE_3BYTE_BGR image lines
     * up with OpenCV's BGR channel order.
     */
    public static Mat toMat(BufferedImage image) {
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        Mat mat = new Mat(new Size(image.getWidth(), image.getHeight()), CvType.CV_8UC3);
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * The result's image type is whatever ImageIO picks for the decoded PNG. On an IOException the
     * trace is printed and null is returned.
     */
    public static BufferedImage toBufferedImage(Mat mat) {
        BufferedImage image = null;
        try {

            MatOfByte bytemat = new MatOfByte();

            Imgcodecs.imencode(".png", mat, bytemat);

            byte[] bytes = bytemat.toArray();
            InputStream in = new ByteArrayInputStream(bytes);
            image = ImageIO.read(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    public static BufferedImage blur(BufferedImage in, float intensity) {
        Mat src = toMat(in);
        Imgproc.GaussianBlur(src, src, new Size(0, 0), intensity);
        return toBufferedImage(src);

    }

    public static BufferedImage sharpen(BufferedImage in, float intensity) {
        Mat src = toMat(in);
        Mat blurred = toMat(in);
        Imgproc.GaussianBlur(blurred, blurred, new Size(0, 0), intensity);
        // This is an unsharp mask: 1.5 times the original minus 0.5 times the blurred copy,
        // saturated to 0..255. A pixel of 100 whose blurred value is 80 becomes 150 - 40 = 110.
        Core.addWeighted(src, 1.5, blurred, -0.5, 0, src);

        return toBufferedImage(src);

    }

    public static BufferedImage blendWithMask(BufferedImage in, BufferedImage mask, float intensity) {
        Mat src = toMat(in);
        Mat maskMat = toMat(mask);

        // The mask is blurred ten times less than the image, so intensity 20 gives the mask a
        // sigma of 2 and the image a sigma of 20.
        Imgproc.GaussianBlur(maskMat, maskMat, new Size(0, 0), intensity / 10);
        Imgproc.GaussianBlur(src, src, new Size(0, 0), intensity);

        BufferedImage blurred = toBufferedImage(src);
        BufferedImage blurredMask = toBufferedImage(maskMat);

        BufferedImage maskedInput = DesktopUtils.convertImage(in, BufferedImage.TYPE_INT_ARGB);
        // the red channel of the mask becomes the alpha channel
        for (int x = 0; x < in.getWidth() && x < blurredMask.getWidth(); x++) {
            for (int y = 0; y < in.getHeight() && y < blurredMask.getHeight(); y++) {
                // The shift moves the red byte into the alpha byte: a mask pixel 0xFF804020 gives
                // alpha 0x80000000. Pixels beyond the smaller of the two images keep the alpha the
                // conversion gave them.
                int alpha = (blurredMask.getRGB(x, y) & 0x00FF0000) << 8;
                maskedInput.setRGB(x, y, alpha | (maskedInput.getRGB(x, y) & 0x00FFFFFF));
            }
        }
        // Drawing the masked original over the blurred copy keeps the image sharp where the mask
        // is bright and lets the blur show through where the mask is dark.
        Graphics2D graphics = blurred.createGraphics();
        graphics.drawImage(maskedInput,
                0,
                0,
                null);
        graphics.dispose();
        return blurred;
    }

    public static BufferedImage applyMask(BufferedImage in, BufferedImage mask) {
        Mat maskMat = toMat(mask);
        // The blur sigma scales with the mask width, so an 850-pixel-wide mask is blurred with
        // sigma 8.5.
        Imgproc.GaussianBlur(maskMat, maskMat, new Size(0, 0), mask.getWidth() / 100f);
        BufferedImage blurredMask = toBufferedImage(maskMat);

        BufferedImage maskedInput = DesktopUtils.convertImage(in, BufferedImage.TYPE_INT_ARGB);
        // the red channel of the mask becomes the alpha channel
        for (int x = 0; x < in.getWidth() && x < blurredMask.getWidth(); x++) {
            for (int y = 0; y < in.getHeight() && y < blurredMask.getHeight(); y++) {
                int alpha = (blurredMask.getRGB(x, y) & 0x00FF0000) << 8;
                maskedInput.setRGB(x, y, alpha | (maskedInput.getRGB(x, y) & 0x00FFFFFF));
            }
        }

        return maskedInput;
    }

    public static BufferedImage applyInvertedMask(BufferedImage in, BufferedImage mask) {
        Mat maskMat = toMat(mask);
        // Every byte is flipped, so white mask areas turn transparent and black ones opaque; a red
        // value of 0x20 becomes 0xDF.
        Core.bitwise_not(maskMat, maskMat);

        Imgproc.GaussianBlur(maskMat, maskMat, new Size(0, 0), mask.getWidth() / 100f);
        BufferedImage blurredMask = toBufferedImage(maskMat);

        BufferedImage maskedInput = DesktopUtils.convertImage(in, BufferedImage.TYPE_INT_ARGB);
        // the red channel of the inverted mask becomes the alpha channel
        for (int x = 0; x < in.getWidth() && x < blurredMask.getWidth(); x++) {
            for (int y = 0; y < in.getHeight() && y < blurredMask.getHeight(); y++) {
                int alpha = (blurredMask.getRGB(x, y) & 0x00FF0000) << 8;
                maskedInput.setRGB(x, y, alpha | (maskedInput.getRGB(x, y) & 0x00FFFFFF));
            }
        }

        return maskedInput;
    }

}
