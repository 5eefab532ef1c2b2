/*
 * Four application modes: none, or working on an image, a video or a webcam.
 */
package com.welleria.desktopapp;

public enum ApplicationMode {
    none,
    image,
    video,
    webcam
}
