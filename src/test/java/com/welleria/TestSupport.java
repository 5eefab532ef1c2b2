/*
 * Resets the program's static state between tests and builds test inputs. startProgram wipes the
 * program folder and installs fresh Settings, LicenseManager and MachineId objects. testImage,
 * writeImage and writeVideo produce fixed pictures and files inside that folder. The FX helpers
 * start the toolkit once and move work onto its thread with bounded waits. Call startProgram
 * before writing anything into DesktopApp.APP_DIR, because it deletes that folder.
 */
package com.welleria;

import static org.bytedeco.javacpp.avcodec.AV_CODEC_ID_H264;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.LicenseManager;
import com.welleria.desktopapp.MachineId;
import com.welleria.desktopapp.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Sets up the program's static state the way DesktopApp.main does, in the test home folder that
 * the build gives every test JVM, and makes the inputs the tests feed it.
 */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Starts from an empty program folder, so no test sees what another left.
     */
    public static void startProgram(boolean headless) throws IOException, InterruptedException {
        File appDir = new File(DesktopApp.APP_DIR);
        // A program thread of the last test, such as a background save, may still write into it.
        for (int tries = 1; appDir.exists(); tries++) {
            try {
                FileUtils.deleteDirectory(appDir);
            } catch (IOException stillWritten) {
                if (tries == 20) {
                    throw stillWritten;
                }
                Thread.sleep(100);
            }
        }
        appDir.mkdirs();
        // Each static gets a new object, so any object a previous test still holds is left
        // untouched.
        DesktopApp.headless = headless;
        DesktopApp.settings = new Settings();
        DesktopApp.defaultSettings = new Settings();
        DesktopApp.licenseManager = new LicenseManager();
        DesktopApp.machineId = new MachineId("test-machine");
    }

    /**
     * Left half dark red, right half dark blue, with a light bar in the middle of the left half.
     * No channel is at its limit, so sharpening shows.
     */
    public static BufferedImage testImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(180, 30, 30));
        // For a 64x48 image, columns 0-31 are red, 32-63 are blue, and the bar covers columns
        // 14-17.
        g.fillRect(0, 0, width / 2, height);
        g.setColor(new Color(30, 30, 180));
        // width - width / 2 takes the extra column when the width is odd: for 21, red gets 10
        // columns and blue gets 11.
        g.fillRect(width / 2, 0, width - width / 2, height);
        g.setColor(new Color(220, 220, 220));
        g.fillRect(width / 4 - 2, 0, 4, height);
        g.dispose();
        return image;
    }

    public static File writeImage(String name, BufferedImage image) throws IOException {
        File file = new File(DesktopApp.APP_DIR, name);
        // The name may contain subfolders, and they are created first.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    public static File writeVideo(String name, int frames) throws Exception {
        File file = new File(DesktopApp.APP_DIR, name);
        Java2DFrameConverter converter = new Java2DFrameConverter();
        // 160x120 with no audio channels, H.264 in MP4 at 10 frames per second; every frame is the
        // same test image.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 160, 120, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(AV_CODEC_ID_H264);
            recorder.setFrameRate(10);
            recorder.start();
            for (int i = 0; i < frames; i++) {
                recorder.record(converter.convert(testImage(160, 120)));
            }
            recorder.stop();
        }
        return file;
    }

    /**
     * What the action printed on the console, out and err together.
     */
    public static String console(ThrowingRunnable action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflushing, and shared by out and err, so their output interleaves in the order it was
        // printed.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which is expected on every call after the first in a JVM.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit per JVM
        }
    }

    /**
     * Waits until everything queued on the FX thread so far has run.
     */
    public static void waitForFx() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        // The result of await is ignored, so after 10 s the caller continues even if the FX thread
        // has not caught up.
        latch.await(10, TimeUnit.SECONDS);
    }

    /**
     * The action's result, computed on the FX thread.
     */
    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                // Any Throwable, errors included, is handed back, so get below rethrows it wrapped
                // in an ExecutionException instead of losing it on the FX thread.
                result.completeExceptionally(t);
            }
        });
        // Throws TimeoutException if the FX thread has not finished within 30 s.
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * The window with this title once it shows, or null after 10 seconds.
     */
    public static Stage showing(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage stage = onFx(() -> (Stage) Window.getWindows().stream()
                    .filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
            if (stage != null) {
                return stage;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so console can run test code
     * directly.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
