/*
 * Builds and runs the application's main JavaFX window and routes user actions to the shared
 * objects in DesktopApp: settings, renderer, media controller, style manager, license manager and
 * tracking client. Until a source is loaded, the centre shows only a drop button.
 * updateCenterLayout then swaps in the canvas grid and a horizontal style list, and picks the
 * image, video or webcam view from the renderer's mode. Several ControlStateManager objects hold
 * the enabled and visible flags for each mode and are applied on every layout change. The start
 * method must load the static icons before buildGui, and buildMenuBar must run before
 * configureStates, because both later steps use what the earlier ones create. Long jobs such as
 * super resolution, printing and the update check run on their own threads and return to the
 * JavaFX thread through Platform.runLater.
 */
package com.welleria.desktopapp.gui;

import com.welleria.cache.PersistentCache;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.PrintJob;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.Settings;
import com.welleria.desktopapp.cli.CommandLine;
import com.welleria.desktopapp.tracking.AnalyticsTracker;
import com.welleria.desktopapp.gui.components.AlertDialog;
import com.welleria.desktopapp.gui.components.ComponentFactory;
import com.welleria.desktopapp.gui.components.CropWindow;
import com.welleria.desktopapp.gui.components.DebugDialog;
import com.welleria.desktopapp.gui.components.ImagePane;
import com.welleria.desktopapp.gui.components.JpegQualityDialog;
import com.welleria.desktopapp.gui.components.LicenseDialog;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.desktopapp.gui.components.RendererHelpDialog;
import com.welleria.desktopapp.gui.components.RequirementsChecker;
import com.welleria.desktopapp.gui.components.StylePreviewCell;
import com.welleria.desktopapp.gui.components.UpgradeDialog;
import com.welleria.desktopapp.gui.components.io.FileDialog;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.FileNames;
import com.welleria.desktopapp.util.HttpUtil;
import com.welleria.desktopapp.util.Messages;
import org.imgscalr.Scalr;
import com.welleria.rendering.CloudImageProcessor;
import com.welleria.rendering.Renderer;
import com.welleria.rendering.StyleRenderHandler;
import com.welleria.rendering.renderable.edge.BackgroundRemover;
import com.welleria.rendering.renderable.image.DAEImage;
import com.welleria.rendering.style.Style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import net.kurobako.gesturefx.GesturePane;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX Application subclass whose start method builds the window. It registers this instance as
 * DesktopApp.mainWindow so that other code, and several handlers here, call back into it through
 * that static field.
 */
public final class MainWindow extends Application {

    public static final Logger LOG = LoggerFactory.getLogger(MainWindow.class);
    public static final String STYLESHEET_NAME = "style.css";
    /**
     * Set in start from the system class loader. The scenes in this class add the stylesheet by
     * its name instead.
     */
    public static URL styleSheetUrl;
    /**
     * The icons are static so that code outside this class can reach them. They stay null until
     * start loads them, and every builder that wraps them in an ImageView runs after that.
     */
    public static Image addSourceIcon;
    public static Image fastIcon;
    public static Image adainIcon;
    public static Image universalIcon;
    public static Image artisticIcon;
    public static Image playIcon, pauseIcon, stopIcon;
    public static Image rotateLeftIcon, rotateRightIcon;
    public static Image maskBackgroundIcon, maskForegroundIcon, maskNoneIcon;
    public static Image noEffectIcon, diagonalSplitIcon, verticalSplitIcon, picInPicIcon, styleInPicIcon;
    public static Image starIcon, dvdBoxIcon;
    public static Image appIcon;
    /**
     * Start value of every slider from createSlider on its 0 to 100 range, and the value the left
     * panel's reset puts the four colour sliders back to.
     */
    private static final int SLIDER_MID = 50;
    /**
     * Fixed width of the left and right panel columns and preferred width of the panel sliders.
     * rebuildRightPane narrows the right column to 50 when the chosen renderer has no extra
     * settings.
     */
    public static final int PANEL_WIDTH = 220;
    /**
     * The scene opens 700 high, but the stage's minimum height is larger, so the window opens at
     * least 818.4 high. showRenderPreview also caps its preview pane at these two sizes.
     */
    public static final double WINDOW_WIDTH = 1320, WINDOW_MIN_HEIGHT = 818.4;
    /**
     * Bounding box, in pixels, for the four renderer icons and the add-source icon. Their aspect
     * ratio is kept.
     */
    public static final int ICON_SIZE = 75;
    /**
     * Width bound for the blend and mask toggle icons. With ICON_SIZE as the height bound and the
     * ratio kept, a square source becomes 28 by 28.
     */
    public static final int THUMB_WIDTH = 28;

    private Stage stage;
    /**
     * Control states, one for each display situation. configureStates fills in each state's flags
     * and parents, and buildGui and updateCenterLayout apply them.
     */
    private ControlStateManager stateStart = new ControlStateManager();
    private ControlStateManager stateImageLoaded = new ControlStateManager();
    private ControlStateManager stateVideoLoaded = new ControlStateManager();
    private ControlStateManager stateWebcam = new ControlStateManager();
    private ControlStateManager stateNoImage = new ControlStateManager();
    private ControlStateManager stateFullVersion = new ControlStateManager();
    private GridPane mainGrid;
    private BorderPane rootPane;
    private GridPane centerGrid;
    private ImagePane imagePane;
    private MediaView videoView;
    private ListView<Style> styleList;
    private Button dropButton;
    private MenuItem webcamItem;
    private HBox playbackBox;
    private GridPane canvasGrid;
    private ScrollPane rightScroll, leftScroll;
    private GridPane leftPane, rightPane, preferencesGrid;
    private Scene preferencesScene;
    private MenuItem rotateRightItem, rotateLeftItem, cutItem;
    private ComboBox<String> lodCombo;
    private Menu editMenu;
    public Menu licenseMenu;
    /**
     * False while start runs and true once the window is shown and the splash screen is closed.
     * isStarted exposes it.
     */
    private boolean started;
    private File selectedFile;

    private MenuItem saveImageItem, printImageItem, superResItem, removeBackgroundItem;
    MenuItem licenseItem;
    private ColumnConstraints rightColumn;
    /**
     * stylesLoaded stays false until updateCenterLayout first replaces the drop button. Until then
     * refreshStyleList returns at once, because the style list does not exist yet.
     */
    private boolean stylesLoaded, preferencesChanged;
    private Stage preferencesStage;
    private Button cutButton, rotateLeftButton, rotateRightButton;
    private ProgressView superResProgress, removeBackgroundProgress, printProgress;
    /**
     * Guard flag for the toggle handlers in the renderer bar and the left panel. It is set while a
     * handler re-selects its own button, so that handler returns at once instead of switching
     * mode.
     */
    private boolean comboSyncing;
    /**
     * The pending fields buffer the preferences dialog's choices. buildPreferences copies the
     * current settings into them, and the OK button writes them back only when something changed.
     */
    private boolean watermarkPending;
    private int chunkSizePending;
    private boolean chunkSizeWarned;
    private Label statusLabel;
    private String statusText;
    private boolean trackingPending;
    private GesturePane gesturePane;
    private Label zoomLabel;
    private VBox playbackControls;
    private int localeIndex;
    private boolean localeChanged;
    private MenuItem oilFilterItem, batchItem, colorizeItem, enhanceItem;
    private boolean webcamPending;
    private boolean updatesPending;
    private ColorAdjust colorAdjust;
    private HBox imageHolder;
    private Button playPauseButton;
    private boolean playing;
    /**
     * Installed on each new MediaPlayer in loadVideo. At the end of the media it stops the player
     * and puts the play/pause button back to its stopped look, keeping the playing flag in step
     * with the button.
     */
    private Runnable endOfMediaHandler = () -> {
        videoView.getMediaPlayer().stop();
        playPauseButton.setGraphic(new ImageView(playIcon));
        playing = false;
    };
    private GesturePane videoPane;
    /**
     * Held in a field so the Cancel button's handler, created before the dialog exists, can reach
     * the dialog when it is clicked.
     */
    private AlertDialog previewDialog;
    private MenuItem printItem;
    private ProgressIndicator busyIndicator;
    /**
     * A note shown under the colour sliders only in the video state. The image, webcam and start
     * states hide it.
     */
    private VBox afterSafeBox;
    private FileDialog fileDialog;
    public Button removeWatermarkButton;
    private RendererHelpDialog rendererDialog;

    /**
     * The file dialog is created here so the menu and drop handlers built later in start can share
     * it.
     */
    public MainWindow() {
        super();
        fileDialog = new FileDialog();
    }

    /**
     * Entry point called by JavaFX on its application thread. The steps are: load the icons, build
     * the GUI, show the stage, check the license, handle first-start tracking, send the open
     * events, start the update check, close the splash screen, optionally enter webcam mode, and
     * warn about an unsupported JVM or OS.
     */
    @Override
    public void start(Stage primaryStage) {
        started = false;
        LOG.debug("initializing Window...");
        stylesLoaded = false;
        stage = primaryStage;
        // Must be set before setRenderer below, which calls refreshStyleList through
        // DesktopApp.mainWindow, and before other components call back into the window.
        DesktopApp.mainWindow = this;

        // load icons
        addSourceIcon = new Image("add_source.png", ICON_SIZE, ICON_SIZE, true, false);
        // Loaded before buildGui, which wraps these images in ImageViews. These icons keep their
        // aspect ratio inside the 75 by 75 box and are scaled without smoothing.
        fastIcon = new Image("icon_fast.png", ICON_SIZE, ICON_SIZE, true, false);
        adainIcon = new Image("icon_adain.png", ICON_SIZE, ICON_SIZE, true, false);
        universalIcon = new Image("icon_universal.png", ICON_SIZE, ICON_SIZE, true, false);
        artisticIcon = new Image("icon_artistic.png", ICON_SIZE, ICON_SIZE, true, false);
        playIcon = new Image("icon_play.png");
        pauseIcon = new Image("icon_pause.png");
        stopIcon = new Image("icon_stop.png");
        rotateLeftIcon = new Image("icon_rot_left.png");
        rotateRightIcon = new Image("icon_rot_right.png");
        appIcon = new Image("ic_launcher.png");
        // The toggle icons fit a 28 by 75 box with the aspect ratio kept. Some are smoothed and
        // some are not, as the last argument shows.
        noEffectIcon = new Image("no_effect.png", THUMB_WIDTH, ICON_SIZE, true, true);
        diagonalSplitIcon = new Image("diagonal_split.png", THUMB_WIDTH, ICON_SIZE, true, true);
        verticalSplitIcon = new Image("vertical_split.png", THUMB_WIDTH, ICON_SIZE, true, false);
        picInPicIcon = new Image("pic_in_pic.png", THUMB_WIDTH, ICON_SIZE, true, false);
        styleInPicIcon = new Image("style_in_pic.png", THUMB_WIDTH, ICON_SIZE, true, false);
        maskForegroundIcon = new Image("mask_foreground.png", THUMB_WIDTH, ICON_SIZE, true, true);
        maskBackgroundIcon = new Image("mask_background.png", THUMB_WIDTH, ICON_SIZE, true, true);
        maskNoneIcon = new Image("mask_none.png", THUMB_WIDTH, ICON_SIZE, true, true);
        // Images for the upgrade dialog in showUpgradeDialog, sized to fit 380 by 640 and 40 by
        // 40.
        dvdBoxIcon = new Image("dvdbox.png", 380, 640, true, true);
        starIcon = new Image("star.png", 40, 40, true, true);

        rendererDialog = new RendererHelpDialog();

        styleSheetUrl = ClassLoader.getSystemResource(STYLESHEET_NAME);

        // buildGui already filled the right panel once through buildRightPane. setRenderer stores
        // the saved renderer, rebuilds that panel again and calls refreshStyleList, which returns
        // early because no styles are loaded yet.
        buildGui();
        setRenderer(DesktopApp.settings.chosenRenderer);
        // The width matches the minimum width set below. The height of 700 is raised by the
        // minimum height once the stage is shown.
        final Scene scene = new Scene(rootPane, WINDOW_WIDTH, 700);

        scene.getStylesheets().add(STYLESHEET_NAME);
        primaryStage.setTitle(Messages.get("title"));
        stage.getIcons().add(appIcon);
        primaryStage.setScene(scene);
        primaryStage.setMinHeight(WINDOW_MIN_HEIGHT);
        primaryStage.setMinWidth(WINDOW_WIDTH);

        // Closing the window and the File menu's exit item both go through DesktopApp.shutdown.
        primaryStage.setOnCloseRequest(e -> {
            DesktopApp.shutdown();
        });

        // Webcam mode starts maximised. The canvas layout for it was already chosen in
        // buildRendererBar from the same setting.
        if (DesktopApp.settings.webcamMode) primaryStage.setMaximized(true);
        LOG.debug("Window initialized!");
        primaryStage.show();


        LOG.debug("checking License...");
        // The asynchronous license check runs only when both stored license values are present.
        // Without them the window stays in the state buildGui chose for an inactive license.
        if (DesktopApp.settings.KEY != null && DesktopApp.settings.d != null)
            DesktopApp.licenseManager.checkLicenseAsync();

        // Chooses the build-specific names for the tracking events. On a GPU build the version
        // parameter is named "gpu/version" and the extra event is "app_gpu".
        String gpu_cpu, app_gpu_cpu;
        if (DesktopApp.gpuBuild) {
            gpu_cpu = "gpu/";
            app_gpu_cpu = "app_gpu";
        }
        else {
            gpu_cpu = "cpu/";
            app_gpu_cpu = "app_cpu";
        }

        // assignTrackingId returning true marks the first start. Tracking is switched on only if
        // the user presses Accept in this dialog, which then sends the first-open events. The
        // renderer help dialog is shown on first start either way.
        if (DesktopApp.assignTrackingId()) { //first start
            LOG.debug("First start. Displaying startup dialog.");
            Button accept = new Button(Messages.get("accept"));
            AlertDialog startupDialog = new AlertDialog(Messages.get("init_allow_tracking_title"), () -> {}, Messages.get("deny"), ComponentFactory.wrap(ComponentFactory.createLabel(Messages.get("init_allow_tracking"))), accept);
            accept.setOnAction(e -> {
                //allow tracking
                DesktopApp.settings.trackingActive = true;
                //start first open event
                DesktopApp.trackingClient.trackEvent("Main Window", "app", "first_open");
                // These open events repeat the ones sent for every start below, so a first start
                // that is accepted reports app_open twice.
                DesktopApp.trackingClient.trackEventWithParams("Main Window", "app", "app_open", AnalyticsTracker.createParam(gpu_cpu + "version", DesktopApp.version));
                DesktopApp.trackingClient.trackEvent("Main Window", "app", app_gpu_cpu);
                // Runs the action stored in the dialog, the same field the preview dialog's Cancel
                // button runs.
                startupDialog.action.run();
            });
            showRendererHelp(null);
        }
        LOG.debug("TRID: " + DesktopApp.settings.trid);

        // Sent on every start through the tracking client. Whether anything leaves the machine
        // when tracking is off is decided inside that client.
        DesktopApp.trackingClient.trackEventWithParams("Main Window", "app", "app_open", AnalyticsTracker.createParam(gpu_cpu + "version", DesktopApp.version));
        DesktopApp.trackingClient.trackEvent("Main Window", "app", app_gpu_cpu);

        // checkForUpdates makes a blocking HTTP call, so it runs on a separate thread here. Any
        // update dialog it builds is posted back with Platform.runLater, and the boolean it
        // returns is only logged.
        if (DesktopApp.settings.checkForUpdates)
            new Thread(() -> LOG.info("newest version: " + checkForUpdates())).start();

        // close the splash screen, if there is one
        final SplashScreen splash = SplashScreen.getSplashScreen();

        if (splash != null) {
            splash.close();
        }
        // Set before the webcam toggle, so code that checks isStarted sees the window as started
        // while webcam mode starts up.
        started = true;
        if (DesktopApp.settings.webcamMode) {
            LOG.debug("Webcammode is enabled...");
            // toggleWebcam first checks the license and shows the upgrade dialog instead when none
            // is active. The default style is applied to the renderer after the toggle either way.
            toggleWebcam();
            DesktopApp.renderer.apply(DesktopApp.styleManager.getDefaultStyle());
        }
        // Used only by the unsupported-JVM alert below.
        Button download = new Button(Messages.get("init_download_java"));
        download.setOnAction(e -> {
            getHostServices().showDocument("https://java.com/de/download/");
        });
        // A 64-bit OS with a known name and a JVM below 64 bit gets the unsupported-JVM alert. A
        // 64-bit JVM gets the resource check when DesktopApp reports too few resources. Any other
        // OS case gets the unsupported-OS alert. The alerts are posted with runLater so they open
        // after the main window is shown.
        if (DesktopApp.is64BitOs() && DesktopApp.osName != null) {
            if (DesktopApp.getJvmBitness() < 64) {
                Platform.runLater(() -> new AlertDialog(Messages.get("init_unsupported_jvm"), ComponentFactory.wrap(ComponentFactory.createLabel(Messages.get("init_unsupported_jvm_msg"))), download));
            } else {
                if (!DesktopApp.enoughResources) new RequirementsChecker();
            }
        }
        else {
            Platform.runLater(() -> new AlertDialog(Messages.get("init_unsupported_os"), ComponentFactory.createLabel(Messages.get("init_unsupported_os_msg"))));
        }
    }

    /**
     * start passes null on a first start, and the Info menu items pass the renderer whose help
     * they open.
     */
    private void showRendererHelp(RenderType renderType) {
        rendererDialog.show(getStage(), renderType);
    }

    /**
     * Builds the root BorderPane: menu bar on top and, in the centre, a grid that first holds only
     * the drop button. The canvas and main grid are built here as well, but updateCenterLayout
     * attaches them only once a source is loaded. Finally the control states are configured and
     * the start state is applied.
     */
    private void buildGui() {
        LOG.debug("initializing GUI...");

        // The image pane and the video view share one CSS id, so both get the same look.
        imagePane = new ImagePane();
        imagePane.setId("image-view");

        videoView = new MediaView();
        videoView.setId("image-view");

        // Drop Container
        final Rectangle dropRect = new Rectangle();
        dropRect.setWidth(440);
        dropRect.setHeight(220);

        dropButton = new Button(Messages.get("center_dropFile"));
        dropButton.setContentDisplay(ContentDisplay.CENTER);
        dropButton.setGraphic(dropRect);

        dropButton.setOnAction(e -> {
            openFileChooser();
        });

        // Very large preferred sizes make the button fill its grid cell, the top 85 percent of the
        // centre.
        dropButton.setPrefWidth(99999);
        dropButton.setPrefHeight(99999);
        dropButton.setId("dropButton");
        dropRect.setId("dropRect-default");


        centerGrid = new GridPane();
        // Offering COPY only for drags that carry files means the drop handler below is only
        // reached with files.
        centerGrid.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        // Highlights the drop target only for file drags that come from outside, not from the drop
        // button itself. The exit handler always resets the id.
        centerGrid.setOnDragEntered(event -> {
            if (event.getGestureSource() != dropButton && event.getDragboard().hasFiles()) {
                dropRect.setId("dropRect-dropping");
            }

            event.consume();
        });

        centerGrid.setOnDragExited(event -> {
            dropRect.setId("dropRect-default");

            event.consume();
        });

        // Accepts exactly one file. Several files give an alert and return before
        // setDropCompleted, so that drop is not reported as completed.
        centerGrid.setOnDragDropped(event -> {
            final Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasFiles()) {

                if(db.getFiles().size() != 1) {//droped more than one file
                    new AlertDialog(Messages.get("center_multiple_files_title"), ComponentFactory.createLabel(Messages.get("center_multiple_files_msg")));
                    return;
                }
                final File firstFile = db.getFiles().stream().findFirst().get();

                // openFile leaves webcam mode first if it is active and then hands the file to the
                // media controller.
                openFile(firstFile);
                success = true;
            } else { //not reachable
                // The drag-over handler accepts only transfers that carry files, so a drop without
                // files is not expected here.
                LOG.error("This should not be possible. SetOnDragDropped");
            }

            event.setDropCompleted(success);

            event.consume();
        });

        rootPane = new BorderPane();
        final MenuBar menu = buildMenuBar();

        // The menu bar is built even when it is hidden, because configureStates and the handlers
        // use the menu items it creates.
        if(CommandLine.noMenu)
            menu.setVisible(false);
        else
            rootPane.setTop(menu);

        // add dropcontainer to grid
        RowConstraints dropRow = new RowConstraints();
        dropRow.setPercentHeight(85);
        dropRow.setValignment(VPos.CENTER);
        dropRow.setVgrow(Priority.SOMETIMES);
        centerGrid.getRowConstraints().add(dropRow);
        ColumnConstraints centerColumn = new ColumnConstraints();
        centerColumn.setHalignment(HPos.CENTER);
        centerGrid.getColumnConstraints().add(centerColumn);

        //row for StyleList to fill up remaining space
        RowConstraints styleListRow = new RowConstraints();
        styleListRow.setPercentHeight(15);
        styleListRow.setValignment(VPos.BOTTOM);
        centerGrid.getRowConstraints().add(styleListRow);
        centerGrid.add(dropButton, 0, 0);
        rootPane.setCenter(centerGrid);

        // fixed drop rect size
        dropRect.heightProperty().set(220);
        dropRect.widthProperty().set(660);

        // add renderer bar (fast/artistic) to canvas grid
        buildRendererBar();

        // configureStates must run after the menu bar and the canvas exist, because it registers
        // their items and nodes with the states.
        configureStates();
        stateStart.apply();

        // if the light build is deployed only the full version state gets applied
        if (DesktopApp.lightBuild) {
            stateFullVersion.apply();
        } else if (!DesktopApp.licenseManager.isLicenseActive()) {
            // apply no image state due to missing license
            stateNoImage.apply();
        }

        LOG.debug("GUI initialized!");
    }


    /**
     * Creates the File, Edit, Tools, Generate and Info menus and a license menu whose only content
     * is a clickable label. Several items are kept in fields so configureStates can enable or
     * disable them for each mode.
     */
    private MenuBar buildMenuBar() {
        // -- Menu File
        MenuItem openImage = new MenuItem(Messages.get("file_image_open"));
        openImage.setOnAction(e -> {
            openFileChooser();
        });

        saveImageItem = new MenuItem(Messages.get("file_image_save"));
        saveImageItem.setOnAction(e -> saveImage());

        printItem = new MenuItem(Messages.get("file_save_print"));
        printItem.setOnAction(e -> printHighRes());

        printImageItem = new MenuItem(Messages.get("file_print_image"));
        printImageItem.setOnAction(e -> printImage());

        MenuItem exitItem = new MenuItem(Messages.get("file_exit"));
        exitItem.setOnAction(e -> DesktopApp.shutdown());

        webcamItem = new MenuItem(Messages.get("tools_webcam_start"));
        webcamItem.setOnAction(e -> toggleWebcam());

        batchItem = new MenuItem(Messages.get("tools_batch"));
        // Batch export, the oil filter, colorize, enhance, super resolution and background removal
        // all show the upgrade dialog and stop when no license is active.
        batchItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()) {
                showUpgradeDialog();
                return;
            }
            exportImage();
        });

        oilFilterItem = new MenuItem(Messages.get("tools_oil_filter"));
        oilFilterItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()) {
                showUpgradeDialog();
                return;
            }
            // Asks the renderer's current image object to build its oil filter controls.
            DesktopApp.renderer.getImage().buildOilControls();
        });

        colorizeItem = new MenuItem(Messages.get("tools_colorize"));
        colorizeItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()) {
                showUpgradeDialog();
                return;
            }
            // Renders the current image at full quality into a PNG in the cache directory, under a
            // random integer name. That file is sent to CloudImageProcessor.colorize, and the
            // result is applied to the renderer before the layout, preview and style cells are
            // refreshed.
            final File inputFile = new File(DesktopApp.CACHE_DIR + "/" + new Random().nextInt(Integer.MAX_VALUE));
            // writeCurrentImage only prints an IOException, so a failed write still goes on to the
            // cloud call with that path.
            writeCurrentImage(inputFile);
            if (inputFile != null) {
                DesktopApp.renderer.apply(CloudImageProcessor.colorize(inputFile));
                updateCenterLayout();
                refreshPreview();
                styleList.refresh();
            }
        });

        enhanceItem = new MenuItem(Messages.get("tools_enhance"));
        // Same flow as colorize, but the written PNG goes through CloudImageProcessor.enhance.
        enhanceItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()) {
                showUpgradeDialog();
                return;
            }
            File inputFile = new File(DesktopApp.CACHE_DIR + "/" + new Random().nextInt(Integer.MAX_VALUE));
            writeCurrentImage(inputFile);
            if (inputFile != null) {
                DesktopApp.renderer.apply(CloudImageProcessor.enhance(inputFile));
                updateCenterLayout();
                refreshPreview();
                styleList.refresh();
            }
        });

        MenuItem preferencesItem = new MenuItem(Messages.get("file_preferences"));
        // The preferences scene is built anew on every open, so its controls and pending values
        // start from the current settings each time.
        preferencesItem.setOnAction(e -> {
            buildPreferences();
            preferencesStage = new Stage();
            preferencesStage.setTitle(Messages.get("settings_title"));
            preferencesStage.setScene(preferencesScene);
            preferencesStage.show();
        });

        Menu fileMenu = new Menu(Messages.get("menu_file"), null, openImage, saveImageItem, printItem, printImageItem, preferencesItem, new SeparatorMenuItem(), exitItem);


        // -- Menu Edit
        cutItem = new MenuItem(Messages.get("edit_cut_image"));
        // Opens the crop window on the renderer's crop source, or shows an alert when there is
        // none.
        cutItem.setOnAction(e -> {
            if(DesktopApp.renderer.getCropSource() != null)
                new CropWindow(DesktopApp.renderer.getCropSource()).showScaled();
            else
                new AlertDialog(Messages.get("crop_no_image_selected"), ComponentFactory.createLabel(Messages.get("crop_no_image_selected")));
        });

        rotateLeftItem = new MenuItem(Messages.get("edit_rot_left"));
        rotateLeftItem.setOnAction(e -> {
                // CW_270 turns the image 90 degrees counter-clockwise, which the item presents as
                // rotating left.
                DesktopApp.renderer.rotate(Scalr.Rotation.CW_270);
                DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_rotate_left");
        });

        rotateRightItem = new MenuItem(Messages.get("edit_rot_right"));
        rotateRightItem.setOnAction(e -> {
                DesktopApp.renderer.rotate(Scalr.Rotation.CW_90);
                DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_rotate_right");
        });

        MenuItem resetIterations = new MenuItem(Messages.get("edit_reset"));
        // applyStyle(true) reloads the media controller's current image into the renderer with the
        // reset flag, and only in image mode.
        resetIterations.setOnAction(e -> {
            applyStyle(true);
        });

        //Super Resolution
        superResItem = new MenuItem(Messages.get("tools_superRes"));
        // Flow: license check, then the super resolution model is downloaded, then a save file is
        // chosen. The work runs on a new thread started by the progress view's task, and the view
        // is closed when the thread finishes.
        superResItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()){
                DesktopApp.mainWindow.showUpgradeDialog();
                return;
            }
            // The second argument is passed as true. What it changes is decided by the style
            // manager.
            DesktopApp.styleManager.downloadModel(RenderType.superResolutionAI, true);
            // A cancelled save dialog gives null, and then no progress view is created.
            File saveFile = fileDialog.getImageSaveFile();

            if (saveFile != null) {
                DesktopApp.settings.lastSaveDir = saveFile.getParentFile();
                superResProgress = new ProgressView(stage, Messages.get("tools_superRes_title"), false,
                        () -> {
                            new Thread(() -> {
                                // Super resolution runs on the image currently shown in the image
                                // pane, that is the last preview, not on a fresh full-quality
                                // render.
                                BufferedImage img = DesktopApp.renderer.superResolution(DesktopUtils.toBufferedImage(imagePane.getImage()));

                                try {
                                    // The output format follows the chosen file name's extension,
                                    // with png as the fallback. A failed super resolution gives no
                                    // image; the renderer has shown why.
                                    if (img != null)
                                        DesktopUtils.writeImage(img, FileNames.withDefaultExtension(saveFile.getName(), "png"), saveFile);
                                } catch (IOException e1) {
                                    DesktopUtils.showError(e1, Messages.get("io_not_saved_title"), Messages.get("io_not_saved"));
                                }
                                DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_super_res_4x");

                                // Reached after a successful write, a null result and a write
                                // error alike, so the progress view closes in every case that does
                                // not throw.
                                superResProgress.close();
                            }).start();

                        }, () -> {});
                // The stop callback does nothing, so the stop button is disabled and the job
                // cannot be cancelled.
                superResProgress.getStop().setDisable(true);
                superResProgress.show();
            }
        });

        removeBackgroundItem = new MenuItem(Messages.get("tools_removeBackground"));
        removeBackgroundItem.setOnAction(e -> {
            if (!DesktopApp.licenseManager.isLicenseActive()) {
                DesktopApp.mainWindow.showUpgradeDialog();
                return;
            }
            // The save file comes from saveCustom with the png extension, and the image is always
            // written in PNG format below.
            final File saveFile = fileDialog.saveCustom("png");
            if (saveFile != null) {
                DesktopApp.settings.lastSaveDir = saveFile.getParentFile();
                removeBackgroundProgress = new ProgressView(stage, Messages.get("tools_removeBackground_title"), false,
                        () -> {
                            new Thread(() -> {
                                // Without a segmentation mask there is no foreground to cut out.
                                if (DesktopApp.renderer.getImage().getPreviewImage() == null) {
                                    DesktopUtils.showError(new IllegalStateException("no segmentation mask"),
                                            Messages.get("tools_removeBackground_title"), Messages.get("tools_removeBackground_no_mask"));
                                    removeBackgroundProgress.close();
                                    return;
                                }
                                // The preview image of the renderer's image is used as the
                                // segmentation mask for its original image.
                                BufferedImage removedBackground = BackgroundRemover.applyMask(DesktopApp.renderer.getImage().getOriginalImage(), DesktopApp.renderer.getImage().getPreviewImage());

                                // The user chooses transparent, white or black as the fill for the
                                // removed background.
                                final BackgroundColorChooser backgroundDialog = new BackgroundColorChooser(removedBackground);
                                backgroundDialog.showDialog();
                                final BackgroundColorChooser.color color = backgroundDialog.getChosenColor();

                                // For white or black, a new ARGB image of the same size is filled
                                // with the colour, and the cut-out is drawn over it, so pixels
                                // that were transparent take the fill colour. For transparent, the
                                // alpha is kept as it is.
                                if (color != BackgroundColorChooser.color.transparent) {
                                    final BufferedImage image = new BufferedImage(removedBackground.getWidth(), removedBackground.getHeight(), BufferedImage.TYPE_INT_ARGB);
                                    final Graphics2D graphics = image.createGraphics();

                                    if (color == BackgroundColorChooser.color.white) {
                                        graphics.setColor(Color.white);
                                    } else {
                                        graphics.setColor(Color.black);
                                    }

                                    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                                    graphics.drawImage(removedBackground, 0, 0, null);

                                    // Frees the Graphics2D created above.
                                    graphics.dispose();

                                    removedBackground = image;
                                }

                                try {
                                    ImageIO.write(removedBackground, "png", saveFile);
                                } catch (IOException e1) {
                                    DesktopUtils.showError(e1, Messages.get("io_not_saved_title"), Messages.get("io_not_saved"));
                                }
                                removeBackgroundProgress.close();
                            }).start();
                        }, () -> {});
                removeBackgroundProgress.getStop().setDisable(true);
                removeBackgroundProgress.show();
            }
        });

        // The whole Edit menu is switched on and off as one item by the states, in addition to its
        // single items.
        editMenu = new Menu(Messages.get("menu_edit"), null, cutItem, rotateLeftItem, rotateRightItem, new SeparatorMenuItem(), resetIterations);

        //Tools Menu
        Menu toolsMenu = new Menu(Messages.get("menu_tools"), null, superResItem, removeBackgroundItem, colorizeItem, webcamItem, batchItem, oilFilterItem);


        //Info Menu
        MenuItem updateItem = new MenuItem(Messages.get("info_checkUpdates"));
        // checkForUpdates runs on the JavaFX thread here, so the window waits for the HTTP reply.
        // True means the installed version is the newest. False means either that an update dialog
        // was posted or that the check failed.
        updateItem.setOnAction(e -> {
            if (checkForUpdates()) {
                new AlertDialog(Messages.get("info_checkUpdates"), ComponentFactory.createLabel(Messages.get("update_newest_version")));
                DesktopApp.trackingClient.trackEventWithParams("Main Window", "app", "app_update", AnalyticsTracker.createParam("latest", "true"));
            } else {
                DesktopApp.trackingClient.trackEventWithParams("Main Window", "app", "app_update", AnalyticsTracker.createParam("latest", "false"), AnalyticsTracker.createParam("current", DesktopApp.version));
            }
        });

        licenseItem = new MenuItem(Messages.get("info_license"));
        licenseItem.setOnAction(e -> {
            showLicenseDialog();
        });

        MenuItem info = new MenuItem(Messages.get("help_first_steps"));
        // Each help item opens the renderer help dialog for one renderer type.
        info.setOnAction(e -> showRendererHelp(RenderType.artstyleAI));

        MenuItem abstractInfo = new MenuItem(Messages.get("help_to") + " Abstract AI");
        abstractInfo.setOnAction(e -> showRendererHelp(RenderType.abstractAI));

        MenuItem vincentInfo = new MenuItem(Messages.get("help_to") + " Vincent AI");
        vincentInfo.setOnAction(e -> showRendererHelp(RenderType.vincentAI));

        MenuItem artisticInfo = new MenuItem(Messages.get("help_to") + " Artistic AI");
        artisticInfo.setOnAction(e -> showRendererHelp(RenderType.artisticAI));

        MenuItem about = new MenuItem(Messages.get("info_about"));
        about.setOnAction(e -> showAboutDialog());

        MenuItem community = new MenuItem(Messages.get("info_community"));
        community.setOnAction(e -> getHostServices().showDocument("https://forum.imaging.example/"));

        MenuItem painterItem = new MenuItem(Messages.get("gan_dae_painter"));
        // Appends a random non-negative integer to the address, so each click requests a different
        // path, and passes true as the second argument to loadFromUrl.
        painterItem.setOnAction(e -> DesktopApp.mediaController.loadFromUrl("http://painter.imaging.example/" + (int) (Math.random() * Integer.MAX_VALUE), true));

        // created but never added to a menu
        MenuItem personItem = new MenuItem(Messages.get("gan_person"));
        personItem.setOnAction(e -> DesktopApp.mediaController.loadFromUrl(DesktopApp.RANDOM_FACE_URL + (int) (Math.random() * Integer.MAX_VALUE)));
        personItem.setDisable(true);
        personItem.setVisible(false);

        final Menu infoMenu = new Menu(Messages.get("menu_info"), null, updateItem, info, abstractInfo, vincentInfo, artisticInfo, community, licenseItem, about);

        //Generate Menu
        final Menu generateMenu = new Menu(Messages.get("menu_generate"), null, painterItem);

        // The menu has no items. Clicks on its label graphic open the license dialog directly, and
        // the states control whether it is visible.
        licenseMenu = new Menu();
        Label licenseLabel = new Label(Messages.get("menu_activate_license"));
        licenseLabel.setOnMouseClicked(e -> showLicenseDialog());
        licenseMenu.setGraphic(licenseLabel);

        return new MenuBar(fileMenu, editMenu, toolsMenu, generateMenu, infoMenu, licenseMenu);
    }

    /**
     * Builds the canvas: the renderer toggle bar with the status label and the edit controls, the
     * image holder with its gesture panes, the zoom and watermark row, and the playback bar. It
     * then lays out mainGrid with the left panel, the canvas and the right panel, and returns
     * mainGrid, which is also stored in the field.
     */
    private GridPane buildRendererBar() {
        ToggleButton fastButton = new ToggleButton(Messages.get("renderer_fast") + " " + Messages.get("renderer_ai"));
        ToggleButton adainButton = new ToggleButton(Messages.get("renderer_adain") + " " + Messages.get("renderer_ai"));
        ToggleButton universalButton = new ToggleButton(Messages.get("renderer_universal") + " " + Messages.get("renderer_ai"));
        ToggleButton artisticButton = new ToggleButton(Messages.get("renderer_artistic") + " " + Messages.get("renderer_ai"));

        fastButton.getStyleClass().add("center-button");
        adainButton.getStyleClass().add("center-button");
        universalButton.getStyleClass().add("center-button");
        artisticButton.getStyleClass().add("center-button");

        fastButton.setTooltip(new Tooltip(Messages.get("tooltip_fast1")));
        adainButton.setTooltip(new Tooltip(Messages.get("tooltip_adain")));
        universalButton.setTooltip(new Tooltip(Messages.get("tooltip_universal")));
        artisticButton.setTooltip(new Tooltip(Messages.get("tooltip_artistic")));

        fastButton.setGraphic(new ImageView(fastIcon));
        fastButton.setContentDisplay(ContentDisplay.TOP);
        adainButton.setGraphic(new ImageView(adainIcon));
        adainButton.setContentDisplay(ContentDisplay.TOP);
        universalButton.setGraphic(new ImageView(universalIcon));
        universalButton.setContentDisplay(ContentDisplay.TOP);
        artisticButton.setGraphic(new ImageView(artisticIcon));
        artisticButton.setContentDisplay(ContentDisplay.TOP);

        // The four renderer toggles act as a group. Clicking the selected toggle unselects it, so
        // the handler selects it again under comboSyncing and returns without switching. Clicking
        // another toggle clears the other three and calls setRenderer. For example, with Fast
        // selected, a click on Fast leaves it selected and changes nothing.
        fastButton.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !fastButton.isSelected()) {
                comboSyncing = true;
                fastButton.setSelected(true);
                comboSyncing = false;
                return;
            }
            adainButton.setSelected(false);
            universalButton.setSelected(false);
            artisticButton.setSelected(false);
            // The buttons map to renderer types like this: fast to artstyleAI, adain to
            // abstractAI, universal to vincentAI, artistic to artisticAI.
            setRenderer(RenderType.artstyleAI);
        });

        adainButton.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !adainButton.isSelected()) {
                comboSyncing = true;
                adainButton.setSelected(true);
                comboSyncing = false;
                return;
            }
            fastButton.setSelected(false);
            universalButton.setSelected(false);
            artisticButton.setSelected(false);
            setRenderer(RenderType.abstractAI);
        });

        universalButton.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !universalButton.isSelected()) {
                comboSyncing = true;
                universalButton.setSelected(true);
                comboSyncing = false;
                return;
            }
            adainButton.setSelected(false);
            fastButton.setSelected(false);
            artisticButton.setSelected(false);
            setRenderer(RenderType.vincentAI);
        });

        artisticButton.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !artisticButton.isSelected()) {
                comboSyncing = true;
                artisticButton.setSelected(true);
                comboSyncing = false;
                return;
            }
            adainButton.setSelected(false);
            fastButton.setSelected(false);
            universalButton.setSelected(false);
            setRenderer(RenderType.artisticAI);
        });

        // Selects the toggle that matches the saved renderer. For any other renderer type, no
        // toggle starts selected.
        switch (DesktopApp.settings.chosenRenderer) {
            case abstractAI:
                adainButton.setSelected(true);
                break;
            case vincentAI:
                universalButton.setSelected(true);
                break;
            case artstyleAI:
                fastButton.setSelected(true);
                break;
            case artisticAI:
                artisticButton.setSelected(true);
                break;
            default:
                break;
        }

        HBox rendererButtons = new HBox(5);
        rendererButtons.setPrefWidth(99999);
        rendererButtons.setAlignment(Pos.TOP_CENTER);
        rendererButtons.getChildren().addAll(fastButton, adainButton, universalButton, artisticButton);
        rendererButtons.setMaxHeight(200);
        rendererButtons.setPrefHeight(200);

        //Rotate left, rotate right, cut, low/high-res

        int pad = 3;
        int colW = 100;

        rotateLeftButton = new Button();
        rotateRightButton = new Button();
        cutButton = new Button(Messages.get("edit_cut_image"));
        lodCombo = new ComboBox<>();

        Label lbl = new Label(Messages.get("edit_lod"));
        lbl.setAlignment(Pos.CENTER_LEFT);
        lbl.setTextAlignment(TextAlignment.LEFT);
        lbl.setMinWidth(Region.USE_PREF_SIZE);
        lbl.setMaxWidth(Region.USE_PREF_SIZE);

        rotateLeftButton.setMaxWidth(colW / 2 - pad);
        rotateLeftButton.setMinWidth(colW / 2 - pad);
        rotateLeftButton.setPrefWidth(colW / 2 - pad);
        rotateLeftButton.getStyleClass().add("center-edit");

        rotateRightButton.setMaxWidth(colW / 2 - pad);
        rotateRightButton.setMinWidth(colW / 2 - pad);
        rotateRightButton.setPrefWidth(colW / 2 - pad);
        rotateRightButton.getStyleClass().add("center-edit");

        cutButton.setMaxWidth(colW - pad);
        cutButton.setMinWidth(colW - pad);
        cutButton.setPrefWidth(colW - pad);
        cutButton.getStyleClass().add("center-edit");

        lodCombo.setMaxWidth(colW - pad);
        lodCombo.setMinWidth(colW - pad);
        lodCombo.setPrefWidth(colW - pad);
        lodCombo.getStyleClass().add("center-edit");

        // One localized label per entry of SOURCE_SCALE_VALUES, looked up as "scale_" plus the
        // value. The list index matches the array index, which is how the handler maps a selected
        // label back to its value.
        List<String> resolutions = new LinkedList<>();

        for (int res : Settings.SOURCE_SCALE_VALUES) {
            resolutions.add(Messages.get("scale_" + res));
        }

        lodCombo.getItems().addAll(resolutions);
        lodCombo.setValue(lodCombo.getItems().get(DesktopUtils.indexOf(Settings.SOURCE_SCALE_VALUES, DesktopApp.settings.sourceScale)));
        lodCombo.setOnAction(e -> {
            // On the very first change ever, an info alert about longer render times is shown
            // once. The flag is kept in settings, so it does not show again.
            if (DesktopApp.settings.firstScaleChange) {
                DesktopApp.settings.firstScaleChange = false;
                new AlertDialog("info", ComponentFactory.createLabel(Messages.get("lod_highres_moreTime_msg")));
            }
            // Maps the chosen label back to its scale value through its list position.
            setSourceScale(Settings.SOURCE_SCALE_VALUES[lodCombo.getItems().indexOf(lodCombo.getValue())]);
            e.consume();

        });

        rotateLeftButton.setGraphic(new ImageView(rotateLeftIcon));
        // Rotating from the bar also refreshes the preview right away.
        rotateLeftButton.setOnAction(e -> {
            DesktopApp.renderer.rotate(Scalr.Rotation.CW_270);
            refreshPreview();
            DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_rotate_left");
        });

        rotateRightButton.setGraphic(new ImageView(rotateRightIcon));
        rotateRightButton.setOnAction(e -> {
            DesktopApp.renderer.rotate(Scalr.Rotation.CW_90);
            refreshPreview();
            DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_rotate_right");
        });

        // Opens the crop window on the renderer's crop source.
        cutButton.setOnAction(e -> new CropWindow(DesktopApp.renderer.getCropSource()).showScaled());


        //lower Menu
        GridPane grid = new GridPane();
        grid.setVgap(pad);
        grid.setHgap(pad);

        ColumnConstraints colCenter = new ColumnConstraints();
        colCenter.setHalignment(HPos.CENTER);
        colCenter.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(colCenter, colCenter, colCenter);

        grid.add(new HBox(pad, rotateLeftButton, rotateRightButton), 0, 0);

        grid.add(cutButton, 0, 1);
        grid.add(lbl, 0, 2);
        grid.add(lodCombo, 0, 3);

        // set padding
        grid.add(ComponentFactory.spacer(25, 0), 2, 0);

        // Fixed at one column wide with wrapping text, and shifted 25 to the right. It shows
        // statusText if that field already holds text when the bar is built.
        statusLabel = new Label();
        if (statusText != null) {
            statusLabel.setText(statusText);
        }
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(colW);
        statusLabel.setPrefWidth(colW);
        statusLabel.setMinWidth(colW);
        statusLabel.setMaxHeight(100);
        statusLabel.setTextAlignment(TextAlignment.LEFT);
        statusLabel.setAlignment(Pos.TOP_CENTER);
        statusLabel.setTranslateX(25);

        // Row 1 holds the status label, the renderer toggles and the edit grid from left to right.
        // The spacers in rows 0 and 2 add 25 of vertical padding.
        GridPane rendererBox = new GridPane();
        rendererBox.setId("center");
        // set padding
        rendererBox.add(ComponentFactory.spacer(0, 25), 1, 0);
        rendererBox.add(statusLabel, 0, 1);
        rendererBox.add(rendererButtons, 1, 1); //renderer choice box
        rendererBox.add(grid, 2, 1); //rotate buttons

        rendererBox.add(ComponentFactory.spacer(0, 25), 1, 2);

        //add imageFrame to center grid
        imageHolder = new HBox();

        imageHolder.setAlignment(Pos.CENTER);
        imageHolder.setPrefHeight(99999999);
        imageHolder.setPrefWidth(99999999);
        imageHolder.setPadding(new Insets(0, 0, 0, 0));

        // Creates the image and video gesture panes and places the image one into imageHolder.
        buildGesturePanes();

        // Two stacked rows under the image: the remove-watermark button centred between growing
        // spacers, and the zoom label pushed to the right edge.
        VBox vBoxCont = new VBox();
        HBox hBoxZoomText = new HBox();
        HBox hBoxSpace = new HBox();

        vBoxCont.getChildren().addAll(hBoxSpace, hBoxZoomText);
        Pane leftSpacer = new Pane();
        leftSpacer.setMinSize(10, 1);
        HBox.setHgrow(leftSpacer, Priority.ALWAYS);
        Pane rightSpacer = new Pane();
        rightSpacer.setMinSize(10, 1);
        HBox.setHgrow(rightSpacer, Priority.ALWAYS);
        Pane centerSpacer = new Pane();
        centerSpacer.setMinSize(10, 1);
        HBox.setHgrow(centerSpacer, Priority.ALWAYS);

        leftSpacer.getStyleClass().add("transparent");
        rightSpacer.getStyleClass().add("transparent");
        centerSpacer.getStyleClass().add("transparent");
        hBoxZoomText.getStyleClass().add("transparent");
        hBoxSpace.getStyleClass().add("transparent");

        zoomLabel = new Label();
        // Starts hidden and unmanaged so it takes no space. The start and full-version states keep
        // it hidden, and the no-image state shows it.
        removeWatermarkButton = new Button(Messages.get("buy_remove_watermark"));
        removeWatermarkButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        removeWatermarkButton.setVisible(false);
        removeWatermarkButton.setManaged(false);
        removeWatermarkButton.setOnAction(e -> DesktopApp.mainWindow.getHostServices().showDocument("https://www.imaging.example/subscription/fastaccess?utm_source=software&utm_medium=button&utm_campaign=freesoftware%20ad"));
        removeWatermarkButton.getStyleClass().add("remove-watermark-button");
        zoomLabel.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        hBoxZoomText.getChildren().addAll(leftSpacer, zoomLabel);
        hBoxZoomText.setPadding(new Insets(5, 15, 0, 0));

        hBoxSpace.setTranslateY(10);
        hBoxSpace.getChildren().addAll(centerSpacer, removeWatermarkButton, rightSpacer);

        playPauseButton = new Button();
        Button stopButton = new Button();

        playPauseButton.setGraphic(new ImageView(playIcon));
        // Toggles the media player based on the playing flag and swaps the icon to match. The
        // controls are only visible in the video state, where a media player has been set by
        // loadVideo.
        playPauseButton.setOnAction(e -> {
            if (playing) {
                videoView.getMediaPlayer().pause();
                playPauseButton.setGraphic(new ImageView(playIcon));
            } else {
                videoView.getMediaPlayer().play();
                playPauseButton.setGraphic(new ImageView(pauseIcon));
            }

            playing = !playing;
        });

        stopButton.setGraphic(new ImageView(stopIcon));
        // Stopping rewinds through MediaPlayer.stop and resets the flag and icon, as the
        // end-of-media handler does.
        stopButton.setOnAction(e -> {
            playing = false;
            playPauseButton.setGraphic(new ImageView(playIcon));
            videoView.getMediaPlayer().stop();
        });

        // add playback controls
        playbackControls = new VBox(0);
        playbackBox = new HBox(5);
        playbackBox.setPrefWidth(99999);
        playbackBox.setAlignment(Pos.BOTTOM_CENTER);
        playbackBox.getChildren().addAll(playPauseButton, stopButton);
        playbackControls.getChildren().addAll(playbackBox, ComponentFactory.spacer(0, 12));
        playbackControls.setVisible(false);
        playbackControls.setManaged(false);

        GridPane playbackBar = new GridPane();
        playbackBar.setId("center");
        playbackBar.add(playbackControls, 1, 1);

        // finally add the child elements to the canvas grid
        canvasGrid = new GridPane();
        canvasGrid.getStyleClass().add("center");

        // Webcam mode uses one cell holding only the image: there is no renderer bar, zoom bar or
        // playback bar, and zoom goes up to 8x. Its gesture pane is created here and replaces the
        // one from buildGesturePanes; videoPane stays as buildGesturePanes made it.
        if (DesktopApp.settings.webcamMode) {
            ColumnConstraints column = new ColumnConstraints();
            column.setFillWidth(true);

            RowConstraints row = new RowConstraints();
            row.setFillHeight(true);

            canvasGrid.getColumnConstraints().add(column);
            canvasGrid.getRowConstraints().add(row);

            gesturePane = new GesturePane(imagePane);
            gesturePane.setScrollMode(GesturePane.ScrollMode.ZOOM);
            gesturePane.setFitMode(GesturePane.FitMode.FIT);

            gesturePane.setMaxScale(8);
            gesturePane.setMinScale(0.01); // gesturefx 0.7.1 divides by the current scale, so it must stay above 0

            imageHolder.setPadding(new Insets(0, 0, 0, 0));
            imageHolder.setPrefHeight(999999);
            imageHolder.setPrefWidth(999999);
            gesturePane.setPrefWidth(99999);
            gesturePane.setPrefWidth(99999);

            // Starts at the minimum scale, centred on the viewport.
            gesturePane.zoomTo(gesturePane.getMinScale(), gesturePane.getMinScale(), gesturePane.targetPointAtViewportCentre());
            gesturePane.setScrollBarPolicy(GesturePane.ScrollBarPolicy.NEVER);

            // Shows the current scale as a percentage rounded by DesktopUtils.round to two places,
            // so a scale of 0.4567 is shown as about 45.67 percent.
            gesturePane.setOnScroll(e -> {
                zoomLabel.setText(Messages.get("zoom") + ": " + DesktopUtils.round(gesturePane.getCurrentScale() * 100, 2) + "%");
            });

            gesturePane.setCursor(Cursor.OPEN_HAND);
            gesturePane.setOnMousePressed(event -> gesturePane.setCursor(Cursor.CLOSED_HAND));
            gesturePane.setOnMouseReleased(event -> gesturePane.setCursor(Cursor.OPEN_HAND));

            imageHolder.getChildren().clear();
            imageHolder.getChildren().add(gesturePane);
            canvasGrid.add(imageHolder, 0, 0);
        } else {
            ColumnConstraints column = new ColumnConstraints();
            column.setHalignment(HPos.CENTER);
            column.setHgrow(Priority.ALWAYS);
            canvasGrid.getColumnConstraints().add(column);

            //row for the renderer bar, stays on top
            RowConstraints rendererRow = new RowConstraints();
            //row for the image, fills remaining space and grows if window grows
            RowConstraints imageRow = new RowConstraints();
            //row for the zoom text at the bottom
            RowConstraints zoomRow = new RowConstraints();

            rendererRow.setValignment(VPos.TOP);
            rendererRow.setVgrow(Priority.NEVER);

            imageRow.setValignment(VPos.CENTER);
            imageRow.setVgrow(Priority.ALWAYS);

            zoomRow.setValignment(VPos.BOTTOM);
            zoomRow.setVgrow(Priority.NEVER);

            canvasGrid.getRowConstraints().addAll(rendererRow, imageRow, zoomRow);

            canvasGrid.add(rendererBox, 0, 0);
            canvasGrid.add(imageHolder, 0, 1);
            ComponentFactory.spacer(-1, 6).getStyleClass().add("center");

            canvasGrid.add(vBoxCont, 0, 2);
            canvasGrid.add(playbackBar, 0, 4);
        }

        // The left and right columns are fixed at PANEL_WIDTH and the centre column takes the
        // rest. Both side panels span the two rows, and row 1 of the centre holds a 25-high spacer
        // below the canvas.
        mainGrid = new GridPane();
        // Create rows and columns to accomodate view

        RowConstraints mainRow = new RowConstraints();
        RowConstraints bottomRow = new RowConstraints();
        mainRow.setValignment(VPos.CENTER);
        mainRow.setVgrow(Priority.ALWAYS);
        bottomRow.setValignment(VPos.BOTTOM);
        bottomRow.setVgrow(Priority.NEVER);

        ColumnConstraints leftColumn = new ColumnConstraints();
        ColumnConstraints centerColumn = new ColumnConstraints();
        rightColumn = new ColumnConstraints();
        leftColumn.setMaxWidth(PANEL_WIDTH);
        leftColumn.setMinWidth(PANEL_WIDTH);
        leftColumn.setFillWidth(true);
        leftColumn.setHalignment(HPos.LEFT);
        centerColumn.setFillWidth(true);
        centerColumn.setPrefWidth(99999);
        centerColumn.setHalignment(HPos.CENTER);
        rightColumn.setMaxWidth(PANEL_WIDTH);
        rightColumn.setMinWidth(PANEL_WIDTH);
        rightColumn.setFillWidth(true);
        rightColumn.setHalignment(HPos.RIGHT);

        mainGrid.getRowConstraints().addAll(mainRow, bottomRow);
        mainGrid.getColumnConstraints().addAll(leftColumn, centerColumn, rightColumn);

        mainGrid.add(buildLeftPane(), 0, 0, 1, 2);
        mainGrid.add(canvasGrid, 1, 0);
        mainGrid.add(buildRightPane(), 2, 0, 1, 2);
        mainGrid.add(ComponentFactory.spacer(0, 25), 1, 1);

        mainGrid.setPrefWidth(99999);
        mainGrid.setPrefHeight(99999);
        return mainGrid;
    }

    /**
     * The horizontal list takes its clicks through StyleRenderHandler and draws its cells with
     * StylePreviewCell. updateCenterLayout sets stylesLoaded before calling this, so
     * refreshStyleList fills the list instead of returning early.
     */
    private ListView<Style> buildStyleList() {
        styleList = new ListView<>();

        styleList.setOrientation(Orientation.HORIZONTAL);

        StyleRenderHandler rendererHandler = new StyleRenderHandler(this, styleList);
        styleList.setOnMouseClicked(rendererHandler);
        styleList.setCellFactory(param -> new StylePreviewCell(styleList));

        refreshStyleList();
        styleList.autosize();
        return styleList;
    }


    /**
     * Builds the left panel: colour and effect sliders, the greyscale, original-colour and mirror
     * checkboxes, the blend and mask toggle rows, and a reset button, all stacked in one VBox
     * inside a width-fitting ScrollPane.
     */
    private ScrollPane buildLeftPane() {
        leftScroll = new ScrollPane();

        Label intensityLabel = new Label(Messages.get("option_intensity"));
        Slider intensitySlider = createSlider();
        // The intensity default of 80 becomes an image strength of 0.8 through the division by 100
        // below.
        intensitySlider.setValue(80);

        Label contrastLabel = new Label(Messages.get("option_contrast"));
        Slider contrastSlider = createSlider();

        Label brightnessLabel = new Label(Messages.get("option_brightness"));
        Slider brightnessSlider = createSlider();

        Label saturationLabel = new Label(Messages.get("option_saturation"));
        Slider saturationSlider = createSlider();

        Label hueLabel = new Label(Messages.get("option_hue"));
        Slider hueSlider = createSlider();

        // The strength is updated on every value change, but the new preview is rendered only when
        // the mouse or key is released.
        intensitySlider.valueProperty().addListener((ov, oldV, newV) -> DesktopApp.renderer.getImage().setStrength(newV.floatValue() / 100));

        // render the final state once the slider is released
        intensitySlider.setOnKeyReleased(e -> refreshPreview());
        intensitySlider.setOnMouseReleased(e -> refreshPreview());

        CheckBox ogColorsCheckbox = new CheckBox(Messages.get("option_og_colors"));
        ogColorsCheckbox.setSelected(DesktopApp.settings.originalColors);
        ogColorsCheckbox.setOnAction(e -> {
            DesktopApp.settings.originalColors = ogColorsCheckbox.isSelected();
            refreshPreview();
        });

        CheckBox mirrorCheckbox = new CheckBox(Messages.get("option_mirror"));
        mirrorCheckbox.setSelected(false);
        mirrorCheckbox.setSelected(DesktopApp.settings.mirror);
        mirrorCheckbox.setOnAction(e -> {
            DesktopApp.settings.mirror = mirrorCheckbox.isSelected();
            refreshPreview();
        });
        // With forced mirroring, mirroring is switched on in settings and the checkbox is hidden,
        // so it cannot be switched off. The reset button also keeps mirroring on.
        if (CommandLine.forceMirror) {
            DesktopApp.settings.mirror = true;
            mirrorCheckbox.setVisible(false);
        }

        CheckBox greyscaleCheckbox = new CheckBox(Messages.get("option_greyscale"));
        greyscaleCheckbox.setSelected(DesktopApp.settings.greyScale);

        // Builds a ColorAdjust from the brightness, contrast, hue and saturation sliders, in that
        // argument order, and the greyscale checkbox. It sets the effect on both the image pane
        // and the video view, then re-renders the preview.
        EventHandler<ActionEvent> greyscaleHandler = e -> {
            colorAdjust = DesktopUtils.createColorAdjust(
                    (int) brightnessSlider.getValue(),
                    (int) contrastSlider.getValue(),
                    (int) hueSlider.getValue(),
                    (int) saturationSlider.getValue(),
                    greyscaleCheckbox.isSelected()
            );
            imagePane.setEffect(colorAdjust);
            videoView.setEffect(colorAdjust);
            refreshPreview();
        };

        // Stores the new greyscale flag in settings first, then rebuilds and applies the colour
        // effect through the shared handler.
        greyscaleCheckbox.setOnAction(e -> {
            DesktopApp.settings.greyScale = greyscaleCheckbox.isSelected();
            greyscaleHandler.handle(new ActionEvent());
        });

        // Slider changes rebuild the ColorAdjust from the stored greyscale flag and set it as a
        // node effect only, so no new render is needed. getColorAdjust hands the current effect to
        // other code.
        ChangeListener<Number> adjustHandler = (ov, oldV, newV) -> {
            colorAdjust = DesktopUtils.createColorAdjust(
                    (int) brightnessSlider.getValue(),
                    (int) contrastSlider.getValue(),
                    (int) hueSlider.getValue(),
                    (int) saturationSlider.getValue(),
                    DesktopApp.settings.greyScale
            );

            imagePane.setEffect(colorAdjust);
            videoView.setEffect(colorAdjust);
        };

        contrastSlider.valueProperty().addListener(adjustHandler);
        brightnessSlider.valueProperty().addListener(adjustHandler);
        saturationSlider.valueProperty().addListener(adjustHandler);
        hueSlider.valueProperty().addListener(adjustHandler);

        // Initial effect from the default slider values. Only the image pane gets it here; the
        // video view gets an effect once a handler runs.
        colorAdjust = DesktopUtils.createColorAdjust(
                (int) brightnessSlider.getValue(),
                (int) contrastSlider.getValue(),
                (int) hueSlider.getValue(),
                (int) saturationSlider.getValue(),
                greyscaleCheckbox.isSelected()
        );

        imagePane.setEffect(colorAdjust);

        //--------------------START-STYLEBLEND-AREA-CONFIG---------------------------

        ToggleButton noEffect_btn = new ToggleButton();
        ToggleButton diagonalSplit_btn = new ToggleButton();
        ToggleButton verticalSplit_btn = new ToggleButton();
        ToggleButton picInPic_btn = new ToggleButton();
        ToggleButton styleInPic_btn = new ToggleButton();

        // The mask toggles form their own group, apart from the blend toggles, and set which area
        // of the image is styled.
        ToggleButton maskBackground_btn = new ToggleButton();
        ToggleButton maskForeground_btn = new ToggleButton();
        ToggleButton maskNone_btn = new ToggleButton();

        noEffect_btn.getStyleClass().add("split-button");
        diagonalSplit_btn.getStyleClass().add("split-button");
        verticalSplit_btn.getStyleClass().add("split-button");
        maskBackground_btn.getStyleClass().add("split-button");
        maskForeground_btn.getStyleClass().add("split-button");
        maskNone_btn.getStyleClass().add("split-button");
        picInPic_btn.getStyleClass().add("split-button");
        styleInPic_btn.getStyleClass().add("split-button");

        noEffect_btn.setGraphic(new ImageView(noEffectIcon));
        diagonalSplit_btn.setGraphic(new ImageView(diagonalSplitIcon));
        verticalSplit_btn.setGraphic(new ImageView(verticalSplitIcon));
        picInPic_btn.setGraphic(new ImageView(picInPicIcon));
        styleInPic_btn.setGraphic(new ImageView(styleInPicIcon));

        maskBackground_btn.setGraphic(new ImageView(maskBackgroundIcon));
        maskForeground_btn.setGraphic(new ImageView(maskForegroundIcon));
        maskNone_btn.setGraphic(new ImageView(maskNoneIcon));

        // Same group logic as the renderer toggles: clicking the selected toggle keeps it selected
        // and changes nothing, and a new choice clears the others in its row before it changes the
        // image.
        noEffect_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !noEffect_btn.isSelected()) {
                comboSyncing = true;
                noEffect_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            diagonalSplit_btn.setSelected(false);
            verticalSplit_btn.setSelected(false);
            picInPic_btn.setSelected(false);
            styleInPic_btn.setSelected(false);
            // Each blend button passes its own mode to setBlendMode. The reset button uses MODE_NONE as well.
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_NONE);
            refreshPreview();
        });

        diagonalSplit_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !diagonalSplit_btn.isSelected()) {
                comboSyncing = true;
                diagonalSplit_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            noEffect_btn.setSelected(false);
            verticalSplit_btn.setSelected(false);
            picInPic_btn.setSelected(false);
            styleInPic_btn.setSelected(false);
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_DIAGONAL);
            refreshPreview();
        });

        verticalSplit_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !verticalSplit_btn.isSelected()) {
                comboSyncing = true;
                verticalSplit_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            noEffect_btn.setSelected(false);
            diagonalSplit_btn.setSelected(false);
            picInPic_btn.setSelected(false);
            styleInPic_btn.setSelected(false);
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_HALF);
            refreshPreview();
        });

        picInPic_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !picInPic_btn.isSelected()) {
                comboSyncing = true;
                picInPic_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            noEffect_btn.setSelected(false);
            diagonalSplit_btn.setSelected(false);
            verticalSplit_btn.setSelected(false);
            styleInPic_btn.setSelected(false);
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_INSET);
            refreshPreview();
        });

        styleInPic_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !styleInPic_btn.isSelected()) {
                comboSyncing = true;
                styleInPic_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            noEffect_btn.setSelected(false);
            diagonalSplit_btn.setSelected(false);
            verticalSplit_btn.setSelected(false);
            picInPic_btn.setSelected(false);
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_PREVIEW_INSET);
            refreshPreview();
        });

        // None styles the whole image (AREA.COMPLETE). Foreground and background restrict the
        // style to that area.
        maskNone_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !maskNone_btn.isSelected()) {
                comboSyncing = true;
                maskNone_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            maskBackground_btn.setSelected(false);
            maskForeground_btn.setSelected(false);
            DesktopApp.renderer.getImage().setArea(DAEImage.AREA.COMPLETE);
            refreshPreview();
        });

        maskForeground_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !maskForeground_btn.isSelected()) {
                comboSyncing = true;
                maskForeground_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            maskBackground_btn.setSelected(false);
            maskNone_btn.setSelected(false);
            DesktopApp.renderer.getImage().setArea(DAEImage.AREA.FOREGROUND);
            refreshPreview();
        });

        maskBackground_btn.setOnAction(e -> {
            if (comboSyncing) {
                return;
            }
            if (!comboSyncing && !maskBackground_btn.isSelected()) {
                comboSyncing = true;
                maskBackground_btn.setSelected(true);
                comboSyncing = false;
                return;
            }
            maskNone_btn.setSelected(false);
            maskForeground_btn.setSelected(false);
            DesktopApp.renderer.getImage().setArea(DAEImage.AREA.BACKGROUND);
            refreshPreview();
        });

        // The start selection matches what the reset button restores: no blending and no mask.
        noEffect_btn.setSelected(true);
        maskNone_btn.setSelected(true);

        // Both toggle rows are fixed at 170 wide and 32 high.
        HBox blendButtons = new HBox(5);
        blendButtons.setAlignment(Pos.CENTER_LEFT);
        blendButtons.getChildren().addAll(noEffect_btn, diagonalSplit_btn, verticalSplit_btn, picInPic_btn, styleInPic_btn);
        blendButtons.setMaxHeight(32);
        blendButtons.setPrefHeight(32);
        blendButtons.setMaxWidth(170);
        blendButtons.setPrefWidth(170);
        blendButtons.setMinWidth(170);

        HBox maskButtons = new HBox(5);
        maskButtons.setAlignment(Pos.CENTER_LEFT);
        maskButtons.getChildren().addAll(maskNone_btn, maskBackground_btn, maskForeground_btn);
        maskButtons.setMaxHeight(32);
        maskButtons.setPrefHeight(32);
        maskButtons.setMaxWidth(170);
        maskButtons.setPrefWidth(170);
        maskButtons.setMinWidth(170);

        //--------------------END-STYLE BLEND AREA CONFIG---------------------------

        Label contoursLabel = new Label(Messages.get("option_contures"));
        Slider contoursSlider = createSlider();
        contoursSlider.setValue(0);
        // The slider's 0 to 100 is mapped to a threshold from 0 to 1, so 35 gives 0.35. Blur,
        // sharpen and bokeh below are mapped the same way onto softness, sharpness and opacity.
        contoursSlider.valueProperty().addListener((ov, oldV, newV) -> DesktopApp.renderer.getImage().setThreshold(newV.floatValue() / 100.f));
        // Fix for Slider imprecision
        contoursSlider.setOnKeyReleased(e -> refreshPreview());
        contoursSlider.setOnMouseReleased(e -> refreshPreview());

        Label blurLabel = new Label(Messages.get("option_blur"));
        Slider blurSlider = createSlider();
        blurSlider.setValue(0);
        blurSlider.valueProperty().addListener((ov, oldV, newV) -> DesktopApp.renderer.getImage().setSoftness(newV.floatValue() / 100.f));
        // Fix for Slider imprecision
        blurSlider.setOnKeyReleased(e -> refreshPreview());
        blurSlider.setOnMouseReleased(e -> refreshPreview());

        Label sharpenLabel = new Label(Messages.get("option_sharpen"));
        Slider sharpenSlider = createSlider();
        sharpenSlider.setValue(0);
        sharpenSlider.valueProperty().addListener((ov, oldV, newV) -> DesktopApp.renderer.getImage().setSharpness(newV.floatValue() / 100.f));
        // Fix for Slider imprecision
        sharpenSlider.setOnKeyReleased(e -> refreshPreview());
        sharpenSlider.setOnMouseReleased(e -> refreshPreview());

        Label bokehLabel = new Label("Bokeh");

        // Small spinner next to the bokeh label. It is hidden at start and switched by setBusy.
        busyIndicator = new ProgressIndicator();
        busyIndicator.setMaxHeight(15);
        busyIndicator.setPrefHeight(15);
        busyIndicator.setMaxWidth(15);
        busyIndicator.setPrefWidth(15);
        busyIndicator.setVisible(false);
        HBox bokehHeader = new HBox(5, bokehLabel, busyIndicator);
        bokehHeader.setMaxHeight(20);
        bokehHeader.setPrefHeight(20);

        Slider bokehSlider = createSlider();
        bokehSlider.setValue(0);
        bokehSlider.valueProperty().addListener((ov, oldV, newV) -> DesktopApp.renderer.getImage().setOpacity(newV.floatValue() / 100.f));
        // Fix for Slider imprecision
        bokehSlider.setOnKeyReleased(e -> refreshPreview());
        bokehSlider.setOnMouseReleased(e -> refreshPreview());

        Button resetEditButton = new Button(Messages.get("reset"));

        resetEditButton.setOnAction(e -> {
            // Each setValue fires the slider's listener only when the value actually changes,
            // which updates the colour effect and the image strength.
            brightnessSlider.setValue(SLIDER_MID);
            hueSlider.setValue(SLIDER_MID);
            saturationSlider.setValue(SLIDER_MID);
            contrastSlider.setValue(SLIDER_MID);
            intensitySlider.setValue(80);
            // setSelected on a CheckBox fires no action event, so the matching settings flags are
            // reset by hand further down.
            greyscaleCheckbox.setSelected(false);
            ogColorsCheckbox.setSelected(false);
            mirrorCheckbox.setSelected(CommandLine.forceMirror);
            sharpenSlider.setValue(0);
            // The image values are set directly as well, because a slider already at 0 fires no
            // listener, so these values would otherwise not be written to the image.
            DesktopApp.renderer.getImage().setSharpness(0f);
            bokehSlider.setValue(0);
            DesktopApp.renderer.getImage().setOpacity(0f);
            blurSlider.setValue(0);
            DesktopApp.renderer.getImage().setSoftness(0f);
            contoursSlider.setValue(0);
            DesktopApp.renderer.getImage().setThreshold(0f);

            DesktopApp.settings.originalColors = false;
            DesktopApp.settings.mirror = CommandLine.forceMirror;
            DesktopApp.settings.greyScale = false;

            // setSelected on the toggles does not run their handlers, so setArea and setBlendMode are
            // called explicitly.
            maskNone_btn.setSelected(true);
            maskBackground_btn.setSelected(false);
            maskForeground_btn.setSelected(false);
            DesktopApp.renderer.getImage().setArea(DAEImage.AREA.COMPLETE);

            noEffect_btn.setSelected(true);
            diagonalSplit_btn.setSelected(false);
            verticalSplit_btn.setSelected(false);
            picInPic_btn.setSelected(false);
            styleInPic_btn.setSelected(false);
            DesktopApp.renderer.getImage().setBlendMode(DAEImage.MODE_NONE);

            //apply image states
            greyscaleHandler.handle(new ActionEvent());
            refreshPreview();
        });

        // A note between the colour sliders and the effect sliders. The video state shows it, and
        // the other states hide it.
        afterSafeBox = new VBox();
        Label afterSafeLabel = ComponentFactory.createLabel(Messages.get("video_effect_after_safe"));
        afterSafeBox.getChildren().addAll(ComponentFactory.spacer(0, 20), afterSafeLabel, ComponentFactory.spacer(0, 10));

        leftPane = new GridPane();
        leftPane.getChildren().addAll(

                new VBox(5,
                        intensityLabel, intensitySlider,
                        contrastLabel, contrastSlider,
                        brightnessLabel, brightnessSlider,
                        saturationLabel, saturationSlider,
                        hueLabel, hueSlider,
                        afterSafeBox,
                        blurLabel, blurSlider,
                        sharpenLabel, sharpenSlider,
                        contoursLabel, contoursSlider,
                        bokehHeader, bokehSlider, ComponentFactory.spacer(0, 5),
                        greyscaleCheckbox, ogColorsCheckbox, mirrorCheckbox, ComponentFactory.spacer(0, 5),
                        blendButtons, ComponentFactory.spacer(0, 5),
                        maskButtons, ComponentFactory.spacer(0, 5),
                        resetEditButton
                )
        );

        leftPane.setMinWidth(0);
        leftPane.setId("left-pane");

        // Fitting the content to the width keeps the panel from scrolling sideways. Only vertical
        // scrolling is used when the controls are taller than the window.
        leftScroll.setFitToWidth(true);
        leftScroll.setContent(leftPane);

        return leftScroll;
    }

    /**
     * rightColumn and the scroll pane must exist before rebuildRightPane runs, because it resizes
     * the column and sets the scroll pane's visibility.
     */
    private ScrollPane buildRightPane() {
        rightScroll = new ScrollPane();
        rightPane = new GridPane();

        rightPane.setMinWidth(0);
        rightPane.setId("right-pane");
        rebuildRightPane();
        rightScroll.setFitToWidth(true);
        rightScroll.setContent(rightPane);

        return rightScroll;
    }

    /**
     * Creates the zoomable panes for the still image and the video. Both zoom with the scroll
     * wheel, fit their content, cap at 100 percent, show the zoom percentage while scrolling, and
     * switch the cursor between open and closed hand while dragging.
     */
    private void buildGesturePanes() {
        // Webcam mode replaces the image's gesture pane with its own in buildRendererBar. Must run
        // after imageHolder exists, because the image pane is placed into it at the end.
        gesturePane = new GesturePane(imagePane);
        gesturePane.setScrollMode(GesturePane.ScrollMode.ZOOM);
        gesturePane.setFitMode(GesturePane.FitMode.FIT);

        gesturePane.setMinScale(0.01); // gesturefx 0.7.1 divides by the current scale, so it must stay above 0
        gesturePane.setMaxScale(1);
        gesturePane.setMaxWidth(99999);
        gesturePane.setMaxWidth(99999);

        // Requests a zoom of 0, which is below the 0.01 minimum set above, centred on the
        // viewport.
        gesturePane.zoomTo(0, 0, gesturePane.targetPointAtViewportCentre());
        gesturePane.setScrollBarPolicy(GesturePane.ScrollBarPolicy.NEVER);

        gesturePane.setOnScroll(e -> {
            zoomLabel.setText(Messages.get("zoom") + ": " + DesktopUtils.round(gesturePane.getCurrentScale() * 100, 2) + "%");
        });

        gesturePane.setCursor(Cursor.OPEN_HAND);
        gesturePane.setOnMousePressed(event -> gesturePane.setCursor(Cursor.CLOSED_HAND));
        gesturePane.setOnMouseReleased(event -> gesturePane.setCursor(Cursor.OPEN_HAND));

        videoPane = new GesturePane(videoView);
        videoPane.setScrollMode(GesturePane.ScrollMode.ZOOM);
        videoPane.setFitMode(GesturePane.FitMode.FIT);

        videoPane.setMinScale(0.01); // gesturefx 0.7.1 divides by the current scale, so it must stay above 0
        videoPane.setMaxScale(1);
        videoPane.setMaxWidth(99999);
        videoPane.setMaxWidth(99999);

        videoPane.zoomTo(0, 0, videoPane.targetPointAtViewportCentre());
        videoPane.setScrollBarPolicy(GesturePane.ScrollBarPolicy.NEVER);

        videoPane.setOnScroll(e -> {
            zoomLabel.setText(Messages.get("zoom") + ": " + DesktopUtils.round(videoPane.getCurrentScale() * 100, 2) + "%");
        });

        videoPane.setCursor(Cursor.OPEN_HAND);
        videoPane.setOnMousePressed(event -> videoPane.setCursor(Cursor.CLOSED_HAND));
        videoPane.setOnMouseReleased(event -> videoPane.setCursor(Cursor.OPEN_HAND));

        // Replaces anything in imageHolder with the image pane. updateCenterLayout later swaps in
        // the video pane for video mode.
        imageHolder.getChildren().clear();
        imageHolder.getChildren().add(gesturePane);
    }

    /**
     * Builds a new preferences scene whose controls change only the pending fields. OK copies them
     * into settings when anything changed, and Cancel closes without copying.
     */
    private void buildPreferences() {
        localeChanged = false;
        chunkSizeWarned = false; //chunk size warning can pop up again

        // Snapshot of the current settings. A preference the user does not touch keeps its current
        // value when OK copies the pending fields back.
        watermarkPending = DesktopApp.settings.watermark;
        trackingPending = DesktopApp.settings.trackingActive;
        chunkSizePending = DesktopApp.settings.chunkSize;
        localeIndex = DesktopApp.settings.currentLocaleID;
        webcamPending = DesktopApp.settings.webcamMode;
        updatesPending = DesktopApp.settings.checkForUpdates;

        CheckBox watermarkChB = new CheckBox(Messages.get("settings_watermark"));

        CheckBox gpuCheckBox = new CheckBox(Messages.get("settings_use_GPU"));
        // Shows whether this is a GPU build. It cannot be changed here.
        gpuCheckBox.setSelected(DesktopApp.gpuBuild);
        gpuCheckBox.setDisable(true);

        CheckBox webcamCheckbox = new CheckBox(Messages.get("settings_webcamMode"));

        CheckBox checkForUpdateChB = new CheckBox(Messages.get("settings_check_for_updates"));

        CheckBox trackingChB = new CheckBox(Messages.get("settings_send_userdata"));

        Label sizeDescription = new Label(Messages.get("settings_chunksize"));
        Slider chunkSlider = new Slider(0, 4, DesktopUtils.indexOf(Settings.CHUNKSIZES, DesktopApp.settings.chunkSize)); //from 128 x128 to 2048x2048

        Button okButton = new Button(Messages.get("ok"));
        Button cancelButton = new Button(Messages.get("cancel"));

        // Without an active license the watermark box is shown as checked and disabled. In that
        // case watermarkPending still holds the saved setting.
        watermarkChB.setSelected(DesktopApp.settings.watermark || !DesktopApp.licenseManager.isLicenseActive());
        watermarkChB.setOnAction(e -> {
            watermarkPending = watermarkChB.isSelected();
            preferencesChanged = true;
        });
        if (!DesktopApp.licenseManager.isLicenseActive()) watermarkChB.setDisable(true);

        webcamCheckbox.setSelected(DesktopApp.settings.webcamMode);
        webcamCheckbox.setOnAction(e -> {
            webcamPending = webcamCheckbox.isSelected();
            preferencesChanged = true;
        });

        checkForUpdateChB.setSelected(DesktopApp.settings.checkForUpdates);
        checkForUpdateChB.setOnAction(e -> {
            updatesPending = checkForUpdateChB.isSelected();
            preferencesChanged = true;
        });

        trackingChB.setSelected(DesktopApp.settings.trackingActive);
        trackingChB.setOnAction(e -> {
            trackingPending = trackingChB.isSelected();
            preferencesChanged = true;
        });

        Label languageLabel = new Label(Messages.get("settings_language") + ": ");
        ComboBox<String> switchLocale = new ComboBox<>();
        switchLocale.setTranslateY(-3);
        switchLocale.getItems().addAll(Messages.languageNames);
        switchLocale.setValue(Messages.languageNames[localeIndex]);
        // Stores the position of the chosen language in Messages.languageNames. The new language
        // takes effect only after a restart, as the OK handler reports.
        switchLocale.setOnAction(e -> {
            localeIndex = switchLocale.getItems().indexOf(switchLocale.getValue());
            preferencesChanged = true;
            localeChanged = true;
        });

        HBox languageBox = new HBox(5);
        languageBox.getChildren().addAll(languageLabel, switchLocale);

        // set stuff up for the slider
        chunkSlider.setShowTickLabels(true);
        chunkSlider.setShowTickMarks(true);
        chunkSlider.setMajorTickUnit(1);
        chunkSlider.setMinorTickCount(0);
        chunkSlider.setBlockIncrement(1);
        chunkSlider.setMinWidth(0);
        chunkSlider.setSnapToTicks(true);

        // Maps slider positions 0 to 4 to size labels by rounding. For example, 1.4 shows "M" and
        // 2.5 shows "XL". fromString reverses the mapping, and any unknown text gives 4.
        chunkSlider.setLabelFormatter(new StringConverter<Double>() {

            @Override
            public String toString(Double n) {

                if (n < 0.5)
                    return "S";
                if (n < 1.5)
                    return "M";
                if (n < 2.5)
                    return "L";
                if (n < 3.5)
                    return "XL";
                else
                    return "XXL";
            }

            @Override
            public Double fromString(String s) {
                switch (s) {
                    case "S":
                        return 0d;
                    case "M":
                        return 1d;
                    case "L":
                        return 2d;
                    case "XL":
                        return 3d;
                    case "XXL":
                    default:
                        return 4d;
                }
            }
        });

        // Maps the slider position to a chunk size through CHUNKSIZES, using the whole-number
        // part. The warning alert is shown at most once each time the dialog is opened.
        chunkSlider.valueProperty().addListener((ov, oldV, newV) -> {
            chunkSizePending = Settings.CHUNKSIZES[newV.intValue()];
            if (!chunkSizeWarned)
                new AlertDialog(preferencesStage, Messages.get("chunksize_warn_title"), ComponentFactory.createLabel(Messages.get("chunksize_warning")));
            chunkSizeWarned = true;
            preferencesChanged = true;
        });

        okButton.setPrefWidth(75);
        // Commits all pending values together only when a control was changed, then clears the
        // style cache, saves the settings and refreshes the style list through refreshRenderer.
        // The webcam mode value is read by start and buildRendererBar, so its layout follows at
        // the next start.
        okButton.setOnAction(e -> {
            if (preferencesChanged) {
                DesktopApp.trackingClient.trackEvent("Preferences", "preferences", "preferences_changed");
                preferencesChanged = false;
                DesktopApp.settings.watermark = watermarkPending;
                DesktopApp.settings.chunkSize = chunkSizePending;
                DesktopApp.settings.trackingActive = trackingPending;
                DesktopApp.settings.currentLocaleID = localeIndex;
                DesktopApp.settings.webcamMode = webcamPending;
                DesktopApp.settings.checkForUpdates = updatesPending;
                refreshRenderer();

                if (localeChanged) {
                    new AlertDialog(Messages.get("restart_required"), ComponentFactory.createLabel(Messages.get("restart_required_message")));
                }

            }
            // The dialog closes whether or not anything was saved.
            preferencesStage.close();
        });

        cancelButton.setOnAction(e -> preferencesStage.close());
        cancelButton.setPrefWidth(75);

        VBox checkBoxes = new VBox(10);
        checkBoxes.getChildren().addAll(watermarkChB, gpuCheckBox, webcamCheckbox, checkForUpdateChB, trackingChB);

        VBox chunkSizeBox = new VBox(10);
        chunkSizeBox.getChildren().addAll(languageBox, ComponentFactory.spacer(0, 10), sizeDescription, chunkSlider);

        // The checkboxes are in column 0, a fixed 50-wide gap is in column 1, and the language and
        // chunk-size controls are in column 2. Cancel and OK sit in row 3 of column 2.
        preferencesGrid = new GridPane();

        ColumnConstraints checkBoxesColumn = new ColumnConstraints();
        ColumnConstraints middleColumn = new ColumnConstraints();
        ColumnConstraints chunksizeColumn = new ColumnConstraints();

        checkBoxesColumn.setHalignment(HPos.LEFT);
        middleColumn.setHalignment(HPos.CENTER);
        chunksizeColumn.setHalignment(HPos.LEFT);

        checkBoxesColumn.setHgrow(Priority.ALWAYS);
        middleColumn.setHgrow(Priority.NEVER);
        chunksizeColumn.setHgrow(Priority.ALWAYS);

        middleColumn.setPrefWidth(50);

        preferencesGrid.getColumnConstraints().addAll(checkBoxesColumn, middleColumn, chunksizeColumn);

        RowConstraints rc011 = new RowConstraints();
        RowConstraints rc012 = new RowConstraints();
        RowConstraints rc013 = new RowConstraints();
        RowConstraints rc014 = new RowConstraints();
        RowConstraints rc015 = new RowConstraints();

        rc011.setValignment(VPos.CENTER);
        rc012.setValignment(VPos.CENTER);
        rc013.setValignment(VPos.CENTER);
        rc014.setValignment(VPos.CENTER);
        rc015.setValignment(VPos.CENTER);

        rc011.setVgrow(Priority.ALWAYS);
        rc012.setVgrow(Priority.ALWAYS);
        rc013.setVgrow(Priority.ALWAYS);
        rc014.setVgrow(Priority.ALWAYS);
        rc015.setVgrow(Priority.ALWAYS);

        preferencesGrid.setVgap(10);

        preferencesGrid.getRowConstraints().addAll(rc011, rc012, rc013, rc014);

        preferencesGrid.add(ComponentFactory.spacer(100, 0), 1, 0);

        preferencesGrid.add(checkBoxes, 0, 0);
        preferencesGrid.add(chunkSizeBox, 2, 0);


        preferencesGrid.add(new HBox(20, cancelButton, okButton), 2, 3);

        preferencesGrid.getStyleClass().add("properties");

        preferencesGrid.setPadding(new Insets(20, 20, 20, 20));

        preferencesScene = new Scene(preferencesGrid);
        preferencesScene.getStylesheets().add(STYLESHEET_NAME);
    }


    /**
     * Sets which controls each state enables or shows, and links the states. The start, image,
     * video and webcam states get stateNoImage as parent with a condition that is true when no
     * license is active, and stateNoImage gets stateFullVersion with a condition that is true on a
     * light build.
     */
    private void configureStates() {

        stateStart.setParent(stateNoImage, () -> !DesktopApp.licenseManager.isLicenseActive());

        //state for image display
        stateImageLoaded.setParent(stateNoImage, () -> !DesktopApp.licenseManager.isLicenseActive());

        //state for video display
        stateVideoLoaded.setParent(stateNoImage, () -> !DesktopApp.licenseManager.isLicenseActive());

        //state for webcam display
        stateWebcam.setParent(stateNoImage, () -> !DesktopApp.licenseManager.isLicenseActive());

        stateNoImage.setParent(stateFullVersion, () -> DesktopApp.lightBuild);

        //application state for full version
        stateFullVersion.setMenuItemDisabled(licenseItem, true);

        stateFullVersion.setMenuItemDisabled(superResItem, true);
        stateFullVersion.setMenuItemDisabled(removeBackgroundItem, true);
        stateFullVersion.setMenuItemDisabled(enhanceItem, true);
        stateFullVersion.setMenuItemDisabled(colorizeItem, true);
        stateFullVersion.setMenuItemDisabled(oilFilterItem, true);
        stateFullVersion.setMenuItemDisabled(batchItem, true);
        stateFullVersion.setMenuItemDisabled(printItem, true);
        stateFullVersion.setMenuItemDisabled(webcamItem, true);
        stateFullVersion.setNodeDisabled(lodCombo, true);
        stateFullVersion.setNodeVisible(removeWatermarkButton, false);
        stateFullVersion.setNodeManaged(removeWatermarkButton, false);

        //turn all image dependent menu items off
        stateStart.setMenuItemDisabled(batchItem, true);
        stateStart.setMenuItemDisabled(colorizeItem, true);
        stateStart.setMenuItemDisabled(oilFilterItem, true);
        stateStart.setMenuItemDisabled(cutItem, true);
        stateStart.setMenuItemDisabled(saveImageItem, true);
        stateStart.setMenuItemDisabled(printItem, true);
        stateStart.setMenuItemDisabled(printImageItem, true);
        stateStart.setMenuItemDisabled(superResItem, true);
        stateStart.setMenuItemDisabled(removeBackgroundItem, true);
        stateStart.setMenuItemDisabled(editMenu, true);

        stateStart.setMenuItemVisible(licenseMenu, false);
        stateStart.setNodeVisible(removeWatermarkButton, false);
        stateStart.setNodeManaged(removeWatermarkButton, false);

        stateStart.setNodeVisible(afterSafeBox, false);

        //turns on menu for image editing
        stateImageLoaded.setMenuItemDisabled(editMenu, false);
        stateImageLoaded.setMenuItemDisabled(cutItem, false);
        stateImageLoaded.setMenuItemDisabled(rotateLeftItem, false);
        stateImageLoaded.setMenuItemDisabled(rotateRightItem, false);

        // turns on menu
        stateImageLoaded.setMenuItemDisabled(batchItem, false);
        stateImageLoaded.setMenuItemDisabled(colorizeItem, false);
        stateImageLoaded.setMenuItemDisabled(oilFilterItem, false);
        stateImageLoaded.setMenuItemDisabled(superResItem, false);

        stateImageLoaded.setMenuItemDisabled(removeBackgroundItem, false);
        stateImageLoaded.setNodeDisabled(cutButton, false);
        stateImageLoaded.setNodeDisabled(rotateLeftButton, false);
        stateImageLoaded.setNodeDisabled(rotateRightButton, false);
        stateImageLoaded.setNodeDisabled(lodCombo, false);
        stateImageLoaded.setMenuItemDisabled(saveImageItem, false);
        stateImageLoaded.setMenuItemDisabled(printItem, false);
        stateImageLoaded.setMenuItemDisabled(printImageItem, false);

        stateImageLoaded.setNodeVisible(playbackControls, false);
        stateImageLoaded.setNodeManaged(playbackControls, false);
        stateImageLoaded.setNodeManaged(afterSafeBox, false);
        stateImageLoaded.setNodeVisible(afterSafeBox, false);


        //turn all video dependent menu items off
        stateVideoLoaded.setMenuItemDisabled(editMenu, true);
        stateVideoLoaded.setMenuItemDisabled(cutItem, true);
        stateVideoLoaded.setMenuItemDisabled(rotateLeftItem, true);
        stateVideoLoaded.setMenuItemDisabled(rotateRightItem, true);

        stateVideoLoaded.setMenuItemDisabled(batchItem, true);
        stateVideoLoaded.setMenuItemDisabled(colorizeItem, true);
        stateVideoLoaded.setMenuItemDisabled(oilFilterItem, true);
        stateVideoLoaded.setMenuItemDisabled(superResItem, true);
        stateVideoLoaded.setMenuItemDisabled(removeBackgroundItem, true);

        stateVideoLoaded.setNodeDisabled(cutButton, true);
        stateVideoLoaded.setNodeDisabled(rotateLeftButton, true);
        stateVideoLoaded.setNodeDisabled(rotateRightButton, true);
        stateVideoLoaded.setNodeDisabled(lodCombo, true);
        stateVideoLoaded.setMenuItemDisabled(printItem, true);
        stateVideoLoaded.setMenuItemDisabled(printImageItem, true);
        stateVideoLoaded.setMenuItemDisabled(saveImageItem, false);

        stateVideoLoaded.setNodeVisible(playbackControls, true);
        stateVideoLoaded.setNodeVisible(afterSafeBox, true);
        stateVideoLoaded.setNodeManaged(playbackControls, true);
        stateVideoLoaded.setNodeManaged(afterSafeBox, true);
        stateVideoLoaded.setNodeManaged(playbackControls, true);

        //turn all image dependent menu items off
        stateWebcam.setMenuItemDisabled(editMenu, true);
        stateWebcam.setMenuItemDisabled(cutItem, true);
        stateWebcam.setMenuItemDisabled(rotateLeftItem, true);
        stateWebcam.setMenuItemDisabled(rotateRightItem, true);

        stateWebcam.setMenuItemDisabled(batchItem, true);
        stateWebcam.setMenuItemDisabled(colorizeItem, true);
        stateWebcam.setMenuItemDisabled(oilFilterItem, true);
        stateWebcam.setMenuItemDisabled(superResItem, true);

        stateWebcam.setMenuItemDisabled(removeBackgroundItem, true);
        stateWebcam.setNodeDisabled(cutButton, true);
        stateWebcam.setNodeDisabled(rotateLeftButton, true);
        stateWebcam.setNodeDisabled(rotateRightButton, true);
        stateWebcam.setMenuItemDisabled(saveImageItem, true);
        stateWebcam.setMenuItemDisabled(printItem, true);
        stateWebcam.setNodeDisabled(lodCombo, false);


        // webcam does not contain any image effects
        stateWebcam.setNodeVisible(playbackControls, false);
        stateWebcam.setNodeManaged(playbackControls, false);
        stateWebcam.setNodeManaged(afterSafeBox, false);
        stateWebcam.setNodeVisible(afterSafeBox, false);


        // With no active license the license menu and the remove-watermark button are shown and
        // take up layout space.
        stateNoImage.setMenuItemVisible(licenseMenu, true);
        stateNoImage.setNodeVisible(removeWatermarkButton, true);
        stateNoImage.setNodeManaged(removeWatermarkButton, true);

        stateFullVersion.setMenuItemVisible(licenseMenu, false);
    }

    /**
     * Posted with runLater, so any thread may call it.
     */
    public void setBusy(boolean show) {
        Platform.runLater(() -> busyIndicator.setVisible(show));
    }

    public void showLicenseDialog() {
        new LicenseDialog();
    }

    public void showUpgradeDialog() {
        new UpgradeDialog(stage, Messages.get("buy_UPGRADE_NOW"), dvdBoxIcon, starIcon).show();
    }


    public void showNotAvailableDialog() {
        new AlertDialog(Messages.get("license_buy_msg"), ComponentFactory.wrap(ComponentFactory.createLabel(Messages.get("not_available_light_version"))));
    }

    /**
     * A null file, such as from a cancelled chooser, is ignored. Webcam mode is left before the
     * media controller opens the file.
     */
    private void openFile(File file) {
        if (file != null) {
            if (DesktopApp.renderer.getMode() == Renderer.MODE_WEBCAM)
                toggleWebcam();
            DesktopApp.mediaController.openFile(file);
        }
    }

    private void openFileChooser() {
        final File file = fileDialog.open();

        openFile(file);
    }

    /**
     * Saves an image in image mode and a video in video mode. In any other mode nothing is saved.
     */
    private void saveImage() {
        if (DesktopApp.renderer.getMode() == Renderer.MODE_IMAGE)
            saveImageFile();
        if (DesktopApp.renderer.getMode() == Renderer.MODE_VIDEO)
            saveVideo();
    }

    /**
     * Quality starts at 90. Only names ending in lower-case .jpg or .jpeg open the quality dialog,
     * so "photo.JPG" keeps 90. The media controller writes the file with that quality.
     */
    private void saveImageFile() {
        File saveFile = fileDialog.getImageSaveFile();

        if (saveFile != null) {
            int quality = 90;
            if (saveFile.getName().endsWith(".jpg") || saveFile.getName().endsWith(".jpeg")) {
                quality = new JpegQualityDialog(stage, Messages.get("jpeg_quality")).showAndGetQuality();
            }

            DesktopApp.mediaController.saveImage(saveFile, quality);
        }
    }

    private void saveVideo() {
        File saveFile = fileDialog.getVideoSaveFile();

        if (saveFile != null) {
            DesktopApp.mediaController.saveVideo(saveFile);
        }
    }

    /**
     * Renders the current image at full quality and shows it in a zoomable pane capped at the
     * window's minimum size. The dialog's Render button runs the given task, Save writes the image
     * through saveImageFile, and Cancel runs the dialog's action field.
     */
    public void showRenderPreview(Runnable run) {
        ImageView imageView = new ImageView();
        imageView.setImage(SwingFXUtils.toFXImage(DesktopApp.renderer.getImage().render(true), null));

        GesturePane previewPane = new GesturePane(imageView);
        previewPane.setScrollMode(GesturePane.ScrollMode.ZOOM);
        previewPane.setFitMode(GesturePane.FitMode.FIT);
        previewPane.setMinScale(0.01); // gesturefx 0.7.1 divides by the current scale, so it must stay above 0
        previewPane.setMaxScale(1);

        previewPane.setMaxHeight(WINDOW_MIN_HEIGHT);
        previewPane.setMaxWidth(WINDOW_WIDTH);

        previewPane.zoomTo(0, 0, previewPane.targetPointAtViewportCentre());
        previewPane.setScrollBarPolicy(GesturePane.ScrollBarPolicy.NEVER);

        previewPane.setCursor(Cursor.OPEN_HAND);
        previewPane.setOnMousePressed(event -> previewPane.setCursor(Cursor.CLOSED_HAND));
        previewPane.setOnMouseReleased(event -> previewPane.setCursor(Cursor.OPEN_HAND));

        Button saveVideoButton = new Button(Messages.get("file_image_save"));
        saveVideoButton.setOnAction(e -> saveImageFile());

        Button cancel = new Button(Messages.get("cancel"));
        // The lambda reads previewDialog when clicked, after the assignment on the next line has
        // run.
        cancel.setOnAction(e -> previewDialog.action.run());
        previewDialog = new AlertDialog(Messages.get("video_preview_title"), run, Messages.get("render"), ComponentFactory.wrap(previewPane), cancel, saveVideoButton);
    }

    /**
     * Clears the right panel and rebuilds the settings for the chosen renderer: brush size and
     * style weight for abstractAI and vincentAI, plus epochs for artisticAI. The fast renderer
     * gets no panel. The null check covers calls made before buildRightPane has created the pane.
     */
    private void rebuildRightPane() {
        if (rightPane == null)
            return;
        rightPane.getChildren().clear();

        Pane spacer = new Pane();
        HBox hBox = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        spacer.setMinSize(10, 1);

        Button resetIterations = new Button(Messages.get("reset"));
        resetIterations.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        hBox.getChildren().addAll(spacer, resetIterations);

        // Stays true unless the chosen renderer has no settings of its own. It then sets both the
        // scroll pane's visibility and the right column's width.
        boolean rpVisible = true;
        final int spacing = 25;

        switch (DesktopApp.settings.chosenRenderer) {
            case abstractAI: {
                Label brushsizeLabel = new Label(Messages.get("right_brushsize"));
                // The slider works on positions 0 to 4 in BRUSHSIZE_VALUES, not on the brush size
                // itself, and starts at the position of the saved size.
                Slider brushsizeSlider = new Slider(0, 4, DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.abstractBrushSize));
                brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.abstractBrushSize));
                brushsizeSlider.setShowTickLabels(true);
                brushsizeSlider.setShowTickMarks(true);
                brushsizeSlider.setMajorTickUnit(1);
                brushsizeSlider.setMinorTickCount(0);
                brushsizeSlider.setBlockIncrement(1);
                brushsizeSlider.setMinWidth(0);
                brushsizeSlider.setPrefWidth(PANEL_WIDTH);
                brushsizeSlider.setSnapToTicks(true);
                brushsizeSlider.setLabelFormatter(new StringConverter<Double>() {
                    @Override
                    public String toString(Double n) {

                        if (n < 0.5)
                            return "S";
                        if (n < 1.5)
                            return "M";
                        if (n < 2.5)
                            return "L";
                        if (n < 3.5)
                            return "XL";
                        else
                            return "XXL";
                    }

                    @Override
                    public Double fromString(String s) {
                        switch (s) {
                            case "S":
                                return 0d;

                            case "M":
                                return 1d;

                            case "L":
                                return 2d;

                            case "XL":
                                return 3d;

                            case "XXL":
                            default:
                                return 4d;

                        }
                    }
                });

                // Each change stores the brush size at the slider's position, then clears the
                // style cache, saves the settings and refreshes the style list through
                // refreshRenderer.
                brushsizeSlider.valueProperty().addListener((ov, oldV, newV) -> {
                    DesktopApp.settings.abstractBrushSize = Settings.BRUSHSIZE_VALUES[newV.intValue()];
                    refreshRenderer();
                });


                Label styleWeightLabel = new Label(Messages.get("right_style_weight"));
                // Style weight is stored as a fraction and shown as a whole percentage. For
                // example, 0.75 shows "75%".
                Label styleWeightValue = new Label(((int) ((DesktopApp.settings.abstractStyleWeight * 100)) + "%"));
                Slider styleWeightSlider = createSlider();
                styleWeightSlider.setValue(DesktopApp.settings.abstractStyleWeight * 100);
                styleWeightSlider.valueProperty().addListener((observableValue, oldValue, newValue) -> {
                    DesktopApp.settings.abstractStyleWeight = newValue.floatValue() / 100f;
                    refreshRenderer();
                    styleWeightValue.setText(((int) ((DesktopApp.settings.abstractStyleWeight * 100)) + "%"));
                });

                // Restores the default brush size and style weight and moves the sliders to match.
                // A slider whose value changes fires its listener, which calls refreshRenderer
                // again.
                resetIterations.setOnAction(e -> {
                    DesktopApp.settings.abstractBrushSize = DesktopApp.defaultSettings.abstractBrushSize;
                    brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.abstractBrushSize));
                    DesktopApp.settings.abstractStyleWeight = DesktopApp.defaultSettings.abstractStyleWeight;
                    styleWeightSlider.setValue(DesktopApp.settings.abstractStyleWeight * 100);
                });

                rightPane.getChildren().addAll(
                        new VBox(5,
                                brushsizeLabel, brushsizeSlider,
                                ComponentFactory.spacer(0, spacing),
                                styleWeightLabel, styleWeightSlider, styleWeightValue,
                                ComponentFactory.spacer(0, spacing),
                                hBox
                        )
                );
                break;
            }
            case vincentAI: {
                Label brushsizeLabel = new Label(Messages.get("right_brushsize"));
                Slider brushsizeSlider = new Slider(0, 4, DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.vincentBrushSize));
                brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.vincentBrushSize));
                brushsizeSlider.setShowTickLabels(true);
                brushsizeSlider.setShowTickMarks(true);
                brushsizeSlider.setMajorTickUnit(1);
                brushsizeSlider.setMinorTickCount(0);
                brushsizeSlider.setBlockIncrement(1);
                brushsizeSlider.setMinWidth(0);
                brushsizeSlider.setPrefWidth(PANEL_WIDTH);
                brushsizeSlider.setSnapToTicks(true);
                brushsizeSlider.setLabelFormatter(new StringConverter<Double>() {
                    @Override
                    public String toString(Double n) {
                        if (n < 0.5)
                            return "S";
                        if (n < 1.5)
                            return "M";
                        if (n < 2.5)
                            return "L";
                        if (n < 3.5)
                            return "XL";
                        else
                            return "XXL";
                    }

                    @Override
                    public Double fromString(String s) {
                        switch (s) {
                            case "S":
                                return 0d;

                            case "M":
                                return 1d;

                            case "L":
                                return 2d;

                            case "XL":
                                return 3d;

                            case "XXL":
                            default:
                                return 4d;

                        }
                    }
                });

                brushsizeSlider.valueProperty().addListener((ov, oldV, newV) -> {
                    DesktopApp.settings.vincentBrushSize = Settings.BRUSHSIZE_VALUES[newV.intValue()];
                    refreshRenderer();
                });

                Label styleWeightLabel = new Label(Messages.get("right_style_weight"));
                Label styleWeightValue = new Label(((int) ((DesktopApp.settings.vincentStyleWeight * 100)) + "%"));
                Slider styleWeightSlider = createSlider();
                styleWeightSlider.setValue(DesktopApp.settings.vincentStyleWeight * 100);
                styleWeightSlider.valueProperty().addListener((observableValue, oldValue, newValue) -> {
                    DesktopApp.settings.vincentStyleWeight = newValue.floatValue() / 100f;
                    refreshRenderer();
                    styleWeightValue.setText(((int) ((DesktopApp.settings.vincentStyleWeight * 100)) + "%"));
                });

                resetIterations.setOnAction(e -> {
                    DesktopApp.settings.vincentBrushSize = DesktopApp.defaultSettings.vincentBrushSize;
                    brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.vincentBrushSize));
                    DesktopApp.settings.vincentStyleWeight = DesktopApp.defaultSettings.vincentStyleWeight;
                    styleWeightSlider.setValue(DesktopApp.settings.vincentStyleWeight * 100);
                    // The vincentUseAdain setting has no control in this panel, but it is still
                    // reset to its default here.
                    DesktopApp.settings.vincentUseAdain = DesktopApp.defaultSettings.vincentUseAdain;
                });


                rightPane.getChildren().addAll(
                        new VBox(5,
                                brushsizeLabel, brushsizeSlider,
                                ComponentFactory.spacer(0, spacing),
                                styleWeightLabel, styleWeightSlider, styleWeightValue,
                                ComponentFactory.spacer(0, spacing), ComponentFactory.spacer(0, spacing),
                                hBox
                        )
                );
                break;
            }

            case artisticAI: {
                Label brushsizeLabel = new Label(Messages.get("right_brushsize"));
                Slider brushsizeSlider = new Slider(0, 4, DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.artisticBrushSize));
                brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.artisticBrushSize));
                brushsizeSlider.setShowTickLabels(true);
                brushsizeSlider.setShowTickMarks(true);
                brushsizeSlider.setMajorTickUnit(1);
                brushsizeSlider.setMinorTickCount(0);
                brushsizeSlider.setBlockIncrement(1);
                brushsizeSlider.setMinWidth(0);
                brushsizeSlider.setPrefWidth(PANEL_WIDTH);
                brushsizeSlider.setSnapToTicks(true);
                brushsizeSlider.setLabelFormatter(new StringConverter<Double>() {
                    @Override
                    public String toString(Double n) {
                        if (n < 0.5)
                            return "S";
                        if (n < 1.5)
                            return "M";
                        if (n < 2.5)
                            return "L";
                        if (n < 3.5)
                            return "XL";
                        else
                            return "XXL";
                    }

                    @Override
                    public Double fromString(String s) {
                        switch (s) {
                            case "S":
                                return 0d;

                            case "M":
                                return 1d;

                            case "L":
                                return 2d;

                            case "XL":
                                return 3d;

                            case "XXL":
                            default:
                                return 4d;

                        }
                    }
                });

                brushsizeSlider.valueProperty().addListener((ov, oldV, newV) -> {
                    DesktopApp.settings.artisticBrushSize = Settings.BRUSHSIZE_VALUES[newV.intValue()];
                    refreshRenderer();
                });

                Label styleWeightLabel = new Label(Messages.get("right_style_weight"));
                Label styleWeightValue = new Label(DesktopUtils.format(DesktopApp.settings.artisticStyleWeight) + "%");
                // For the artistic renderer, style weight is stored as a percentage, and content
                // weight is always the remainder. For example, a style weight of 70 gives a
                // content weight of 30.
                DesktopApp.settings.artisticContentWeight = 100 - DesktopApp.settings.artisticStyleWeight;
                Slider styleWeightSlider = createSlider();
                styleWeightSlider.setValue(DesktopApp.settings.artisticStyleWeight);
                styleWeightSlider.valueProperty().addListener((observableValue, oldValue, newValue) -> {
                    DesktopApp.settings.artisticStyleWeight = newValue.floatValue();
                    DesktopApp.settings.artisticContentWeight = 100 - DesktopApp.settings.artisticStyleWeight; //always complementary
                    refreshRenderer();
                    styleWeightValue.setText(DesktopUtils.format(newValue.floatValue()) + "%");
                });

                Label epochsLabel = new Label(Messages.get("right_num_epochs"));
                Label epochsValue = new Label("" + DesktopApp.settings.artisticStyleEpochs);
                // Epochs range from 1 to 10000, with a labelled tick every 1000.
                Slider epochsSlider = new Slider(1, 10000, DesktopApp.settings.artisticStyleEpochs);
                epochsSlider.setMin(1);
                epochsSlider.setMax(10000);
                epochsSlider.setShowTickLabels(true);
                epochsSlider.setShowTickMarks(true);
                epochsSlider.setMajorTickUnit(1000);
                epochsSlider.setMinorTickCount(0);
                epochsSlider.setBlockIncrement(1);
                epochsSlider.setMinWidth(0);

                epochsSlider.valueProperty().addListener((observableValue, oldValue, newValue) -> {
                    // The whole-number part of the slider value is stored as the epoch count, and
                    // the label shows the same number.
                    DesktopApp.settings.artisticStyleEpochs = newValue.intValue();
                    refreshRenderer();
                    epochsValue.setText("" + newValue.intValue());
                });

                epochsSlider.setLabelFormatter(new StringConverter<Double>() {
                    @Override
                    public String toString(Double n) {
                        // Tick labels step by thousands. For example, 2001 shows "2K".
                        n = n / 1000;
                        if (n < 0.5)
                            return "0";
                        if (n < 1.5)
                            return "1K";
                        if (n < 2.5)
                            return "2K";
                        if (n < 3.5)
                            return "3K";
                        if (n < 4.5)
                            return "4K";
                        if (n < 5.5)
                            return "5K";

                        if (n < 6.5)
                            return "6K";

                        if (n < 7.5)
                            return "7K";

                        if (n < 8.5)
                            return "8K";

                        return "9K";
                    }

                    @Override
                    public Double fromString(String s) {
                        // A one-character label is taken as it is; anything else has its last
                        // character removed and counts thousands. For example, "0" gives 0.0 and
                        // "3K" gives 3000.0.
                        if (s.length() == 1)
                            return Double.parseDouble(s);

                        return (double) Integer.parseInt(s.substring(0, s.length() - 1)) * 1000;

                    }
                });

                // Resets brush size, style and content weights, and epochs to their defaults, and
                // moves each slider to match.
                resetIterations.setOnAction(e -> {
                    DesktopApp.settings.artisticBrushSize = DesktopApp.defaultSettings.artisticBrushSize;
                    brushsizeSlider.setValue(DesktopUtils.indexOf(Settings.BRUSHSIZE_VALUES, DesktopApp.settings.artisticBrushSize));
                    DesktopApp.settings.artisticStyleWeight = DesktopApp.defaultSettings.artisticStyleWeight;
                    DesktopApp.settings.artisticContentWeight = 100 - DesktopApp.settings.artisticStyleWeight;
                    styleWeightSlider.setValue(DesktopApp.settings.artisticStyleWeight);
                    DesktopApp.settings.artisticStyleEpochs = DesktopApp.defaultSettings.artisticStyleEpochs;
                    epochsSlider.setValue(DesktopApp.settings.artisticStyleEpochs);
                });


                rightPane.getChildren().addAll(
                        new VBox(5,
                                brushsizeLabel, brushsizeSlider,
                                ComponentFactory.spacer(0, spacing),
                                styleWeightLabel, styleWeightSlider, styleWeightValue,
                                ComponentFactory.spacer(0, spacing),
                                epochsLabel, epochsSlider, epochsValue,
                                ComponentFactory.spacer(0, spacing), hBox
                        )
                );
                break;
            }

            case artstyleAI: //only the fast renderer does not provide some additional settings
                rpVisible = false;
                break;
            default:
                break;
        }

        // When the chosen renderer has no extra settings, the right panel is hidden and its column
        // shrinks to 50, which gives the centre column more room.
        rightScroll.setVisible(rpVisible);

        if (rpVisible) {
            rightColumn.setMaxWidth(PANEL_WIDTH);
            rightColumn.setMinWidth(PANEL_WIDTH);
        } else {
            rightColumn.setMaxWidth(50);
            rightColumn.setMinWidth(50);
        }
    }

    /**
     * Does nothing until updateCenterLayout has created the style list. For artstyleAI the art
     * filters are fetched on a background thread, then set on the JavaFX thread before previews
     * are loaded. For other renderers the list is filled at once, with the add-source and
     * add-random entries first and the image styles after them.
     */
    public void refreshStyleList() {
        if (!stylesLoaded)
            return;
        switch (DesktopApp.settings.chosenRenderer) {
            case artstyleAI:
                new Thread(() -> {
                    List<Style> artworks = new LinkedList<>(DesktopApp.styleManager.fetchArtFilters());
                    Platform.runLater(() -> {
                        styleList.setItems(FXCollections.observableArrayList(artworks));
                        styleList.refresh();
                        DesktopApp.styleManager.loadPreviews();
                    });
                }).start();
                break;
            default:
                List<Style> styles = new LinkedList<>();
                styles.add(StylePreviewCell.ADD_SOURCE);
                styles.add(StylePreviewCell.ADD_RANDOM);
                styles.addAll(DesktopApp.styleManager.getImageStyles());
                styleList.setItems(FXCollections.observableArrayList(styles));
                styleList.refresh();
        }
    }

    /**
     * Only image and webcam mode render from the renderer's image. render(false) produces the
     * preview, and setImage moves to the JavaFX thread if needed.
     */
    public void refreshPreview() {
        // image or webcam mode
        if (DesktopApp.renderer.getMode() == Renderer.MODE_IMAGE || DesktopApp.renderer.getMode() == Renderer.MODE_WEBCAM) {
            DesktopApp.mainWindow.setImage(DesktopApp.renderer.getImage().render(false));
        }
    }

    /**
     * On the first call after the drop button was shown, it is replaced by mainGrid in the top row
     * and a new style list in the bottom row. Then the view for the renderer's mode is put into
     * imageHolder and the matching control state is applied.
     */
    private void updateCenterLayout() {
        if (centerGrid.getChildren().contains(dropButton)) {
            stylesLoaded = true;
            centerGrid.getChildren().remove(dropButton);
            centerGrid.add(buildStyleList(), 0, 1);
            centerGrid.add(mainGrid, 0, 0);
        }

        switch (DesktopApp.renderer.getMode()) {
            case Renderer.MODE_NONE:
                // No media: the centre goes back to the drop button alone. The next call finds it
                // there again and rebuilds the style list.
                centerGrid.getChildren().clear();
                centerGrid.getChildren().add(dropButton);
                break;
            case Renderer.MODE_IMAGE:
                imageHolder.getChildren().clear();
                Image currImage = imagePane.getImage();

                // Zooms to fit the width. For example, a pane 800 wide showing an image 1600 wide
                // zooms to 0.5. With no image yet, the minimum scale is used.
                double zoomlvl = gesturePane.getMinScale();
                if (currImage != null)
                    zoomlvl = gesturePane.getWidth() / currImage.getWidth();

                // The image is taken out of the pane during the zoom and put back after it.
                imagePane.setImage(null);
                gesturePane.zoomTo(zoomlvl, zoomlvl, new Point2D(0, 0));
                imagePane.setImage(currImage);

                stateImageLoaded.apply();
                // Set after the state is applied, so the hidden playback controls take no space in
                // image mode.
                playbackControls.setManaged(false);
                imageHolder.getChildren().add(gesturePane);
                break;
            case Renderer.MODE_VIDEO:
                imageHolder.getChildren().clear();
                // The video view is unmanaged and hidden while its pane is zoomed back to 0, and
                // is then shown again.
                videoView.setManaged(false);
                videoView.setVisible(false);
                videoPane.zoomTo(0, 0, new Point2D(0, 0));
                videoView.setManaged(true);
                videoView.setVisible(true);
                stateVideoLoaded.apply();
                playbackControls.setManaged(true);
                imageHolder.getChildren().add(videoPane);
                break;
            case Renderer.MODE_WEBCAM:
                imageHolder.getChildren().clear();
                // Keeps the menu text on "stop" whenever the layout is updated in webcam mode.
                webcamItem.setText(Messages.get("tools_webcam_stop"));
                Image webcamImage = imagePane.getImage();

                imagePane.setImage(null);
                gesturePane.zoomTo(0, 0, new Point2D(0, 0));
                imagePane.setImage(webcamImage);
                stateWebcam.apply();
                playbackControls.setManaged(false);
                // Clears the style selection when entering webcam mode.
                styleList.getSelectionModel().clearSelection();
                imageHolder.getChildren().add(gesturePane);
                break;
            default:
        }
    }

    /**
     * Standard panel slider: 0 to 100, starting at 50. It has labelled ticks at 0, 50 and 100 with
     * five minor ticks between, and the arrow keys move it by 10.
     */
    private Slider createSlider() {
        Slider slider = new Slider();
        slider.setMin(0);
        slider.setMax(100);
        slider.setValue(SLIDER_MID);
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setMajorTickUnit(50);
        slider.setMinorTickCount(5);
        slider.setBlockIncrement(10);
        slider.setPrefWidth(PANEL_WIDTH);
        slider.setMinWidth(0);
        return slider;
    }


    /**
     * Requires an active license and shows the upgrade dialog otherwise. The renderer switches the
     * webcam on or off, and the menu text follows the mode it ends in before the layout is
     * updated.
     */
    private void toggleWebcam() {

        if (!DesktopApp.licenseManager.isLicenseActive()) {
            showUpgradeDialog();
            return;
        }
        DesktopApp.renderer.toggleWebcam();

        if (DesktopApp.renderer.getMode() == Renderer.MODE_WEBCAM)
            webcamItem.setText(Messages.get("tools_webcam_stop"));
        else
            webcamItem.setText(Messages.get("tools_webcam_start"));
        updateCenterLayout();
    }

    private void showAboutDialog() {
        HBox descriptionBox = new HBox(10);

        ImageView iconImageView = new ImageView(appIcon);
        iconImageView.setPreserveRatio(true);
        iconImageView.setFitHeight(100);
        descriptionBox.getChildren().add(iconImageView);

        HBox linkBox = new HBox(5);
        Label labelLink = new Label(Messages.get("about_homepage"));
        Hyperlink homepageLink = new Hyperlink();
        homepageLink.setText("https://www.imaging.example");
        homepageLink.setTranslateY(-2);
        homepageLink.setOnAction(e -> {
            getHostServices().showDocument("https://www.imaging.example");
        });
        linkBox.getChildren().addAll(labelLink, homepageLink);

        Button viewDebug = new Button(Messages.get("info_view_debug"));
        viewDebug.setOnAction(e -> new DebugDialog());

        //description text
        VBox about = new VBox(20);
        about.getChildren().addAll(ComponentFactory.createLabel(Messages.get("about_msg") + DesktopApp.version),
                linkBox,
                ComponentFactory.createLabel(String.format("© 2016-%d Sample Imaging GmbH", Calendar.getInstance().get(Calendar.YEAR)))
        );
        descriptionBox.getChildren().add(about);

        Button deleteCache = new Button(Messages.get("info_delete_cache"));
        // Stops the renderer before clearing anything. Because of the short-circuit, the
        // renderer's cache is cleared only if the render directory was cleared first, and settings
        // are reset, keeping the license, only when both succeed.
        deleteCache.setOnAction(e -> {
            DesktopApp.renderer.stop();
            if (PersistentCache.clearRenderDirectory() && DesktopApp.renderer.clearCache()) {
                DesktopApp.resetSettingsKeepingLicense();
                new AlertDialog(Messages.get("cache_delete"), ComponentFactory.createLabel(Messages.get("cache_sucessful")));
            } else {
                new AlertDialog(Messages.get("cache_delete"), ComponentFactory.createLabel(Messages.get("cache_failed")));

            }
        });
        new AlertDialog(Messages.get("info_about"), ComponentFactory.wrap(descriptionBox), viewDebug, deleteCache);
    }

    /**
     * Batch-renders through StyleRenderHandler.renderBatch into the chosen file, with png as the
     * extension when the name has none.
     */
    private void exportImage() {
        File saveFile = fileDialog.getImageSaveFile();

        if (saveFile != null) {
            DesktopApp.settings.lastSaveDir = saveFile.getParentFile();
            StyleRenderHandler.renderBatch(saveFile, FileNames.withDefaultExtension(saveFile.getName(), "png"));
        }
    }

    /**
     * Prints a snapshot of the image pane as it is shown, not a new render, on its own thread
     * through PrintJob.
     */
    private void printImage() {
        BufferedImage imageToPrint = SwingFXUtils.fromFXImage(imagePane.snapshot(null, null), null);
        new Thread(new PrintJob(imageToPrint)).start();
        DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_print");
    }

    /**
     * Writes a large file meant for printing. A render whose longer edge is already 3000 or more
     * is only converted. A smaller one goes through super resolution and is then scaled down so it
     * fits within 3000 by 3000. For example, a 1200 by 800 render ends as 3000 by 2000, provided
     * super resolution made it at least that large.
     */
    private void printHighRes() {
        if (!DesktopApp.licenseManager.isLicenseActive()){
            DesktopApp.mainWindow.showUpgradeDialog();
            return;
        }
        // The super resolution model is downloaded before the save dialog opens, even if the
        // render later turns out to be large enough without it.
        DesktopApp.styleManager.downloadModel(RenderType.superResolutionAI, true);
        File saveFile = fileDialog.getImageSaveFile();
        if (saveFile != null) {
            DesktopApp.settings.lastSaveDir = saveFile.getParentFile();
            // The job runs on its own thread. The stop button is disabled, so it cannot be
            // cancelled. A write failure is shown, and the progress view is still closed.
            superResProgress = new ProgressView(stage, Messages.get("file_print_file_title"), false,
                    () -> {
                        new Thread(() -> {
                            BufferedImage img = DesktopApp.renderer.getImage().render(true);
                            if (img.getWidth() >= 3000 || img.getHeight() >= 3000) {
                                img = DesktopUtils.convertImage(img);
                            } else {
                                img = DesktopApp.renderer.superResolution(DesktopUtils.convertImage(img));
                                if (img != null)
                                    img = Scalr.resize(img, Scalr.Method.ULTRA_QUALITY, 3000); //scale the image back so it has at most 3000 pixel on one edge
                            }
                            try {
                                // A failed super resolution gives no image; the renderer has shown why.
                                if (img != null)
                                    DesktopUtils.writeImage(img, FileNames.withDefaultExtension(saveFile.getName(), "png"), saveFile);
                            } catch (IOException e1) {
                                DesktopUtils.showError(e1, Messages.get("io_not_saved_title"), Messages.get("io_not_saved"));
                            }
                            DesktopApp.trackingClient.trackEvent("Main Window", "image", "image_save_print");
                            superResProgress.close();
                        }).start();

                    }, () -> {});
            superResProgress.getStop().setDisable(true);
            superResProgress.show();
        }
    }

    /**
     * Only image mode reloads the media controller's current image into the renderer. The flag
     * tells the image whether to reset its state.
     */
    private void applyStyle(boolean reset) {
        if (DesktopApp.renderer.getMode() == Renderer.MODE_IMAGE) {
            DesktopApp.renderer.getImage().setImage(DesktopApp.mediaController.getCurrentImage(), reset);
        }
    }

    /**
     * Lets other components ask for a file with any of the extensions FileNames accepts.
     */
    public File openCustomFile() {
        return fileDialog.openCustom(FileNames.EXTENSIONS);
    }

    /**
     * Asks the update service about this OS and version. A "check" flag of true means this is the
     * newest version, and the method returns true. Otherwise it posts an update dialog with the
     * new version number and returns false. Any exception, such as a network or JSON error, is
     * logged and also gives false.
     */
    private boolean checkForUpdates() {
        JSONObject root = null;
        try {
            String rsp = HttpUtil.fetch("https://imaging.example/service/checklatestversion?os=" + DesktopApp.osName + "&version=" + DesktopApp.version)[0];
            root = new JSONObject(rsp);
            if (root.getJSONObject("data").getBoolean("check"))
                return true;

            JSONObject details = root.getJSONObject("data").getJSONObject("details");
            Button download = new Button(Messages.get("init_download_java"));
            download.setOnAction(e -> {
                getHostServices().showDocument("https://www.imaging.example/page/download");
            });
            Button viewChanges = new Button(Messages.get("update_view_changes"));
            viewChanges.setOnAction(e -> {
                getHostServices().showDocument("https://forum.imaging.example/c/announcements/releases");
            });

            Platform.runLater(() -> new AlertDialog(Messages.get("update_new"),
                    ComponentFactory.wrap(ComponentFactory.createLabel(Messages.get("update_new") + " (V " +
                            details.getInt("versionMajor") + "." +
                            details.getInt("versionMinor") + "." +
                            details.getInt("versionPatch") + ")\n" +
                            Messages.get("update_download"))),
                    viewChanges, download
            ));
        } catch (Exception e) {
            e.printStackTrace();
            // root is non-null only if the reply was parsed, so the raw response is logged only in
            // that case.
            if (root != null) {
                LOG.error(root.toString());
                LOG.error("" + root.getJSONObject("data").getBoolean("check"));
            }
        }

        return false;
    }

    /**
     * Any change to renderer settings needs this: it clears the rendered styles cached on the
     * current image, saves the settings to disk and reloads the style list for the chosen
     * renderer.
     */
    private void refreshRenderer() {
        if (DesktopApp.renderer != null) {
            DesktopApp.renderer.getImage().clearStyleCache();
        }
        DesktopApp.saveSettings();

        refreshStyleList();
    }

    /**
     * Wraps ProgressView creation for other components. A tick count of zero or less leaves the
     * view's own tick count unchanged.
     */
    public ProgressView createProgressView(final String title, int numTicks, final boolean stoppable, final Runnable task, final Runnable onStop) {
        ProgressView view = new ProgressView(stage, title, stoppable, task, onStop);
        if (numTicks > 0) {
            view.setNumTicks(numTicks);
        }
        return view;
    }

    /**
     * Stores the renderer choice, then updates the style list and rebuilds the right panel for it.
     */
    private void setRenderer(RenderType renderType) {
        DesktopApp.settings.chosenRenderer = renderType;
        DesktopApp.mainWindow.refreshStyleList();
        rebuildRightPane();
    }

    public ColorAdjust getColorAdjust() {
        return colorAdjust;
    }

    public void close() {
        stage.close();
    }

    /**
     * Renders the current image at full quality as a PNG. A failure is only printed, so the file
     * may not exist afterwards.
     */
    private void writeCurrentImage(File inputFile) {
        try {
            ImageIO.write(DesktopApp.renderer.getImage().render(true), "png", inputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * May be called from any thread. Each file gets a new MediaPlayer, with the end-of-media
     * handler installed, before the layout switches to video mode.
     */
    public void loadVideo(File file) {
        Platform.runLater(() -> {
            videoView.setMediaPlayer(new MediaPlayer(new Media(file.toURI().toString())));
            videoView.getMediaPlayer().setOnEndOfMedia(endOfMediaHandler);
            updateCenterLayout();
        });
    }

    /**
     * updateCenterLayout runs first, so the style list has been built before its refresh is
     * called.
     */
    public void refreshAll() {
        updateCenterLayout();
        refreshPreview();
        styleList.refresh();
    }

    /**
     * The image's rendered styles were dropped, so the style cells are drawn again.
     */
    public void onStylesReset() {
        // The style list exists only after the first source was loaded, so an earlier call does
        // nothing.
        if (styleList != null) {
            Platform.runLater(() -> styleList.refresh());
        }
    }

    /**
     * Called when a video is opened. It resets playback, sets the resolution back to the entry for
     * 0, and tracks the open. The combo's action fires when its value changes, so setSourceScale
     * runs for 0 as well.
     */
    public void resetSourceScale() {
        playPauseButton.setGraphic(new ImageView(playIcon));
        playing = false;
        lodCombo.setValue(lodCombo.getItems().get(DesktopUtils.indexOf(Settings.SOURCE_SCALE_VALUES, 0)));
        DesktopApp.settings.sourceScale = 0;
        DesktopApp.trackingClient.trackEvent("Main Window", "video", "video_open");
        // The style list is built with the first source, so a first video has none yet.
        if (styleList != null)
            styleList.getSelectionModel().clearSelection();
        updateCenterLayout();
    }

    public void disposeMediaPlayer() {
        // Frees the native resources of the current player, if one was ever set.
        if (videoView.getMediaPlayer() != null) {
            videoView.getMediaPlayer().dispose();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Zooms to 100 percent so the snapshot has the video's own size, then restores the previous
     * zoom. Callers must be on the JavaFX thread, because this snapshots a live node.
     */
    public BufferedImage captureVideoFrame() {
        double orgScale = videoPane.getCurrentScale();
        videoPane.zoomTo(1, 1, videoPane.targetPointAtViewportCentre());
        BufferedImage img = DesktopUtils.toBufferedImage(videoView.snapshot(new SnapshotParameters(), null));
        videoPane.zoomTo(orgScale, orgScale, videoPane.targetPointAtViewportCentre());
        return img;
    }

    /**
     * Converts the image to a JavaFX image and passes it to the thread-aware overload.
     */
    public void setImage(BufferedImage image) {
        setImage(SwingFXUtils.toFXImage(image, null));
    }

    /**
     * Sets the image directly on the JavaFX thread and posts it there from any other thread.
     */
    public void setImage(Image image) {
        if (Platform.isFxApplicationThread())
            imagePane.setImage(image);
        else
            Platform.runLater(() -> {
                imagePane.setImage(image);
            });
    }

    /**
     * In webcam mode a new scale is always stored and the webcam restarted. Otherwise the image is
     * reloaded only when the scale changed, and then the source is checked. A nonzero scale larger
     * than both the source's width and height shows an alert and puts the combo back to the entry
     * for 0.
     */
    private void setSourceScale(int i) {
        if (DesktopApp.renderer.getMode() == Renderer.MODE_WEBCAM) {
            DesktopApp.settings.sourceScale = i;
            DesktopApp.renderer.restartWebcam();
        } else {
            if (i != DesktopApp.settings.sourceScale) {
                DesktopApp.settings.sourceScale = i;
                applyStyle(false);
            }

            BufferedImage bufImg = DesktopApp.renderer.getImage().getOriginalImage();
            // Without an original image there is nothing to check, so the method stops after
            // storing the scale.
            if (bufImg == null)
                return;

            // Both sides must be smaller to trigger the alert. With a scale of 2048, a 1600 by
            // 1200 source is too small, but a 1600 by 2400 one is not.
            if (i != 0 && bufImg.getWidth() < i && bufImg.getHeight() < i) {
                new AlertDialog(Messages.get("center_sourceResTooLow_title"), ComponentFactory.createLabel(Messages.get("lod_sourceResTooLow_msg")));
                // Posted with runLater, so the combo changes after this handler returns. That
                // change fires the combo's action, which stores scale 0 and reloads the image.
                Platform.runLater(() -> lodCombo.setValue(lodCombo.getItems().get(DesktopUtils.indexOf(Settings.SOURCE_SCALE_VALUES, 0))));
            }
        }
    }
}
