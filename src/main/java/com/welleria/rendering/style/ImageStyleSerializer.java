/*
 * Turns a cached File key back into an ImageStyle without touching the disk.
 */
package com.welleria.rendering.style;

import com.welleria.cache.EntryLoader;

import java.io.File;

/**
 * Builds an image style from its cache key, the style file.
 */
public class ImageStyleSerializer implements EntryLoader<File, ImageStyle> {

    @Override
    public ImageStyle load(File file) {
        return new ImageStyle(file);
    }
}
