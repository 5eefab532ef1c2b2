package com.algorithmia.data;

import com.algorithmia.APIException;
import com.algorithmia.client.HttpClient;
import com.algorithmia.client.HttpClientHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

/**
 * A {@code DataFile} is a Data API backed implementation of a file/blob.
 */
public class DataFile extends DataObject {

  /**
   * Create a {@code DataFile} object.
   *
   * @param client wrapped HTTP client
   * @param dataUri Algorithmia data url
   */
  public DataFile(HttpClient client, String dataUri) {
    super(client, dataUri, DataObjectType.FILE);
  }

  @Override
  public boolean exists() throws APIException {
    // A HEAD request is enough here. 200 means the object exists and 404 means it does not. Any
    // other status throws instead of returning false.
    HttpResponse response = client.head(this.getUrl());
    int status = response.getStatusLine().getStatusCode();

    if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NOT_FOUND) {
      throw APIException.fromHttpResponse(response);
    }

    return HttpStatus.SC_OK == status;
  }

  /**
   * Download the data object into a new temporary file.
   *
   * @return the temporary file holding the data
   * @throws APIException summary of an error encountered server-side
   * @throws IOException if the temporary file cannot be created or written
   */
  public File getFile() throws APIException, IOException {
    String fn = this.getName();
    String prefix, suffix;


    // idx <= 0 treats a name with no dot, or only a leading dot, as having no suffix. "photo.jpg"
    // gives "photo" and ".jpg". ".env" gives ".env" and "".
    int idx = fn.lastIndexOf('.');
    if (idx <= 0) {
      prefix = fn;
      suffix = "";
    } else {
      prefix = fn.substring(0, idx);
      suffix = fn.substring(idx);
    }

    // File.createTempFile rejects prefixes shorter than 3 characters. Too short or too long a
    // prefix is replaced, so "ab.png" becomes prefix "algodata" with suffix ".png".
    if (prefix.length() < 3 || prefix.length() > 127) {
      prefix = "algodata";
    }

    // This method never deletes the temporary file. The caller owns it.
    File tempFile = File.createTempFile(prefix, suffix);
    client.getFile(this.getUrl(), tempFile);
    return tempFile;
  }

  /**
   * Get the {@code DataFile}'s raw InputStream.
   *
   * @return raw InputStream
   * @throws APIException summary of an error encountered server-side
   * @throws IOException if there is an error reading the response
   */
  public InputStream getInputStream() throws APIException, IOException {
    // The returned stream is the live response body. Non-OK responses throw before any content is
    // handed out.
    HttpResponse resp = client.get(this.getUrl());
    HttpClientHelpers.throwIfNotOk(resp);
    return resp.getEntity().getContent();
  }

  /**
   * Read the entire object into a String interpreted as 'UTF-8' encoding.
   *
   * @return string from the data object
   * @throws IOException if there is an error reading from the connection
   */
  public String getString() throws IOException {
    return IOUtils.toString(this.getInputStream(), Charset.forName("UTF-8"));
  }

  /**
   * Read the entire object into a String using the provided encoding.
   *
   * @param encoding the encoding data object uses
   * @return string from the data object
   * @throws IOException if there is an error reading from the connection
   */
  public String getString(Charset encoding) throws IOException {
    InputStream datastream = this.getInputStream();
    String rv = IOUtils.toString(datastream, encoding);
    return rv;
  }

  /**
   * Read raw data object bytes from the Data API.
   *
   * @return a byte array of the data object
   * @throws IOException if there is an error reading from the connection
   */
  public byte[] getBytes() throws IOException {
    InputStream datastream = this.getInputStream();
    byte[] bytes = IOUtils.toByteArray(datastream);
    return bytes;
  }

  /**
   * Upload the String representation of a file to the Data API using the 'UTF-8' encoding.
   *
   * @param content The file to be uploaded to the Data API
   * @throws APIException summary of an error encountered server-side
   */
  public void put(String content) throws APIException {
    // The charset is given here by name. The overload below takes a Charset object.
    HttpResponse resp = client.put(this.getUrl(), new StringEntity(content, "UTF-8"));
    HttpClientHelpers.throwIfNotOk(resp);
  }

  /**
   * Upload the String representation of a file to the Data API.
   *
   * @param content The file to be uploaded to the Data API
   * @param encoding The encoding that the data object uses
   * @throws APIException summary of an error encountered server-side
   */
  public void put(String content, Charset encoding) throws APIException {
    HttpResponse resp = client.put(this.getUrl(), new StringEntity(content, encoding));
    HttpClientHelpers.throwIfNotOk(resp);
  }

  /**
   * Upload the provided binary file to the Data API.
   *
   * @param content The file to be uploaded to the Data API
   * @throws APIException summary of an error encountered server-side
   */
  public void put(byte[] content) throws APIException {
    HttpResponse resp = client.put(this.getUrl(), new ByteArrayEntity(content, ContentType.APPLICATION_OCTET_STREAM));
    HttpClientHelpers.throwIfNotOk(resp);
  }

  /**
   * Upload stream to the Data API.
   *
   * @param content The file to be uploaded to the Data API
   * @throws APIException summary of an error encountered server-side
   */
  public void put(InputStream content) throws APIException {
    // A length of -1 marks the content length as unknown, so the stream is sent without a
    // precomputed Content-Length.
    HttpResponse resp = client.put(this.getUrl(), new InputStreamEntity(content, -1, ContentType.APPLICATION_OCTET_STREAM));
    HttpClientHelpers.throwIfNotOk(resp);
  }

  /**
   * Upload a {@code File} to the Data API.
   *
   * @param file A file that will be uploaded to the Data API
   * @throws APIException summary of an error encountered server-side
   */
  public void put(java.io.File file) throws APIException, FileNotFoundException {
    // The file is opened before any request is made. A missing file throws FileNotFoundException
    // and sends nothing.
    this.put(new FileInputStream(file));
  }

  /**
   * Delete the Data API object that this DataFile represents.
   *
   * @throws APIException summary of an error encountered server-side
   */
  public void delete() throws APIException {
    // Succeeds only on an OK status. Any other response throws APIException.
    HttpClientHelpers.throwIfNotOk(client.delete(this.getUrl()));
  }
}
