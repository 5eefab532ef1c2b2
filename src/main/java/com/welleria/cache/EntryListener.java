/*
 * Called under the cache's lock after a new or changed non-null value is stored.
 */
package com.welleria.cache;

public interface EntryListener<KEY, VALUE> {
  void onEntry(KEY key, VALUE value);
}
