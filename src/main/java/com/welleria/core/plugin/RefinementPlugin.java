/*
 * Combines a content image and a style image with a TensorFlow graph that ModelLoader loads under
 * a decoded key. process converts both images to float tensors using MAX_PIXEL_VALUE and wraps
 * blendWeight as a scalar tensor. runRefinement then runs the graph four times: it extracts
 * features from the style image, then from the content image, combines the two feature sets, and
 * makes a final pass that also takes the scalar. The output shape is stored in outputHeight and
 * outputWidth, which process reads to build the returned image, so runRefinement must run first.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.TensorConverter;
import com.welleria.core.model.ModelLoader;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

public class RefinementPlugin implements ImagePlugin {

    private static final String INPUT_TENSOR_NAME = "ycw$j$duj%ycw$fbqsuxebtuh";
    private static final String IMAGE_TENSOR_NAME = "ycw$j$duj%sedjudj$fbqsuxebtuh";
    private static final String GUIDE_TENSOR_NAME = "ycw$j$duj%ijobu$fbqsuxebtuh";
    private static final String PRIOR_TENSOR_NAME = "ycw$j$duj%qbfxq$fbqsuxebtuh";
    private static final String FEATURE_TENSOR_NAME = "ycw$j$duj%udsetuh$jqhwuj";
    private static final String BLEND_TENSOR_NAME = "ycw$j$duj%tusetuh$jqhwuj";
    private static final String OUTPUT_TENSOR_NAME = "ycw$j$duj%jqhwuj";

    private static final float MAX_PIXEL_VALUE = 255.0f;

    // Blending parameter
    private float blendWeight = 0.80f;

    private BufferedImage contentImage;
    private BufferedImage styleImage;
    private Session session;

    private int outputWidth;
    private int outputHeight;

    /**
     * Decoded in the constructors to tell the loader which model to load. The loaded session is
     * not null-checked here, so a missing model only shows up when process calls session.runner().
     */
    private static final String SESSION_KEY = "hudtuh$qrijhqsj";

    public RefinementPlugin(BufferedImage contentImage, BufferedImage styleImage, ModelLoader loader) {
        this.contentImage = contentImage;
        this.styleImage = styleImage;
        this.session = loader.load(StringDecoder.decode(SESSION_KEY));
    }

    public RefinementPlugin(BufferedImage contentImage, BufferedImage styleImage, ModelLoader loader, float blendWeight) {
        this.contentImage = contentImage;
        this.styleImage = styleImage;
        this.blendWeight = blendWeight;
        this.session = loader.load(StringDecoder.decode(SESSION_KEY));
    }

    /**
     * guideTensor receives the content tensor from process. Each run returns a new tensor owned by
     * this method. The three intermediate tensors are closed only after the final pass, because
     * that pass still feeds contentFeatures and stylizedFeatures.
     */
    private float[][][] runRefinement(Session session, Tensor<Float> guideTensor, Tensor<Float> styleTensor, Tensor<Float> priorTensor) {
        Tensor resultTensor = session.runner()
                .feed(StringDecoder.decode(INPUT_TENSOR_NAME), styleTensor)
                .fetch(StringDecoder.decode(FEATURE_TENSOR_NAME))
                .run().get(0);
        resultTensor = resultTensor.expect(Float.class);
        Tensor styleFeatures = resultTensor;

        resultTensor = session.runner()
                .feed(StringDecoder.decode(INPUT_TENSOR_NAME), guideTensor)
                .fetch(StringDecoder.decode(FEATURE_TENSOR_NAME))
                .run().get(0);
        resultTensor = resultTensor.expect(Float.class);
        Tensor contentFeatures = resultTensor;

        // Combine the content and style features
        resultTensor = session.runner()
                .feed(StringDecoder.decode(IMAGE_TENSOR_NAME), contentFeatures)
                .feed(StringDecoder.decode(GUIDE_TENSOR_NAME), styleFeatures)
                .fetch(StringDecoder.decode(OUTPUT_TENSOR_NAME))
                .run().get(0);
        resultTensor = resultTensor.expect(Float.class);
        Tensor stylizedFeatures = resultTensor;

        // Final pass with the content features, the combined features and the blend weight
        resultTensor = session.runner()
                .feed(StringDecoder.decode(IMAGE_TENSOR_NAME), contentFeatures)
                .feed(StringDecoder.decode(OUTPUT_TENSOR_NAME), stylizedFeatures)
                .feed(StringDecoder.decode(PRIOR_TENSOR_NAME), priorTensor)
                .fetch(StringDecoder.decode(BLEND_TENSOR_NAME))
                .run().get(0);
        resultTensor = resultTensor.expect(Float.class);

        contentFeatures.close();
        styleFeatures.close();
        stylizedFeatures.close();

        // The output size can differ from the input size, so it is recorded here for process
        // rather than taken from the input images.
        long[] shape = resultTensor.shape();
        outputHeight = (int) shape[1];
        outputWidth = (int) shape[2];

        float[][][][] resultArray = new float[1][(int) shape[1]][(int) shape[2]][3];
        resultTensor.copyTo(resultArray);
        resultTensor.close();
        return resultArray[0];
    }

    @Override
    public BufferedImage process() {
        Tensor<Float> contentTensor = TensorConverter.toFloatTensor(contentImage, MAX_PIXEL_VALUE);
        Tensor<Float> styleTensor = TensorConverter.toFloatTensor(styleImage, MAX_PIXEL_VALUE);
        Tensor<Float> priorTensor = Tensor.create(blendWeight, Float.class);

        float[][][] result;
        // The finally block frees the three input tensors owned by process even if a graph run
        // throws; tensors created inside runRefinement are closed there.
        try {
            result = runRefinement(session, contentTensor, styleTensor, priorTensor);
        } finally {
            contentTensor.close();
            styleTensor.close();
            priorTensor.close();
        }

        // Relies on outputHeight and outputWidth set during runRefinement above.
        return TensorConverter.toImage(result, outputHeight, outputWidth, MAX_PIXEL_VALUE);
    }
}
