/*
 * decode returns its argument unchanged, and the private constructor prevents instances.
 */
package com.welleria.core.strings;

/**
 * Receives the strings the code keeps hidden. They stay as they are: no decoding is done.
 */
public class StringDecoder {

    private StringDecoder() {}

    public static String decode(String text) {
        return text;
    }
}
