/*
 * Draws a watermark into the bottom-right corner of a copy of the image. When no watermark is
 * given, one is read from a system class loader resource, and a read failure returns the input
 * image unchanged. The mark is fitted to the image keeping its aspect ratio and then shrunk by
 * opacity, so opacity only sets the mark's size and never its transparency.
 */
package com.welleria.core.plugin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;

public class WatermarkPlugin implements ImagePlugin {

    private BufferedImage image;
    private BufferedImage watermark;
    private float opacity = 0.5f;

    public WatermarkPlugin(BufferedImage image) {
        this.image = image;
    }

    public WatermarkPlugin(BufferedImage image, BufferedImage watermark, float opacity) {
        this.image = image;
        this.watermark = watermark;
        this.opacity = opacity;
    }

    /**
     * Returns null for a null image and keeps the source image type for the copy.
     */
    private static BufferedImage resize(BufferedImage img, int width, int height) {
        BufferedImage newImg = null;
        if (img != null) {
            newImg = new BufferedImage(width, height, img.getType());
            Graphics2D g = newImg.createGraphics();
            g.drawImage(img, 0, 0, width, height, null);
            g.dispose();
        }

        return newImg;
    }

    @Override
    public BufferedImage process() {
        BufferedImage markImg;
        if (watermark != null) {
            markImg = watermark;
        } else {
            try {
                // requireNonNull throws NullPointerException when the resource is missing; only
                // IOException is caught here.
                markImg = ImageIO.read(Objects.requireNonNull(ClassLoader.getSystemResource("watermark_old.png")));
            } catch (IOException e) {
                e.printStackTrace();
                return image;
            }
        }

        // The output is always TYPE_3BYTE_BGR, so any alpha in the input image is dropped.
        BufferedImage wImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = wImg.createGraphics();
        g.drawImage(image, 0, 0, null);

        // Example: an 800x600 image and a 200x100 mark give scale = min(6, 4) = 4, a fitted size
        // of 800x400, and 400x200 after opacity 0.5. The mark is then drawn at (400, 400).
        double scale = Math.min((double) image.getHeight() / (double) markImg.getHeight(), (double) image.getWidth() / (double) markImg.getWidth());
        int width = (int) ((float) markImg.getWidth() * scale * opacity);
        int height = (int) ((float) markImg.getHeight() * scale * opacity);
        // Clamping to 1 keeps resize from creating a zero-sized BufferedImage, which the
        // constructor rejects.
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        markImg = resize(markImg, width, height);

        g.drawImage(markImg, image.getWidth() - width, image.getHeight() - height, null);
        g.dispose();

        return wImg;
    }
}
