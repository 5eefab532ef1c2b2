/*
 * Draws a repeating watermark over a copy of an image. process uses the supplied watermark or else
 * loads watermark.png from the classpath, returning the source untouched if reading throws an
 * IOException. The watermark is scaled into a square tile, and every source pixel is mapped into
 * that tile by modulo. Only pixels under a non-transparent tile pixel are rewritten; the rest keep
 * their copied colour.
 */
package com.welleria.core.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Repeats a square watermark tile across a copy of the source image. Covered pixels are blended,
 * by the watermark's alpha, with a colour made from the source pixel's own colour.
 */
public class WatermarkEffect implements ImagePlugin {

    private BufferedImage sourceImage;
    private BufferedImage watermarkImage;
    private float opacity = .5f;

    private static final int tileSize = 256;
    private static final float maxBlend = .75f;

    public WatermarkEffect(BufferedImage sourceImage) {
        this.sourceImage = sourceImage;
    }

    public WatermarkEffect(BufferedImage sourceImage, BufferedImage watermarkImage, float opacity) {
        this.sourceImage = sourceImage;
        this.watermarkImage = watermarkImage;
        this.opacity = opacity;
    }

    @Override
    public BufferedImage process() {
        BufferedImage watermark;
        if (watermarkImage != null) {
            watermark = watermarkImage;
        } else {
            try {
                watermark = ImageIO.read(getClass().getClassLoader().getResource("watermark.png"));
            } catch (IOException e) {
                e.printStackTrace();
                return sourceImage;
            }
        }

        // Copy the source image
        BufferedImage copy = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = copy.createGraphics();
        g.drawImage(sourceImage, 0, 0, null);
        g.dispose();

        // Create the tile
        int min = sourceImage.getWidth() > sourceImage.getHeight() ? sourceImage.getHeight() : sourceImage.getWidth();
        // The tile side is 256 unless the shorter image side is smaller: a 1000x600 image gets
        // 256, an 800x120 image gets 120.
        int actualSquareLength = tileSize;
        if (min < tileSize) {
            actualSquareLength = min;
        }
        BufferedImage tile = new BufferedImage(actualSquareLength, actualSquareLength, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = tile.createGraphics();
        // The watermark is stretched to the square, whatever its own aspect ratio.
        g2d.drawImage(watermark, 0, 0, actualSquareLength, actualSquareLength, null);
        g2d.dispose();


        for (int x = 0; x < sourceImage.getWidth(); x++) {
            for (int y = 0; y < sourceImage.getHeight(); y++) {

                // With a 256 tile, x = 300 maps to tx = 44, so the tile repeats across the image.
                int tx = x % tile.getWidth();
                int ty = y % tile.getHeight();

                int wm = tile.getRGB(tx, ty);
                Color wmColor = new Color(wm, true);

                float alphaNorm = wmColor.getAlpha();
                if (alphaNorm != 0) {
                    // Alpha 255 gives weight 0.75 and alpha 128 about 0.376, so the source keeps
                    // at least a quarter of its colour.
                    alphaNorm = (alphaNorm / 255) * maxBlend;

                    Color dstColor = new Color(sourceImage.getRGB(x, y));

                    float[] dstHSB = new float[3];
                    Color.RGBtoHSB(dstColor.getRed(), dstColor.getGreen(), dstColor.getBlue(), dstHSB);

                    // The mark colour comes from the source pixel: saturation takes its
                    // brightness, brightness is inverted and hue turns half a circle, so a black
                    // pixel gets white and a white pixel gets black.
                    dstHSB[1] = dstHSB[2];
                    dstHSB[2] = 1 - dstHSB[2];
                    dstHSB[0] = (float) (dstHSB[0] + 0.5);
                    int watermarkRGB = Color.HSBtoRGB(dstHSB[0], dstHSB[1],dstHSB[2]);

                    Color watermarkColor = new Color(watermarkRGB);
                    // For example a white mark over a black pixel at weight 0.75 gives 191 per
                    // channel.
                    int red = Integer.min((int) (watermarkColor.getRed() * alphaNorm + dstColor.getRed() * (1 - alphaNorm)), 255);
                    int green = Integer.min((int) (watermarkColor.getGreen() * alphaNorm + dstColor.getGreen() * (1 - alphaNorm)), 255);
                    int blue = Integer.min((int) (watermarkColor.getBlue() * alphaNorm + dstColor.getBlue() * (1 - alphaNorm)), 255);

                    Color color = new Color(red,green,blue);
                    copy.setRGB(x,y, color.getRGB());
                }
            }
        }

        return copy;
    }
}
