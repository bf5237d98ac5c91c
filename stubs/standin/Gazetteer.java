/*
 * Stand-in gazetteer for the geocoding and weather stand-ins: a handful of places with German
 * names. Not the app's code.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Gazetteer {
  public static final class Place {
    public final String name, district, region, country, zip, timeZone;
    public final double lat, lng;

    Place(String name, String district, String region, String country, double lat, double lng, String zip, String timeZone) {
      this.name = name;
      this.district = district;
      this.region = region;
      this.country = country;
      this.lat = lat;
      this.lng = lng;
      this.zip = zip;
      this.timeZone = timeZone;
    }
  }

  static final List<Place> PLACES = Arrays.asList(
      new Place("Karlsruhe", "Karlsruhe", "Baden-Württemberg", "Deutschland", 49.0069, 8.4037, "76131", "Europe/Berlin"),
      new Place("Berlin", "Berlin", "Berlin", "Deutschland", 52.5200, 13.4050, "10115", "Europe/Berlin"),
      new Place("Hamburg", "Hamburg", "Hamburg", "Deutschland", 53.5511, 9.9937, "20095", "Europe/Berlin"),
      new Place("München", "Oberbayern", "Bayern", "Deutschland", 48.1351, 11.5820, "80331", "Europe/Berlin"),
      new Place("Neustadt an der Weinstraße", "Neustadt an der Weinstraße", "Rheinland-Pfalz", "Deutschland", 49.3501, 8.1389, "67433", "Europe/Berlin"),
      new Place("Neustadt in Holstein", "Ostholstein", "Schleswig-Holstein", "Deutschland", 54.1072, 10.8158, "23730", "Europe/Berlin"),
      new Place("New York", "New York County", "New York", "Vereinigte Staaten", 40.7128, -74.0060, "10001", "America/New_York"));

  /** Every place whose name starts with the query's part before its first comma, ignoring case. */
  static List<Place> byName(String query) {
    // A real geocoder also weighs the region and country after the comma; here only a name prefix
    // counts, so "Neustadt" gives both Neustadt entries and an empty prefix gives none.
    String prefix = query.split(",")[0].trim().toLowerCase(Locale.GERMAN);
    List<Place> found = new ArrayList<>();
    for (Place place : PLACES) {
      if (!prefix.isEmpty() && place.name.toLowerCase(Locale.GERMAN).startsWith(prefix)) {
        found.add(place);
      }
    }
    return found;
  }

  static Place nearest(double lat, double lng) {
    Place best = null;
    for (Place place : PLACES) {
      if (best == null || distance(place, lat, lng) < distance(best, lat, lng)) {
        best = place;
      }
    }
    return best;
  }

  static Place byZip(String zip) {
    for (Place place : PLACES) {
      if (place.zip.equals(zip)) {
        return place;
      }
    }
    return null;
  }

  private static double distance(Place place, double lat, double lng) {
    double dLng = (place.lng - lng) * Math.cos(Math.toRadians(lat));
    return Math.hypot(place.lat - lat, dLng);
  }
}
