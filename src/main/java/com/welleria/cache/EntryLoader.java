/*
 * Produces a missing key's value on a background thread; a null result is not stored.
 */
package com.welleria.cache;

public interface EntryLoader<KEY, VALUE> {
  public VALUE load(KEY key);
}
