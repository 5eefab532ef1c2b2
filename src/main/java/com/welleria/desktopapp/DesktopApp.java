/*
 * Starts the desktop app and keeps its global state in static fields that the other classes read
 * and write. main runs in a fixed order: build properties, command-line parsing, TLS settings,
 * logging with OS and hardware detection, settings loading, the license manager, the background
 * machine id, the user agent, tracking, styles, messages and OpenCV. It then either launches the
 * JavaFX window or exits once the command line has done its work. Settings are read from a
 * Java-serialized file in the user's app directory and written back on shutdown. Later steps
 * depend on earlier ones: osName must be set before the user agent is built, and licenseManager
 * must exist before the machine id thread runs.
 */
package com.welleria.desktopapp;

import com.welleria.desktopapp.imaging.MediaController;
import com.welleria.desktopapp.gui.MainWindow;
import com.welleria.desktopapp.gui.components.AlertDialog;
import com.welleria.desktopapp.gui.components.ComponentFactory;
import com.welleria.desktopapp.tracking.TrackingClient;
import com.welleria.desktopapp.util.ConsoleUtil;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.StyleManager;
import com.welleria.rendering.Renderer;
import com.welleria.rendering.renderable.edge.BackgroundRemover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

/**
 * Holds only static members, and the private constructor prevents instances.
 */
public class DesktopApp {

    public  static final Logger     LOG                = LoggerFactory.getLogger(DesktopApp.class);
    public  static final Object     LOCK               = new Object();
    /**
     * Has a trailing separator, so file names are appended directly. APP_DIR_RELATIVE is resolved
     * against the working directory and is only used by loadSettings as a second place to look.
     */
    public  static final String     APP_DIR            = System.getProperty("user.home") + File.separator + ".paintapp" + File.separator;
    public  static final String     APP_DIR_RELATIVE   = ".paintapp/";
    public static final String SETTINGS_FILE = APP_DIR + "settings";
    public static final String ASSETS_DIR = APP_DIR + "assets" + File.separator;
    public static final String CACHE_DIR = APP_DIR + "cache";

    public static final String OS_WINDOWS   = "windows";
    public static final String OS_MACOS     = "macintosh";
    public static final String OS_LINUX     = "linux";

    public static final String DOWNLOAD_URL            = "https://www.paintapp.example/page/download";
    public static final String SITE_URL                = "https://www.paintapp.example";
    public static final String SUBSCRIPTION_URL        = "https://www.paintapp.example/subscription/fastaccess?utm_source=software&utm_medium=button&utm_campaign=freesoftware%20ad";
    public static final String GUIDE_URL               = "https://forum.paintapp.example/t/how-to-use-the-desktop-app/";
    public static final String FORUM_URL               = "https://forum.paintapp.example/";
    public static final String RELEASES_URL            = "https://forum.paintapp.example/c/announcements/releases";
    public static final String GPU_GUIDE_URL           = "https://forum.paintapp.example/t/how-to-install-the-gpu-version/97";
    public static final String JAVA_DOWNLOAD_URL       = "https://java.com/de/download/";

    public static final String PAINTER_URL      = "http://painter.paintapp.example/";
    public static final String RANDOM_FACE_URL  = "https://www.thispersondoesnotexist.com/image?";

    /**
     * Set by detectOs. It stays null when none of the three OS checks match.
     */
    public static String osName;

    public static String userAgent;

    /**
     * Null until the thread started by startMachineIdLoader finishes constructing the id.
     * validateLicense polls this field until it is set.
     */
    public static MachineId machineId = null;

    public static MainWindow mainWindow;

    public static MediaController   mediaController = new MediaController();

    public static Settings          settings;
    public static Settings          defaultSettings;

    public static Renderer renderer;

    public static StyleManager styleManager;
    public static TrackingClient trackingClient;
    public static LicenseManager licenseManager;

    public static boolean initialized           = false;
    public static boolean busy                  = false;
    /**
     * Overwritten in main from props.properties. A missing entry gives false, because
     * Boolean.valueOf(null) is false.
     */
    public static boolean gpuBuild              = false;
    public static boolean headless              = false;
    public static boolean lightBuild            = false;

    /**
     * Replaced by the props value. LicenseManager.majorVersion takes the part before the first
     * dot, so "1.2.7" becomes "1".
     */
    public static String  version               = "1.2.7";

    /**
     * Starts true and can only be set to false, by logHardwareInfo.
     */
    public static boolean enoughResources = true;
    public static final int MIN_RAM_MB = 4096;
    public static final int MIN_DISK_MB = 2048;

    /**
     * Both values are in MiB (bytes divided by 1024*1024) and are filled by logHardwareInfo.
     */
    public static long availableRamMb;
    public static long usableDiskMb;

    private static boolean is64Bit;
    private static int jvmBitness;

    private DesktopApp() {}

    public static void main(String[] args){
        ConsoleUtil.setup();

        // read Properties
        try{
            // Loaded through the context class loader, so this is a classpath resource packaged
            // with the app, not a file in the working directory.
            Properties prop = loadProperties("props.properties");
            version = prop.getProperty("version");
            gpuBuild = Boolean.valueOf(prop.getProperty("gpu_build"));
            headless = Boolean.valueOf(prop.getProperty("is_headless"));
            lightBuild = Boolean.valueOf(prop.getProperty("is_light"));
        }catch(IOException e){
            e.printStackTrace();
            LOG.error("Could not read prop.properties");
            // Without the build properties, startup stops here and no window opens.
            return;
        }
        // Arguments are parsed early; executeCommand below decides whether the GUI starts at all.
        com.welleria.desktopapp.cli.CommandLine.parseArguments(args);

        // Enforce TLS 1.2 for all connections
        System.setProperty("https.protocols", "TLSv1.2");
        System.setProperty("jdk.tls.client.protocols","TLSv1.2");

        // Runs detectOs, which sets osName for the user agent and MachineId. It also creates
        // APP_DIR, which saveSettings needs to exist.
        initLogging();

        loadSettings();

        // Must be created before startMachineIdLoader, because the MachineId constructor calls
        // licenseManager.isLicenseActive.
        licenseManager = new LicenseManager();

        startMachineIdLoader();

        // Version 1.2.7 on Linux gives "Paint-App-Desktop/1.2.7 (linux)". The http.agent property
        // makes the JDK's URL connections send this as their User-Agent.
        userAgent = "Paint-App-Desktop/" + version + " (" + osName + ")";
        System.setProperty("http.agent", userAgent);
        LOG.debug("User Agent: " + userAgent);

        DesktopApp.trackingClient = new TrackingClient(DesktopApp.userAgent);
        DesktopApp.styleManager = new StyleManager();
        Messages.load();
        BackgroundRemover.initOpenCv();

        // true means the GUI should open. The renderer is started before Application.launch, which
        // blocks until the JavaFX application exits.
        if(com.welleria.desktopapp.cli.CommandLine.executeCommand()){
            startRenderer();
            Application.launch(MainWindow.class, args);
        }else{
            // Stops a renderer if one exists, then ends the JVM without opening a window.
            if(renderer != null){
                renderer.shutdown();
            }
            System.exit(0);
        }
    }


    private static void initLogging(){
        String buildType = gpuBuild ? "GPU" : "CPU";
        LOG.info("Starting Paint App for Desktop - " + buildType);

        logHardwareInfo();

        // check 32bitness of machine
        detectOs();


        try{
            // sun.arch.data.model is 32 or 64 on HotSpot JVMs. If it is missing, parseInt(null)
            // throws NumberFormatException and the bitness becomes 0.
            jvmBitness = Integer.parseInt(System.getProperty("sun.arch.data.model"));
        }catch(Exception e){
            e.printStackTrace();
            LOG.error("could not parse jvm bitness", e);
            jvmBitness = 0;
        }

        LOG.info("JAVA: " + System.getProperty("java.version") + " - " + jvmBitness + "bit JVM");
    }


    public static void startRenderer(){
        renderer = new Renderer(ASSETS_DIR);
    }


    /**
     * The resource stream is closed by try-with-resources once the properties are loaded.
     */
    public static Properties loadProperties(String propertiesFileName) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Properties prop = new Properties();

        try(InputStream resourceStream = loader.getResourceAsStream(propertiesFileName)) {
            prop.load(resourceStream);
        }
        return prop;
    }

    /**
     * Creates a tracking id only once. Returns true only when a new id was stored in settings, and
     * false when one already existed.
     */
    public static boolean assignTrackingId() {
        if(settings.trid == null) {
            settings.trid = trackingClient.newVisitorId();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Everything not copied here falls back to Settings defaults. The copied values are the
     * license key, tracking id, license expiry d and the tracking and update flags. Nothing is
     * written to disk until saveSettings.
     */
    public static void resetSettingsKeepingLicense() {
        Settings newSettings = new Settings();
        newSettings.KEY = settings.KEY;
        newSettings.trid = settings.trid;
        newSettings.d = settings.d;
        newSettings.trackingActive = settings.trackingActive;
        newSettings.checkForUpdates = settings.checkForUpdates;

        settings = newSettings;
    }

    /**
     * The button is built on the calling thread, while the dialog is created on the FX thread
     * through runLater. The guide link uses mainWindow's host services, so mainWindow must be set
     * when the button is pressed.
     */
    public static void showCudaError() {
        LOG.debug("Core crashed!");
        Button guideButton = new Button(Messages.get("init_cuda_guide"));
        guideButton.setOnAction(e -> {
            mainWindow.getHostServices().showDocument(GPU_GUIDE_URL);
        });

        Platform.runLater(() -> {
            new AlertDialog(Messages.get("init_no_cuda_title"),
                    ComponentFactory.wrap(ComponentFactory.createText(Messages.get("init_no_cuda"))),
                    guideButton);
        });
    }

    /**
     * The absolute SETTINGS_FILE is tried first, then .paintapp/settings relative to the working
     * directory. Any read failure yields defaults, and defaultSettings is always a fresh default
     * instance kept beside the loaded one.
     */
    private static void loadSettings(){
        File settingsFile = new File(DesktopApp.SETTINGS_FILE);
        if(settingsFile.exists() && settingsFile.isFile()){
            try{
                settings = readSettingsFile(settingsFile);
            }catch(Exception e) {
                e.printStackTrace();
                settings = new Settings();
            }
        }else{
            // check relative app dir for settings
            settingsFile = new File(APP_DIR_RELATIVE + "settings");
            if (settingsFile.exists() && settingsFile.isFile()) {
                try{
                    settings = readSettingsFile(settingsFile);
                    // The relative file is deleted only after a successful read. Its contents
                    // reach SETTINGS_FILE only when saveSettings runs later.
                    settingsFile.delete();
                }catch(Exception e) {
                    e.printStackTrace();
                    settings = new Settings();
                }
            }else{
                settings = new Settings();
            }
        }
        defaultSettings = new Settings();
    }

    /**
     * Only the Settings class may be resolved from the stream; any other class name throws
     * InvalidClassException, and proxy classes are always rejected. Settings is Externalizable and
     * writes just an int and a string, so a valid file names no other class.
     */
    private static Settings readSettingsFile(File settingsFile) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(settingsFile);
             ObjectInputStream ois = new ObjectInputStream(fis) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     if (!Settings.class.getName().equals(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                     }
                     return super.resolveClass(desc);
                 }

                 @Override
                 protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                     throw new InvalidClassException("Unexpected proxy class in settings file");
                 }
             }) {
            return (Settings) ois.readObject();
        }
    }

    private static void detectOs() {

        // get os name
        if (SystemUtils.IS_OS_WINDOWS) {
            // The three checks are independent, so osName stays null if none of them match.
            osName = OS_WINDOWS;
        }
        if (SystemUtils.IS_OS_MAC) {
            osName = OS_MACOS;
        }
        if (SystemUtils.IS_OS_LINUX) {
            osName = OS_LINUX;
        }

        // get bitness
        is64Bit = false;
        String OS = System.getProperty("os.name");
        // os.arch describes the JVM, so a 32-bit JVM on 64-bit Windows reports x86. The
        // ProgramFiles(x86) variable exists only on 64-bit Windows.
        if (OS.contains("Windows")) {
            is64Bit = (System.getenv("ProgramFiles(x86)") != null);
        } else {
            // Any arch name containing "64", such as amd64 or aarch64, counts as 64-bit.
            is64Bit = (System.getProperty("os.arch").indexOf("64") != -1);
        }

        if(is64Bit){
            LOG.info("Running on 64bit - " + OS + "!");
        }else{
            LOG.error("Running on 32bit - " + OS + "! This could lead to Errors.");
        }
    }

    /**
     * Overwrites the whole file. Failures are only printed, not rethrown, and writing requires
     * APP_DIR to exist.
     */
    public static void saveSettings(){
        File file = new File(DesktopApp.SETTINGS_FILE);
        try(FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos)){
            oos.writeObject(settings);
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    private static void startMachineIdLoader() {
        // machineId is assigned only after the constructor returns, so readers see null until
        // then.
        new Thread(() -> machineId = new MachineId()).start(); // run unique id generation in background
    }

    private static void logHardwareInfo() {
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem os = systemInfo.getOperatingSystem();

        // Converts bytes to MiB: for example, 8589934592 bytes / 1048576 gives 8192 MB.
        int divisor = 1024*1024;

        String osString = "OS: " + os.getManufacturer() + " " + os.getFamily() + " " + os.getBitness() + "Bit Version: " + os.getVersionInfo().getVersion();
        String ramString = "RAM: " + systemInfo.getHardware().getMemory().getAvailable() / divisor + "MB of " + systemInfo.getHardware().getMemory().getTotal() / divisor + "MB available";
        String cpuString = "CPU: " + systemInfo.getHardware().getProcessor().getProcessorIdentifier() + " with " + systemInfo.getHardware().getProcessor().getLogicalProcessorCount() + " cores";
        // The File space methods return 0 for a missing folder, so APP_DIR is made first.
        File appRoot = new File(APP_DIR);
        appRoot.mkdirs();
        String diskString = "DISK: " + appRoot.getUsableSpace() / divisor + "MB usable of " + appRoot.getFreeSpace() / divisor + "MB free of " + appRoot.getTotalSpace() / divisor + "MB total space";

        String javaHomeString = "%JAVA HOME%:" + System.getenv("JAVA_HOME");
        String pathEnvironmentVariable = "%PATH%: " + System.getenv("PATH");

        LOG.info("\n------------------------------------\n" +
                osString + "\n" +
                ramString + "\n" +
                cpuString + "\n" +
                diskString + "\n" +
                javaHomeString + "\n" +
                pathEnvironmentVariable + "\n" +
                "------------------------------------");


        // Memory is queried again after logging, so this value can differ slightly from the logged
        // one. For example, 3072 MB available is below MIN_RAM_MB (4096), which sets
        // enoughResources to false.
        availableRamMb = systemInfo.getHardware().getMemory().getAvailable() / divisor;
        usableDiskMb = appRoot.getUsableSpace() / divisor;

        if(availableRamMb < MIN_RAM_MB || usableDiskMb < MIN_DISK_MB) {
            enoughResources = false;
        }
    }

    public static int getJvmBitness() {
        return jvmBitness;
    }

    public static boolean is64BitOs() {
        return is64Bit;
    }

    public static void shutdown() {
        // Settings are saved on the calling thread before the JavaFX shutdown task is queued.
        saveSettings();

        // Window closed, renderer stopped and JavaFX told to exit, then the FX thread polls until
        // the style manager's downloads stop before the JVM exits.
        Platform.runLater(() -> {
            mainWindow.close();

            renderer.shutdown();

            Platform.exit();

            while(styleManager.isDownloading()){
                DesktopUtils.sleep(20);
            }

            System.exit(0);
        });
    }
}
