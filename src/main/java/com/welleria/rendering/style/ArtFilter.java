/*
 * Wraps one style list entry. The constructor copies the entry's fields, and getPreview fetches a
 * preview image once, keeps it on disk and caches it in memory. downloadBlocking fetches the model
 * to the assets path, built from the same name that getSessionName gives the renderer. Both
 * fetches go through download, which writes to a temporary file and then renames it into place. A
 * model failure is stored in downloadException for the caller to query, not thrown; a preview
 * failure is only logged. Identity is the whole entry text.
 */
package com.welleria.rendering.style;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.rendering.StyleManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javafx.scene.image.Image;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A style served by the style list: a trained model that is downloaded into the assets directory,
 * plus a preview image that is kept in the preview directory.
 */
public class ArtFilter implements Style {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtFilter.class);

    public static final int TYPE = 11;

    /**
     * The entry of the style list as text. It identifies the filter.
     */
    private final String json;
    private final String id;
    private final String title;
    private final String previewUrl;
    private final String modelUrl;
    private final boolean premium;

    /**
     * Transient, so a deserialized filter starts with no preview and no recorded failure.
     */
    private transient Image preview;
    private transient Exception downloadException;

    /**
     * Reads one entry of the style list: id, title, preview, model and premium.
     */
    public ArtFilter(JSONObject entry) {
        // Kept as text, so equals and hashCode compare whole entries and getJSON can hand out a
        // fresh object on each call.
        json = entry.toString();
        // The id is read with get and converted, so the entry may hold it as either a number or
        // text; a missing key makes the constructor throw a JSONException.
        id = String.valueOf(entry.get("id"));
        title = entry.getString("title");
        previewUrl = entry.getString("preview");
        modelUrl = entry.getString("model");
        premium = entry.getBoolean("premium");
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * Loads the preview, downloading it into the preview directory the first time, so it also
     * shows offline. Null when it can be neither read nor downloaded.
     */
    @Override
    public synchronized Image getPreview() {
        // When reading or downloading fails, preview stays null and the next call tries again.
        if (preview == null) {
            File file = new File(StyleManager.PREVIEW_DIR, id + ".jpg");
            try {
                // A file that already exists is reused without asking the server; download never
                // leaves a partial file under this name.
                if (!file.exists()) {
                    download(new URL(previewUrl), file, null);
                }
                preview = new Image(file.toURI().toString());
            } catch (IOException e) {
                LOGGER.warn("Could not load the preview of " + title + ": " + e);
            }
        }
        return preview;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * True when the model file is present.
     */
    public boolean updated() {
        return getModelFile().exists();
    }

    /**
     * Name of the session the renderer loads from the model file.
     */
    public String getSessionName() {
        return "artfilter_" + id;
    }

    public JSONObject getJSON() {
        return new JSONObject(json);
    }

    /**
     * Downloads the model on the calling thread. The view, when given, gets one tick per percent.
     * A failure is recorded for downloadExceptionhappened().
     */
    public void downloadBlocking(ProgressView view) {
        // Cleared first, so the flag reflects only this attempt.
        downloadException = null;
        try {
            download(new URL(modelUrl), getModelFile(), view);
        } catch (Exception e) {
            LOGGER.error("Could not download the model of " + title, e);
            downloadException = e;
        }
    }

    public boolean downloadExceptionhappened() {
        return downloadException != null;
    }

    public Exception getDownloadException() {
        return downloadException;
    }

    private File getModelFile() {
        // The directory is joined by plain string concatenation, so ASSETS_DIR must end with a
        // separator; updated() checks this same path.
        return new File(DesktopApp.ASSETS_DIR + getSessionName() + ".model");
    }

    /**
     * Streams url into a ".tmp" file beside target and renames it, so target never holds a partial
     * download.
     */
    private static void download(URL url, File target, ProgressView view) throws IOException {
        target.getParentFile().mkdirs();
        File tmpFile = new File(target.getPath() + ".tmp");
        URLConnection connection = url.openConnection();
        // This is -1 when the server sends no length, and the size > 0 check below then skips
        // every progress tick.
        long size = connection.getContentLengthLong();
        if (view != null) {
            view.setNumTicks(100);
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(tmpFile.toPath())) {
            byte[] data = new byte[8192];
            long read = 0;
            int ticks = 0;
            int count;
            while ((count = in.read(data)) >= 0) {
                out.write(data, 0, count);
                read += count;
                if (view != null && size > 0) {
                    // Catches up to the percentage reached so far, which may fire several ticks
                    // per chunk, and never goes past 100. With size 200000, after the first 8192
                    // bytes read*100/size is 4, so four ticks fire.
                    while (ticks < 100 && ticks < read * 100 / size) {
                        ticks++;
                        view.tick();
                    }
                }
            }
        }
        // Reached only after the try block has closed both streams, so the temporary file is
        // complete before it is renamed. If the rename fails, the temporary file is removed and
        // the caller gets an IOException.
        if (!tmpFile.renameTo(target)) {
            tmpFile.delete();
            throw new IOException("Could not move " + tmpFile + " to " + target);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two filters match only when their entry text is identical, so an entry with any changed
        // field counts as a different filter.
        return o instanceof ArtFilter && json.equals(((ArtFilter) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
