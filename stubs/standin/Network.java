/*
 * Stand-in for the network, loaded through robolectric.properties: every request of an Apache
 * HttpClient goes to the stand-in for its host (GoogleGeocoding, Wunderground, PixelServer).
 * Any other host fails as on a machine without network. Nothing leaves the machine.
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AbstractHttpClient.class)
public class Network {

  /** What a stand-in server answers. */
  static final class Answer {
    final int status;
    final byte[] body;

    Answer(int status, byte[] body) {
      this.status = status;
      this.body = body;
    }

    Answer(int status, String body) {
      this(status, body.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Implementation
  public HttpResponse execute(HttpUriRequest request) throws IOException {
    URI uri = request.getURI();
    String host = uri.getHost();
    Answer answer;
    if ("maps.google.com".equals(host) || "maps.googleapis.com".equals(host)) {
      answer = GoogleGeocoding.answer(uri.getPath(), query(uri.getRawQuery()));
    } else if ("api.wunderground.com".equals(host)) {
      answer = Wunderground.answer(uri.getRawPath());
    } else if ("px.tracking.example".equals(host)) {
      answer = PixelServer.answer(uri.getRawQuery());
    } else {
      throw new UnknownHostException(host);
    }
    // Every status other than 200 gets the reason phrase Not Found, and the response carries no
    // headers such as Content-Type, unlike a real server's reply.
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, answer.status, answer.status == 200 ? "OK" : "Not Found");
    response.setEntity(new ByteArrayEntity(answer.body));
    return response;
  }

  private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
    Map<String, String> parameters = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    return parameters;
  }
}
