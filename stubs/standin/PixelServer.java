/*
 * Stand-in for the usage-pixel server (px.tracking.example): answers every request with a 1x1 GIF
 * and keeps, in order, the event section names (n=) of every request it got. Not the app's code.
 */
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class PixelServer {
  private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
  private static final List<String> EVENTS = new ArrayList<>();

  /** The section names received so far, in order. */
  public static synchronized List<String> events() {
    return new ArrayList<>(EVENTS);
  }

  public static synchronized void clear() {
    EVENTS.clear();
  }

  static synchronized Network.Answer answer(String rawQuery) {
    for (String part : rawQuery.split("[?&]")) {
      if (part.startsWith("n=")) {
        EVENTS.add(part.substring(2));
      }
    }
    return new Network.Answer(200, GIF);
  }
}
