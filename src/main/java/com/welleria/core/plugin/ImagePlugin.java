/*
 * Common contract: process takes no arguments, returns the resulting image and may throw
 * IOException.
 */
package com.welleria.core.plugin;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface ImagePlugin {

    BufferedImage process() throws IOException;

}
