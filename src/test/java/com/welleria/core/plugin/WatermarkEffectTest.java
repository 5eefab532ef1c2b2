/*
 * Checks how a watermark is blended into a source image, at one covered pixel.
 */
package com.welleria.core.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class WatermarkEffectTest {

    /**
     * Black turns white in the watermark colour; an opaque watermark pixel weighs 0.75, so the
     * blend is 0.75 * 255 = 191 grey.
     */
    @Test
    void coveredPixelsAreBlendedWithTheSource() {
        // A new BufferedImage is all zeros, so the source is black everywhere.
        BufferedImage source = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
        BufferedImage watermark = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = watermark.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 8, 8);
        g.dispose();

        BufferedImage result = new WatermarkEffect(source, watermark, .5f).process();

        // Both images are uniform, so any pixel would do; 191 is 0.75 * 255 = 191.25 brought to an
        // integer.
        assertEquals(new Color(191, 191, 191), new Color(result.getRGB(3, 5)));
    }
}
