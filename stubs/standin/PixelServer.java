/*
 * Stand-in for the usage-pixel server (px.tracking.example): answers every request with a 1x1 GIF
 * and keeps, in order, every request it got, whose event section names (n=) it hands out.
 * Not the app's code.
 */
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class PixelServer {
  private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
  private static final List<String> REQUESTS = new ArrayList<>();

  /** The query of each request received so far, in order. */
  public static synchronized List<String> requests() {
    return new ArrayList<>(REQUESTS);
  }

  /** The section names received so far, in order. */
  public static synchronized List<String> events() {
    List<String> events = new ArrayList<>();
    for (String request : REQUESTS) {
      for (String part : request.split("[?&]")) {
        if (part.startsWith("n=")) {
          events.add(part.substring(2));
        }
      }
    }
    return events;
  }

  public static synchronized void clear() {
    REQUESTS.clear();
  }

  static synchronized Network.Answer answer(String rawQuery) {
    REQUESTS.add(rawQuery);
    return new Network.Answer(200, GIF);
  }
}
