/*
 * Moves pixel data between AWT images and the nested float arrays, flat buffers and tensors the
 * models use. Every path from image to data starts at rgbBytes, which converts through
 * ImageOps.toBgr and reads through ImageOps.bytes, so any image type is accepted. The reverse
 * paths build a fresh TYPE_3BYTE_BGR image and write all of its bytes at once with
 * setDataElements, clamping each value through toByte. To get the pixels back, pass the inverse
 * method the same scale or mean that the forward method was given.
 */
package com.welleria.core.imaging;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.tensorflow.Tensor;
import org.tensorflow.types.UInt8;

/**
 * Converts between images and the arrays and tensors fed to the TensorFlow models. Arrays are laid
 * out as [1][height][width][3]. The float forms hold R, G, B, except the mean forms, which hold
 * B, G, R (the order of their means). Images made here are TYPE_3BYTE_BGR.
 */
public class TensorConverter {

    /**
     * Float tensor of the image in R, G, B order. A scale above 0 divides the 0-255 values by it,
     * 0 or less keeps them as they are.
     */
    public static Tensor<Float> toFloatTensor(BufferedImage image, float scale) {
        // Example: with scale 255 a pixel of 255 becomes 1.0, and with scale 0 it stays 255.0.
        long[] shape = new long[]{1, image.getHeight(), image.getWidth(), 3};
        return Tensor.create(shape, FloatBuffer.wrap(toRgbFloats(image, scale)));
    }

    /**
     * Same as toFloatTensor.
     */
    public static Tensor<Float> toTensor(BufferedImage image, float scale) {
        // Overload of toTensor(BufferedImage), which gives 8-bit values instead of floats.
        return toFloatTensor(image, scale);
    }

    /**
     * Array form of toFloatTensor.
     */
    public static float[][][][] toScaledFloatArray(BufferedImage image, float scale) {
        int height = image.getHeight();
        int width = image.getWidth();
        float[] values = toRgbFloats(image, scale);
        float[][][][] result = new float[1][height][width][3];
        // The flat values are already in y, x, channel order, so one running index fills the
        // array.
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 3; c++) {
                    result[0][y][x][c] = values[i++];
                }
            }
        }
        return result;
    }

    /**
     * Inverse of toFloatTensor: the values are multiplied by scale (when above 0), rounded and
     * clamped to 0-255. An array of another size is stretched to height x width.
     */
    public static BufferedImage toImage(float[][][] hwc, int height, int width, float scale) {
        // The array is indexed [y][x][channel] with no batch dimension, and its first row sets the
        // source width.
        int srcHeight = hwc.length;
        int srcWidth = hwc[0].length;
        // Unlike the forward methods, this factor multiplies, which undoes their division when the
        // same scale is passed.
        float factor = scale > 0 ? scale : 1f;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = new byte[width * height * 3];
        int i = 0;
        for (int y = 0; y < height; y++) {
            // Nearest-neighbour lookup by integer division. Example: a 256-row source drawn at 512
            // rows reads row 3*256/512 = 1 for output row 3.
            float[][] row = hwc[y * srcHeight / height];
            for (int x = 0; x < width; x++) {
                float[] pixel = row[x * srcWidth / width];
                for (int c = 0; c < 3; c++) {
                    data[i++] = toByte(pixel[c] * factor);
                }
            }
        }
        // The bytes are written through the raster in the same R, G, B order that ImageOps.bytes
        // reads them in.
        image.getRaster().setDataElements(0, 0, width, height, data);
        return image;
    }

    /**
     * Float array of the image in B, G, R order with the per-channel mean (B, G, R) subtracted.
     */
    public static float[][][][] toFloatArray(BufferedImage image, float[] mean) {
        int height = image.getHeight();
        int width = image.getWidth();
        byte[] rgb = rgbBytes(image);
        float[][][][] result = new float[1][height][width][3];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 3; c++) {
                    // i points at the pixel's R byte, so i + 2 - c picks B for c = 0 and R for c =
                    // 2, matching the B, G, R mean.
                    result[0][y][x][c] = (rgb[i + 2 - c] & 0xFF) - mean[c];
                }
                i += 3;
            }
        }
        return result;
    }

    /**
     * Inverse of toFloatArray: adds the mean back and clamps. Takes width before height.
     */
    public static BufferedImage toImageWithMean(float[][][][] array, int width, int height, float[] mean) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = new byte[width * height * 3];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 3; c++) {
                    // Uses the same index as toFloatArray, so channel 0 goes back to the B
                    // position.
                    data[i + 2 - c] = toByte(array[0][y][x][c] + mean[c]);
                }
                i += 3;
            }
        }
        image.getRaster().setDataElements(0, 0, width, height, data);
        return image;
    }

    /**
     * 8-bit tensor of the image in R, G, B order, shape [1, height, width, 3].
     */
    public static Tensor<UInt8> toTensor(BufferedImage image) {
        byte[] rgb = rgbBytes(image);
        long[] shape = new long[]{1, image.getHeight(), image.getWidth(), 3};
        // The values go into the tensor unscaled, as 0-255.
        return Tensor.create(UInt8.class, shape, ByteBuffer.wrap(rgb));
    }

    /**
     * Mask image of a label map: white where the label is foreground, black elsewhere. With
     * foreground -1 every label other than background counts, otherwise only foreground itself.
     */
    public static BufferedImage labelsToImage(long[][] labels, int height, int width, int background, int foreground) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = new byte[width * height * 3];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                long label = labels[y][x];
                // Example with background 0: foreground -1 makes labels 15 and 7 white, while
                // foreground 15 makes only 15 white.
                boolean isForeground = foreground == -1 ? label != background : label == foreground;
                // All three channels get the same value, which gives a grey-level mask.
                byte value = isForeground ? (byte) 255 : 0;
                data[i++] = value;
                data[i++] = value;
                data[i++] = value;
            }
        }
        image.getRaster().setDataElements(0, 0, width, height, data);
        return image;
    }

    /**
     * Pixels as R, G, B floats, row by row, divided by scale when it is above 0.
     */
    private static float[] toRgbFloats(BufferedImage image, float scale) {
        byte[] rgb = rgbBytes(image);
        // A scale of 0 or below would divide by zero or flip signs, so 1 is used instead and
        // values stay 0-255.
        float divisor = scale > 0 ? scale : 1f;
        float[] values = new float[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            values[i] = (rgb[i] & 0xFF) / divisor;
        }
        return values;
    }

    /**
     * Pixels as R, G, B bytes, row by row.
     */
    private static byte[] rgbBytes(BufferedImage image) {
        // The target size is the image's own, so toBgr only changes the type and never the size.
        return ImageOps.bytes(ImageOps.toBgr(image, image.getWidth(), image.getHeight()));
    }

    /**
     * Rounds, then clamps: 127.5 gives 128, 300 gives 255 and -3 gives 0. Values above 127 become
     * negative bytes but keep their bits.
     */
    private static byte toByte(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
