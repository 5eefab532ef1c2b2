/*
 * Turns an input video into a styled one in three passes over temporary files. The constructor
 * re-encodes the input into PROCESSED_FILE as H.264/AAC MP4 and counts its image frames.
 * applyStyle then renders each image frame of that copy through DesktopApp.renderer into
 * RENDERED_FILE. saveTo pairs each rendered frame with the next input image frame, combines the
 * two and writes the destination; cleanup then deletes both temporary files. Headless instances
 * run each pass on the calling thread through Thread.run, while the GUI path hands the pass to a
 * progress view whose cancel action sets the shared cancelled flag and waits for the worker and
 * renderer to go idle.
 */
package com.welleria.rendering.renderable.video;

import static org.bytedeco.javacpp.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.javacpp.avcodec.AV_CODEC_ID_H264;

import com.welleria.core.imaging.ImageOps;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.cli.command.RenderVideoCommand;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.renderable.Renderable;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.style.Style;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.helper.opencv_objdetect;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRenderable extends Renderable {
    private static final Logger LOG = LoggerFactory.getLogger(VideoRenderable.class);

    public static final File RENDERED_FILE = new File(DesktopApp.CACHE_DIR + "/tmpRendered.mp4");
    public static final File PROCESSED_FILE = new File(DesktopApp.CACHE_DIR + "/tmpProcessed.mp4");
    /**
     * This is the amount passed to ImageOps.blend when the previous styled frame is mixed into the
     * next frame's content image.
     */
    public static final float BLEND_AMOUNT = 0.05f;

    /**
     * Both volatile fields are read by the worker and written by cancel actions on other threads.
     * state is 0 while the first pass runs, 1 once it has finished, and -1 after a grabber or
     * recorder error or a cancel.
     */
    private volatile boolean cancelled;
    private volatile int state;
    private File inputFile;
    private ProgressView progress;

    private Java2DFrameConverter converter;
    private Thread worker;
    private boolean headless;
    /**
     * This counts the frames that carried an image in the first pass; the styling pass uses it as
     * its progress total.
     */
    private int frameCount = 0;

    /**
     * The first pass starts at once, so in headless mode the constructor returns only after
     * PROCESSED_FILE has been written.
     */
    public VideoRenderable(File file, boolean headless) {
        this.headless = headless;
        this.inputFile = file;
        converter = new Java2DFrameConverter();
        Loader.load(opencv_objdetect.class);
        if (headless) {
            renderFile(file);
        } else {
            renderWithProgress(file);
        }
    }

    /**
     * This pass reads PROCESSED_FILE, so the constructor's pass must have completed first.
     */
    public void applyStyle(Style style) {
        if (headless) {
            renderStyled(style);
        } else {
            applyStyleWithProgress(style);
        }
    }

    /**
     * This pass reads RENDERED_FILE, so applyStyle must have completed first.
     */
    public void saveTo(File file) {
        if (headless) {
            combineFrames(file);
        } else {
            saveWithProgress(file);
        }
    }

    /**
     * After this runs, applyStyle and saveTo have no temporary file left to read.
     */
    public void cleanup() {
        try {
            Files.deleteIfExists(PROCESSED_FILE.toPath());
            Files.deleteIfExists(RENDERED_FILE.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasFailed() {
        // waits until the first pass has either finished or failed
        while (state == 0) {
            DesktopUtils.sleep(20);
        }
        return state == -1;
    }

    private void renderFile(File file) {
        worker = new Thread(() -> {
            try {
                if (!headless) DesktopApp.mainWindow.disposeMediaPlayer();
                FFmpegFrameGrabber grabber = FFmpegFrameGrabber.createDefault(file);
                grabber.start();

                double frameRate = grabber.getFrameRate();
                int width = grabber.getImageWidth();
                int height = grabber.getImageHeight();

                int videoBitrate = grabber.getVideoBitrate();
                int audioChannels = grabber.getAudioChannels();
                int audioBitrate = grabber.getAudioBitrate();
                int audioSamplingRate = grabber.getSampleRate();

                Map<String, String> metadata = grabber.getMetadata();

                // A channel count of 0 or 1 is raised to 2 for the recorder, and the later passes
                // inherit that count from this copy.
                if (audioChannels < 2) audioChannels = 2;


                // The recorder copies the grabber's size, frame rate, bitrates, sample rate and
                // metadata, but always writes H.264 video and AAC audio in MP4.
                FFmpegFrameRecorder recorder
                        = new FFmpegFrameRecorder(PROCESSED_FILE, audioChannels);

                recorder.setImageWidth(width);
                recorder.setImageHeight(height);
                recorder.setFrameRate(frameRate);
                recorder.setAudioBitrate(audioBitrate);
                recorder.setSampleRate(audioSamplingRate);
                recorder.setAudioChannels(audioChannels);
                recorder.setAudioCodec(AV_CODEC_ID_AAC);
                recorder.setMetadata(metadata);
                recorder.setVideoCodec(AV_CODEC_ID_H264);
                recorder.setFormat("mp4");
                recorder.setVideoBitrate(videoBitrate);
                recorder.start();

                if (!headless) progress.setNumTicks(grabber.getLengthInFrames());
                // Frames are cloned because the grabber may reuse the Frame object it returned
                // when it grabs the next one.
                Frame currentFrame = grabber.grabFrame().clone();

                while (!cancelled) {
                    // Every frame goes to the recorder, with or without an image. Only frames with
                    // an image advance frameCount and the progress preview.
                    recorder.record(currentFrame);
                    if (currentFrame.image != null) {
                        frameCount++;
                        if (!headless) {
                            progress.tick(SwingFXUtils.toFXImage(converter.convert(currentFrame), null));
                        }
                    }
                    Frame nextFrame = grabber.grabFrame();
                    if (nextFrame == null) break;
                    currentFrame = nextFrame.clone();
                }
                grabber.stop();
                grabber.close();
                recorder.stop();
                recorder.release();
                recorder.close();

                // A cancelled pass leaves state at the -1 the cancel action set.
                if (!cancelled) {
                    state = 1;
                }
            } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
                state = -1;
                e.printStackTrace();
            }
            // In the GUI the view reloads PROCESSED_FILE and closes the progress view even after
            // an exception.
            if (!headless) {
                DesktopApp.mainWindow.loadVideo(PROCESSED_FILE);
                progress.close();
            }
            if (cancelled) return;
            LOG.debug("finished rendering Video!");
        });
        if (!headless) {
            worker.start();
        } else {
            worker.run();
        }
    }

    private void renderStyled(Style style) {
        setStyle(style);
        worker = new Thread(() -> {
            try {
                FFmpegFrameGrabber grabber = FFmpegFrameGrabber.createDefault(PROCESSED_FILE);
                grabber.start();

                double frameRate = grabber.getFrameRate();
                int width = grabber.getImageWidth();
                int height = grabber.getImageHeight();

                int videoBitrate = grabber.getVideoBitrate();
                int audioChannels = grabber.getAudioChannels();
                int audioBitrate = grabber.getAudioBitrate();
                int audioSamplingRate = grabber.getSampleRate();

                Map<String, String> metadata = grabber.getMetadata();

                FFmpegFrameRecorder recorder
                        = new FFmpegFrameRecorder(RENDERED_FILE, audioChannels);

                recorder.setImageWidth(width);
                recorder.setImageHeight(height);
                recorder.setFrameRate(frameRate);
                recorder.setAudioBitrate(audioBitrate);
                recorder.setSampleRate(audioSamplingRate);
                recorder.setAudioChannels(audioChannels);
                recorder.setAudioCodec(AV_CODEC_ID_AAC);
                recorder.setMetadata(metadata);
                recorder.setVideoCodec(AV_CODEC_ID_H264);
                recorder.setFormat("mp4");
                recorder.setVideoBitrate(videoBitrate);
                recorder.start();

                Frame currentFrame = grabber.grabFrame();
                BufferedImage lastImg = null;
                int i = 0;
                while (currentFrame != null && !cancelled) {
                    // A null conversion means the frame holds no image, so it is recorded
                    // unchanged.
                    BufferedImage image = converter.convert(currentFrame);

                    if (image == null) {
                        recorder.record(currentFrame);
                    } else {
                        // The first image frame has no previous result, so it is blended with
                        // itself; every later frame is blended with the previous rendered output.
                        if (lastImg == null) lastImg = image;
                        LOG.debug("rendering frame " + i);
                        i++;

                        // blend a little of the previous result in to keep frames consistent
                        DesktopApp.renderer.setContentImage(ImageOps.blend(DesktopUtils.convertImage(converter.convert(currentFrame)), lastImg, BLEND_AMOUNT));
                        // The progress callback ignores its arguments. It only sets the total to
                        // frameCount the first time it fires.
                        image = DesktopApp.renderer.render(style, (cur, max, img) -> {
                            if (!headless && !progress.ticksSet()) {
                                progress.setNumTicks(frameCount);
                            }
                        });
                        // The renderer has reported its failure; the pass ends like a cancel.
                        if (image == null) {
                            cancelled = true;
                            break;
                        }

                        if (!headless) {
                            progress.tick(SwingFXUtils.toFXImage(image, null));
                        }
                        lastImg = image;
                        recorder.record(converter.convert(image));
                    }
                    currentFrame = grabber.grabFrame();
                }

                // This point is reached after the loop ends normally or breaks on a failed render,
                // so the grabber and recorder are closed either way.
                grabber.stop();
                grabber.release();
                grabber.close();

                recorder.stop();
                recorder.release();
                recorder.close();
            } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
                // The exception is only printed; state keeps the value from the first pass, so
                // hasFailed does not report styling failures.
                e.printStackTrace();
            }
            if (!headless) progress.close();
            if (cancelled) return;
            // The styled result is shown only when the pass was neither cancelled nor stopped by a
            // failed render.
            if (!headless) DesktopApp.mainWindow.loadVideo(RENDERED_FILE);
            LOG.debug("finished rendering Video!");
        });
        if (!headless) {
            worker.start();
        } else {
            worker.run();
        }
    }

    private void combineFrames(File destination) {
        worker = new Thread(() -> {
            try {
                if (!headless) DesktopApp.mainWindow.disposeMediaPlayer();
                // The output settings follow the rendered file. The original input only supplies
                // the frames the styled ones are combined with.
                FFmpegFrameGrabber renderedFrames = FFmpegFrameGrabber.createDefault(RENDERED_FILE);
                FFmpegFrameGrabber inputFrames = FFmpegFrameGrabber.createDefault(inputFile);
                renderedFrames.start();
                inputFrames.start();

                double frameRate = renderedFrames.getFrameRate();
                int width = renderedFrames.getImageWidth();
                int height = renderedFrames.getImageHeight();

                int videoBitrate = renderedFrames.getVideoBitrate();
                int audioChannels = renderedFrames.getAudioChannels();
                int audioBitrate = renderedFrames.getAudioBitrate();
                int audioSamplingRate = renderedFrames.getSampleRate();

                Map<String, String> metadata = renderedFrames.getMetadata();

                FFmpegFrameRecorder recorder
                        = new FFmpegFrameRecorder(destination, audioChannels);

                recorder.setImageWidth(width);
                recorder.setImageHeight(height);
                recorder.setFrameRate(frameRate);
                recorder.setAudioBitrate(audioBitrate);
                recorder.setSampleRate(audioSamplingRate);
                recorder.setAudioChannels(audioChannels);
                recorder.setAudioCodec(AV_CODEC_ID_AAC);
                recorder.setMetadata(metadata);
                recorder.setVideoCodec(AV_CODEC_ID_H264);
                recorder.setFormat("mp4");
                recorder.setVideoBitrate(videoBitrate);
                recorder.start();

                Frame currentFrame = renderedFrames.grabFrame().clone();

                while (!cancelled) {
                    BufferedImage processedImage = converter.convert(currentFrame);
                    if (processedImage == null) {
                        recorder.record(currentFrame);
                    } else {
                        // skip input frames until one carries an image
                        BufferedImage inputVideoImage = null;
                        while (inputVideoImage == null) {
                            Frame inputFrame = inputFrames.grabFrame();
                            if (inputFrame == null) break;
                            inputVideoImage = converter.convert(inputFrame);
                        }
                        // The input has no image left to pair with, so the output ends here.
                        if (inputVideoImage == null) break;
                        BufferedImage inputImage = DesktopUtils.convertImage(inputVideoImage);
                        BufferedImage combined;
                        if (headless) {
                            // Headless mode reads the mix from RenderVideoCommand.intensity as a
                            // percentage: 70 gives 0.7, and -1 gives 1.
                            combined = ImageOps.blend(DesktopUtils.convertImage(inputImage), DesktopUtils.convertImage(converter.convert(currentFrame)),
                                    RenderVideoCommand.intensity == -1 ? 1 : RenderVideoCommand.intensity / 100f);
                        } else {
                            // The GUI path combines each pair through DAEImage.render instead.
                            combined = new DAEImage(inputImage, converter.convert(currentFrame)).render(true);
                        }
                        recorder.record(converter.convert(combined));
                        if (!headless && !progress.ticksSet()) {
                            // The total is set on the first combined frame, from the rendered
                            // file's frame estimate.
                            progress.setNumTicks(renderedFrames.getLengthInFrames());
                        }
                        if (!headless) {
                            progress.tick(SwingFXUtils.toFXImage(combined, null));
                        }
                    }

                    Frame nextFrame = renderedFrames.grabFrame();
                    if (nextFrame == null) break;
                    currentFrame = nextFrame.clone();
                }

                renderedFrames.stop();
                renderedFrames.release();
                renderedFrames.close();

                inputFrames.stop();
                inputFrames.release();
                inputFrames.close();

                recorder.stop();
                recorder.release();
                recorder.close();
            } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
                e.printStackTrace();
            }
            if (!headless) {
                progress.close();
                // After saving, the window reloads RENDERED_FILE rather than the destination file.
                DesktopApp.mainWindow.loadVideo(RENDERED_FILE);
            }
            if (cancelled) return;
            LOG.debug("finished rendering Video!");
        });
        if (!headless) {
            worker.start();
        } else {
            worker.run();
        }
    }

    private void renderWithProgress(File file) {
        cancelled = false;
        // Resetting state to 0 makes hasFailed wait for this pass. The cancel action marks the
        // pass as failed with -1 and polls until the worker has ended and the renderer is idle
        // before closing the view.
        state = 0;
        progress = DesktopApp.mainWindow.createProgressView(
                Messages.get("video_processing_title"),
                -1,
                true,
                () -> renderFile(file),
                () -> {
                    cancelled = true;
                    state = -1;
                    while (worker.isAlive() || !DesktopApp.renderer.isIdle()) {
                        DesktopUtils.sleep(20);
                    }
                    progress.close();
                }
        );
        progress.show();
    }

    private void applyStyleWithProgress(Style style) {
        cancelled = false;
        progress = DesktopApp.mainWindow.createProgressView(
                Messages.get("video_processing_title"),
                -1,
                true,
                () -> renderStyled(style),
                () -> {
                    cancelled = true;
                    // Unlike the first pass's cancel, this one also cancels the renderer, which
                    // renders each styled frame. It leaves state alone, so hasFailed keeps
                    // reporting the first pass.
                    DesktopApp.renderer.cancel();
                    while (worker.isAlive() || !DesktopApp.renderer.isIdle()) {
                        DesktopUtils.sleep(20);
                    }
                    progress.close();
                }
        );
        progress.show();
    }

    private void saveWithProgress(File destination) {
        cancelled = false;
        progress = DesktopApp.mainWindow.createProgressView(
                Messages.get("io_saving_video"),
                -1,
                true,
                () -> combineFrames(destination),
                () -> {
                    cancelled = true;
                    // This cancel follows the same sequence as in the styling pass: set the flag,
                    // cancel the renderer, wait for the worker and the renderer, then close the
                    // view.
                    DesktopApp.renderer.cancel();
                    while (worker.isAlive() || !DesktopApp.renderer.isIdle()) {
                        DesktopUtils.sleep(20);
                    }
                    progress.close();
                }
        );
        progress.show();
    }

    /**
     * This always returns TYPE.VIDEO, whichever pass has run.
     */
    @Override
    public TYPE getType() {
        return TYPE.VIDEO;
    }
}
