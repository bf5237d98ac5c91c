/*
 * Stand-in for Google's geocoding web service (/maps/api/geocode/json), answering from the
 * Gazetteer: address=Q finds every place whose name starts with Q's part before its first comma,
 * latlng=LAT,LNG the nearest place. Not the app's code.
 */
package standin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GoogleGeocoding {

  static Network.Answer answer(String path, Map<String, String> query) {
    if (!"/maps/api/geocode/json".equals(path)) {
      return new Network.Answer(404, "");
    }
    List<Gazetteer.Place> places;
    if (query.containsKey("address")) {
      places = Gazetteer.byName(query.get("address"));
    } else {
      String[] latLng = query.getOrDefault("latlng", "").split(",");
      // Any latlng, however far from every listed place, gets exactly one result here, and a
      // request with neither parameter gets ZERO_RESULTS, where the public service answers
      // INVALID_REQUEST.
      places = latLng.length != 2 ? Collections.<Gazetteer.Place>emptyList()
          : Collections.singletonList(Gazetteer.nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
    }
    try {
      JSONArray results = new JSONArray();
      for (Gazetteer.Place place : places) {
        JSONArray components = new JSONArray()
            .put(component(place.name, "locality"))
            .put(component(place.district, "administrative_area_level_2"))
            .put(component(place.region, "administrative_area_level_1"))
            .put(component(place.country, "country"));
        JSONObject location = new JSONObject().put("lat", place.lat).put("lng", place.lng);
        results.put(new JSONObject().put("address_components", components)
            .put("geometry", new JSONObject().put("location", location)));
      }
      return new Network.Answer(200, new JSONObject().put("results", results)
          .put("status", places.isEmpty() ? "ZERO_RESULTS" : "OK").toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject component(String name, String type) throws JSONException {
    return new JSONObject().put("long_name", name).put("short_name", name)
        .put("types", new JSONArray().put(type).put("political"));
  }
}
