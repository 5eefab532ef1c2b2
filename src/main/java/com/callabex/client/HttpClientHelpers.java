package com.callabex.client;

import com.callabex.APIException;

import org.apache.http.HttpResponse;

/**
 * Status checks shared by the data API classes.
 */
public final class HttpClientHelpers {

  private HttpClientHelpers() {
  }

  /**
   * Throw unless the response has a 2xx status.
   *
   * @param response the response to check
   * @throws APIException built from the response when its status is not 2xx
   */
  public static void throwIfNotOk(HttpResponse response) throws APIException {
    int status = response.getStatusLine().getStatusCode();
    if (status < 200 || status >= 300) {
      throw APIException.fromHttpResponse(response);
    }
  }
}
