/*
 * Stores each tile as a numbered JPEG file in the given directory. fromMat and fromBufferedImage
 * write a file and return its File, which toMat and toBufferedImage read back. close deletes every
 * written file and then the directory. JPEG is lossy, so pixels read back may differ slightly from
 * those written.
 */
package com.welleria.core.stitcher;

import static org.bytedeco.javacpp.opencv_imgcodecs.imread;
import static org.bytedeco.javacpp.opencv_imgcodecs.imwrite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.opencv_core.Mat;

/**
 * Saves image tiles to a temporary dir on the disk
 */
public class FileImageStore implements MatConverter, AutoCloseable {
    private File directory;
    private List<File> files = new ArrayList<File>();
    /**
     * Both writers pre-increment one counter, so names run 1.jpg, 2.jpg and so on without
     * clashing.
     */
    private int imageCount = 0;

    public FileImageStore(File directory) {
        this.directory = directory;
    }

    @Override
    public Object fromMat(Mat mat) {
        File imageFile = new File(directory, ++imageCount + ".jpg");
        imwrite(imageFile.getAbsolutePath(), mat);
        files.add(imageFile);
        return imageFile;
    }

    @Override
    public void close() {
        for (File file : files) {
            file.delete();
        }
        directory.delete();
    }

    @Override
    public BufferedImage toBufferedImage(Object actual) throws IOException {
        return ImageIO.read((File) actual);
    }

    @Override
    public Object fromBufferedImage(BufferedImage bufferedImage) throws IOException {
        File imageFile = new File(directory, ++imageCount + ".jpg");
        files.add(imageFile);
        ImageIO.write(bufferedImage, "jpg", imageFile);
        return imageFile;
    }

    @Override
    public Mat toMat(Object actual) throws IOException {
        File file = (File) actual;
        Mat mat = imread(file.getAbsolutePath());
        // imread signals a failed read with an empty Mat rather than an exception, so this check
        // turns it into an IOException.
        if (mat.empty()) {
            throw new IOException("Can't read image '" + file.getAbsolutePath() + "'");
        }
        return mat;
    }
}
