/*
 * Manages the styles offered for rendering: a server-provided list of art filters and the user's
 * image styles, each held in a PersistentCache under the application cache directory. The
 * constructor moves any caches found in the older relative directory, builds both caches and
 * starts loading the filter list on a separate thread. fetchArtFilters is synchronized and keeps
 * its result, so callers on other threads wait for that first load and then reuse the list.
 * ensureStyleAvailable branches on the renderer chosen in the settings: art filters are downloaded
 * one style at a time, while other renderers need a model file fetched by downloadModel. Both
 * download paths can show a ProgressView, then poll the renderer until it reports the session as
 * loaded, and they share the progress, model and failure fields with the threads they start.
 */
package com.welleria.rendering;

import com.welleria.cache.PersistentCache;
import com.welleria.desktopapp.DesktopApp;
import com.welleria.desktopapp.RenderType;
import com.welleria.desktopapp.gui.components.AlertDialog;
import com.welleria.desktopapp.gui.components.ComponentFactory;
import com.welleria.desktopapp.gui.components.ProgressView;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.HttpUtil;
import com.welleria.desktopapp.util.Messages;
import com.welleria.rendering.style.ArtFilter;
import com.welleria.rendering.style.ArtFilterSerializer;
import com.welleria.rendering.style.ImageStyle;
import com.welleria.rendering.style.ImageStyleSerializer;
import com.welleria.rendering.style.Style;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(StyleManager.class);
	public static final String STYLE_LIST_URL = "https://www.artservice.example/service/liststyles";
	public static final String SUPER_RESOLUTION_MODEL_URL = "https://s3-eu-west-1.amazonaws.com/models.artservice.example/render_4x.model";
	public static final String ABSTRACT_MODEL_URL = "https://s3-eu-west-1.amazonaws.com/models.artservice.example/render_abstract.model";
	public static final String VINCENT_MODEL_URL = "https://s3-eu-west-1.amazonaws.com/models.artservice.example/render_vincent.model";
	public static final String ARTISTIC_MODEL_URL = "https://s3-eu-west-1.amazonaws.com/models.artservice.example/render_artistic.model";
	public static final String SEGMENTATION_MODEL_URL = "https://s3-eu-west-1.amazonaws.com/models.artservice.example/render_segmentation.model";
	public static final String RANDOM_STYLE_URL = "https://www.artservice.example/service/getRandomStyle";
	public static final String PREVIEW_DIR = DesktopApp.CACHE_DIR+"/preview";

	/**
	 * Holds the style list JSON in encrypted form; it is rewritten each time a list is parsed,
	 * whether the list came from the server or from this file.
	 */
	public static final File STYLE_LIST_FILE = new File(DesktopApp.CACHE_DIR + "/styles.list");
	private static final String STYLE_LIST_KEY = "stylelist";
	/**
	 * The same key string and chars go into DesktopUtils.crypt when writing the list file and when
	 * reading it back.
	 */
	private static final char[] KEY_CHARS = new char[] {'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'};
	/**
	 * Keyed by the filter's JSON text, as fetchArtFilters and saveArtFilter put it.
	 */
	private PersistentCache<String, ArtFilter> artFilterCache;
	private PersistentCache<File, ImageStyle> imageStyleCache;
	/**
	 * Null until the first fetchArtFilters call; once set, that method returns it without
	 * contacting the server again.
	 */
	private List<ArtFilter> artFilters;
	private ProgressView progressView;
	/**
	 * Reset at the start of each downloadModel call and set by its download runnable, possibly on
	 * another thread.
	 */
	private boolean downloadFailed;
	private IOException downloadException;
	/**
	 * Chosen by downloadModel and read later by its download runnable, so a second call while one
	 * download runs replaces what the first download uses.
	 */
	private File modelFile;
	private URL modelUrl;
	private boolean downloading;

	public StyleManager() {
		File cacheFile = new File(".artservice/cache/styles.cache");
		File artFilterFile = new File(".artservice/cache/artFilter.cache");

		// move caches from the old location into the cache directory
		try {
			if (cacheFile.exists())  {
				// A failed move is only printed; the caches are then opened at the new location
				// regardless.
				Files.move(cacheFile, new File(DesktopApp.CACHE_DIR + "/styles.cache"));
			}

			if (artFilterFile.exists()) {
				Files.move(artFilterFile, new File(DesktopApp.CACHE_DIR + "/artFilter.cache"));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		imageStyleCache = new PersistentCache<>(new File(DesktopApp.CACHE_DIR + "/styles.cache"), new ImageStyleSerializer());
		artFilterCache= new PersistentCache<>(new File(DesktopApp.CACHE_DIR + "/artFilter.cache"), new ArtFilterSerializer());
		// Because fetchArtFilters is synchronized, a caller that arrives while this thread is
		// loading the list blocks until it finishes.
		new Thread(() -> fetchArtFilters()).start();
	}

	/**
	 * Fetches the list of artistic styles hosted on the server. If the server
	 * cannot be reached, the locally stored list or the cache is used instead.
	 *
	 * @return the list of styles available
	 */
	public synchronized List<ArtFilter> fetchArtFilters() {
		if (artFilters == null) {
			// A null result is treated as being offline; otherwise the first element is taken as
			// the response body.
			String[] responses = HttpUtil.fetch(STYLE_LIST_URL);
			String jsonListString = "";
			boolean downloaded = true;

			if (responses == null) {
				jsonListString = readCachedStyleList();
				downloaded = false;
			} else {
				jsonListString = responses[0];
			}

			// Null here means the list file could not be read either, so only filters already held
			// in the filter cache are offered.
			if (jsonListString == null) {
				artFilters = artFilterCache.toList(new ArtFilter[0]);
			} else {
				// keep an encrypted copy of the list for offline use
				DesktopUtils.writeObject(DesktopUtils.crypt(jsonListString, STYLE_LIST_KEY, KEY_CHARS), STYLE_LIST_FILE);
				// The text must be a JSON object whose data member is the array of filter
				// descriptions; malformed text throws JSONException out of this method.
				JSONArray jsonArray = new JSONObject(jsonListString).getJSONArray("data");
				LinkedList<ArtFilter> list = new LinkedList<>();

				// when offline, only styles that are already available locally are listed
				for (int i = 0; i < jsonArray.length(); i++) {
					ArtFilter filter = new ArtFilter(jsonArray.getJSONObject(i));

					if (downloaded || filter.updated()) {
						list.add(filter);
					}
				}

				artFilters = list;

				// Only filters that report updated() are cached, so the cache-only fallback above
				// lists filters that were present when they were stored.
				for (ArtFilter filter : list)  {
					if (filter.updated()) {
						artFilterCache.put(filter.getJSON().toString(), filter);
					}
				}
			}
		}

		return artFilters;
	}

	/**
	 * Returns the decrypted list text, or null when DesktopUtils.readObject yields nothing; the
	 * cast assumes the file holds the String that fetchArtFilters wrote.
	 */
	private String readCachedStyleList() {
		Object obj = DesktopUtils.readObject(STYLE_LIST_FILE);

		if (obj == null) {
			return null;
		}

		String encryptedString = (String) obj;
		return DesktopUtils.crypt(encryptedString, STYLE_LIST_KEY, KEY_CHARS);
	}

	/**
	 * Removal and re-insertion both use the filter's current JSON text as key, then the whole
	 * cache is written asynchronously.
	 */
	public void saveArtFilter(ArtFilter filter) {
		if (artFilterCache.containsValue(filter))  {
			artFilterCache.remove(filter.getJSON().toString());
		}

		artFilterCache.put(filter.getJSON().toString(), filter);
		artFilterCache.saveAsync();
	}

	public List<ImageStyle> getImageStyles() {
		return imageStyleCache.toList(new ImageStyle[0]);
	}

	public Style selectStyle(Style style) {
		return ensureStyleAvailable(style, true);
	}

	public Style getDefaultStyle() {
		// With no image style cached, the shared renderer setting is switched to the art filter
		// renderer for the whole application and the method recurses once into that case. That
		// case calls get(0), so the filter list must hold at least one entry.
		switch (DesktopApp.settings.chosenRenderer) {
			case artstyleAI:
				LOGGER.debug("getting first style!");
				return ensureStyleAvailable(fetchArtFilters().get(0), true);
			default:
				Iterator<ImageStyle> styles = imageStyleCache.values().iterator();
				Style style = styles.hasNext() ? styles.next() : null;

				if (style == null) {
					DesktopApp.settings.chosenRenderer = RenderType.artstyleAI;
					return getDefaultStyle();
				}

				return ensureStyleAvailable(style, true);
		}
	}

	/**
	 * Titles are compared after lowercasing both sides. Null is returned when no title matches,
	 * and also when ensureStyleAvailable rejects the match.
	 */
	public ArtFilter findArtFilterByTitle(String title) {
		for (ArtFilter filter : fetchArtFilters())  {
			if (filter.getTitle().toLowerCase().equals(title.toLowerCase())) {
				// blocks the executing thread until the download of the style is finished
				if (!filter.updated())  {
					filter.downloadBlocking(null);
				}

				// Passes false so no progress dialog opens for a lookup by title.
				return (ArtFilter) ensureStyleAvailable(filter, false);
			}
		}

		return null;
	}

	/**
	 * Returns the style ready for use, or null when it cannot be used. In the art filter case the
	 * style must be an ArtFilter or the cast fails; a premium filter without an active license
	 * yields null, and a filter not yet present is downloaded on a new thread. For any other
	 * renderer the style comes back unchanged after downloadModel has checked the renderer's model
	 * file.
	 */
	public Style ensureStyleAvailable(Style style, boolean showProgress) {
		switch (DesktopApp.settings.chosenRenderer)	{
			case artstyleAI:
				ArtFilter filter = (ArtFilter) style;

				if (filter.isPremium() && !DesktopApp.licenseManager.isLicenseActive()) {
                    return null;
				}

				LOGGER.debug("using ARTFILTER... checking if available!");

				if (!filter.updated()) {
					downloading = true;
					// The download thread reads this field rather than a captured value, so it
					// sees the view assigned below when showProgress is set and null otherwise.
					progressView = null;
					LOGGER.debug("Style not available... downloading!");
					Runnable runnable = () -> {
						new Thread(() -> {
							filter.downloadBlocking(progressView);

							if (filter.downloadExceptionhappened() && showProgress) {
								Platform.runLater(() -> new AlertDialog(Messages.get("render_could_not_download_title"),
										ComponentFactory.createLabel(Messages.get("render_faststyle_not_downloaded")),
										ComponentFactory.createLabel("Error: " + filter.getDownloadException().getMessage())));
								progressView.close();
							}

							LOGGER.debug("waiting for download to finish...");

							// wait until the renderer has loaded the style's session
							while (!filter.downloadExceptionhappened() && !DesktopApp.renderer.isSessionLoaded(filter.getSessionName())) {
								DesktopUtils.sleep(20);
							}

							LOGGER.debug("succesfully downloaded style!");

							if (showProgress) {
                                progressView.close();
                            }
						}).start();
					};

					// With showProgress the runnable is handed to the ProgressView as its action
					// and the renderer is reset first; otherwise the download thread is started
					// directly.
					if (showProgress) {
						DesktopApp.renderer.reset();
						progressView = new ProgressView(DesktopApp.mainWindow.getStage(), Messages.get("render_downloading_style"), false, runnable, () -> {});
						// The stop button is disabled, so the dialog offers no way to cancel the
						// download.
						progressView.getStop().setDisable(true);
                        progressView.show();
					} else {
						runnable.run();
					}
					downloading = false;
				}

				if (filter.downloadExceptionhappened())  {
					return null;
				}

				return filter;
			default:
				// The boolean from downloadModel is not used here.
				downloadModel(DesktopApp.settings.chosenRenderer, showProgress);
				return style;
		}
	}

	/**
	 * Returns false only when the local model exists and the server copy is not newer. Any other
	 * outcome returns true, including renderers without a model, a malformed URL and a download
	 * that is still running behind the progress dialog.
	 */
	public boolean downloadModel(RenderType renderType, boolean showProgress) {
		downloadFailed = false;

		try {
			switch (renderType) {
				case abstractAI:
					modelFile = new File(DesktopApp.ASSETS_DIR + "/render_abstract.model");
					modelUrl = new URL(ABSTRACT_MODEL_URL);
					break;
				case vincentAI:
					modelFile = new File(DesktopApp.ASSETS_DIR + "/render_vincent.model");
					modelUrl = new URL(VINCENT_MODEL_URL);
					break;
				case artisticAI:
					modelFile = new File(DesktopApp.ASSETS_DIR + "/render_artistic.model");
					modelUrl = new URL(ARTISTIC_MODEL_URL);
					break;
				case superResolutionAI:
					modelFile = new File(DesktopApp.ASSETS_DIR + "/render_4x.model");
					modelUrl = new URL(SUPER_RESOLUTION_MODEL_URL);
					break;
                case segmentationAI:
                    modelFile = new File(DesktopApp.ASSETS_DIR + "/render_segmentation.model");
                    modelUrl = new URL(SEGMENTATION_MODEL_URL);
                    break;
				default:
					return true;
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return true;
		}

		// only download again if the server has a newer model
		if (modelFile.exists())  {
			// A server time later than the file's modification time deletes the file so it is
			// fetched again; an equal or earlier time keeps it.
			Date serverDate = new Date(HttpUtil.getLastModified(modelUrl));
			Date localDate = new Date(modelFile.lastModified());

			if (serverDate.after(localDate)) {
				modelFile.delete();
			} else {
				return false;
			}
		}

		// Set only when a download really starts, because the runnable is what clears it again.
		downloading = true;
		Runnable runnable = () -> {
			try {
				// The data goes to a file named like the model plus .tmp and is renamed to the
				// model's name only after the stream has been read to the end, so an interrupted
				// download never takes that name.
				File tmpFile = new File(modelFile.getPath() + ".tmp");
				long remoteFileSize = HttpUtil.getContentLength(modelUrl);
				float bytesRead = 0f;
				float stepsClosed = 0f;

				if (showProgress) {
                    progressView.setNumTicks(100);
                }

				try(BufferedInputStream in = new BufferedInputStream(modelUrl.openStream()))  {
					FileOutputStream fout = new FileOutputStream(tmpFile);
					try(final BufferedOutputStream bout = new BufferedOutputStream(fout, 1024)) {
						byte data[] = new byte[1024];
						int count;

						while ((count = in.read(data, 0, 1024)) >= 0) {
							bytesRead += count;
							bout.write(data, 0, count);

							if (showProgress) {
								// The view gets one tick per whole percent. For example, with
								// 2,000,000 bytes expected and 50,000 read, perc is 2.5 and the
								// loop advances stepsClosed from 0 to 3, ticking three times.
								float perc = bytesRead * 100 / remoteFileSize;

								while (stepsClosed < perc) {
									stepsClosed++;
									progressView.tick();
								}
							}
						}
					}
				}

				tmpFile.renameTo(modelFile);
			} catch (IOException ex) {
				ex.printStackTrace();
				downloadFailed = true;
				downloadException = ex;
			}

			// With progress shown the alert is built on the JavaFX thread through
			// Platform.runLater; without it the exception is only printed.
			if (downloadFailed) {
				if (showProgress) {
					Platform.runLater(() -> {
						new AlertDialog(Messages.get("title_ERROR_could_not_download"),
								ComponentFactory.createLabel(Messages.get("ERROR_faststyle_not_downloaded")),
								ComponentFactory.createLabel("Error: " + downloadException.getMessage()));
					});
				} else {
					downloadException.printStackTrace();
				}
			}

			// wait until the renderer has loaded the model's session
			while (!downloadFailed && !DesktopApp.renderer.isSessionLoaded(modelFile.getName().substring(0, modelFile.getName().lastIndexOf(".model"))))  {
				DesktopUtils.sleep(20);
			}

			if (progressView != null) {
				progressView.close();
			}

			downloading = false;
		};

		if (showProgress) {
			// Here the view's action starts the runnable on a new thread; without progress it runs
			// on the caller's thread, which blocks until the renderer loads the session or the
			// download fails.
			progressView = new ProgressView(DesktopApp.mainWindow.getStage(), Messages.get("render_downloading_style"), false, () -> {new Thread(runnable).start();}, () -> {
			});
			progressView.getStop().setDisable(true);
			progressView.show();
		} else {
			runnable.run();
		}

		return true;
	}

	public void saveCaches() {
		artFilterCache.saveAsync();
		imageStyleCache.saveAsync();
	}

	public void removeStyle(Style style) {
		// Art filters are left alone. Any other style is cast to ImageStyle, so it must be one.
		if (style.getType() == ArtFilter.TYPE) {
			return;
		}

		// The image file is the cache key, so removing by file drops that style.
		imageStyleCache.remove(((ImageStyle)style).getFile());
		imageStyleCache.saveAsync();
		DesktopApp.mainWindow.refreshStyleList();
	}

	public void importCustomStyle() {
		File selected = DesktopApp.mainWindow.openCustomFile();

		// A null selection adds nothing, yet the cache is still saved and the style list
		// refreshed.
		if (selected != null) {
            imageStyleCache.put(selected, new ImageStyle(selected));
        }

		imageStyleCache.saveAsync();
		DesktopApp.mainWindow.refreshStyleList();
	}

	/**
	 * Throws only when the request itself fails; a null data member does nothing, and JSON,
	 * download or write errors after that are printed, not thrown.
	 */
	public void downloadRandomStyle() throws IOException {
		String[] responses = HttpUtil.fetch(RANDOM_STYLE_URL);

		if (responses == null) {
			throw new IOException("Could not fetch " + RANDOM_STYLE_URL);
		}

		JSONObject response = new JSONObject(responses[0]);

		if (!response.isNull("data")) {
			try {
				JSONObject jsonObject = response.getJSONObject("data");
				String uuid = jsonObject.getString("uuid");
				String preview = jsonObject.getString("preview");

				// The uuid comes from the server response and forms the file name, so the path is
				// checked to lie inside the cache directory before anything is written.
				File imageFile = new File(DesktopApp.CACHE_DIR + "/" + uuid + ".png");
				ensureInsideDirectory(new File(DesktopApp.CACHE_DIR), imageFile);
				ImageIO.write(ImageIO.read(new URL(preview)), "png", imageFile);
                imageStyleCache.put(imageFile, new ImageStyle(imageFile));
				imageStyleCache.saveAsync();
				DesktopApp.mainWindow.refreshStyleList();
			} catch (IOException|JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isSaving() {
		// True while either cache is still being written.
		return imageStyleCache.isSaving() || artFilterCache.isSaving();
	}

	/**
	 * Compares canonical paths, so dot-dot segments and symbolic links are resolved first.
	 * Path.startsWith matches whole name elements, so a sibling such as cache2 does not pass for
	 * cache, and the directory itself is rejected too. For example, a uuid of ../x gives a file
	 * beside the cache directory and throws.
	 */
	private static void ensureInsideDirectory(File directory, File file) throws IOException {
		File base = directory.getCanonicalFile();
		File target = file.getCanonicalFile();

		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid style file name: " + file.getName());
		}
	}

	public boolean isDownloading() {
	    return downloading;
    }

	/**
	 * Loads the thumbnails of all styles on a background thread, then redraws the style list.
	 */
	public void loadPreviews() {
		new Thread(() -> {
			// fetchArtFilters may block here until the list loaded by the constructor's thread is
			// ready; the list redraw is then queued on the JavaFX thread.
			for (ArtFilter filter : fetchArtFilters()) {
				filter.getPreview();
			}
			for (ImageStyle style : getImageStyles()) {
				style.getPreview();
			}
			Platform.runLater(() -> DesktopApp.mainWindow.onStylesReset());
		}).start();
	}
}
