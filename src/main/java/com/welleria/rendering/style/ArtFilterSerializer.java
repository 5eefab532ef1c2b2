/*
 * Rebuilds an ArtFilter from the entry text used as the cache key; invalid JSON or a missing field
 * throws.
 */
package com.welleria.rendering.style;

import com.welleria.cache.EntryLoader;

import org.json.JSONObject;

/**
 * Builds an art filter from its cache key, the JSON text of its style list entry.
 */
public class ArtFilterSerializer implements EntryLoader<String, ArtFilter> {

    @Override
    public ArtFilter load(String json) {
        return new ArtFilter(new JSONObject(json));
    }
}
