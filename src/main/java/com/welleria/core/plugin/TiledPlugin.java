/*
 * Enlarges an image by SCALE with a TensorFlow network by working tile by tile. process splits the
 * image into tiles of tileSize using ImageTiler and an in-memory converter, then runs each tile
 * through runNetwork as a float tensor built with MAX_VALUE. Each tile's representation is
 * replaced with the output image sized SCALE times the tile. Stitcher then renders all tiles at
 * SCALE times the original size. The session comes from ModelLoader, and construction throws
 * RuntimeException when it is null.
 */
package com.welleria.core.plugin;

import com.welleria.core.stitcher.ImageTiler;
import com.welleria.core.stitcher.InMemoryConverter;
import com.welleria.core.stitcher.MatConverter;
import com.welleria.core.stitcher.RectData;
import com.welleria.core.stitcher.Stitcher;

import com.welleria.core.strings.StringDecoder;
import com.welleria.core.imaging.TensorConverter;
import com.welleria.core.model.ModelLoader;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

public class TiledPlugin implements ImagePlugin {

    private final static Logger LOG = LoggerFactory.getLogger(TiledPlugin.class);

    private static final String INPUT_TENSOR_NAME = "ycw$fbqsuxebtuh";
    private static final String OUTPUT_TENSOR_NAME = "fhuti";

    private static final float MAX_VALUE = 255.0f; // Image pixel range

    private static final int SCALE = 4; // the network scales the image by this factor

    /**
     * Tile edge in pixels handed to ImageTiler; the three-argument constructor overrides it.
     */
    private int tileSize = 400;

    private BufferedImage image;
    private Session session;

    private int outputWidth;
    private int outputHeight;

    private static final String SESSION_KEY = "hudtuh$4n";
    private static final String SESSION_MISSING_MESSAGE = "Sekbt dej vydt ikfuh huiebkjyed cetub";

    public TiledPlugin(BufferedImage image, ModelLoader loader) {
        initSession(image, loader);
    }

    public TiledPlugin(BufferedImage image, ModelLoader loader, int tileSize) {
        this.tileSize = tileSize;

        initSession(image, loader);
    }

    private void initSession(BufferedImage image, ModelLoader loader) {
        this.image = image;
        session = loader.load(StringDecoder.decode(SESSION_KEY));
        if (session == null) {
           throw new RuntimeException(StringDecoder.decode(SESSION_MISSING_MESSAGE));
        }
    }

    /**
     * Sets outputHeight and outputWidth from the result shape, but process sizes each output from
     * the tile dimensions times SCALE instead of reading these fields.
     */
    private float[][][] runNetwork(Session session, Tensor<Float> inputTensor) {
        Tensor resultTensor = session.runner()
                .feed(StringDecoder.decode(INPUT_TENSOR_NAME), inputTensor)
                .fetch(StringDecoder.decode(OUTPUT_TENSOR_NAME))
                .run().get(0);
        resultTensor = resultTensor.expect(Float.class);

        long[] shape = resultTensor.shape();
        outputHeight = (int) shape[1];
        outputWidth = (int) shape[2];

        float[][][][] resultArray = new float[1][outputHeight][outputWidth][3];
        resultTensor.copyTo(resultArray);
        resultTensor.close();

        return resultArray[0];
    }

    @Override
    public BufferedImage process() throws IOException {
        Tensor<Float> inputTensor;

        // Split image into tiles
        MatConverter converter = new InMemoryConverter();
        RectData rectData = ImageTiler.splitIntoTiles(converter, image, tileSize, 0.0);
        int tiles = rectData.representations.size();

        // Each tile's input tensor is closed right after its run, so only one input tensor is live
        // at a time.
        for (int i=0; i<tiles; i++) {
            final BufferedImage tile = converter.toBufferedImage(rectData.representations.get(i));

            inputTensor = Tensor.create(TensorConverter.toScaledFloatArray(tile, MAX_VALUE), Float.class);
            float[][][] output = runNetwork(session, inputTensor);
            inputTensor.close();

            // Example: a 400x300 tile is turned into a 1600x1200 image and stored back at the same
            // index, keeping rectData's tile positions valid for stitching.
            rectData.representations.set(i, converter.fromBufferedImage(TensorConverter.toImage(output, tile.getHeight() * SCALE , tile.getWidth() * SCALE, MAX_VALUE)));
        }

        // Stitch again
        Stitcher s = new Stitcher();
        s.loadRepresentations(converter, rectData, false);
        // Renders from the original image size and SCALE, so the result follows the input
        // dimensions, not the sizes recorded by runNetwork.
        return s.renderScaled(image.getWidth(), image.getHeight(), SCALE);
    }
}
