package com.callabex.data;

import com.callabex.APIException;
import com.callabex.client.HttpClient;

/**
 * An object in the data API, named by a data URI such as {@code data://.my/desktop/photo.png}.
 */
public abstract class DataObject {

  private static final String SCHEME = "data://";

  protected HttpClient client;
  protected final DataObjectType type;
  private final String path;

  /**
   * @param client wrapped HTTP client
   * @param dataUri data URI of the object ({@code data://} followed by its path)
   * @param type kind of the object
   */
  public DataObject(HttpClient client, String dataUri, DataObjectType type) {
    this.client = client;
    this.type = type;
    this.path = dataUri.startsWith(SCHEME) ? dataUri.substring(SCHEME.length()) : dataUri;
  }

  /**
   * @return the API address of the object: the API base, "/data/", then the path of the data URI
   */
  public String getUrl() {
    return client.getApiBase() + "/data/" + path;
  }

  /**
   * @return the last segment of the path
   */
  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public abstract boolean exists() throws APIException;
}
