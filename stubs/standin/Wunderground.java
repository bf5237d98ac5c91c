/*
 * Stand-in for the Wunderground API (api.wunderground.com): geolookup, conditions, forecast10day
 * and hourly for the places of the Gazetteer. Every value is computed from the place and the time
 * asked: temperatures from latitude, season and hour, icons among Wunderground's icon names picked
 * per place and day, with German condition words. An empty key gets the keynotfound error.
 * Not the app's code.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Wunderground {
  private static final String[] MILD = {"clear", "sunny", "mostlysunny", "partlycloudy", "partlysunny", "mostlycloudy",
      "cloudy", "hazy", "fog", "chancerain", "rain", "chancetstorms", "tstorms", "sleet"};
  private static final String[] FROSTY = {"clear", "sunny", "partlycloudy", "mostlycloudy", "cloudy", "fog",
      "chanceflurries", "flurries", "chancesnow", "snow", "chancesleet"};
  private static final Map<String, String> WORDS = new HashMap<>();

  static {
    String[] words = {"clear", "Klar", "sunny", "Sonnig", "mostlysunny", "Überwiegend sonnig", "partlycloudy",
        "Teilweise bewölkt", "partlysunny", "Teilweise sonnig", "mostlycloudy", "Überwiegend bewölkt", "cloudy",
        "Bedeckt", "hazy", "Dunst", "fog", "Nebel", "chancerain", "Regen möglich", "rain", "Regen", "chancetstorms",
        "Gewitter möglich", "tstorms", "Gewitter", "sleet", "Schneeregen", "chancesleet", "Schneeregen möglich",
        "chanceflurries", "Schneeschauer möglich", "flurries", "Schneeschauer", "chancesnow", "Schnee möglich",
        "snow", "Schnee"};
    for (int i = 0; i < words.length; i += 2) {
      WORDS.put(words[i], words[i + 1]);
    }
  }

  static Network.Answer answer(String path) {
    try {
      if (!path.startsWith("/api/") || !path.endsWith(".json")) {
        return new Network.Answer(404, "");
      }
      String rest = path.substring("/api/".length(), path.length() - ".json".length());
      String key = rest.substring(0, Math.max(rest.indexOf('/'), 0));
      // Any non-empty key is accepted, while the public API also answers keynotfound for keys it
      // does not know.
      if (key.isEmpty()) {
        JSONObject error = new JSONObject().put("type", "keynotfound").put("description", "this key does not exist");
        return json(new JSONObject().put("response", new JSONObject().put("error", error)));
      }
      rest = rest.substring(key.length() + 1);
      if (rest.startsWith("geolookup/q/")) {
        String[] latLng = rest.substring("geolookup/q/".length()).split(",");
        // geolookup always names the nearest listed place, however far away the coordinates are.
        Gazetteer.Place place = Gazetteer.nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        return json(new JSONObject().put("location", new JSONObject().put("city", place.name)
            .put("tz_long", place.timeZone).put("l", "/q/zmw:" + place.zip + ".1.99999")));
      }
      int q = rest.indexOf("/q/zmw:");
      Gazetteer.Place place = q < 0 ? null : Gazetteer.byZip(rest.substring(q + "/q/zmw:".length()).split("\\.")[0]);
      // Only a lang:DL/ segment is removed; any other lang setting, or several features joined in
      // one path as the public API allowed, is not recognised and gets 404.
      String feature = q < 0 ? "" : rest.substring(0, q).replace("lang:DL/", "");
      // Only zmw: queries for listed postal codes are served; city names or coordinates outside
      // geolookup get 404.
      if (place == null) {
        return new Network.Answer(404, "");
      }
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone(place.timeZone));
      switch (feature) {
        case "conditions": return json(new JSONObject().put("current_observation", conditions(place, now)));
        case "forecast10day": return json(new JSONObject().put("forecast",
            new JSONObject().put("simpleforecast", new JSONObject().put("forecastday", days(place, now)))));
        case "hourly": return json(new JSONObject().put("hourly_forecast", hours(place, now)));
        default: return new Network.Answer(404, "");
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject conditions(Gazetteer.Place place, Calendar now) throws JSONException {
    double celsius = Math.round(temperature(place, now) * 10) / 10.0;
    String icon = icon(place, now, true);
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    rfc822.setTimeZone(now.getTimeZone());
    return new JSONObject()
        .put("display_location", new JSONObject().put("city", place.name).put("country", place.country).put("zip", place.zip))
        .put("observation_location", new JSONObject().put("city", place.name)
            .put("latitude", String.valueOf(place.lat)).put("longitude", String.valueOf(place.lng)))
        .put("temp_c", celsius).put("temp_f", Math.round(fahrenheit(celsius) * 10) / 10.0)
        .put("relative_humidity", (60 + Math.floorMod(seed(place, now, true), 35)) + "%")
        .put("weather", WORDS.get(icon)).put("icon", icon).put("icon_url", iconUrl(icon))
        .put("local_tz_long", place.timeZone).put("local_time_rfc822", rfc822.format(now.getTime()));
  }

  private static JSONArray days(Gazetteer.Place place, Calendar now) throws JSONException {
    JSONArray days = new JSONArray();
    Calendar day = (Calendar) now.clone();
    // The date object here carries only day and weekday_short, while the public API's date also
    // had month, year and more.
    for (int i = 0; i < 10; i++, day.add(Calendar.DATE, 1)) {
      day.set(Calendar.HOUR_OF_DAY, 15);
      long high = Math.round(temperature(place, day));
      day.set(Calendar.HOUR_OF_DAY, 5);
      long low = Math.round(temperature(place, day));
      String icon = icon(place, day, false);
      days.put(new JSONObject()
          .put("date", new JSONObject().put("day", day.get(Calendar.DATE)).put("weekday_short", weekday(day)))
          .put("high", degrees("celsius", high, "fahrenheit")).put("low", degrees("celsius", low, "fahrenheit"))
          .put("pop", pop(icon)).put("icon", icon).put("icon_url", iconUrl(icon)));
    }
    return days;
  }

  private static JSONArray hours(Gazetteer.Place place, Calendar now) throws JSONException {
    JSONArray hours = new JSONArray();
    Calendar hour = (Calendar) now.clone();
    hour.set(Calendar.MINUTE, 0);
    hour.set(Calendar.SECOND, 0);
    for (int i = 0; i < 36; i++) {
      hour.add(Calendar.HOUR_OF_DAY, 1);
      String icon = icon(place, hour, true);
      hours.put(new JSONObject()
          .put("FCTTIME", new JSONObject().put("hour", String.valueOf(hour.get(Calendar.HOUR_OF_DAY)))
              .put("mday", String.valueOf(hour.get(Calendar.DATE))).put("weekday_name_abbrev", weekday(hour)))
          .put("temp", degrees("metric", Math.round(temperature(place, hour)), "english"))
          .put("pop", String.valueOf(pop(icon))).put("icon", icon).put("icon_url", iconUrl(icon)));
    }
    return hours;
  }

  /** Colder towards the poles, in winter and at night; warmest at 15:00 in high summer. */
  private static double temperature(Gazetteer.Place place, Calendar at) {
    double season = Math.cos(2 * Math.PI * (at.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * Math.signum(place.lat);
    double daytime = Math.cos(2 * Math.PI * (at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) / 60.0 - 15) / 24.0);
    return 30 - 0.45 * Math.abs(place.lat) + 10 * season + 4 * daytime;
  }

  private static String icon(Gazetteer.Place place, Calendar at, boolean byHour) {
    String[] icons = temperature(place, at) < 1 ? FROSTY : MILD;
    return icons[Math.floorMod(seed(place, at, byHour), icons.length)];
  }

  /** The same place gets the same weather for a day, or for a six-hour span of it. */
  private static int seed(Gazetteer.Place place, Calendar at, boolean byHour) {
    return (place.zip + at.get(Calendar.YEAR) + "/" + at.get(Calendar.DAY_OF_YEAR)
        + (byHour ? "/" + at.get(Calendar.HOUR_OF_DAY) / 6 : "")).hashCode();
  }

  private static int pop(String icon) {
    return icon.startsWith("chance") ? 40 : icon.matches("rain|tstorms|snow|sleet|flurries") ? 80 : 10;
  }

  private static JSONObject degrees(String metricKey, long celsius, String englishKey) throws JSONException {
    return new JSONObject().put(metricKey, String.valueOf(celsius)).put(englishKey, String.valueOf(Math.round(fahrenheit(celsius))));
  }

  private static double fahrenheit(double celsius) {
    return celsius * 9 / 5 + 32;
  }

  private static String weekday(Calendar at) {
    SimpleDateFormat format = new SimpleDateFormat("EE", Locale.GERMAN);
    format.setTimeZone(at.getTimeZone());
    return format.format(at.getTime()).replace(".", "");
  }

  private static String iconUrl(String icon) {
    return "http://icons.wxug.com/i/c/k/" + icon + ".gif";
  }

  private static Network.Answer json(JSONObject body) {
    return new Network.Answer(200, body.toString());
  }
}
