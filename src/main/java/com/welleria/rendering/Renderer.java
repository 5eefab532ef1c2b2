/*
 * Owns the displayed content and the loaded TensorFlow sessions, and runs renders against them. A
 * daemon thread rescans the assets dir every half second and imports each .model file whose
 * modification time changed, while load() fetches a session on demand for the plugins. Every
 * render goes through tryRender, which holds renderLock for its whole run and dispatches on the
 * chosen renderer. apply() calls it on a worker thread for images, the webcam thread calls it for
 * each frame and the batch export calls it directly. The volatile fields generation and cancelled
 * let a newer request or reset() stop an older render and drop its result.
 */
package com.welleria.rendering;

import com.welleria.core.imaging.ImageOps;
import com.welleria.core.model.ModelLoader;
import com.welleria.core.plugin.ColorTransferPlugin;
import com.welleria.core.plugin.FeaturePlugin;
import com.welleria.core.plugin.RefinementPlugin;
import com.welleria.core.plugin.SegmentationPlugin;
import com.welleria.core.plugin.StyleTransferEffect;
import com.welleria.core.plugin.StyleTransferPlugin;
import com.welleria.core.plugin.TiledPlugin;
import com.welleria.core.plugin.WatermarkPlugin;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.Settings;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.renderable.video.VideoRenderable;
import com.welleria.rendering.style.ArtFilter;
import com.welleria.rendering.style.ImageStyle;
import com.welleria.rendering.style.Style;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameGrabber;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.Graph;
import org.tensorflow.Session;

/**
 * Holds what is shown (an image, a video or the webcam feed), loads the TensorFlow models of the
 * assets dir as sessions and runs the AI plugins for the chosen renderer.
 */
public class Renderer implements ModelLoader {

    private static final Logger LOG = LoggerFactory.getLogger(Renderer.class);

    /**
     * Values of mode; with MODE_NONE nothing is loaded, and crop, rotate and apply do nothing.
     */
    public static final int MODE_NONE = -1000;
    public static final int MODE_IMAGE = 10;
    public static final int MODE_VIDEO = 20;
    public static final int MODE_WEBCAM = 30;

    private static final String MODEL_EXTENSION = ".model";
    private static final long SCAN_INTERVAL_MS = 500;

    /**
     * Called by the plugins while they run; img is the intermediate result, or null.
     */
    @FunctionalInterface
    public interface ProgressCallback {
        /**
         * cur runs from 1 to max; the artistic renderer passes epochs as max and the image after
         * each step.
         */
        void progress(int cur, int max, BufferedImage img);
    }

    /**
     * Colour and watermark steps that DAEImage applies to a rendered result.
     */
    public static class ImageProcessor {

        /**
         * Keeps the colours of original and takes the light of styled, which is brought to the
         * original's size first.
         */
        public BufferedImage keepOriginalColors(BufferedImage original, BufferedImage styled) {
            BufferedImage content = DesktopUtils.convertImage(original);
            return new ColorTransferPlugin(content, ImageOps.toBgr(styled, content.getWidth(), content.getHeight())).process();
        }

        /**
         * Draws the bundled watermark_old.png into the bottom-right corner.
         */
        public BufferedImage addWatermark(BufferedImage image) {
            return new WatermarkPlugin(image).process();
        }
    }

    /**
     * Style key for a result that no style produced (the oil filter on an unstyled image, a cloud
     * result). Its preview is the result itself, for the preview inset.
     */
    private static class ResultStyle implements Style {
        private final transient Image preview;

        ResultStyle(BufferedImage result) {
            preview = SwingFXUtils.toFXImage(result, null);
        }

        /**
         * Neither an image style (10) nor an art filter (11).
         */
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Image getPreview() {
            return preview;
        }
    }

    private final File assetsDir;
    /**
     * A session and the Graph it was built from share one name key, and they are closed together
     * when replaced or at shutdown.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Graph> graphs = new ConcurrentHashMap<>();
    /**
     * lastModified of each model file when it was last read, loaded or not, so a broken file is
     * retried only once it changes.
     */
    private final Map<String, Long> modelDates = new ConcurrentHashMap<>();
    private final Thread scanner;
    private volatile boolean running = true;
    /**
     * Set after the first full scan, whether or not every model imported, since import failures
     * are only logged.
     */
    private volatile boolean coreReady;

    private final ImageProcessor imageProcessor = new ImageProcessor();
    /**
     * Held for a whole tryRender, so only one model runs at a time; apply threads, the webcam
     * thread and batch renders queue here.
     */
    private final Object renderLock = new Object();
    /**
     * Renders running or waiting for the lock.
     */
    private final AtomicInteger activeRenders = new AtomicInteger();
    /**
     * Read in this class only by loadArtFilter's wait and the artistic epoch loop; once started,
     * the one-pass plugins run to their end.
     */
    private volatile boolean cancelled;
    /**
     * Raised by reset(); a render started under an older value is not stored.
     */
    private volatile int generation;
    private volatile int mode = MODE_NONE;
    private volatile DAEImage image = new DAEImage();
    private volatile BufferedImage contentImage;
    /**
     * 10 or 20, as explained at getAlgorithm.
     */
    private volatile int algorithm = 10;
    private VideoRenderable video;

    private FrameGrabber grabber;
    private Thread webcamThread;
    private volatile boolean webcamRunning;
    private volatile Style webcamStyle;

    /**
     * Counts render and mask jobs for setBusy. This is separate from activeRenders, which counts
     * only tryRender calls.
     */
    private final AtomicInteger busyJobs = new AtomicInteger();

    public Renderer(String assetsDir) {
        this.assetsDir = new File(assetsDir);
        // If the directory cannot be made, listFiles returns null, and scanModels treats that as
        // no models.
        this.assetsDir.mkdirs();
        scanner = new Thread(() -> {
            while (running) {
                scanModels();
                coreReady = true;
                DesktopUtils.sleep(SCAN_INTERVAL_MS);
            }
        }, "model-loader");
        // Daemon, so the thread does not keep the JVM alive; shutdown() ends its loop.
        scanner.setDaemon(true);
        scanner.start();
    }

    // ---- models

    private void scanModels() {
        File[] files = assetsDir.listFiles((dir, name) -> name.endsWith(MODEL_EXTENSION));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Strips the extension, so style.model gives the session name style.
            String name = file.getName().substring(0, file.getName().length() - MODEL_EXTENSION.length());
            Long seen = modelDates.get(name);
            // A missing date means the file was never read. A file deleted from disk keeps its
            // session, because only listed files are visited.
            if (seen == null || seen != file.lastModified()) {
                loadModel(name, file);
            }
        }
    }

    /**
     * Imports the GraphDef in file as the session name. A newer file replaces the old session; a
     * file that does not import is logged and leaves the old session in place.
     */
    private synchronized Session loadModel(String name, File file) {
        long modified = file.lastModified();
        Long seen = modelDates.get(name);
        // Checked again under the lock, because the scanner and load() can both reach this point
        // for the same file; the second caller gets the session the first one loaded.
        if (seen != null && seen == modified) {
            return sessions.get(name);
        }
        // Recorded before the import, so a file that fails is not tried again on every scan until
        // its date changes.
        modelDates.put(name, modified);
        Graph graph = null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            graph = new Graph();
            graph.importGraphDef(bytes);
            // The new session is put in place before the old one is closed, so load() finds an
            // entry during the replace.
            Session old = sessions.put(name, new Session(graph));
            Graph oldGraph = graphs.put(name, graph);
            if (old != null) {
                old.close();
                oldGraph.close();
            }
            LOG.info("loaded model " + name);
        } catch (Exception | LinkageError e) {
            LOG.error("could not load model " + file, e);
            // Closes the new graph only when it was not stored, that is when the import or the
            // Session constructor threw; a stored graph belongs to the maps.
            if (graph != null && graphs.get(name) != graph) {
                graph.close();
            }
        }
        // After a failure this is the previous session for name, or null if there was none.
        return sessions.get(name);
    }

    /**
     * The session of {@code <assetsDir>/<name>.model}, loaded now if the scanner has not got to it;
     * null when there is no such model or it does not import.
     */
    @Override
    public Session load(String name) {
        // Lock-free fast path; only a miss takes loadModel's lock.
        Session session = sessions.get(name);
        if (session != null) {
            return session;
        }
        File file = new File(assetsDir, name + MODEL_EXTENSION);
        // A missing file gives null without recording a date, so a later call looks for it again.
        return file.isFile() ? loadModel(name, file) : null;
    }

    public boolean isSessionLoaded(String name) {
        return sessions.containsKey(name);
    }

    /**
     * True once the models present at start have been read.
     */
    public boolean isCoreReady() {
        return coreReady;
    }

    // ---- what is shown

    public int getMode() {
        return mode;
    }

    /**
     * The current image, or the latest webcam frame; a placeholder when nothing is loaded.
     */
    public DAEImage getImage() {
        return image;
    }

    public DAEImage loadImage(BufferedImage img) {
        // reset makes the result of any render of the previous image be dropped. stopWebcam joins
        // the webcam thread, so that thread has ended before image is replaced.
        reset();
        stopWebcam();
        video = null;
        BufferedImage source = DesktopUtils.convertImage(img);
        // The command line builds the preview mask only when bokeh or an area mode needs it.
        image = DesktopApp.headless ? new DAEImage(source, null) : new DAEImage(source, true, true);
        mode = MODE_IMAGE;
        return image;
    }

    /**
     * Drops the image or video and stops the webcam.
     */
    public void clear() {
        reset();
        stopWebcam();
        // Cleared so the next toggleWebcam starts without a style.
        webcamStyle = null;
        video = null;
        contentImage = null;
        image = new DAEImage();
        mode = MODE_NONE;
    }

    public Image getCropSource() {
        BufferedImage original = image.getOriginalImage();
        if (mode != MODE_IMAGE || original == null) {
            return null;
        }
        return SwingFXUtils.toFXImage(original, null);
    }

    /**
     * bounds are in display units, displayRatio is display size over image size.
     */
    public void crop(Bounds bounds, double displayRatio) {
        if (mode != MODE_IMAGE) {
            return;
        }
        image.cropTo(bounds, displayRatio);
        refreshWindow();
    }

    public void rotate(Scalr.Rotation rotation) {
        if (mode != MODE_IMAGE) {
            return;
        }
        image.rotate(rotation);
        refreshWindow();
    }

    // ---- rendering

    /**
     * Renders the current image with the chosen renderer on a worker thread and shows it; a result
     * already rendered for this style is shown at once. A video renders all its frames, the webcam
     * styles the following frames.
     */
    public void apply(Style style) {
        if (style == null) {
            return;
        }
        if (mode == MODE_VIDEO) {
            // The video renderable takes the style over; nothing here waits for it.
            video.applyStyle(style);
            return;
        }
        if (mode == MODE_WEBCAM) {
            // Picked up by showWebcamFrame with the next frame.
            webcamStyle = style;
            return;
        }
        if (mode != MODE_IMAGE) {
            return;
        }
        // Captured so a result is stored only if the same image is still shown when the render
        // ends.
        DAEImage target = image;
        if (target.hasStyleImage(style)) {
            target.setStyle(style);
            refreshWindow();
            return;
        }
        // A newer apply wins: the running render is stopped and its result dropped.
        int id = ++generation;
        // Makes the artistic loop or the art-filter wait of a running render return early.
        // tryRender clears the flag once this render gets the lock.
        cancelled = true;
        RenderType type = DesktopApp.settings.chosenRenderer;
        setBusy(true);
        new Thread(() -> {
            try {
                BufferedImage result = render(style, (cur, max, img) -> {
                    // Intermediate images of an outdated render are not shown.
                    if (img != null && id == generation) {
                        DesktopApp.mainWindow.setImage(img);
                    }
                });
                // Example: apply A takes id 1, then apply B takes id 2 before A ends; A's result
                // comes back with 1 != 2 and is dropped, and only B's result is stored.
                if (result != null && id == generation && target == image) {
                    algorithm = type == RenderType.artisticAI ? 20 : 10;
                    target.putStyleImage(style, result);
                }
                refreshWindow();
            } finally {
                // In finally so the busy count drops even when render throws, as reportFailure
                // does when there is no main window.
                setBusy(false);
            }
        }, "render").start();
    }

    /**
     * Shows a finished result (the cloud colorize and enhance results) for the current image.
     */
    public void apply(BufferedImage result) {
        BufferedImage original = image.getOriginalImage();
        if (result == null || mode != MODE_IMAGE || original == null) {
            return;
        }
        // Scaled to the original's size as BGR, so a result of another size lines up with the
        // original.
        setResultImage(ImageOps.toBgr(result, original.getWidth(), original.getHeight()));
        refreshWindow();
    }

    /**
     * Renders the content image (the one given to setContentImage, else the current image) with
     * the chosen renderer. A failure is reported and gives null.
     */
    public BufferedImage render(Style style, ProgressCallback cb) {
        try {
            return tryRender(style, cb);
        } catch (Throwable t) {
            // With a window this shows a dialog and returns null; without one reportFailure
            // throws, so the caller sees the exception.
            reportFailure(t);
            return null;
        }
    }

    /**
     * render without the report, for callers that report failures themselves. The result has the
     * content image's size and is TYPE_3BYTE_BGR.
     */
    BufferedImage tryRender(Style style, ProgressCallback cb) throws Exception {
        // contentImage is used up by this call: setContentImage sets it just before, and it is
        // cleared here, so the next render falls back to the current image.
        BufferedImage content = contentImage != null ? contentImage : image.getOriginalImage();
        contentImage = null;
        if (content == null) {
            throw new IllegalStateException("No image to render");
        }
        content = DesktopUtils.convertImage(content);
        // Counted before waiting on the lock, so isIdle is false while renders are still queued.
        activeRenders.incrementAndGet();
        try {
            synchronized (renderLock) {
                // Cleared only once this render holds the lock, so a cancel meant for the render
                // before it does not stop this one.
                cancelled = false;
                Settings settings = DesktopApp.settings;
                RenderType type = settings.chosenRenderer;
                // The cloud renderer needs no local model.
                if (type != RenderType.cloud) {
                    DesktopApp.styleManager.downloadModel(type, false);
                }
                BufferedImage result;
                switch (type) {
                    case artstyleAI:
                        // Only an ArtFilter fits here; any other Style type raises a
                        // ClassCastException, which render reports.
                        ArtFilter filter = (ArtFilter) style;
                        result = new FeaturePlugin(content, loadArtFilter(filter)).process();
                        break;
                    case abstractAI:
                        result = new RefinementPlugin(content, styleImage(style), this, settings.abstractStyleWeight).process();
                        break;
                    case vincentAI:
                        result = new StyleTransferEffect(content, styleImage(style), this,
                                settings.vincentStyleWeight, settings.vincentUseAdain).process();
                        break;
                    case artisticAI:
                        result = renderArtistic(content, styleImage(style), settings.artisticStyleEpochs, cb);
                        break;
                    case cloud:
                    default:
                        // cloud and any other type give the content back unchanged; cloud results
                        // are shown through apply(BufferedImage) instead.
                        result = content;
                }
                // Brings every renderer's output to the content's size and to TYPE_3BYTE_BGR.
                return ImageOps.toBgr(result, content.getWidth(), content.getHeight());
            }
        } finally {
            activeRenders.decrementAndGet();
        }
    }

    /**
     * Waits until the art filter's model is downloaded (a style selection starts the download),
     * then returns its session.
     */
    private Session loadArtFilter(ArtFilter filter) throws Exception {
        // Polls every 50 ms. After a cancel the loop ends early, and the load below still runs and
        // throws if the model is not there.
        while (!filter.updated() && !filter.downloadExceptionhappened() && !cancelled) {
            DesktopUtils.sleep(50);
        }
        if (filter.downloadExceptionhappened()) {
            // Rethrows the download's own exception, so the report shows its cause.
            throw filter.getDownloadException();
        }
        Session session = load(filter.getSessionName());
        if (session == null) {
            throw new IllegalStateException("The model of " + filter.getTitle() + " is not loaded");
        }
        return session;
    }

    private static BufferedImage styleImage(Style style) {
        // Throws ClassCastException for a style that is not an ImageStyle, such as an ArtFilter.
        return ((ImageStyle) style).getImage();
    }

    /**
     * Steps the optimisation epochs times, or until cancel(), reporting each step through cb.
     */
    private BufferedImage renderArtistic(BufferedImage content, BufferedImage styleImg, int epochs, ProgressCallback cb) {
        StyleTransferPlugin plugin = new StyleTransferPlugin(content, styleImg, this);
        try {
            // Example: with epochs 3, cb gets (1,3), (2,3) and (3,3); a cancel after step 2 ends
            // the loop, and the image after two steps is returned.
            for (int i = 1; i <= epochs && !cancelled; i++) {
                plugin.step();
                if (cb != null) {
                    cb.progress(i, epochs, plugin.process());
                }
            }
            return plugin.process();
        } finally {
            // Closed even when a step throws.
            plugin.close();
        }
    }

    /**
     * Four times larger, rendered in tiles of settings.chunkSize. A failure is reported and gives
     * null.
     */
    public BufferedImage superResolution(BufferedImage img) {
        try {
            DesktopApp.styleManager.downloadModel(RenderType.superResolutionAI, false);
            // Unlike tryRender this neither takes renderLock nor counts in activeRenders, so
            // isIdle does not reflect it.
            return new TiledPlugin(DesktopUtils.convertImage(img), this, DesktopApp.settings.chunkSize).process();
        } catch (Throwable t) {
            reportFailure(t);
            return null;
        }
    }

    /**
     * The segmentation mask of img, or null. It runs on every image load, so a failure is only
     * logged.
     */
    public BufferedImage createPreviewImage(BufferedImage img) {
        // Counted in busyJobs so the spinner shows while the mask is built.
        setBusy(true);
        try {
            DesktopApp.styleManager.downloadModel(RenderType.segmentationAI, false);
            return new SegmentationPlugin(DesktopUtils.convertImage(img), this).process();
        } catch (Throwable t) {
            LOG.error("could not build the segmentation mask", t);
            return null;
        } finally {
            setBusy(false);
        }
    }

    public ImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    /**
     * The watermark can be drawn only when its image is bundled.
     */
    public boolean isWatermarkEnabled() {
        return ClassLoader.getSystemResource("watermark_old.png") != null;
    }

    /**
     * 20 when the current result comes from the iterative artistic renderer, 10 for a one-pass
     * result.
     */
    public int getAlgorithm() {
        return algorithm;
    }

    /**
     * True when the current image shows a result of its current style.
     */
    public boolean isResultAvailable() {
        DAEImage current = image;
        return current.hasStyle() && current.hasStyleImage(current.getStyle());
    }

    /**
     * Stores a finished result (such as the oil filter's) for the current style, or as a result of
     * its own when the image has no style.
     */
    public void setResultImage(BufferedImage result) {
        DAEImage current = image;
        if (result == null || current.getOriginalImage() == null) {
            return;
        }
        // Without a style, each call keys its result with a new ResultStyle, which inherits
        // identity equals.
        Style style = current.hasStyle() ? current.getStyle() : new ResultStyle(result);
        // 10, since a stored finished result counts as one-pass.
        algorithm = 10;
        current.putStyleImage(style, result);
    }

    /**
     * The image the next render uses instead of the current image (a video or webcam frame).
     */
    public void setContentImage(BufferedImage img) {
        contentImage = img;
    }

    public boolean isIdle() {
        return activeRenders.get() == 0;
    }

    /**
     * Stops the artistic iterations of the running render early.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Stops the running render and drops its result (before a style download).
     */
    public void reset() {
        // Any change of generation makes the id check in apply fail for renders started before it.
        generation++;
        cancelled = true;
    }

    /**
     * Stops the running render (before the cache is deleted).
     */
    public void stop() {
        reset();
    }

    /**
     * Forgets the rendered results of the current image.
     */
    public boolean clearCache() {
        image.clearStyleCache();
        refreshWindow();
        return true;
    }

    public void shutdown() {
        // running is cleared before the interrupt, so the scanner loop exits at its next check.
        running = false;
        scanner.interrupt();
        reset();
        stopWebcam();
        // Each session is closed before its graph.
        for (String name : sessions.keySet()) {
            sessions.remove(name).close();
            Graph graph = graphs.remove(name);
            if (graph != null) {
                graph.close();
            }
        }
    }

    // ---- video

    public void prepareVideo(File file, boolean headless) {
        reset();
        stopWebcam();
        video = new VideoRenderable(file, headless);
        mode = MODE_VIDEO;
    }

    public VideoRenderable getVideoRenderer() {
        return video;
    }

    // ---- webcam

    /**
     * Starts the webcam, or stops it when it runs. The system property webcam.file names a video
     * file that stands in for the camera.
     */
    public void toggleWebcam() {
        if (mode == MODE_WEBCAM) {
            // clear() stops the webcam and sets MODE_NONE, so a second toggle turns the webcam
            // off.
            clear();
            return;
        }
        clear();
        // mode stays MODE_NONE when the camera does not open, since startWebcam has already shown
        // the failure.
        if (startWebcam()) {
            mode = MODE_WEBCAM;
        }
    }

    /**
     * Opens the camera again, so a changed source scale takes effect.
     */
    public void restartWebcam() {
        if (mode != MODE_WEBCAM) {
            return;
        }
        stopWebcam();
        // webcamStyle is kept, because only stopWebcam runs; a failed reopen falls back to
        // clear().
        if (!startWebcam()) {
            clear();
        }
    }

    private boolean startWebcam() {
        String file = System.getProperty("webcam.file");
        // FFmpeg reads the given file; otherwise OpenCV opens device 0.
        FrameGrabber frameGrabber = file != null ? new FFmpegFrameGrabber(file) : new OpenCVFrameGrabber(0);
        try {
            frameGrabber.start();
        } catch (Exception | LinkageError e) {
            DesktopUtils.showError(e instanceof Exception ? (Exception) e : new Exception(e),
                    Messages.get("webcam_failed_title"), Messages.get("webcam_failed"));
            return false;
        }
        // Stored only after start() succeeded, so stopWebcam only ever stops a grabber that
        // opened.
        grabber = frameGrabber;
        webcamRunning = true;
        webcamThread = new Thread(this::grabFrames, "webcam");
        webcamThread.setDaemon(true);
        webcamThread.start();
        return true;
    }

    private void stopWebcam() {
        if (webcamThread == null) {
            return;
        }
        // Clearing the flag ends the grabFrames loop, and cancel() cuts short the artistic render
        // of a styled frame, so join need not wait for all its epochs.
        webcamRunning = false;
        cancel();
        try {
            webcamThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Stopped only after the thread has ended, so grab() is not called on a stopped
            // grabber.
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            LOG.error("could not close the webcam", e);
        }
        webcamThread = null;
        grabber = null;
    }

    /**
     * Shows the frames at most at the grabber's frame rate; a stand-in video file starts over at
     * its end.
     */
    private void grabFrames() {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        // Example: 25 fps gives 40 ms per frame; a grabber reporting 0 or less is taken as 30 fps,
        // that is 33 ms.
        double frameRate = grabber.getFrameRate() > 0 ? grabber.getFrameRate() : 30;
        long frameMs = (long) (1000 / frameRate);
        while (webcamRunning) {
            long start = System.currentTimeMillis();
            try {
                Frame frame = grabber.grab();
                if (frame == null) {
                    grabber.restart();
                } else if (frame.image != null) {
                    showWebcamFrame(DesktopUtils.convertImage(converter.convert(frame)));
                } else {
                    // Frames without a picture, such as audio frames from a file, are skipped at
                    // once with no sleep.
                    continue;
                }
            } catch (Exception e) {
                // The thread ends by itself here; stopWebcam still joins it and releases the
                // grabber later.
                webcamRunning = false;
                DesktopUtils.showError(e, Messages.get("webcam_failed_title"), Messages.get("webcam_failed"));
                return;
            }
            // Sleeps for the rest of the frame time. Example: frameMs 40 with 15 ms spent gives 25
            // ms.
            DesktopUtils.sleep(frameMs - (System.currentTimeMillis() - start));
        }
    }

    /**
     * The frame, at most the source scale, styled with the last applied style. A style that fails
     * is reported once and dropped.
     */
    private void showWebcamFrame(BufferedImage frame) {
        int scale = DesktopApp.settings.sourceScale;
        if (scale > 0) {
            // A sourceScale of 0 or less keeps the full frame size.
            frame = ImageOps.resize(frame, scale);
        }
        Style style = webcamStyle;
        BufferedImage styled = null;
        if (style != null) {
            // Passed to tryRender through contentImage, which tryRender uses up.
            contentImage = frame;
            try {
                styled = tryRender(style, null);
            } catch (Throwable t) {
                // Dropped so a failing style is not tried and reported again on every frame.
                webcamStyle = null;
                reportFailure(t);
            }
        }
        DAEImage frameImage = new DAEImage(frame, styled);
        if (styled != null) {
            frameImage.putStyleImage(style, styled);
        }
        // A frame finished after stopping has begun is not shown.
        if (!webcamRunning) {
            return;
        }
        image = frameImage;
        DesktopApp.mainWindow.setImage(frameImage.render(false));
    }

    // ---- helpers

    /**
     * Shows the failure in a dialog in the window. On the command line it is thrown on, so that
     * the command's own error handling prints it and no result is written.
     */
    private static void reportFailure(Throwable t) {
        if (DesktopApp.mainWindow == null) {
            // A RuntimeException is thrown as it is; anything else is wrapped, keeping its message
            // and cause.
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t.getMessage(), t);
        }
        DesktopUtils.showError(t instanceof Exception ? (Exception) t : new Exception(t),
                Messages.get("render_failed_title"), Messages.get("render_failed"));
    }

    private static void refreshWindow() {
        if (!DesktopApp.headless && DesktopApp.mainWindow != null) {
            DesktopApp.mainWindow.refreshPreview();
        }
    }

    /**
     * The window's spinner stays on while any render or mask job runs.
     */
    private void setBusy(boolean busy) {
        // Example: a render and a mask job give 2, and the spinner stays on until both have
        // finished and the count is back at 0.
        int jobs = busy ? busyJobs.incrementAndGet() : busyJobs.decrementAndGet();
        if (!DesktopApp.headless && DesktopApp.mainWindow != null) {
            DesktopApp.mainWindow.setBusy(jobs > 0);
        }
    }
}
