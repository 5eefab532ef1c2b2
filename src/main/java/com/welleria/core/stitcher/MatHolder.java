package com.welleria.core.stitcher;

import org.bytedeco.javacpp.opencv_core.Mat;

/**
 * Stores opencv Mat objects
 */
class MatHolder {
    /**
     * Plain mutable holder. It neither copies nor closes the Mat.
     */
    public Mat mat;
}
