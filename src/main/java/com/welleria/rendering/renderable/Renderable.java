/*
 * Base for anything a style is rendered onto. Each instance holds its own optional style, but the
 * filter parameters are class-wide statics, so setting one changes it for every image and video at
 * once. Subclasses report their kind through getType.
 */
package com.welleria.rendering.renderable;

import com.welleria.rendering.style.Style;

/**
 * Something a style can be rendered onto: an image or a video. The filter values are static, so
 * they are shared by every renderable.
 */
public abstract class Renderable {

    public enum TYPE {
        IMAGE, VIDEO
    }

    /**
     * Part of the image that the style applies to, split by the segmentation mask.
     */
    public enum AREA {
        COMPLETE, FOREGROUND, BACKGROUND
    }

    /**
     * Share of the styled image in the result: 1 is fully styled.
     */
    protected static float strength = 1f;
    /**
     * Unlike strength, these stay at 0 until something assigns them.
     */
    protected static float threshold;
    protected static float softness;
    protected static float sharpness;
    protected static float opacity;
    /**
     * One of the DAEImage MODE_* values.
     */
    protected static int blendMode;

    protected Style style;

    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public abstract TYPE getType();
}
