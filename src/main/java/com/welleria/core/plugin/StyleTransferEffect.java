/*
 * Restyles a content image with a style image through a TensorFlow session loaded once by the
 * constructor. process converts both images, plus the strength and training values, into tensors.
 * runModel feeds them under decoded keys and fetches a single output. That array then becomes a
 * BufferedImage. runModel writes the width and height fields that process reads afterwards, so
 * those fields hold the output size only after a run.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;

import org.tensorflow.Session;
import org.tensorflow.Tensor;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.TensorConverter;
import com.welleria.core.model.ModelLoader;

public class StyleTransferEffect implements ImagePlugin {
    private BufferedImage contentImage;
    private BufferedImage styleImage;
    private float strength = 0.8f;
    private boolean training = false;
    private Session session;
    private int width;
    private int height;
    /**
     * The model name and every feed and fetch key are kept encoded and go through
     * StringDecoder.decode at each use.
     */
    private static final String modelName = "hudtuh$lydsudj";
    private static final String inputImageKey = "ycw$fbqsuxebtuh";
    private static final String styleImageKey = "ijobu$ycw";
    private static final String strengthKey = "qbfxq";
    private static final String trainingKey = "kiu$qtqyd";
    private static final String outputKey = "fhuti";
    /**
     * The same scale is passed when converting images to tensors and back, so both directions
     * match.
     */
    private static final float colorScale = 255.0f;


    public StyleTransferEffect(BufferedImage contentImage, BufferedImage styleImage,
                               ModelLoader modelLoader) {
        this.contentImage = contentImage;
        this.styleImage = styleImage;
        this.session = modelLoader.load(StringDecoder.decode(modelName));
    }

    public StyleTransferEffect(BufferedImage contentImage, BufferedImage styleImage, ModelLoader modelLoader,
                               float strength, boolean training) {
        this.contentImage = contentImage;
        this.styleImage = styleImage;
        this.strength = strength;
        this.training = training;
        this.session = modelLoader.load(StringDecoder.decode(modelName));
    }

    private float[][][] runModel(Session session, Tensor<Float> contentTensor, Tensor<Float> styleTensor,
                                        Tensor<Float> strengthTensor, Tensor<Boolean> trainingTensor) {
        Tensor<Float> resultTensor = session.runner()
                .feed(StringDecoder.decode(inputImageKey), contentTensor)
                .feed(StringDecoder.decode(styleImageKey), styleTensor)
                .feed(StringDecoder.decode(strengthKey), strengthTensor)
                .feed(StringDecoder.decode(trainingKey), trainingTensor)
                .fetch(StringDecoder.decode(outputKey)).run().get(0).expect(Float.class);

        // The output shape is read as batch, height, width, channels; only indices 1 and 2 are
        // used here.
        long[] shape = resultTensor.shape();

        // Set width and height for later use
        height = (int) shape[1];
        width = (int) shape[2];

        // The destination holds one batch of three-channel pixels, so an output with another
        // channel count does not fit this array.
        float[][][][] result = resultTensor.copyTo(new float[1][(int) shape[1]][(int) shape[2]][3]);

        // The native tensor is closed once its data has been copied into Java arrays.
        resultTensor.close();

        return result[0];
    }

    @Override
    public BufferedImage process() {
        Tensor<Float> sourceTensor = TensorConverter.toTensor(contentImage, colorScale);
        Tensor<Float> styleTensor = TensorConverter.toTensor(styleImage, colorScale);
        Tensor<Float> strengthTensor = Tensor.create(strength, Float.class);
        Tensor<Boolean> trainingTensor = Tensor.create(training, Boolean.class);

        // The input tensors hold native memory and are closed here once the run has finished.
        float[][][] result = runModel(session, sourceTensor, styleTensor, strengthTensor, trainingTensor);
        sourceTensor.close();
        styleTensor.close();
        strengthTensor.close();
        trainingTensor.close();

        return TensorConverter.toImage(result, height, width, colorScale);
    }

}
