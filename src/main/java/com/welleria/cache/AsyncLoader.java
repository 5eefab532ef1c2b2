package com.welleria.cache;

/**
 * Loads one key and passes the result to the store.
 */
public class AsyncLoader<KEY, VALUE> implements Runnable {

  private KEY key;

  private EntryLoader<KEY, VALUE> provider;
  private EntryStore<KEY, VALUE> store;
  private volatile boolean done;

  public AsyncLoader(KEY key, EntryStore<KEY, VALUE> store, EntryLoader<KEY, VALUE> provider) {
    this.provider = provider;
    this.store = store;

    this.key = key;

    // The constructor starts the thread itself, so creating an instance begins loading at once.
    new Thread(this).start();
  }

  public void run() {
    try {
      VALUE result = provider.load(key);
      store.store(key, result);
    } finally {
      done = true;
    }
  }

  /**
   * True once the loader has returned or thrown and its result, if any, has been stored.
   */
  public boolean isDone() {
    return done;
  }

}
