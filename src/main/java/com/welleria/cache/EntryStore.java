/*
 * Receives each loaded result; the cache's implementation skips null or unchanged values.
 */
package com.welleria.cache;

public interface EntryStore<KEY, VALUE> {
  void store(KEY key, VALUE value);
}
