/*
 * Implementations map each name to a session, and callers must check for null before using it.
 */
package com.welleria.core.model;

import org.tensorflow.Session;

/**
 * Hands out TensorFlow sessions by name. The plugins call it; a null result means the session is
 * not available.
 */
public interface ModelLoader {

    Session load(String sessionName);
}
