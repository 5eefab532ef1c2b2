/*
 * Puts the tiles described by a RectData back into one image. loadRepresentations must run first:
 * it keeps the RectData and turns each representation into a Mat, so tile i pairs with rectangle
 * i. The render methods then copy tiles onto a canvas at their rectangles, scaled or not. blend
 * instead feeds cropped tiles and masks into OpenCV's multiband blender to smooth the overlaps.
 * Masks are cached by geometry across blend calls, and release frees the loaded tiles.
 */
package com.welleria.core.stitcher;

import static org.bytedeco.javacpp.opencv_core.CV_32F;
import static org.bytedeco.javacpp.opencv_core.CV_8UC1;
import static org.bytedeco.javacpp.opencv_core.CV_8UC3;
import static org.bytedeco.javacpp.opencv_imgproc.INTER_CUBIC;
import static org.bytedeco.javacpp.opencv_imgproc.resize;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_core.Point;
import org.bytedeco.javacpp.opencv_core.Rect;
import org.bytedeco.javacpp.opencv_core.Scalar;
import org.bytedeco.javacpp.opencv_core.Size;
import org.bytedeco.javacpp.opencv_stitching.MultiBandBlender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stitcher {
    private static final Logger logger = LoggerFactory.getLogger(Stitcher.class);

    private List<Mat> tiles = new ArrayList<Mat>();
    private RectData rectData;
    private HashMap<String, Mat> maskCache = new HashMap<String, Mat>();

    public void loadRepresentations(MatConverter imageConverter, RectData rectData, boolean scaleTiles) throws IOException {
        this.rectData = rectData;
        for (int i = 0; i < this.rectData.representations.size(); i++) {
            Mat tile = imageConverter.toMat(this.rectData.representations.get(i));
            // With scaleTiles each tile is resized back to its rectangle, so a 1024x1024 tile for
            // a 512x512 rectangle becomes 512x512.
            if (scaleTiles) {
                int width = rectData.rectangles.get(i).width;
                int height = rectData.rectangles.get(i).height;
                if ((tile.size().width() != width |
                        tile.size().height() != height)) {
                    Size size = new Size(width, height);
                    resize(tile, tile, size, 0,0, INTER_CUBIC);
                }
            }

            tiles.add(tile);
        }
    }

    public BufferedImage renderTiles(int width, int height, int scale, int minTileSize) {
        // The canvas is not initialised, so areas no tile covers hold whatever the allocation
        // contained.
        Mat canvas = new Mat(new Size(width * scale, height * scale), CV_8UC3);
        for (int i = 0; i < tiles.size(); i++) {
            Mat tile = tiles.get(i);
            Rectangle r = rectData.rectangles.get(i);
            Rect rect = new Rect(r.x * scale, r.y * scale,
                    r.width * scale, r.height * scale);

            //Only copy stitches & do not use resized stitches
            if (r.getWidth() < minTileSize | r.getHeight() < minTileSize) {
                Rect roi = new Rect(0, 0, r.width * scale, r.height * scale);
                tile = new Mat(tile, roi);
            }

            // The tile must match the canvas view's size exactly, or copyTo reallocates the
            // temporary view and leaves the canvas unwritten there. Each tile is closed
            // afterwards, so the loaded tiles cannot be rendered again.
            tile.copyTo(new Mat(canvas, rect));
            tile.close();
        }

        BufferedImage result = matToImage(canvas);
        canvas.close();
        return result;
    }

    /**
     * Works like renderTiles with scale = factor, but tiles are copied whole and stay open.
     */
    public BufferedImage renderScaled(int width, int height, int factor) {
        Mat canvas = new Mat(new Size(width * factor, height * factor), CV_8UC3);
        for (int i = 0; i < tiles.size(); i++) {
            Mat tile = tiles.get(i);
            Rectangle r = rectData.rectangles.get(i);

            Rect rect = new Rect(r.x * factor, r.y * factor,
                    r.width * factor, r.height * factor);

            tile.copyTo(new Mat(canvas, rect));
        }
        BufferedImage result = matToImage(canvas);
        canvas.close();
        return result;
    }

    /**
     * Places tiles at their original rectangles, so each tile must already be its rectangle's
     * size.
     */
    public BufferedImage render(int width, int height) {
        Mat canvas = new Mat(new Size(width, height), CV_8UC3);
        for (int i = 0; i < tiles.size(); i++) {
            Mat tile = tiles.get(i);
            Rectangle r = rectData.rectangles.get(i);
            Rect rect = new Rect(r.x, r.y, r.width, r.height);
            tile.copyTo(new Mat(canvas, rect));
        }
        BufferedImage result = matToImage(canvas);
        canvas.close();
        return result;
    }

    public BufferedImage blend(double overlap) {
        long t = System.currentTimeMillis();
        logger.debug("Start blending");

        // Uses five bands with 32-bit float weights; the first argument asks OpenCV to try GPU
        // processing.
        MultiBandBlender tileBlender = new MultiBandBlender(1, 5, CV_32F);
        // The destination area is the full source image, and each tile is placed at its
        // rectangle's top-left corner.
        tileBlender.prepare(new Rect(0, 0, rectData.width, rectData.height));
        for (int i = 0; i < tiles.size(); i++) {
            Mat tile = tiles.get(i);

            //choose non-scaled stitch
            Rect roi = new Rect(0, 0, rectData.rectangles.get(i).width, rectData.rectangles.get(i).height);
            // Taking a view of the rectangle's size means an enlarged tile contributes only its
            // top-left part.
            Mat reducedTile = new Mat(tile, roi);
            tileBlender.feed(reducedTile, createMask(reducedTile, overlap, edgeFlags(i)),
                    new Point(rectData.rectangles.get(i).x, rectData.rectangles.get(i).y));
        }

        logger.debug("Blender feeding: " + (System.currentTimeMillis() - t) + " ms");
        t = System.currentTimeMillis();

        Mat mat = new Mat();
        Mat mask = new Mat();

        tileBlender.blend(mat, mask);
        logger.debug("Blending: " + (System.currentTimeMillis() - t) + " ms");
        t = System.currentTimeMillis();

        // matToImage converts the blender's output to 8 bits per channel.
        BufferedImage result = matToImage(mat);

        if (!mat.isNull()) {
            mat.close();
        }

        if (!mask.isNull()) {
            mask.close();
        }

        logger.debug("Writing: " + (System.currentTimeMillis() - t) + " ms");
        return result;
    }

    public static Mat imageToMat(BufferedImage image) {
        Mat mat = new Mat(image.getHeight(), image.getWidth(), CV_8UC3);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer())
                .getData();
        mat.data().put(data);

        return mat;
    }

    /**
     * convertTo changes only depth, saturating values to 0..255, so the input must already have
     * three channels to fill the BGR buffer; for example a 16-bit value of 300 becomes 255.
     */
    public static BufferedImage matToImage(Mat mat) {
        Mat converted = new Mat(mat.rows(), mat.cols(), CV_8UC3);
        mat.convertTo(converted, CV_8UC3);
        BufferedImage bufferedImage = new BufferedImage(mat.cols(), mat.rows(), BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        converted.data().get(pixels);
        converted.close();
        return bufferedImage;
    }

    /**
     * A side counts as an image edge when the rectangle touches it; with width 1000, a rectangle
     * at x = 768 that is 232 wide is a right edge.
     */
    private TileEdges edgeFlags(int tileIdx) {
        Rectangle r = rectData.rectangles.get(tileIdx);
        TileEdges te = new TileEdges();
        if (r.x == 0) te.left = true;
        if (r.y == 0) te.top = true;
        if (r.x + r.width == rectData.width) te.right = true;
        if (r.y + r.height == rectData.height) te.bottom = true;
        return te;
    }

    /**
     * Generates normalized alpha mask for tile based on overlap
     */
    private Mat createMask(Mat tile, double overlap, TileEdges tileEdges) {
        // With 512 rows, overlap 0.25 and a factor of 2, the mask keeps 256 rows.
        int keptRows = (int) (tile.rows() * (1f - (overlap * tileEdges.verticalOverlap())));
        int keptCols = (int) (tile.cols() * (1f - (overlap * tileEdges.horizontalOverlap())));

        //difference between full tile and overlapping tiles. distributed over all borders
        int rowMargin = tile.rows() - keptRows;
        int colMargin = tile.cols() - keptCols;

        int dx;
        int dy;
        // Left-edge tiles keep their region at column 0, right-edge tiles push it to the far side
        // and inner tiles centre it; a margin of 128 columns gives dx = 64 for an inner tile.
        if (tileEdges.left) dx = 0;
        else {
            if(tileEdges.right) dx = colMargin;
            else dx = colMargin/2;
        }

        if (tileEdges.top) dy = 0;
        else {
            if (tileEdges.bottom) dy = rowMargin;
            else dy = rowMargin / 2;
        }

        try (Rect roi = new Rect(dx, dy, keptCols, keptRows)) {
            Mat mask;
            // The key combines tile size and kept region, so tiles with the same mask share one.
            String maskKey = tile.rows() + "x" + tile.cols() + "+" + dx + "+" + dy + "+" + keptCols + "x" + keptRows;
            //Checks if mask for specific situation is already generated
            if (maskCache.containsKey(maskKey)) {
                // The cached Mat is shared by every tile with the same key, so it is returned
                // rather than rebuilt.
                return maskCache.get(maskKey);
            } else {
                // Pixels inside the kept region get 255 and all others 0, so the blender takes
                // this tile only where the mask is set.
                Mat content = new Mat(roi.height(), roi.width(), CV_8UC1, new Scalar(255.0));
                mask = new Mat(tile.rows(), tile.cols(), CV_8UC1, new Scalar(0.0));
                content.copyTo(new Mat(mask, roi));
                maskCache.put(maskKey, mask);
            }

            return mask;
        }
    }

    /**
     * Closes each loaded tile that still holds memory and empties the list; maskCache is not
     * cleared.
     */
    public void release() {
        for (Mat m : tiles) {
            if (!m.isNull()) {
                m.close();
            }
        }
        tiles.clear();
    }
}
