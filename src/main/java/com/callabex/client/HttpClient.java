package com.callabex.client;

import com.callabex.APIException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * A small wrapper around Apache HttpClient for the data API. Every response body is read into
 * memory before it is returned, so the connection goes back to the pool at once.
 */
public class HttpClient implements Closeable {

  private final String apiBase;
  private final CloseableHttpClient client;

  /**
   * @param apiBase base address of the API, without a trailing slash
   */
  public HttpClient(String apiBase) {
    this.apiBase = apiBase;
    // system properties: the JVM's trust store and the http.agent user agent apply
    this.client = HttpClients.createSystem();
  }

  public String getApiBase() {
    return apiBase;
  }

  public HttpResponse head(String url) throws APIException {
    return execute(new HttpHead(url));
  }

  public HttpResponse get(String url) throws APIException {
    return execute(new HttpGet(url));
  }

  public HttpResponse put(String url, HttpEntity entity) throws APIException {
    HttpPut request = new HttpPut(url);
    request.setEntity(entity);
    return execute(request);
  }

  public HttpResponse delete(String url) throws APIException {
    return execute(new HttpDelete(url));
  }

  /**
   * Download {@code url} into {@code dest}.
   *
   * @throws APIException if the request fails or the status is not 2xx
   */
  public void getFile(String url, File dest) throws APIException {
    HttpResponse response = get(url);
    HttpClientHelpers.throwIfNotOk(response);
    try (OutputStream out = new FileOutputStream(dest)) {
      response.getEntity().writeTo(out);
    } catch (IOException e) {
      throw new APIException("could not write " + dest + ": " + e.getMessage(), e);
    }
  }

  private HttpResponse execute(HttpUriRequest request) throws APIException {
    try (CloseableHttpResponse response = client.execute(request)) {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        response.setEntity(new BufferedHttpEntity(entity));
      }
      return response;
    } catch (IOException e) {
      throw new APIException(request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage(), e);
    }
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
