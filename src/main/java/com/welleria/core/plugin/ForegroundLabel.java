/*
 * Enum with a single constant, so the only foreground id offered is PERSON's value 15.
 */
package com.welleria.core.plugin;

/**
 * Segmentation class that SegmentationPlugin keeps as foreground. The value is the model's label id.
 */
public enum ForegroundLabel {
    PERSON(15);

    private final int value;

    ForegroundLabel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
