/*
 * Resizes, converts and mixes AWT images, and every path ends in toBgr, which brings any input to
 * a requested size and to three-byte BGR layout. scale and resize only work out a target size and
 * then call toBgr. blend converts both inputs to the first one's size, reads their raw bytes
 * through bytes and mixes them byte by byte. TensorConverter relies on toBgr and bytes to get
 * interleaved pixel bytes in a fixed order.
 */
package com.welleria.core.imaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.welleria.core.stitcher.Stitcher;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.imgscalr.Scalr;

/**
 * Scaling and blending of images. Images made here are TYPE_3BYTE_BGR.
 */
public class ImageOps {

    /**
     * Scales both sides by factor, e.g. 0.25 turns 2048x1024 into 512x256.
     */
    public static BufferedImage scale(BufferedImage image, float factor) {
        // Rounding can reach zero for tiny images, so each side is kept at 1 px or more: a 3x1
        // image at 0.1 rounds to 0x0 and becomes 1x1.
        int width = Math.max(1, Math.round(image.getWidth() * factor));
        int height = Math.max(1, Math.round(image.getHeight() * factor));
        return toBgr(image, width, height);
    }

    /**
     * Shrinks the image so that its longer side is at most maxSide, keeping the aspect ratio.
     * An image already within that size is returned as it is.
     */
    public static BufferedImage resize(BufferedImage image, int maxSide) {
        int longer = Math.max(image.getWidth(), image.getHeight());
        if (longer <= maxSide) {
            return image;
        }
        // Example: 4000x3000 with maxSide 1000 gives factor 0.25 and 1000x750. The early return
        // above hands back the caller's own image, whatever its type.
        return scale(image, maxSide / (float) longer);
    }

    /**
     * Mixes a*(1-t) + b*t per channel: t = 0 gives a, t = 1 gives b. The result has a's size; b is
     * stretched to it when the sizes differ.
     */
    public static BufferedImage blend(BufferedImage a, BufferedImage b, float t) {
        int width = a.getWidth();
        int height = a.getHeight();
        byte[] first = bytes(toBgr(a, width, height));
        byte[] second = bytes(toBgr(b, width, height));
        byte[] mixed = new byte[first.length];
        for (int i = 0; i < mixed.length; i++) {
            // Bytes are masked to 0-255 before mixing. Example: 200 and 100 at t = 0.25 give 150 +
            // 25 = 175, and a t outside 0-1 is clamped by the next line.
            float value = (first[i] & 0xFF) * (1f - t) + (second[i] & 0xFF) * t;
            mixed[i] = (byte) Math.max(0, Math.min(255, Math.round(value)));
        }
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        result.getRaster().setDataElements(0, 0, width, height, mixed);
        return result;
    }

    public static BufferedImage matToImage(Mat mat) {
        return Stitcher.matToImage(mat);
    }

    /**
     * The image at the given size as TYPE_3BYTE_BGR; returned unchanged when it already is both.
     */
    public static BufferedImage toBgr(BufferedImage image, int width, int height) {
        // Resizing comes first so the type check below applies to the resized image.
        if (image.getWidth() != width || image.getHeight() != height) {
            image = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
        }
        if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            return image;
        }
        // The new image starts all black, so drawing a translucent source onto it blends its
        // transparent parts toward black.
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * The pixels of a TYPE_3BYTE_BGR image, row by row; its raster hands out its bands in R, G, B
     * order.
     */
    static byte[] bytes(BufferedImage bgrImage) {
        return (byte[]) bgrImage.getRaster().getDataElements(0, 0, bgrImage.getWidth(), bgrImage.getHeight(), null);
    }
}
