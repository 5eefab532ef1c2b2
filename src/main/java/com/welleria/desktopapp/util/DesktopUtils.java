/*
 * Groups stateless helpers whose only shared piece is the logger. Their failure rules differ:
 * writeImage throws, writeObject and readObject log and carry on, crypt throws only if SHA-256 is
 * unavailable, and showError picks a dialog or standard error by whether the main window exists.
 */
package com.welleria.desktopapp.util;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.gui.components.AlertDialog;
import com.welleria.desktopapp.gui.components.ComponentFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for images, files and small conversions shared by the window, the renderers and
 * the command line.
 */
public class DesktopUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopUtils.class);

    private DesktopUtils() {}

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers still see that the sleep ended early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A deep copy in TYPE_3BYTE_BGR, the layout every Mat and tensor bridge expects. Null gives
     * null.
     */
    public static BufferedImage convertImage(BufferedImage image) {
        return convertImage(image, BufferedImage.TYPE_3BYTE_BGR);
    }

    public static BufferedImage convertImage(BufferedImage image, int type) {
        if (image == null) {
            return null;
        }
        // TYPE_3BYTE_BGR has no alpha channel, so any transparency is lost in the copy.
        BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D g = converted.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return converted;
    }

    public static BufferedImage toBufferedImage(Image image) {
        // fromFXImage with null makes a new BufferedImage, which is then copied again into
        // TYPE_3BYTE_BGR.
        return convertImage(SwingFXUtils.fromFXImage(image, null));
    }

    /**
     * ImageIO.write that fails with an IOException where ImageIO only returns false: no writer
     * takes the format, or none takes the image.
     */
    public static void writeImage(BufferedImage image, String format, File file) throws IOException {
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no image writer for " + file.getName());
        }
    }

    public static void writeObject(Object object, File file) {
        // Missing folders are created first; a bare file name with no folder goes to the working
        // directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            // Returns normally either way; a failure shows up only in the log.
            LOG.error("could not write " + file, e);
        }
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public static Object readObject(File file) {
        // A missing file gives null without logging; a stored null also comes back as null.
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LOG.error("could not read " + file, e);
            return null;
        }
    }

    /**
     * Symmetric stream cipher: every character is XORed with a key stream made from SHA-256 over
     * key, salt and a block counter. The same call with the same key and salt turns the result
     * back into the text.
     */
    public static String crypt(String text, String key, char[] salt) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] keyBytes = (key + new String(salt)).getBytes(StandardCharsets.UTF_8);
        char[] chars = text.toCharArray();
        byte[] block = new byte[0];
        for (int i = 0; i < chars.length; i++) {
            // Each 32-byte block gives 16 characters of key stream.
            int offset = (i % 16) * 2;
            if (offset == 0) {
                sha.update(keyBytes);
                // digest with an argument adds the counter and resets the digest, so each block
                // hashes key, salt and the 4-byte big-endian block number afresh: characters 0 to
                // 15 use block 0, 16 to 31 block 1.
                block = sha.digest(ByteBuffer.allocate(4).putInt(i / 16).array());
            }
            // Two bytes make one 16-bit value, e.g. character 17 uses bytes 2 and 3 of block 1;
            // XORing twice with it restores the character, so the length never changes.
            chars[i] ^= (char) (((block[offset] & 0xFF) << 8) | (block[offset + 1] & 0xFF));
        }
        return new String(chars);
    }

    /**
     * Slider values run from 0 to 100 with 50 as neutral; each maps to -1..1. Greyscale takes all
     * saturation away.
     */
    public static ColorAdjust createColorAdjust(int brightness, int contrast, int hue, int saturation, boolean greyscale) {
        // ColorAdjust takes hue, saturation, brightness and contrast in that order, hence the
        // reordered arguments.
        return new ColorAdjust(toUnit(hue), greyscale ? -1 : toUnit(saturation), toUnit(brightness), toUnit(contrast));
    }

    private static double toUnit(int sliderValue) {
        // 0 gives -1, 50 gives 0, 75 gives 0.5 and 100 gives 1.
        return (sliderValue - 50) / 50.0;
    }

    /**
     * The position of value in values, or -1.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            // Returns the first match, so duplicates report the lowest index.
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(float[] values, float value) {
        for (int i = 0; i < values.length; i++) {
            // Exact float equality: NaN is never found, and -0.0f matches 0.0f.
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        // E.g. places 2: 3.14159 becomes 314.159, rounds to 314, then 3.14.
        return Math.round(value * factor) / factor;
    }

    public static String format(float value) {
        // No decimals and a locale-independent form; 12.7f gives 13.
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * Logs the error and shows it, from any thread: in a dialog when the window is open, otherwise
     * on the command line.
     */
    public static void showError(Exception e, String title, String message) {
        LOG.error(message, e);
        // No window means command-line use; a null e.getMessage() prints as null.
        if (DesktopApp.mainWindow == null) {
            System.err.println(title + ": " + message + " (" + e.getMessage() + ")");
            return;
        }
        // Queued so the dialog is built on the FX thread whichever thread reported the error.
        Platform.runLater(() -> new AlertDialog(title, ComponentFactory.wrap(
                ComponentFactory.createText(message + "\n" + e.getMessage()))));
    }
}
