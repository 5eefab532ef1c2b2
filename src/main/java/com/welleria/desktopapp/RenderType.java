/*
 * Seven rendering choices; Settings stores the chosen one by its ordinal.
 */
package com.welleria.desktopapp;

public enum RenderType {
    cloud, artstyleAI, abstractAI, vincentAI, artisticAI, superResolutionAI, segmentationAI
}
