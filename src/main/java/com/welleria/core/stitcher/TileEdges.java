/*
 * Border flags for one tile, from which the stitcher counts the overlap bands on each axis and the
 * borders the tile touches.
 */
package com.welleria.core.stitcher;

/**
 * Which image borders a tile touches. Touching sides get no overlap band in the tile's mask.
 */
class TileEdges {
    boolean left;
    boolean top;
    boolean right;
    boolean bottom;

    /**
     * The stitcher sets the flags after construction.
     */
    TileEdges() {
    }

    /**
     * Number of overlap bands between top and bottom: 2 for an inner tile, 0 for one spanning the
     * full height.
     */
    int verticalOverlap() {
        // A tile touching only the top yields 1. edgeCount is 4 only when one tile covers the
        // whole image.
        return (top ? 0 : 1) + (bottom ? 0 : 1);
    }

    /**
     * Number of overlap bands between left and right.
     */
    int horizontalOverlap() {
        return (left ? 0 : 1) + (right ? 0 : 1);
    }

    /**
     * Number of image borders the tile touches.
     */
    int edgeCount() {
        return (left ? 1 : 0) + (top ? 1 : 0) + (right ? 1 : 0) + (bottom ? 1 : 0);
    }
}
