/*
 * Optimizes an image's pixels step by step against a TensorFlow graph. The constructor loads the
 * session and resizes the style image to the content size. It then builds float arrays and tensors
 * with MAX_FIRST_CONV and sets up an Adam updater over a flattened copy of the content pixels.
 * Each step() rebuilds the content tensor from the current pixels, fetches a loss and a gradient,
 * passes the gradient through Adam and subtracts the result from the pixels. process only copies
 * the current pixels into an image without running the graph, so callers run step() as often as
 * wanted before process and call close() afterwards to free native memory.
 */
package com.welleria.core.plugin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.TensorConverter;
import com.welleria.core.model.ModelLoader;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.learning.GradientUpdater;
import org.nd4j.linalg.learning.config.Adam;
import org.nd4j.linalg.schedule.ExponentialSchedule;
import org.nd4j.linalg.schedule.ScheduleType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

public class StyleTransferPlugin implements ImagePlugin {

    private final static Logger LOG = LoggerFactory.getLogger(StyleTransferPlugin.class);

    private final static String SESSION_KEY = "hudtuh$qhjyijys";

    // Inputs
    private final static String CONTENT_TENSOR_NAME = "yd$rqiu$ycqwu";
    private final static String GRADIENT_TENSOR_NAME = "yd$ijobu$ycqwu";
    private final static String STYLE_TENSOR_NAME = "yd$secrydqjyed$ycqwu";
    private final static String LEARNING_RATE_TENSOR_NAME = "yd$jejqb$lqhyqjyed$muywxj";
    private final static String WEIGHT_TENSOR_NAME = "yd$ijobu$muywxj";
    private final static String STEP_TENSOR_NAME = "yd$sedjudj$muywxj";

    // Outputs
    private final static String LOSS_OUTPUT_NAME = "ekj$beii";
    private final static String GRADIENT_OUTPUT_NAME = "ekj$whqti";

    // Per-channel mean values used when converting between images and arrays
    private final static float[] MEAN_FIRST_CONV = new float[]{103.939f, 116.779f, 123.68f};

    /**
     * contentArray is the source of the initial pixels and is later reused by process as the
     * buffer for the output image.
     */
    private final float[][][][] contentArray, styleArray, guideArray;
    /**
     * The fetched gradient must have exactly the shape [1, 1, h, w, 3] for copyTo to fill this
     * array.
     */
    private float[][][][][] gradients;
    private float loss;

    private Tensor<?> contentTensor;
    private final Tensor<?> styleTensor, guideTensor;

    private Tensor<?> learningRateTensor, weightTensor, stepTensor;

    private Session session;

    private int width;
    private int height;

    private float learningRate = 0.001f;
    private float stepSize = 100.0f;
    private float weight = 1.0f;

    private static final int CHANNELS = 3;
    private int iteration = 0;

    private final GradientUpdater updater;
    private INDArray pixels;

    public StyleTransferPlugin(BufferedImage contentImg, BufferedImage styleImg, ModelLoader loader) {
        session = loader.load(StringDecoder.decode(SESSION_KEY));

        height = contentImg.getHeight();
        width = contentImg.getWidth();

        // Resizing the style image to the content size makes all three arrays share h and w. For
        // example, an 800x600 style image with 640x480 content is redrawn at 640x480 as
        // TYPE_3BYTE_BGR.
        if (styleImg.getHeight() != height || styleImg.getWidth() != width) {
            Image scaledStyle = styleImg.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            styleImg = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            styleImg.getGraphics().drawImage(scaledStyle, 0, 0, null);
        }

        guideArray = TensorConverter.toFloatArray(contentImg, MEAN_FIRST_CONV);
        styleArray = TensorConverter.toFloatArray(styleImg, MEAN_FIRST_CONV);
        contentArray = TensorConverter.toFloatArray(contentImg, MEAN_FIRST_CONV);

        gradients = new float[1][1][height][width][3];

        guideTensor = Tensor.create(guideArray);
        styleTensor = Tensor.create(styleArray);
        contentTensor = Tensor.create(contentArray);

        learningRateTensor = Tensor.create(learningRate);
        stepTensor = Tensor.create(stepSize);
        weightTensor = Tensor.create(weight);

        final Adam adam = Adam.builder()
                .beta1(0.8)
                .beta2(0.999)
                .epsilon(0.1)
                .learningRateSchedule(new ExponentialSchedule(ScheduleType.EPOCH, 10.0, 0.1))
                .build();

        // pixels is a row vector of h*w*3 values in [y][x][c] order. The Adam state is a zero
        // vector sized by adam.stateSize for that many parameters.
        pixels = Nd4j.create(contentArray).reshape(1, -1);
        updater = adam.instantiate(Nd4j.zeros(1, (int) adam.stateSize(pixels.shape()[1])), true);
    }

    /**
     * The three scalar tensors made by the delegated constructor are closed before being replaced
     * so their native memory is released. The learningRate, stepSize and weight fields keep their
     * defaults.
     */
    public StyleTransferPlugin(BufferedImage contentImg, BufferedImage styleImg, ModelLoader loader, float learningRate, float stepSize, float weight) {
        this(contentImg, styleImg, loader);

        this.learningRateTensor.close();
        this.stepTensor.close();
        this.weightTensor.close();
        this.learningRateTensor = Tensor.create(learningRate);
        this.stepTensor = Tensor.create(stepSize);
        this.weightTensor = Tensor.create(weight);
    }

    /**
     * The map fixes only which tensor goes to which name, so iteration order does not matter. The
     * fetch order decides that outputs.get(0) is the loss and outputs.get(1) is the gradient.
     */
    private void runInference() {
        Map<String, Tensor<?>> feedDict = new HashMap<>();

        feedDict.put(StringDecoder.decode(LEARNING_RATE_TENSOR_NAME), learningRateTensor);
        feedDict.put(StringDecoder.decode(WEIGHT_TENSOR_NAME), stepTensor);
        feedDict.put(StringDecoder.decode(STEP_TENSOR_NAME), weightTensor);
        feedDict.put(StringDecoder.decode(CONTENT_TENSOR_NAME), guideTensor);
        feedDict.put(StringDecoder.decode(GRADIENT_TENSOR_NAME), styleTensor);
        feedDict.put(StringDecoder.decode(STYLE_TENSOR_NAME), contentTensor);

        LOG.debug("Starting inference...");
        long t = System.currentTimeMillis();

        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor<?>> entry : feedDict.entrySet()) {
            runner = runner.feed(entry.getKey(), entry.getValue());
        }

        List<Tensor<?>> outputs = runner
                .fetch(StringDecoder.decode(LOSS_OUTPUT_NAME))
                .fetch(StringDecoder.decode(GRADIENT_OUTPUT_NAME))
                .run();

        LOG.debug("done (" + (System.currentTimeMillis() - t) + "ms)");

        Tensor<Float> lossTensor = outputs.get(0).expect(Float.class);
        Tensor<Float> gradientTensor = outputs.get(1).expect(Float.class);

        gradientTensor.copyTo(gradients);
        gradientTensor.close();
        loss = lossTensor.floatValue();
        LOG.debug("Loss: " + loss);
        lossTensor.close();
    }

    /**
     * Example: for h=2 and w=3, pixels holds 18 values and the tensor shape is {1, 2, 3, 3}.
     * iteration is raised before applyUpdater, so the first update uses iteration 1. With epoch
     * fixed at 1, the exponential schedule gives a rate of 10.0 * 0.1^1 = 1.0 on every call.
     */
    public void step() {
        long[] shape = new long[]{1, height, width, CHANNELS};

        if (contentTensor != null)
            contentTensor.close();

        // The previous content tensor is closed first. The flat vector from pixels matches the [1,
        // h, w, 3] layout because reshape(1, -1) flattened it in the same row-major order.
        contentTensor = Tensor.create(shape, FloatBuffer.wrap(pixels.toFloatVector()));
        runInference();
        iteration++;

        INDArray update = Nd4j.create(gradients[0]).reshape(1, -1);

        // applyUpdater rewrites update in place into the Adam step, and subi then moves pixels
        // against it.
        updater.applyUpdater(update, iteration, 1);

        pixels.subi(update);
    }

    /**
     * Each null check lets close run whatever was created; the session is not closed here.
     */
    public void close() {
        if (contentTensor != null)
            contentTensor.close();
        if (styleTensor != null)
            styleTensor.close();
        if (guideTensor != null)
            guideTensor.close();

        if (learningRateTensor != null)
            learningRateTensor.close();
        if (weightTensor != null)
            weightTensor.close();
        if (stepTensor != null)
            stepTensor.close();

        if (pixels != null && !pixels.isCleanedUp())
            pixels.cleanup();
    }

    @Override
    public BufferedImage process() {
        // index walks pixels in the same [y][x][c] order as the flattening. For example, with
        // width 3, pixel y=1, x=0, c=2 is read at (1*3+0)*3+2 = 11.
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < CHANNELS; c++) {
                    contentArray[0][y][x][c] = pixels.data().getFloat(index);
                    index++;
                }
            }
        }

        return TensorConverter.toImageWithMean(contentArray, width, height, MEAN_FIRST_CONV);
    }
}
