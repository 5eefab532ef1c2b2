package com.welleria.cache;

/**
 * Loads one key and passes the result to the store.
 */
public class AsyncLoader<KEY, VALUE> implements Runnable {

  private KEY key;

  private EntryLoader<KEY, VALUE> provider;
  private EntryStore<KEY, VALUE> store;

  public AsyncLoader(KEY key, EntryStore<KEY, VALUE> store, EntryLoader<KEY, VALUE> provider) {
    this.provider = provider;
    this.store = store;

    this.key = key;

    // The constructor starts the thread itself, so creating an instance begins loading at once.
    new Thread(this).start();
  }

  public void run() {
    VALUE result = provider.load(key);
    store.store(key, result);
  }

}
