/*
 * Prints one image: run shows the platform print dialog and, if the user confirms, starts the job.
 * The printing system then calls print for each page it wants.
 */
package com.welleria.desktopapp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints one image on one page, fitted into the printable area. The print dialog comes first;
 * cancelling it prints nothing.
 */
public class PrintJob implements Runnable, Printable {

    private static final Logger LOG = LoggerFactory.getLogger(PrintJob.class);

    private final BufferedImage image;

    public PrintJob(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void run() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // printDialog returns false when the user cancels, and a printer failure is only logged.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                LOG.error("printing failed", e);
            }
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // The print system keeps asking for pages until NO_SUCH_PAGE comes back, so only page 0 is
        // printed.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        // A single scale that fits both sides; it can exceed 1 and enlarge a small image. Example:
        // an area of 468x648 and an image of 936x1296 give 0.5, so the image prints at 468x648.
        double scale = Math.min(pageFormat.getImageableWidth() / image.getWidth(),
                pageFormat.getImageableHeight() / image.getHeight());
        Graphics2D g = (Graphics2D) graphics;
        // Moves the origin to the corner of the printable area so the image starts inside the
        // margins.
        g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g.drawImage(image, 0, 0, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), null);
        return PAGE_EXISTS;
    }
}
