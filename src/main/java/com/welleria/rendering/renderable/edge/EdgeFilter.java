/*
 * Derives edge maps from BGR images with OpenCV and uses them to darken a base image like a pencil
 * sketch. sketchOverlay converts both images to Mats through BackgroundRemover, takes the blurred
 * Sobel gradient of the first, scales it and subtracts it from the second, so edges darken the
 * base. The private helpers first turn their input to grayscale and fall back to the unconverted
 * Mat when that conversion throws. They then build a weighted gray blend, a Sobel gradient, or
 * white Canny contours drawn on black. The static constants fix the blur sizes, gradient weights
 * and Canny thresholds these steps share.
 */
package com.welleria.rendering.renderable.edge;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class EdgeFilter {
    // parameter constants
    public final static String SAMPLE_INPUT = "D:\\Bilder\\edge\\raf-small.jpg";
    public final static String SAMPLE_MOSAIC = "D:\\Bilder\\edge\\raf-mosaik.jpg";
    public final static String RESULT_BLACK = "D:\\Bilder\\edge\\result-black.png";
    public final static String RESULT_WHITE = "D:\\Bilder\\edge\\result-white.png";

    public final static String OUT_SOBEL = "D:\\Bilder\\edge\\outSobel.png";
    public final static String OUT_CANNY = "D:\\Bilder\\edge\\outCanny.png";
    public final static String OUT_MIXED = "D:\\Bilder\\edge\\outMixed.png";

    /**
     * This weight is applied to both gradient directions before they are summed.
     */
    public final static float WEIGHT = 0.8f;
    public final static int BLUR_SIZE = 10;
    /**
     * This value is multiplied by the caller's scale to size the box blur over the gradient, so
     * scale 0.5 gives a 10x10 blur.
     */
    public final static int SCALE_BASE = 20;
    private final static int CONTOUR_MODE = Imgproc.RETR_LIST;
    private final static int CONTOUR_APPROX = Imgproc.CHAIN_APPROX_SIMPLE;
    private final static int CANNY_LOW = 50;
    /**
     * Canny's high threshold is CANNY_LOW * CANNY_RATIO, here 50 * 4 = 200.
     */
    private final static int CANNY_RATIO = 4;
    public final static int LINE_WIDTH = 1;

    private final static float SOFT_WEIGHT = 0.1f;
    private final static float MAIN_WEIGHT = 0.75f;

    public final static boolean SAVE_RESULTS = false;
    public final static boolean SHOW_RESULTS = false;

    /**
     * Subtracts the Sobel edges of in, weighted by scale, from base.
     */
    public static BufferedImage sketchOverlay(BufferedImage in, BufferedImage base, float scale) {
        Mat img = BackgroundRemover.toMat(in);
        Mat baseImg = BackgroundRemover.toMat(base);

        Mat src = sobelEdges(img, scale);

        Mat out = new Mat();
        // The single-channel gradient is expanded to three channels so that it matches the BGR
        // base image in Core.subtract.
        Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2BGR);

        Mat opaque = Mat.zeros(src.size(), src.type());
        // Adding the gradient times scale to a zero Mat yields src * scale; with scale 0.5, a
        // gradient of 200 becomes 100.
        Core.addWeighted(opaque, 1.0, src, scale, 0, opaque);

        // Eight-bit subtraction saturates at 0, so strong edges push base pixels toward black
        // without wrapping around. Both images must have the same size for this step.
        Core.subtract(baseImg, opaque, out);

        return BackgroundRemover.toBufferedImage(out);
    }

    /**
     * Weighted sum of the grayscale versions of both images.
     */
    private static Mat weightedBlend(Mat img1, Mat img2, float w1, float w2) {
        Mat mat = new Mat();
        Mat gray1 = new Mat();
        Mat gray2 = new Mat();

        try {
            // If the conversion throws, for example on an input that already has a single channel,
            // that Mat is used unchanged. Both operands must still match in size and type for
            // addWeighted.
            Imgproc.cvtColor(img1, gray1, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            gray1 = img1;
        }
        try {
            Imgproc.cvtColor(img2, gray2, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            gray2 = img2;
        }

        Core.addWeighted(gray1, w1, gray2, w2, 0, mat);
        return mat;
    }

    /**
     * Blurred Sobel gradient of the grayscale input.
     */
    private static Mat sobelEdges(Mat in, float scale) {
        int sobelScale = 1;
        int delta = 0;
        // A signed 16-bit depth keeps the negative gradient values that an 8-bit result would
        // clip, until convertScaleAbs takes their magnitude.
        int ddepth = CvType.CV_16S;
        Mat gray = new Mat();

        try {
            Imgproc.cvtColor(in, gray, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            gray = in;
        }
        Mat blur = new Mat();
        Imgproc.blur(gray, blur, new Size(BLUR_SIZE, BLUR_SIZE));

        Mat grad = new Mat();
        Mat grad_x = new Mat(), grad_y = new Mat();
        Mat abs_grad_x = new Mat(), abs_grad_y = new Mat();

        /// Gradient X
        Imgproc.Sobel(blur, grad_x, ddepth, 1, 0, 3, sobelScale, delta, Core.BORDER_DEFAULT);
        /// Gradient Y
        Imgproc.Sobel(blur, grad_y, ddepth, 0, 1, 3, sobelScale, delta, Core.BORDER_DEFAULT);

        Core.convertScaleAbs(grad_x, abs_grad_x);
        Core.convertScaleAbs(grad_y, abs_grad_y);

        // Magnitudes of 100 in x and 50 in y give 0.8*100 + 0.8*50 = 120. After the blur, the add
        // below doubles values like this to 240, and sums above 255 saturate.
        Core.addWeighted(abs_grad_x, WEIGHT, abs_grad_y, WEIGHT, 0, grad);
        Imgproc.blur(grad, grad, new Size(SCALE_BASE * scale, SCALE_BASE * scale));
        Core.add(grad, grad, grad);

        Mat transparent = Mat.zeros(grad.size(), grad.type());
        transparent.setTo(new Scalar(255f, 255f, 255f), grad);
        Imgproc.blur(transparent, transparent, new Size(5, 5));

        return grad;
    }

    /**
     * White Canny contours of the input, softened by a blur.
     */
    private static Mat cannyContours(Mat in) {
        Mat canny_output = new Mat();
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat gray = new Mat();

        try {
            Imgproc.cvtColor(in, gray, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            e.printStackTrace();
            gray = in;
        }
        Mat blur = new Mat();
        Imgproc.blur(gray, blur, new Size(1, 1));


        // Pixels with a gradient above 200 become edges; those between 50 and 200 count only when
        // they connect to such an edge.
        Imgproc.Canny(blur, canny_output, CANNY_LOW, CANNY_LOW * CANNY_RATIO);
        // The 2x2 blur thickens the one-pixel Canny lines before the contours are traced.
        Imgproc.blur(canny_output, canny_output, new Size(2, 2));

        Imgproc.findContours(canny_output, contours, hierarchy, CONTOUR_MODE, CONTOUR_APPROX);

        Mat dst = new Mat();
        dst.create(canny_output.rows(), canny_output.cols(), CvType.CV_8UC3);
        dst.setTo(new Scalar(0, 0, 0));

        for (int i = 0; i < contours.size(); i++) {
            Scalar color = new Scalar(255f, 255f, 255f);
            Imgproc.drawContours(dst, contours, i, color, 1);
        }

        Mat transparent = Mat.zeros(dst.size(), dst.type());
        // Doubling saturates the drawn lines at 255. The weighted sum then leaves 0.9 * 255, about
        // 230, because the zero Mat adds nothing.
        Core.add(dst, dst, dst);
        Core.addWeighted(transparent, SOFT_WEIGHT, dst, 0.9f, 0, transparent);
        Imgproc.blur(transparent, transparent, new Size(3, 3));

        return transparent;
    }

    /**
     * Canny contours of in, drawn in white with a thickness of 2.
     */
    private static Mat cannyOutline(Mat in) {
        Mat canny_output = new Mat();
        Mat gray = new Mat();
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();

        Imgproc.cvtColor(in, gray, Imgproc.COLOR_BGR2GRAY);

        Imgproc.Canny(in, canny_output, CANNY_LOW, CANNY_LOW * CANNY_RATIO);
        Imgproc.findContours(canny_output, contours, hierarchy, CONTOUR_MODE, CONTOUR_APPROX);

        Mat dst = new Mat();
        dst.create(canny_output.rows(), canny_output.cols(), CvType.CV_8UC3);
        dst.setTo(new Scalar(0, 0, 0));

        for (int i = 0; i < contours.size(); i++) {
            Scalar color = new Scalar(255, 255, 255);
            // Each contour is drawn in white with thickness 2 on a black canvas the size of the
            // edge map.
            Imgproc.drawContours(dst, contours, i, color, 2);
        }

        Mat subtract = new Mat();
        float weight = 0.9f;
        Core.subtract(in, dst, subtract);
        Core.addWeighted(subtract, weight, in, 1 - weight, 0, subtract);

        return dst;
    }


}
