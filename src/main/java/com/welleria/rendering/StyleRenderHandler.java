/*
 * Handles mouse clicks on the style list and runs batch exports. A click resolves the selected
 * entry: the two sentinel entries start a custom import or a random download and clear the
 * selection, while a real style is first made available through the style manager and then applied
 * by the renderer. renderBatch renders the shown image with each style in turn inside a
 * ProgressView task and writes every result as a numbered file. Its stop action sets a shared flag
 * and cancels the running render.
 */
package com.welleria.rendering;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.desktopapp.gui.components.StylePreviewCell;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.style.ArtFilter;
import com.welleria.rendering.style.Style;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clicks on the style list: the two fixed entries add a style, any other entry is applied to what
 * is shown.
 */
public class StyleRenderHandler implements EventHandler<MouseEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(StyleRenderHandler.class);

    /**
     * Static, so only one batch is tracked at a time; a second renderBatch replaces it and resets
     * batchStopped.
     */
    private static ProgressView batchProgress;
    /**
     * Set by the stop action on another thread, and read between styles and after each render.
     */
    private static volatile boolean batchStopped;

    private final MainWindow mainWindow;
    private final ListView<Style> styleList;

    public StyleRenderHandler(MainWindow mainWindow, ListView<Style> styleList) {
        this.mainWindow = mainWindow;
        this.styleList = styleList;
    }

    @Override
    public void handle(MouseEvent event) {
        Style style = styleList.getSelectionModel().getSelectedItem();
        if (style == null) {
            return;
        }
        // Compared by identity with the sentinel entries.
        if (style == StylePreviewCell.ADD_SOURCE) {
            // Cleared so the sentinel entry does not stay selected.
            styleList.getSelectionModel().clearSelection();
            DesktopApp.styleManager.importCustomStyle();
            return;
        }
        if (style == StylePreviewCell.ADD_RANDOM) {
            styleList.getSelectionModel().clearSelection();
            // On the FX thread, because it refreshes the style list when done.
            try {
                DesktopApp.styleManager.downloadRandomStyle();
            } catch (Exception e) {
                DesktopUtils.showError(e, Messages.get("render_could_not_download_title"), Messages.get("render_random_style_failed"));
            }
            return;
        }
        // Downloads the style when needed; null means it is not available.
        Style available = DesktopApp.styleManager.selectStyle(style);
        if (available == null) {
            // An unavailable style leads to the upgrade dialog only when it is a premium art
            // filter without an active licence; otherwise nothing more happens here.
            if (style instanceof ArtFilter && ((ArtFilter) style).isPremium() && !DesktopApp.licenseManager.isLicenseActive()) {
                mainWindow.showUpgradeDialog();
            }
            return;
        }
        DesktopApp.renderer.apply(available);
    }

    /**
     * Renders the current image with every style of the chosen renderer and writes
     * {@code <target name>_<n>.<format>} beside target, n counting the styles from 1. A style that
     * fails is skipped; only the first failure is shown.
     */
    public static void renderBatch(File target, String format) {
        DAEImage image = DesktopApp.renderer.getImage();
        BufferedImage original = image.getOriginalImage();
        if (original == null) {
            return;
        }
        String name = target.getName();
        // Example: out.png gives out and .hidden stays .hidden, because a dot at index 0 is not
        // taken as an extension; a name without a dot is kept whole.
        String baseName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        batchStopped = false;
        batchProgress = new ProgressView(DesktopApp.mainWindow.getStage(), Messages.get("tools_batch"), true,
                () -> {
                    List<Style> styles = new ArrayList<>();
                    if (DesktopApp.settings.chosenRenderer == RenderType.artstyleAI) {
                        styles.addAll(DesktopApp.styleManager.fetchArtFilters());
                    } else {
                        styles.addAll(DesktopApp.styleManager.getImageStyles());
                    }
                    // One tick per style, so skipped, failed and written styles all move the bar
                    // on.
                    batchProgress.setNumTicks(styles.size());
                    boolean reported = false;
                    for (int i = 0; i < styles.size() && !batchStopped; i++) {
                        // Premium filters stay unavailable without a licence.
                        Style style = DesktopApp.styleManager.ensureStyleAvailable(styles.get(i), false);
                        if (style == null) {
                            batchProgress.tick();
                            continue;
                        }
                        try {
                            // Set before every render, because tryRender uses contentImage up;
                            // without it, later styles would render whatever image is shown at the
                            // time.
                            DesktopApp.renderer.setContentImage(original);
                            BufferedImage styled = DesktopApp.renderer.tryRender(style, null);
                            // A stop during the render drops this result, and nothing is written
                            // for it.
                            if (batchStopped) {
                                break;
                            }
                            // The result gets the strength, filters and watermark of a saved image.
                            DAEImage result = new DAEImage(original, styled);
                            result.putStyleImage(style, styled);
                            BufferedImage out = result.render(true);
                            // Example: with target out.png and format png, the third style writes
                            // out_3.png in target's folder; ImageIO.write replaces an existing
                            // file.
                            ImageIO.write(out, format, new File(target.getParentFile(), baseName + "_" + (i + 1) + "." + format));
                            batchProgress.tick(SwingFXUtils.toFXImage(out, null));
                        } catch (Throwable t) {
                            // Failures after a stop are not reported.
                            if (batchStopped) {
                                break;
                            }
                            // Later failures go only to the log, so one batch shows at most one
                            // dialog.
                            if (reported) {
                                LOG.error("batch: skipping a style that failed", t);
                            } else {
                                reported = true;
                                DesktopUtils.showError(t instanceof Exception ? (Exception) t : new Exception(t),
                                        Messages.get("render_failed_title"), Messages.get("render_failed"));
                            }
                            batchProgress.tick();
                        }
                    }
                    // Reached both when the styles run out and when a stop ends the loop.
                    batchProgress.close();
                },
                () -> {
                    // Runs while the task may be inside tryRender: cancel shortens an artistic
                    // render or an art-filter wait, and the flag ends the loop.
                    batchStopped = true;
                    DesktopApp.renderer.cancel();
                });
        batchProgress.show();
    }
}
