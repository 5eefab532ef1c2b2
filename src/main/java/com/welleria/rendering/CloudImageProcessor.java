/*
 * Sends a local image file to a remote algorithm chosen by name and returns the decoded result;
 * colorize and enhance both pass their algorithm's name to one shared process method. The file is
 * uploaded under DATA_DIR with its own name, and the algorithm is given that URI and answers with
 * the result's URI as a string. The result is then downloaded to a local file, decoded and
 * deleted. Any failure is logged, shown to the user and turned into a null return, and the input
 * file is deleted in every case.
 */
package com.welleria.rendering;

import com.algorithmia.APIException;
import com.algorithmia.Algorithmia;
import com.algorithmia.AlgorithmiaClient;
import com.algorithmia.data.DataFile;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an image operation in the cloud through the Algorithmia client: the image file is uploaded to
 * the data API, the algorithm is piped the file's data URI and answers with the result's data URI,
 * and the result file is read back. All calls block.
 */
public class CloudImageProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(CloudImageProcessor.class);
    public static final String DATA_DIR = "data://.my/desktop/";

    private CloudImageProcessor() {}

    /**
     * @param input image file to colorize; it is deleted afterwards
     * @return the colorized image, or null after the failure was reported
     */
    public static BufferedImage colorize(File input) {
        return process("colorize", input);
    }

    /**
     * @param input image file to enhance; it is deleted afterwards
     * @return the enhanced image, or null after the failure was reported
     */
    public static BufferedImage enhance(File input) {
        return process("enhance", input);
    }

    private static BufferedImage process(String algorithm, File input) {
        // the library's default client, kept open for the program's run
        AlgorithmiaClient client = Algorithmia.client();
        try {
            // Two inputs with the same file name map to the same remote path, so a later upload
            // overwrites an earlier one.
            String inputUri = DATA_DIR + input.getName();
            DataFile inputFile = client.file(inputUri);
            inputFile.put(input);

            String resultUri = client.algo(algorithm).pipe(inputUri).asString();

            DataFile resultFile = client.file(resultUri);
            File local = resultFile.getFile();
            BufferedImage result = ImageIO.read(local);
            local.delete();

            // the uploaded image and the result are not kept on the server
            inputFile.delete();
            resultFile.delete();

            // The check comes after the cleanup, so the remote files are removed even when the
            // download does not decode; ImageIO.read gives null for a format it cannot read.
            if (result == null) {
                throw new APIException("the result of " + algorithm + " is not an image");
            }

            LOG.debug(algorithm + " finished: " + result.getWidth() + "x" + result.getHeight());
            return result;
        } catch (Exception e) {
            LOG.error(algorithm + " failed", e);
            DesktopUtils.showError(e, Messages.get("cloud_failed_title"), Messages.get("cloud_failed"));
            return null;
        } finally {
            // Runs on success and failure alike, so a caller cannot use the file after the call.
            input.delete();
        }
    }
}
