/*
 * Uses an image file as a style, and the file is its identity. getPreview loads the file lazily as
 * a JavaFX image for display. getImage decodes it again through ImageIO on every call for
 * rendering. isValid lets callers reject an unreadable file before either is used.
 */
package com.welleria.rendering.style;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import com.welleria.desktopapp.util.DesktopUtils;

/**
 * A style given by an image file, chosen by the user or downloaded as a random style.
 */
public class ImageStyle implements Style {
    private static final long serialVersionUID = 1L;

    public static final int TYPE = 10;

    private final File file;

    /**
     * Transient, so a deserialized style loads its preview again on first use.
     */
    private transient Image preview;

    public ImageStyle(File file) {
        this.file = file;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    /**
     * The style file as a JavaFX image, loaded on first use.
     */
    @Override
    public synchronized Image getPreview() {
        if (preview == null) {
            preview = new Image(file.toURI().toString());
        }
        return preview;
    }

    public File getFile() {
        return file;
    }

    /**
     * True when the file exists and holds an image ImageIO can read.
     */
    public boolean isValid() {
        try {
            // Decodes the whole file to test it; ImageIO.read gives null when no reader handles
            // the format.
            return file.exists() && ImageIO.read(file) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the style file as a TYPE_3BYTE_BGR image.
     */
    public BufferedImage getImage() {
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("Not an image: " + file);
            }
            return DesktopUtils.convertImage(image);
        } catch (IOException e) {
            // A missing file, unreadable file or non-image reaches callers as an unchecked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // File.equals compares path names, so one file reached by two different paths gives two
        // distinct styles.
        return o instanceof ImageStyle && file.equals(((ImageStyle) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
