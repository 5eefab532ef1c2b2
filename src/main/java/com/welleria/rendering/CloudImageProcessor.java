package com.welleria.rendering;

import com.callabex.APIException;
import com.callabex.client.HttpClient;
import com.callabex.client.HttpClientHelpers;
import com.callabex.data.DataFile;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an image operation in the cloud: the image file is uploaded to the data API, the operation
 * is run on it ({@code GET <api>/algo/<name>?input=<data uri>}, answering
 * {@code {"result":"<data uri>"}}), and the result file is read back. Both calls block.
 */
public class CloudImageProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(CloudImageProcessor.class);
    public static final String API_URL = "https://api.callabex.example/v1";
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
        try (HttpClient client = new HttpClient(API_URL)) {
            String inputUri = DATA_DIR + input.getName();
            DataFile inputFile = new DataFile(client, inputUri);
            inputFile.put(input);

            HttpResponse response = client.get(API_URL + "/algo/" + algorithm + "?input="
                    + URLEncoder.encode(inputUri, StandardCharsets.UTF_8));
            HttpClientHelpers.throwIfNotOk(response);
            String resultUri = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)).getString("result");

            DataFile resultFile = new DataFile(client, resultUri);
            File local = resultFile.getFile();
            BufferedImage result = ImageIO.read(local);
            local.delete();

            // the uploaded image and the result are not kept on the server
            inputFile.delete();
            resultFile.delete();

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
            input.delete();
        }
    }
}
