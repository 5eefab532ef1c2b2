/*
 * Moves media between disk, URLs and the shared renderer, and keeps currentFile pointing at a file
 * that holds the current image. openFile sends videos to a license-gated video path and everything
 * else to ImageIO. A URL load runs inside a ProgressView whose stop action sets the cancelled flag
 * that the load checks. URL loads write a PNG copy to a cache file so getCurrentImage can reread
 * it, while video loads clear currentFile. Saving renders the current image and writes it as JPEG
 * with an optional quality, or in the format taken from the file name.
 */
package com.welleria.desktopapp.imaging;

import static com.welleria.desktopapp.DesktopApp.CACHE_DIR;
import static com.welleria.desktopapp.DesktopApp.licenseManager;
import static com.welleria.desktopapp.DesktopApp.lightBuild;
import static com.welleria.desktopapp.DesktopApp.mainWindow;
import static com.welleria.desktopapp.DesktopApp.renderer;
import static com.welleria.desktopapp.DesktopApp.trackingClient;
import static com.welleria.desktopapp.util.DesktopUtils.showError;
import static com.welleria.desktopapp.util.DesktopUtils.writeImage;
import static com.welleria.desktopapp.util.Messages.get;

import com.welleria.desktopapp.gui.components.ErrorDialog;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.desktopapp.util.FileNames;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaController {

  private static final Logger log = LoggerFactory.getLogger(MediaController.class);

  /**
   * Static, so every instance shares this one cache file, and each URL load overwrites it.
   */
  private static final File loadedImageFile = new File(CACHE_DIR + File.separator + "loadedImage.tmp");
  /**
   * Null before any image load and after a video load; getCurrentImage then returns null.
   */
  private File currentFile;
  private ProgressView progressView;
  /**
   * Reset at the start of each URL load and set by the stop action. It is checked after the image
   * is built, so a cancelled load leaves the renderer's content untouched.
   */
  private boolean cancelled = false;

  public void loadFromUrl(final String imageUrl) {
    loadFromUrl(imageUrl, false);
  }

  public void loadFromUrl(final String imageUrl, boolean autoScale) {

    cancelled = false;
    // The first lambda performs the load and the second handles the stop button, closing the view
    // after marking the load cancelled.
    progressView = new ProgressView(mainWindow.getStage(), get("loading"), false,
            () -> {
              try {
                // An Image that cannot be decoded reports it through isError instead of throwing,
                // so the check below turns that into the exception the catch handles.
                Image image = new Image(imageUrl);
                if (image.isError()) {
                  throw new IllegalArgumentException("This file is not a valid image or video.");
                }
                if (cancelled) {
                  return;
                }
                // Once past the cancel check the stop button is disabled, because the renderer is
                // about to be cleared and a later cancel would leave it half loaded.
                progressView.getStop().setDisable(true);
                log.debug("successfully opened image!");
                renderer.clear();
                // Stores a PNG copy in the cache so currentFile names a readable file for
                // getCurrentImage. The FX image is converted to a BufferedImage separately for the
                // write and for the renderer.
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", loadedImageFile);
                renderer.loadImage(SwingFXUtils.fromFXImage(image, null)).setAutoScale(autoScale);
                currentFile = loadedImageFile;
                // Schedules the window refresh on the JavaFX application thread.
                Platform.runLater(() -> mainWindow.refreshAll());
                progressView.close();
              } catch (IllegalArgumentException|IOException e) {
                e.printStackTrace();
                log.error("FAILED to load image from url: " + imageUrl);
                progressView.close();
                new ErrorDialog();
              }
            },
            () -> {
              cancelled = true;
              progressView.close();
            });
    progressView.show();
    progressView.waitAndBlock();

  }

  private void loadFromFile(final File file) {
    try {
      log.debug("opening image from file: " + file);
      final BufferedImage bufferedImage = ImageIO.read(file);
      // ImageIO.read returns null when no reader matches the file, so this converts that case into
      // the IOException the single catch reports.
      if (bufferedImage == null) {
        throw new IOException("no image reader for " + file.getName());
      }
      log.debug("successfully opened image from file!");
      renderer.clear();
      renderer.loadImage(bufferedImage);
      currentFile = file;

      // Reached only after a successful load, so failed opens are not counted.
      trackingClient.trackEvent("Main Window", "image", "image_open");

      mainWindow.refreshAll();

    } catch (IOException e) {
      log.error("FAILED to load image from file: " + file);
      showError(e, get("io_not_opened_title"), get("io_not_opened"));
    }
  }

  public static Image loadResource(String path) {
    return SwingFXUtils.toFXImage(readResourceImage(path), null);
  }

  /**
   * A path without a leading slash is resolved relative to this class's package. An IOException is
   * printed and null is returned.
   */
  public static BufferedImage readResourceImage(String path) {
    try {
      return ImageIO.read(MediaController.class.getResourceAsStream(path));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Rereads the file on every call, returning a fresh image, or null when no file is set or
   * reading fails.
   */
  public BufferedImage getCurrentImage() {
    try {
      return currentFile == null ? null : ImageIO.read(currentFile);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private void loadVideo(final File file) {
    // Without an active license no video is opened. The lightBuild flag chooses between the
    // upgrade dialog and the license dialog.
    if (!licenseManager.isLicenseActive()) {
      if (lightBuild) {
        mainWindow.showUpgradeDialog();
      } else {
        mainWindow.showLicenseDialog();
      }
      return;
    }

    log.debug("opening video from file: " + file);
    renderer.clear();
    renderer.prepareVideo(file, false);
    // Clearing this makes getCurrentImage return null while a video is loaded.
    currentFile = null;
    mainWindow.resetSourceScale();
  }

  /**
   * Dispatches on FileNames.isVideoFile, so anything not classed as video is tried as an image.
   */
  public void openFile(final File file) {
    if (FileNames.isVideoFile(file)) {
      loadVideo(file);
    } else {
      loadFromFile(file);
    }
  }

  public void saveVideo(final File file) {
    // Delegates the whole write to the renderer's video renderer; the event is tracked only if
    // that call returns normally.
    renderer.getVideoRenderer().saveTo(file);

    trackingClient.trackEvent("Main Window", "video", "video_save");
  }

  public void saveImage(File file, final int quality) {

    try {

      // Renders the current image with the flag set to true before any format decision, so both
      // branches write the same pixels.
      final BufferedImage bufferedImage = renderer.getImage().render(true);

      // save as jpg
      if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")) {

        final Iterator<ImageWriter> imageWritersByFormatName = ImageIO.getImageWritersByFormatName("jpg");
        // without quality
        if (!(quality >= 0 && imageWritersByFormatName.hasNext())) {
          writeImage(bufferedImage, "jpg", file);
        }

        // with quality (jpg image)
        else {
          try (final FileOutputStream outputStream = new FileOutputStream(file);
               ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream)) {
            ImageWriter writer = imageWritersByFormatName.next();
            writer.setOutput(imageOutputStream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Maps the 0 to 100 quality onto ImageIO's 0 to 1 scale; for example, 85 becomes
            // 0.85f.
            param.setCompressionQuality(quality/100f); // quality between 0 and 1
            writer.write(null, new IIOImage(bufferedImage, null, null), param);
            // Releases the writer's resources; try-with-resources then closes both streams.
            writer.dispose();
          }
        }
      }

      // save in the format of the file extension, png by default
      else {
        // The format string comes from withDefaultExtension, with "png" passed as the default.
        writeImage(bufferedImage, FileNames.withDefaultExtension(file.getName(), "png"), file);
      }

      // Tracked only when the write above did not throw.
      trackingClient.trackEvent("Main Window", "image", "image_save");

    } catch (IOException e) {
      log.error("FAILED to load image from file: " + file);
      showError(e, get("io_not_saved_title"), get("io_not_saved"));
    }
  }

}
