/*
 * Runs one image through a single-input, single-output TensorFlow graph. process turns the image
 * into a float tensor and extractFeatures feeds it to the decoded input node. The fetched output
 * is copied into a height x width x 3 float array and turned back into an image. The Session comes
 * from the caller and is not closed here.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.TensorConverter;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

public class FeaturePlugin implements ImagePlugin {

    private static final String INPUT_TENSOR_NAME = "ycw$j$duj%ycw$fbqsuxebtuh";
    private static final String OUTPUT_TENSOR_NAME = "ycw$j$duj%fhuti";

    private BufferedImage image;
    private Session session;

    private int width;
    private int height;

    public FeaturePlugin(BufferedImage image, Session session) {
        this.image = image;
        // Replaced by the result tensor's size once the graph has run.
        this.height = image.getHeight();
        this.width = image.getWidth();
        this.session = session;
    }

    /**
     * Overwrites height and width from the output shape [1, h, w, 3], so the image built in
     * process follows the network's output size. The last dimension must be 3 for copyTo to fit
     * the array, and only batch element 0 is returned.
     */
    private float[][][] extractFeatures(Session session, Tensor<Float> imageTensor){
        Tensor resultTensor = session.runner()
                .feed(StringDecoder.decode(INPUT_TENSOR_NAME), imageTensor)
                .fetch(StringDecoder.decode(OUTPUT_TENSOR_NAME))
                .run().get(0);

        resultTensor = resultTensor.expect(Float.class);

        long[] shape = resultTensor.shape();
        height = (int) shape[1];
        width = (int) shape[2];
        float[][][][] resultArray = new float[1][(int) shape[1]][(int) shape[2]][3];
        resultTensor.copyTo(resultArray);
        resultTensor.close();
        return resultArray[0];
    }

    @Override
    public BufferedImage process() {
        Tensor<Float> imageTensor = TensorConverter.toFloatTensor(image, 0.0f);

        float[][][] extracted = extractFeatures(session, imageTensor);
        // The input tensor holds native memory and is no longer needed once the run returns; the
        // result tensor is already closed inside extractFeatures.
        imageTensor.close();

        return TensorConverter.toImage(extracted, height, width, 0.0f);
    }
}
