/*
 * Splits test images into tiles, keeps them in a store, and checks that Stitcher puts pixels near
 * the right edge back, within 8 per channel.
 */
package com.welleria.core.stitcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welleria.TestSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StitcherTest {

    private static void assertNear(int expected, int actual) {
        Color e = new Color(expected);
        Color a = new Color(actual);
        assertTrue(Math.abs(e.getRed() - a.getRed()) <= 8 && Math.abs(e.getGreen() - a.getGreen()) <= 8
                && Math.abs(e.getBlue() - a.getBlue()) <= 8, e + " != " + a);
    }

    @Test
    void tilesKeptInTheFileStoreAreStitchedBack(@TempDir File dir) throws IOException {
        // 20 is not a multiple of the tile size 8, so column 18 lies past the last full tile
        // boundary at 16, in the blue half.
        BufferedImage image = TestSupport.testImage(20, 12);
        try (FileImageStore store = new FileImageStore(dir)) {
            RectData rectData = ImageTiler.splitIntoTiles(store, image, 8, 0);
            Stitcher stitcher = new Stitcher();
            stitcher.loadRepresentations(store, rectData, false);
            assertNear(image.getRGB(18, 6), stitcher.render(20, 12).getRGB(18, 6));
        }
    }

    /**
     * Two 8x8 tiles overlapping by 2 columns: the left one keeps columns 0-6, the right one (same
     * size) columns 7-13 of the image.
     */
    @Test
    void blendingKeepsTheRightEdgeTile() throws IOException {
        // With a single colour, any tile placed on the right spot gives the expected value, so
        // only placement is tested.
        BufferedImage image = new BufferedImage(14, 8, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 14, 8);
        g.dispose();
        InMemoryConverter converter = new InMemoryConverter();
        Stitcher stitcher = new Stitcher();
        // An overlap of 0.25 of the 8-pixel tile is the 2 columns named above, and 8 + 8 - 2 = 14
        // covers the image width exactly.
        stitcher.loadRepresentations(converter, ImageTiler.splitIntoTiles(converter, image, 8, .25), false);

        assertNear(image.getRGB(13, 4), stitcher.blend(.125).getRGB(13, 4));
    }
}
