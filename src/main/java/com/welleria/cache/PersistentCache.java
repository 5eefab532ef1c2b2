package com.welleria.cache;

import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.util.DesktopUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache backed by a HashMap that is saved to file as one Java-serialized object. Missing keys are
 * filled by the loader on a background thread.
 */
public class PersistentCache<KEY, VALUE> {
  private static final Logger log = LoggerFactory.getLogger(PersistentCache.class);

  HashMap<KEY, VALUE> entries;

  private EntryLoader<KEY, VALUE> loader;
  private EntryStore<KEY, VALUE> store;
  LinkedList<EntryListener<KEY, VALUE>> listeners;
  private File file;
  private boolean saving;

  @SuppressWarnings("unchecked")
  public PersistentCache(File file, EntryLoader<KEY, VALUE> loader) {
    this.file = file;
    listeners = new LinkedList<EntryListener<KEY, VALUE>>();
    this.loader = loader;

    // Only a non-null value that is new or differs from the stored one is written. It then reaches
    // listeners and triggers a background save, so an unchanged reload causes no disk write.
    this.store = new EntryStore<KEY, VALUE>() {

      @Override
      public void store(KEY key, VALUE value) {
        synchronized (PersistentCache.this) {
          if (value != null && (!entries.containsKey(key) || !entries.get(key).equals(value))) {
            entries.put(key, value);

            for (EntryListener<KEY, VALUE> listener : listeners) {
              listener.onEntry(key, value);
            }

            saveAsync();
          }
        }
      }

    };

    // An existing file is read back as the whole serialized map. A read or cast failure, a class
    // that is no longer there, or a path that is no file falls back to an empty map.
    if (file.exists()) {
      if (file.isFile()) {
        try (FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn)) {
          entries = (HashMap<KEY, VALUE>) in.readObject();
        } catch (IOException e) {
          e.printStackTrace();
          entries = new HashMap<KEY, VALUE>();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
          entries = new HashMap<KEY, VALUE>();
        } catch (Exception e) {
          e.printStackTrace();
          entries = new HashMap<KEY, VALUE>();
        }
      } else {
        entries = new HashMap<KEY, VALUE>();
      }
    } else {
      entries = new HashMap<KEY, VALUE>();
    }
  }

  public boolean isSaving() {
    return saving;
  }

  public synchronized void addListener(EntryListener<KEY, VALUE> listener) {
    listeners.add(listener);
  }

  /**
   * Rewrites the whole file with the current map each time, holding the cache's lock so that no
   * change and no other save runs during the write. saving is set before the directories are
   * created and is cleared once both streams are closed, also when the write fails.
   */
  public synchronized void save() {
    saving = true;
    if (file.getParentFile() != null && !file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    try (FileOutputStream fileOut = new FileOutputStream(file);
        ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
      out.writeObject(entries);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      saving = false;
    }
  }

  public static boolean clearRenderDirectory() {
    boolean result = true;
    File[] files = new File(DesktopApp.CACHE_DIR).listFiles();
    if (files == null) {
      // nothing to clear when the folder does not exist; a folder that can't be listed is a failure
      return !new File(DesktopApp.CACHE_DIR).exists();
    }
    for (File file : files) {
      if (!FileUtils.deleteQuietly(file)) {
        result = false;
        log.error("could not delete file: " + file.getName()
            + " If this is a video file, please try again without rendereing a video before!");
      }
    }
    return result;
  }

  /**
   * Removes only from memory. No listener is told and nothing is saved.
   */
  public synchronized VALUE remove(KEY key) {
    return entries.remove(key);
  }

  public void saveAsync() {
    Thread t = new Thread() {
      public void run() {
        save();
      }
    };
    t.start();
  }

  public AsyncLoader<KEY, VALUE> loadAsync(KEY key) {
    return new AsyncLoader<KEY, VALUE>(key, store, loader);
  }

  /**
   * Never replaces an existing entry. The key is absent when HashMap.put runs, so this always
   * returns null. No listener is notified and nothing is saved.
   */
  public synchronized VALUE put(KEY key, VALUE value) {
    if (entries.containsKey(key)) {
      return null;
    } else {
      return entries.put(key, value);
    }
  }

  /**
   * Blocks the caller. A miss starts one background load, then the loader is polled every 20 ms
   * until it has finished. Returns null when the loader gave no value, which is not stored.
   */
  public VALUE get(KEY key) {
    AsyncLoader<KEY, VALUE> loading = null;
    if (!containsKey(key)) {
      log.info("CACHE DID NOT CONTAIN " + key);
      loading = loadAsync(key);
    }
    while (loading != null && !loading.isDone()) {
      // the value is being loaded, wait until the loader has stored it or given none
      DesktopUtils.sleep(20);
    }
    synchronized (this) {
      return entries.get(key);
    }
  }

  public File getFile() {
    return file;
  }

  public synchronized boolean containsKey(KEY key) {
    return entries.containsKey(key);
  }

  public synchronized boolean containsValue(VALUE value) {
    return entries.containsValue(value);
  }

  public synchronized List<VALUE> toList(VALUE[] array) {
    return Arrays.asList(entries.values().toArray(array));
  }

  public Set<KEY> keys() {
    return entries.keySet();
  }

  public Collection<VALUE> values() {
    return entries.values();
  }
}
