/*
 * Produces a label mask for one image with a segmentation graph that ModelLoader loads;
 * construction throws RuntimeException when the loader returns null. process downscales images
 * whose longer side exceeds MAX_SIZE and feeds them as a UInt8 tensor. It receives a per-pixel
 * array of long class ids whose shape sets outputHeight and outputWidth.
 * TensorConverter.labelsToImage then turns the ids into a mask, using background 0 and the
 * override label's value, or -1 when none was given. Finally the mask is scaled back up by the
 * inverse factor.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.ImageOps;
import com.welleria.core.imaging.TensorConverter;
import com.welleria.core.model.ModelLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.types.UInt8;

@SuppressWarnings("Duplicates")
public class SegmentationPlugin implements ImagePlugin {

    private final static Logger LOG = LoggerFactory.getLogger(SegmentationPlugin.class);

    // Model specific parameters
    private static final String INPUT_TENSOR_NAME = "IcqwuTudieh:0";
    private static final String OUTPUT_TENSOR_NAME = "SucqdjysPhutysjyedi:0";
    /**
     * Static and not final, so a change applies to every instance.
     */
    private static int MAX_SIZE = 512;

    private BufferedImage image;
    private Session session;

    private int outputWidth;
    private int outputHeight;

    private ForegroundLabel foregroundLabel;

    private static final String SESSION_KEY = "hudtuh$iuwcudjqjyed";
    private static final String SESSION_MISSING_MESSAGE = "sekbt dej vydt vehuwhekdt iuwcudjqjyed cetub";

    public SegmentationPlugin(BufferedImage image, ModelLoader loader) {
        initSession(image, loader);
    }

    public SegmentationPlugin(BufferedImage image, ModelLoader loader, ForegroundLabel overrideLabel) {
        initSession(image, loader);
        this.foregroundLabel = overrideLabel;
    }

    /**
     * Both constructors share this; the three-argument one sets foregroundLabel only after the
     * session has loaded.
     */
    private void initSession(BufferedImage image, ModelLoader loader) {
        this.image = image;
        session = loader.load(StringDecoder.decode(SESSION_KEY));
        if (session == null) {
            throw new RuntimeException(StringDecoder.decode(SESSION_MISSING_MESSAGE));
        }
    }

    /**
     * The output has shape [1, h, w] of class ids; only batch element 0 is returned.
     */
    private long[][] runSegmentation(Session session, Tensor<UInt8> imageTensor) {
        Tensor resultTensor = session.runner()
                .feed(StringDecoder.decode(INPUT_TENSOR_NAME), imageTensor)
                .fetch(StringDecoder.decode(OUTPUT_TENSOR_NAME))
                .run()
                .get(0);
        resultTensor = resultTensor.expect(Long.class);

        long[] shape = resultTensor.shape();
        outputHeight = (int) shape[1];
        outputWidth = (int) shape[2];

        long[][][] outputClasses = new long[1][outputHeight][outputWidth];
        resultTensor.copyTo(outputClasses);

        resultTensor.close();
        return outputClasses[0];
    }

    @Override
    public BufferedImage process() {
        Tensor<UInt8> imageTensor;

        float scale = 1.0f;

        // Downscale images larger than the allowed input size
        BufferedImage curImage;
        // Example: for a 1024x768 image the longer side is 1024 > 512, so scale = 512/1024 = 0.5
        // and the network sees about 512x384. Smaller images keep scale 1.0 and go in unchanged.
        float longerSide = Math.max(image.getWidth(), image.getHeight());
        curImage = image;
        if (longerSide > MAX_SIZE) {
            scale = MAX_SIZE / longerSide;
            curImage = ImageOps.scale(image, scale);
        }

        imageTensor = TensorConverter.toTensor(curImage);
        long[][] rawSegments = runSegmentation(session, imageTensor);
        imageTensor.close();

        // Convert raw array to actual image
        int background = 0;

        int fg;
        if (foregroundLabel == null) {
            // -1 is passed when no override label was set; how it is treated is up to
            // labelsToImage.
            fg = -1;
        } else {
            fg = foregroundLabel.getValue();
        }
        BufferedImage maskImage = TensorConverter.labelsToImage(rawSegments, outputHeight, outputWidth, background, fg);

        // Scale is left at 1.0 when nothing was downscaled, so the mask is returned as produced.
        // The positive check keeps 1.0f/scale finite. In the example above the mask is scaled by
        // 2.0 back toward the input size.
        if(scale < 1.0f && scale > 0.0f) {
            return ImageOps.scale(maskImage, 1.0f/scale);
        } else {
            return maskImage;
        }
    }

}
