package com.callabex;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the data API: a response whose status is not 2xx.
 */
public class APIException extends IOException {

  public APIException(String message) {
    super(message);
  }

  public APIException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Build the exception from a failed response. The server sends {@code {"error":"<message>"}};
   * any other body is used as it is.
   *
   * @param response the response that failed
   * @return an exception naming the status and the server's message
   */
  public static APIException fromHttpResponse(HttpResponse response) {
    int status = response.getStatusLine().getStatusCode();
    String message = response.getStatusLine().getReasonPhrase();
    HttpEntity entity = response.getEntity();

    if (entity != null) {
      try {
        String body = EntityUtils.toString(entity, "UTF-8");
        try {
          message = new JSONObject(body).getString("error");
        } catch (JSONException e) {
          if (!body.isEmpty()) {
            message = body;
          }
        }
      } catch (IOException e) {
        // keep the reason phrase
      }
    }

    return new APIException("HTTP " + status + ": " + message);
  }
}
