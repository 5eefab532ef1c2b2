/*
 * Holds an image loaded for styling together with its unstyled source, a mask image built by the
 * renderer, cached results per style and a count of quarter turns, and composes the picture shown
 * to the user. render() takes the current styled image through a fixed chain: optional
 * original-color transfer, blend with the source by strength, optional JavaFX color adjustment,
 * sketch overlay, blur, sharpen, mask blend, mirroring, area masking, a comparison layout and a
 * watermark. Scaling, cropping, rotating and setImage replace the source and clear or turn the
 * cached results so they keep matching it. The slider setters write static parameters shared
 * through Renderable and refresh the main window at most once per THROTTLE_MS for each parameter.
 */
package com.welleria.rendering.renderable.image;

import com.welleria.core.imaging.ImageOps;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.Settings;
import com.welleria.desktopapp.gui.components.AlertDialog;
import com.welleria.desktopapp.gui.components.ComponentFactory;
import com.welleria.desktopapp.gui.components.ImagePane;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;
import org.imgscalr.Scalr;
import com.welleria.rendering.renderable.Renderable;
import com.welleria.rendering.renderable.Renderable.TYPE;
import com.welleria.rendering.renderable.edge.BackgroundRemover;
import com.welleria.rendering.renderable.edge.EdgeFilter;
import com.welleria.rendering.style.Style;
import com.jhlabs.image.OilFilter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;

public class DAEImage extends Renderable {

  /**
   * Values that render compares against blendMode; MODE_NONE, like any value not listed, leaves
   * the styled image without a comparison layout.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_DIAGONAL = -10;
  public static final int MODE_HALF = -35;
  public static final int MODE_INSET = -230;
  public static final int MODE_PREVIEW_INSET = -460;

  /**
   * Update rendering every n milliseconds
   */
  private static final long THROTTLE_MS = 20;
  /**
   * Image without any style
   */
  private BufferedImage originalImage;
  /**
   * Mask built by the renderer from originalImage; null until updatePreview runs and reset to null
   * whenever the source is replaced. render uses it for the opacity blend and area masking and
   * skips both while it is null.
   */
  private BufferedImage previewImage;
  /**
   * Image with current style
   */
  private BufferedImage currentImage;
  /**
   * Rendered image per style
   */
  private HashMap<Style, BufferedImage> styleImages;
  /**
   * When set, scaleTo and cropTo rebuild the mask after changing the source.
   */
  private boolean needsPreview;
  private boolean asyncPreview;
  /**
   * Quarter turns clockwise, kept in 0..3 by rotate; setImage reapplies them to a new image unless
   * asked to reset.
   */
  private int rotationSteps;
  /**
   * Quarter turns made while no mask existed; updatePreview turns a freshly built mask by this
   * amount and then sets it back to 0.
   */
  private int previewRotation;
  /**
   * Per-setter time of the last window refresh, compared with THROTTLE_MS.
   */
  private long lastStrengthUpdate;
  private long lastThresholdUpdate;
  private long lastSoftnessUpdate;
  private long lastSharpnessUpdate;
  private long lastOpacityUpdate;
  /**
   * Makes render apply original colors and the comparison layouts even when the style result check
   * would skip them.
   */
  private boolean forceRefresh;

  // State for oil filter
  private int oilRange;
  /**
   * oilRange and oilLevels mirror the sliders in buildOilControls and are read each time the
   * filter is applied or previewed.
   */
  private int oilLevels;
  /**
   * Kept so the cancel button can run the dialog's action.
   */
  private AlertDialog oilDialog;

  /**
   * Volatile hand-off from the FX thread to a caller of render on another thread; null means the
   * FX work has not finished yet.
   */
  private volatile BufferedImage renderedResult;
  private volatile BufferedImage renderedOriginal;
  private boolean trialMode;

  /**
   * Static, so one area choice applies to every instance; hasFilterEffects also reads it.
   */
  private static AREA areaMode = AREA.COMPLETE;

  /**
   * Leaves all images and styleImages null; clearStyleCache returns early on the null map.
   */
  public DAEImage() {
    trialMode= false;
  }

  public DAEImage(BufferedImage originalImage, boolean needsPreview, boolean asyncPreview) {
    super();
    this.originalImage = DesktopUtils.convertImage(originalImage);
    this.needsPreview = needsPreview;
    this.asyncPreview = asyncPreview;
    this.currentImage = originalImage;
    styleImages = new HashMap<>();
    // With a window, scaleTo already rebuilds the mask when needsPreview is set, so only the
    // headless path builds it here.
    if (!DesktopApp.headless) {
      scaleTo(DesktopApp.settings.sourceScale);
      DesktopApp.mainWindow.onStylesReset();
    } else if (needsPreview) {
      updatePreview(asyncPreview);
    }
    // The refresh is queued on the FX thread, so the window repaints after construction has
    // finished.
    if (asyncPreview && !DesktopApp.headless) {
      Platform.runLater(() -> DesktopApp.mainWindow.refreshPreview());
    }
  }

  /**
   * A null currentImage falls back to the source. The mask is built here, synchronously, only when
   * opacity or a non-COMPLETE area mode is active; needsPreview otherwise stays false.
   */
  public DAEImage(BufferedImage originalImage, BufferedImage currentImage) {
    super();
    this.originalImage = DesktopUtils.convertImage(originalImage);
    if (currentImage == null) {
      this.currentImage = originalImage;
    } else {
      this.currentImage = DesktopUtils.convertImage(currentImage);
    }
    styleImages = new HashMap<>();
    asyncPreview = false;
    if (hasFilterEffects()) {
      needsPreview = true;
      updatePreview(asyncPreview);
    }
  }

  /**
   * resetRotation false keeps the old orientation: the new image is turned by getRotation(), but
   * rotate also adds to rotationSteps, so the saved count is restored. With 1 step, rotate(CW_90)
   * would make it 2; it is put back to 1. The mask is cleared before the turn, so rotate records
   * it in previewRotation instead of turning an old mask.
   */
  public void setImage(BufferedImage image, boolean resetRotation) {
    originalImage = DesktopUtils.convertImage(image);
    clearStyleCache();
    currentImage = originalImage;
    previewImage = null;
    if (!resetRotation) {
      int saveRotation = rotationSteps;
      rotate(getRotation());
      rotationSteps = saveRotation;
    } else {
      resetRotation();
    }
    scaleTo(DesktopApp.settings.sourceScale);
    style = null;
    DesktopApp.mainWindow.refreshPreview();
  }

  /**
   * Every stage after the first is applied to both styledImg and originalImg, so the comparison
   * layouts near the end place two equally filtered images side by side. All inputs are converted
   * copies, so the stored fields are not drawn on.
   */
  public BufferedImage render(boolean styledFxImage) {
    boolean isFx = Platform.isFxApplicationThread();

    BufferedImage styledImg = DesktopUtils.convertImage(currentImage);
    BufferedImage originalImg = DesktopUtils.convertImage(originalImage);
    BufferedImage previewImg = null;
    if (previewImage != null) {
      previewImg = DesktopUtils.convertImage(previewImage);
    }

    // Original colors are transferred unless getStyledImage() equals originalImg; forceRefresh or
    // algorithm 20 bypass that check.
    if (DesktopApp.settings.originalColors && (!originalImg.equals(getStyledImage()) || forceRefresh
        || DesktopApp.renderer.getAlgorithm() == 20)) {
      styledImg = DesktopApp.renderer.getImageProcessor().keepOriginalColors(originalImg, styledImg);
    }

    // Blending with strength comes before all other filters, so sketch, blur, sharpen and mask act
    // on the blended result.
    styledImg = ImageOps.blend(originalImg, styledImg, strength);

    if (styledFxImage) {
      // Off the FX thread the snapshot work is posted to it and this thread polls every 5 ms until
      // both volatile fields are filled. They are nulled before posting and again after reading,
      // so a result left from an earlier call cannot end the wait early.
      if (!isFx) {
        renderedResult = null;
        renderedOriginal = null;
        final BufferedImage result = styledImg;
        final BufferedImage orig = originalImg;
        Platform.runLater(() -> {
          renderedResult = applyFxEffect(result);
          renderedOriginal = applyFxEffect(orig);

        });
        // Wait until the FX thread has applied the effect to both images
        while (renderedResult == null || renderedOriginal == null) {
          DesktopUtils.sleep(5);
        }
        styledImg = renderedResult;
        originalImg = renderedOriginal;
        renderedResult = null;
        renderedOriginal = null;
      } else {
        // Already on the FX thread, where ImageView.snapshot has to run, the effect is applied
        // directly.
        styledImg = applyFxEffect(styledImg);
        originalImg = applyFxEffect(originalImg);
      }
    }

    // Only thresholds above 0.1 draw a sketch; originalImg gets an overlay of its own edges.
    if (threshold > 0.1) {
      styledImg = EdgeFilter.sketchOverlay(originalImg, styledImg, threshold);
      originalImg = EdgeFilter.sketchOverlay(originalImg, originalImg, threshold);
    }

    // softness, sharpness and opacity hold ten times the slider value, as stored by their setters.
    if (softness > 0.) {
      styledImg = BackgroundRemover.blur(styledImg, softness);
      originalImg = BackgroundRemover.blur(originalImg, softness);
    }

    if (sharpness > 0) {
      styledImg = BackgroundRemover.sharpen(styledImg, sharpness);
      originalImg = BackgroundRemover.sharpen(originalImg, sharpness);
    }

    // The mask blend needs the mask, so nothing happens here while no mask has been built.
    if (opacity > 0 && previewImg != null) {
      styledImg = BackgroundRemover.blendWithMask(styledImg, previewImg, opacity);
      originalImg = BackgroundRemover.blendWithMask(originalImg, previewImg, opacity);
    }

    // The mask is flipped from the unflipped field so it lines up with the mirrored images for the
    // area masking below; the opacity blend above used it before the flip.
    if (DesktopApp.settings.mirror) {
      styledImg = Scalr.rotate(styledImg, Scalr.Rotation.FLIP_HORZ);
      originalImg = Scalr.rotate(originalImg, Scalr.Rotation.FLIP_HORZ);
      if (previewImage != null) {
        previewImg = DesktopUtils.convertImage(Scalr.rotate(previewImage, Scalr.Rotation.FLIP_HORZ));
      }
    }

    // Area masking needs the mask. BACKGROUND applies the inverted mask, FOREGROUND the mask
    // itself, and both then draw the result over originalImg; COMPLETE and any other value leave
    // styledImg unmasked.
    if (previewImg != null) {
      switch (areaMode) {
        case BACKGROUND:
          styledImg = BackgroundRemover.applyInvertedMask(styledImg, previewImg);
          styledImg = overlay(originalImg, styledImg);
          break;
        case FOREGROUND:
          styledImg = BackgroundRemover.applyMask(styledImg, previewImg);
          styledImg = overlay(originalImg, styledImg);
          break;
        default:
      }
    }

    // Comparison layouts are drawn only when there is something to compare: forceRefresh,
    // algorithm 20, algorithm 10 once a result is available, or any other algorithm whose stored
    // style result differs from originalImg.
    if (forceRefresh || DesktopApp.renderer.getAlgorithm() == 20
        || (DesktopApp.renderer.getAlgorithm() == 10 && DesktopApp.renderer.isResultAvailable())
        || (DesktopApp.renderer.getAlgorithm() != 10 && !originalImg.equals(getStyledImage()))) {
      // The preview inset draws the style's own preview picture, so it needs a style; insetOverlay
      // puts originalImg small over styledImg.
      if (blendMode == MODE_PREVIEW_INSET && hasStyle()) {
        styledImg = previewInset(styledImg, originalImg, SwingFXUtils.fromFXImage(getStyle().getPreview(), null));
      } else if (blendMode == MODE_INSET) {
        styledImg = insetOverlay(styledImg, originalImg);
      } else if (blendMode == MODE_HALF) {
        styledImg = halfSplit(originalImg, styledImg);
      } else if (blendMode == MODE_DIAGONAL) {
        styledImg = diagonalSplit(originalImg, styledImg);
      }
    }

    // Watermarked when the renderer and settings enable watermarks and there is a style or trial
    // mode, or when no license is active and either trial mode is on or a style is used at a
    // source scale other than the first two entries of SOURCE_SCALE_VALUES.
    if ((DesktopApp.renderer.isWatermarkEnabled() && DesktopApp.settings.watermark && (hasStyle() || isTrialMode()))
        || (!DesktopApp.licenseManager.isLicenseActive() && ((DesktopApp.settings.sourceScale != Settings.SOURCE_SCALE_VALUES[0]
        && DesktopApp.settings.sourceScale != Settings.SOURCE_SCALE_VALUES[1] && hasStyle()) || isTrialMode()))) {
      styledImg = DesktopApp.renderer.getImageProcessor().addWatermark(styledImg);
    }
    return styledImg;
  }

  /**
   * Shows the image in an ImageView with the main window's ColorAdjust and snapshots it; rotation
   * and viewport are cleared so the snapshot has the image's own size and orientation. Must run on
   * the FX thread.
   */
  private BufferedImage applyFxEffect(BufferedImage bufferedImage) {
    WritableImage fxImage = SwingFXUtils.toFXImage(bufferedImage, null);
    ImageView view = new ImageView();
    view.setImage(fxImage);
    view.setEffect(DesktopApp.mainWindow.getColorAdjust());
    view.setRotate(0);
    view.setViewport(null);
    return DesktopUtils.toBufferedImage(view.snapshot(new SnapshotParameters(), null));
  }

  /**
   * Size 0, or a source already within size on both sides, keeps pixels and caches and only
   * rebuilds the mask if needed; 800x600 at size 1000 stays, 1200x600 is resized. After a resize
   * the cached style results have the old size, so they are dropped.
   */
  public DAEImage scaleTo(int size) {
    if (size == 0 || (originalImage.getWidth() <= size && originalImage.getHeight() <= size)) {
      if (needsPreview) {
        updatePreview(asyncPreview);
      }
      return this;
    }
    originalImage = ImageOps.resize(originalImage, size);
    currentImage = originalImage;
    clearStyleCache();
    previewImage = null;
    if (needsPreview) {
      updatePreview(asyncPreview);
    }
    return this;
  }

  /**
   * With autoScale the image is brought to the chosen source scale, as a freshly opened file is.
   */
  public DAEImage setAutoScale(boolean autoScale) {
    if (autoScale) {
      scaleTo(DesktopApp.settings.sourceScale);
    }
    return this;
  }

  /**
   * Bounds are in displayed coordinates and are divided by scale to get source pixels: minX 100
   * and width 300 at scale 0.5 give x 200 and w 600. Drawing the source at (-x, -y) leaves exactly
   * that region in the new image; the mask is always rebuilt asynchronously here.
   */
  public DAEImage cropTo(Bounds bounds, double scale) {
    int w = (int) (bounds.getWidth() / scale);
    int h = (int) (bounds.getHeight() / scale);
    int x = (int) (bounds.getMinX() / scale);
    int y = (int) (bounds.getMinY() / scale);

    BufferedImage croppedImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    Graphics2D g2d = croppedImage.createGraphics();
    g2d.drawImage(originalImage, -x, -y, null);
    g2d.dispose();
    clearStyleCache();
    originalImage = croppedImage;
    currentImage = originalImage;
    previewImage = null;
    if (needsPreview) {
      updatePreview(true);
    }
    return this;
  }

  /**
   * When async, the preview is built on a new thread and the window is refreshed from there once
   * it is ready. Pending preview turns are applied once and then cleared.
   */
  public void updatePreview(boolean async) {
    // originalImage is read when the task runs, so an asynchronous build uses whatever source is
    // current at that moment. Only the asynchronous path refreshes the window from here.
    Runnable r = () -> {
      previewImage = DesktopApp.renderer.createPreviewImage(originalImage);
      if (getPreviewRotation() != null) {
        previewImage = DesktopUtils.convertImage(Scalr.rotate(previewImage, getPreviewRotation()));
        previewRotation = 0;
      }
      if (async) {
        DesktopApp.mainWindow.refreshPreview();
      }
    };
    if (async) {
      new Thread(r).start();
    } else {
      r.run();
    }
  }

  /**
   * Only CW_90 and CW_270 change the counters; other rotations turn the pixels without being
   * counted. Counts wrap modulo 4: 3 steps plus CW_90 give 0. Cached style results are turned too
   * so setStyle keeps returning images in the same orientation; put on existing keys only replaces
   * values, so iterating keySet meanwhile is allowed.
   */
  public void rotate(Scalr.Rotation rotation) {
    if (rotation == null) {
      return;
    }
    if (rotation == Scalr.Rotation.CW_270) {
      rotationSteps += 3;
      previewRotation += 3;
    }
    if (rotation == Scalr.Rotation.CW_90) {
      rotationSteps += 1;
      previewRotation += 1;
    }
    rotationSteps %= 4;
    previewRotation %= 4;
    originalImage = DesktopUtils.convertImage(Scalr.rotate(originalImage, rotation));
    currentImage = DesktopUtils.convertImage(Scalr.rotate(currentImage, rotation));
    if (previewImage != null) {
      previewImage = DesktopUtils.convertImage(Scalr.rotate(previewImage, rotation));
      previewRotation = 0;
    }
    for (Style s : styleImages.keySet()) {
      BufferedImage img = styleImages.get(s);
      styleImages.put(s, DesktopUtils.convertImage(Scalr.rotate(img, rotation)));
    }
  }

  /**
   * original fills the part above the line from bottom-left to top-right, styled the part below. y
   * counts rows from the bottom; for 400x200 (aspect 2) at y = 50, columns below 100 come from
   * original. styled must be at least as large as original, and original must not be TYPE_CUSTOM,
   * which new BufferedImage rejects.
   */
  public static BufferedImage diagonalSplit(BufferedImage original, BufferedImage styled) {
    BufferedImage result = new BufferedImage(original.getWidth(), original.getHeight(), original.getType());
    double aspect = (double) result.getWidth() / result.getHeight();
    for (int x = 0; x < result.getWidth(); x++) {
      // y runs 1..height so that height - y covers rows height-1 down to 0, matching the bottom-up
      // description above.
      for (int y = 1; y <= result.getHeight(); y++) {
        if (x < aspect * y) {
          result.setRGB(x, result.getHeight() - y, original.getRGB(x, result.getHeight() - y));
        } else {
          result.setRGB(x, result.getHeight() - y, styled.getRGB(x, result.getHeight() - y));
        }
      }
    }
    Graphics2D g2d = (Graphics2D) result.getGraphics();
    g2d.setColor(Color.WHITE);
    g2d.setStroke(new BasicStroke(3));
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    // A 3-pixel white line from bottom-left to top-right marks the split.
    g2d.drawLine(0, result.getHeight(), result.getWidth(), 0);
    g2d.dispose();
    return result;
  }

  /**
   * Left half from original, right from styled; integer division puts the split at 200 for width
   * 401.
   */
  public static BufferedImage halfSplit(BufferedImage original, BufferedImage styled) {
    BufferedImage result = new BufferedImage(original.getWidth(), original.getHeight(), original.getType());
    for (int x = 0; x < result.getWidth(); x++) {
      for (int y = 1; y <= result.getHeight(); y++) {
        if (x < result.getWidth() / 2) {
          result.setRGB(x, result.getHeight() - y, original.getRGB(x, result.getHeight() - y));
        } else {
          result.setRGB(x, result.getHeight() - y, styled.getRGB(x, result.getHeight() - y));
        }
      }
    }
    Graphics2D g2d = (Graphics2D) result.getGraphics();
    g2d.setColor(Color.WHITE);
    g2d.setStroke(new BasicStroke(3));
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    // The white divider is drawn at the same width / 2 column where the halves meet.
    g2d.drawLine(result.getWidth() / 2, 0, result.getWidth() / 2, result.getHeight());
    g2d.dispose();
    return result;
  }

  /**
   * Copies bgr and draws fgr over it at the origin with default source-over compositing, so fgr's
   * transparent pixels let bgr show through.
   */
  public static BufferedImage overlay(BufferedImage bgr, BufferedImage fgr) {
    BufferedImage copy = DesktopUtils.convertImage(bgr);
    Graphics2D g2d = copy.createGraphics();
    g2d.drawImage(fgr, 0, 0, null);
    g2d.dispose();
    return copy;
  }

  public static BufferedImage insetOverlay(BufferedImage bgr, BufferedImage fgr) {
    // Draws fgr as a framed inset in the bottom-left corner of bgr
    BufferedImage result = new BufferedImage(bgr.getWidth(), bgr.getHeight(), bgr.getType());
    // The inset is one third of each side, offset one twentieth of the shorter side: for 600x300,
    // w 200, h 100, offset 15, placed at (15, 185).
    int w = bgr.getWidth() / 3;
    int h = bgr.getHeight() / 3;
    int offset = bgr.getWidth() < bgr.getHeight() ? bgr.getWidth() / 20 : bgr.getHeight() / 20;
    Graphics2D g2d = (Graphics2D) result.getGraphics();
    g2d.drawImage(bgr, 0, 0, bgr.getWidth(), bgr.getHeight(), null);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g2d.drawImage(fgr, offset, bgr.getHeight() - offset - h, w, h, null);
    g2d.setColor(Color.WHITE);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.drawRect(offset, bgr.getHeight() - offset - h, w, h);
    g2d.dispose();
    return result;
  }

  public static BufferedImage previewInset(BufferedImage bgr, BufferedImage fgr, BufferedImage preview) {
    // Draws the style preview top-left and fgr bottom-left as framed insets
    BufferedImage result = new BufferedImage(bgr.getWidth(), bgr.getHeight(), bgr.getType());
    int offset = bgr.getWidth() < bgr.getHeight() ? bgr.getWidth() / 20 : bgr.getHeight() / 20;
    // The preview is sized from the smaller of one third of width and height; its frame is drawn
    // from its actual size, while the bottom inset uses w by h.
    BufferedImage prev = DesktopUtils.convertImage(ImageOps.resize(preview, Integer.min(bgr.getWidth() / 3, bgr.getHeight() / 3)));
    int w = bgr.getWidth() / 3;
    int h = bgr.getHeight() / 3;
    Graphics2D g2d = (Graphics2D) result.getGraphics();
    g2d.drawImage(bgr, 0, 0, bgr.getWidth(), bgr.getHeight(), null);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g2d.drawImage(prev, offset, offset, null);
    g2d.drawImage(fgr, offset, bgr.getHeight() - offset - h, w, h, null);
    g2d.setColor(Color.WHITE);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.drawRect(offset, offset, prev.getWidth(), prev.getHeight());
    g2d.drawRect(offset, bgr.getHeight() - offset - h, w, h);
    g2d.dispose();
    return result;
  }

  /**
   * Builds the oil filter dialog: range slider 1..10 starting at 4, levels slider 1..256 starting
   * at 128. The fields are set to the same start values because the listeners fire only on change.
   * OK filters the current image of the renderer's image and sets it as the renderer's result.
   */
  public void buildOilControls() {
    Slider rangeSlider = new Slider();
    rangeSlider.setMin(1);
    rangeSlider.setMax(10);
    rangeSlider.setValue(4);
    rangeSlider.setShowTickLabels(true);
    rangeSlider.setShowTickMarks(true);
    rangeSlider.setMajorTickUnit(1);
    rangeSlider.setMinorTickCount(1);
    rangeSlider.setBlockIncrement(1);
    rangeSlider.setPrefWidth(220);
    rangeSlider.setMinWidth(0);

    oilRange = 4;

    Slider levelSlider = new Slider();
    levelSlider.setMin(1);
    levelSlider.setMax(256);
    levelSlider.setValue(128);
    levelSlider.setShowTickLabels(true);
    levelSlider.setShowTickMarks(true);
    levelSlider.setMajorTickUnit(50);
    levelSlider.setMinorTickCount(5);
    levelSlider.setBlockIncrement(10);
    levelSlider.setPrefWidth(220);
    levelSlider.setMinWidth(0);

    oilLevels = 128;

    Label rangeLabel = new Label(Messages.get("oil_range"));
    Label levelsLabel = new Label(Messages.get("oil_levels"));

    rangeSlider.valueProperty().addListener((observable, oldValue, newValue) -> oilRange = newValue.intValue());
    levelSlider.valueProperty().addListener((observable, oldValue, newValue) -> oilLevels = newValue.intValue());

    Runnable apply = () -> {
      OilFilter oilFilter = new OilFilter();
      oilFilter.setLevels(oilLevels);
      oilFilter.setRange(oilRange);

      BufferedImage img = DesktopApp.renderer.getImage().getCurrentImage();
      DesktopApp.renderer.setResultImage(oilFilter.filter(img, null));
      DesktopApp.mainWindow.refreshPreview();

      DesktopApp.trackingClient.trackEvent("Cut Image", "image", "image_oil_filter");
    };

    Label lbPleaseWait = new Label(Messages.get("render_please_wait"));
    lbPleaseWait.setVisible(false);

    Button preview = new Button(Messages.get("preview"));
    preview.setOnAction(event -> {
      lbPleaseWait.setVisible(true);
      // Filtering runs on a new thread after a 200 ms pause; the dialog and the wait label are
      // touched through Platform.runLater, since JavaFX nodes shown on screen must change on the
      // FX thread.
      new Thread(() -> {
        DesktopUtils.sleep(200);
        OilFilter oilFilter = new OilFilter();
        oilFilter.setLevels(oilLevels);
        oilFilter.setRange(oilRange);

        ImagePane imagePane = new ImagePane();
        BufferedImage img = DesktopApp.renderer.getImage().getCurrentImage();
        Image previewImage = SwingFXUtils.toFXImage(oilFilter.filter(img, null), null);
        imagePane.setPreserveRatio(true);
        imagePane.setImage(previewImage);
        Pane p = new Pane();
        p.getChildren().add(imagePane);
        double aspect = previewImage.getWidth() / previewImage.getHeight();
        // Landscape previews wider than 990 are fitted to 990 wide and portrait ones taller than
        // 613.8 to that height, the other side following the aspect: 1980x990 (aspect 2) gets at
        // most 990x495.
        if (previewImage.getWidth() > previewImage.getHeight()) {
          if (previewImage.getWidth() > 990) {
            imagePane.setFitWidth(990);
            p.setMaxWidth(990);
            p.setMaxHeight(990 / aspect);
          }
        } else {
          if (previewImage.getHeight() > 613.8) {
            imagePane.setFitHeight(613.8);
            p.setMaxHeight(613.8);
            p.setMaxWidth(613.8 * aspect);
          }
        }
        Platform.runLater(() -> {
          new AlertDialog(Messages.get("preview"), p, ComponentFactory.insets(0.0, 10.0));
          lbPleaseWait.setVisible(false);
        });
      }).start();
    });
    Button cancel = new Button(Messages.get("cancel"));
    cancel.setOnAction(event -> oilDialog.action.run());

    oilDialog = new AlertDialog(Messages.get("oil_filter"), apply, Messages.get("ok"),
        ComponentFactory.vbox(rangeLabel, rangeSlider, levelsLabel, levelSlider, lbPleaseWait),
        cancel, preview);
  }

  /**
   * Reset the image's rotation
   */
  public void resetRotation() {
    // Only the counter is reset; pixels and previewRotation stay as they are.
    rotationSteps = 0;
  }

  /**
   * Caches the result, selects the style and makes the result current without going through
   * setStyle.
   */
  public void putStyleImage(Style s, BufferedImage styleImage) {
    styleImages.put(s, styleImage);
    style = s;
    currentImage = styleImage;
  }

  /**
   * Reset the last rendering informations
   */
  public void clearStyleCache() {
    // The map is null only for instances made with the default constructor.
    if (styleImages == null) {
      return;
    }
    styleImages.clear();
    currentImage = originalImage;
    if (!DesktopApp.headless) {
      DesktopApp.mainWindow.onStylesReset();
    }
  }

  public void setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
  }

  /**
   * The value is stored on every call, but the window refreshes only if more than 20 ms passed
   * since this setter last refreshed, so the last value of a fast burst shows at the next refresh.
   */
  public void setStrength(float strength) {
    Renderable.strength = strength;
    if (System.currentTimeMillis() - lastStrengthUpdate > THROTTLE_MS) {
      DesktopApp.mainWindow.refreshPreview();
      lastStrengthUpdate = System.currentTimeMillis();
    }
  }

  public void setThreshold(float threshold) {
    Renderable.threshold = threshold;
    if (System.currentTimeMillis() - lastThresholdUpdate > THROTTLE_MS) {
      DesktopApp.mainWindow.refreshPreview();
      lastThresholdUpdate = System.currentTimeMillis();
    }
  }

  public void setSoftness(float softness) {
    // Stored times ten: a slider value of 0.5 becomes 5.
    Renderable.softness = softness * 10f;
    if (System.currentTimeMillis() - lastSoftnessUpdate > THROTTLE_MS) {
      DesktopApp.mainWindow.refreshPreview();
      lastSoftnessUpdate = System.currentTimeMillis();
    }
  }

  public void setSharpness(float sharpness) {
    Renderable.sharpness = sharpness * 10f;
    if (System.currentTimeMillis() - lastSharpnessUpdate > THROTTLE_MS) {
      DesktopApp.mainWindow.refreshPreview();
      lastSharpnessUpdate = System.currentTimeMillis();
    }
  }

  public void setOpacity(float opacity) {
    Renderable.opacity = opacity * 10f;
    if (System.currentTimeMillis() - lastOpacityUpdate > THROTTLE_MS) {
      // Headless runs skip the refresh but still advance the timestamp.
      if (!DesktopApp.headless) {
        DesktopApp.mainWindow.refreshPreview();
      }
      lastOpacityUpdate = System.currentTimeMillis();
    }
  }

  /**
   * Only stores the mode; no refresh follows.
   */
  public void setBlendMode(int blendMode) {
    Renderable.blendMode = blendMode;
  }

  @Override
  public void setStyle(Style s) {
    super.setStyle(s);
    currentImage = styleImages.get(s);
  }

  /**
   * Writes the static field, so every instance and hasFilterEffects see the new area.
   */
  public void setArea(AREA area) {
    DAEImage.areaMode = area;
  }

  public boolean hasStyleImage(Style s) {
    return styleImages.containsKey(s);
  }

  /**
   * True when opacity is positive or masking is limited to an area; the two-image constructor
   * builds the mask only then.
   */
  public static boolean hasFilterEffects() {
    return opacity > 0 || areaMode != AREA.COMPLETE;
  }

  public BufferedImage getCurrentImage() {
    return currentImage;
  }

  public BufferedImage getOriginalImage() {
    return originalImage;
  }

  public BufferedImage getPreviewImage() {
    return previewImage;
  }

  public Scalr.Rotation getRotation() {
    return quarterTurnToRotation(rotationSteps);
  }

  public Scalr.Rotation getPreviewRotation() {
    return quarterTurnToRotation(previewRotation);
  }

  /**
   * Maps quarter turns to a Scalr rotation: 2 gives CW_180, while 0 and values outside 0..3 give
   * null, which rotate and updatePreview treat as no turn.
   */
  private static Scalr.Rotation quarterTurnToRotation(int quarterTurn) {
    switch (quarterTurn) {
      case 0:
        return null;
      case 1:
        return Scalr.Rotation.CW_90;
      case 2:
        return Scalr.Rotation.CW_180;
      case 3:
        return Scalr.Rotation.CW_270;
      default:
        return null;
    }
  }

  /**
   * Falls back to the unstyled source when no style is selected or none has a cached result.
   */
  public BufferedImage getStyledImage() {
    BufferedImage styled = styleImages.get(style);
    return styled == null ? originalImage : styled;
  }

  /**
   * Returns the live map, so changes by the caller affect this instance's cache.
   */
  public HashMap<Style, BufferedImage> getStyleImages() {
    return styleImages;
  }

  @Override
  public TYPE getType() {
    return TYPE.IMAGE;
  }

  public void setTrialMode(boolean trialMode) {
    this.trialMode = true;
  }

  public boolean isTrialMode() {
    return trialMode;
  }

  public boolean isForceRefresh() {
    return forceRefresh;
  }
}
