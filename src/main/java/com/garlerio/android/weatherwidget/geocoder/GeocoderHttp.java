/*
 * Geocodes a place name or a latitude/longitude pair over plain HTTP and turns each entry of the
 * JSON reply's results array into an Address. Both public lookups take the same path: a
 * getLocationInfo overload builds the query URL, getJSONFromUrl downloads and parses the body,
 * getAddresses walks the results and parseAddress fills one Address per entry. No state is shared
 * between calls, and each request opens its own HTTP client and shuts it down. Failures at any
 * step are logged and swallowed, so callers get an empty or partly filled list instead of an
 * exception.
 */
package com.garlerio.android.weatherwidget.geocoder;

import android.location.Address;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderHttp {

    //TODO move strings to resources
    private static final String LOGTAG = "GeocoderHttp";

    /**
     * Reverse lookups and name lookups go to separate base endpoints, and both request the JSON
     * form.
     */
    private static final String GEOCODER_BASE_URL_GET_FROM_LOCATION = "http://maps.googleapis.com/maps/api/geocode/json";
    private static final String GEOCODER_BASE_URL_GET_FROM_LOCATION_NAME = "http://maps.google.com/maps/api/geocode/json";

    /**
     * Fixed query values: reverse lookups send only sensor, while name lookups also pin region and
     * language to de.
     */
    private static final String SENSOR = "false";
    private static final String REGION = "de";
    private static final String LANGUAGE = "de";


    public GeocoderHttp() {
    }

    /**
     * Returns every result the service reports, with no limit; a failed request yields an empty
     * list, never null.
     */
    public List<Address> getFromLocationName(String locationName) {
        List<Address> addresses = new ArrayList<Address>();

        JSONObject locationObject = getLocationInfo(locationName);

        addresses.addAll(getAddresses(locationObject));

        return addresses;
    }

    /**
     * Same flow as the name lookup, but the reply is not restricted by region or language because
     * only latlng and sensor are sent.
     */
    public List<Address> getFromLocation(double latitude, double longitude) {
        List<Address> addresses = new ArrayList<Address>();

        JSONObject locationObject = getLocationInfo(latitude, longitude);

        addresses.addAll(getAddresses(locationObject));

        return addresses;
    }

    private JSONObject getLocationInfo(double latitude, double longitude) {

        Log.d(LOGTAG, ">> getLocationInfo " + latitude+" "+longitude);

        // Coordinates use Java's default double formatting, e.g. 52.5 and 13.4 give
        // latlng=52.5,13.4.
        String url = GEOCODER_BASE_URL_GET_FROM_LOCATION +
                "?latlng=" + latitude + "," + longitude +
                "&sensor=" + SENSOR;

        return getJSONFromUrl(url);
    }


    private JSONObject getLocationInfo(String address) {

        Log.d(LOGTAG, ">> getLocationInfo " + address);

        StringBuilder stringBuilder = new StringBuilder();

        // The free text is URL-encoded so it survives as one query value, e.g. a space becomes +.
        String searchTerm = URLEncoder.encode(address);

        stringBuilder.append(GEOCODER_BASE_URL_GET_FROM_LOCATION_NAME);
        stringBuilder.append("?address=").append(searchTerm);

        stringBuilder.append("&ka");

        stringBuilder.append("&sensor=").append(SENSOR);
        stringBuilder.append("&region=").append(REGION);
        stringBuilder.append("&language=").append(LANGUAGE);

        //http://maps.google.com/maps/api/geocode/json?address=oss&ka&sensor=false&region=de&language=de
        return getJSONFromUrl(stringBuilder.toString());
    }

    /**
     * Reads the whole body line by line into one string, then parses it as a JSONObject. The
     * finally block shuts the connection manager down whether or not the read succeeded. On a
     * network error the body stays empty, the parse then fails, and an empty JSONObject is
     * returned instead of null.
     */
    private  JSONObject getJSONFromUrl(String url) {

        Log.d(LOGTAG, ">> getJSONFromUrl "+url);
        HttpGet httpGet = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        httpGet.setParams(params);
        InputStream stream = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpResponse response = client.execute(httpGet);
            Log.d(LOGTAG, "HTTP-GET [" + url + "]");
            HttpEntity entity = response.getEntity();


            stream = entity.getContent();
            //Read it from stream
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"), 8);

            String line;

            while((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

        } catch (ClientProtocolException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * Maps each element of the results array to an Address, keeping its order. A missing results
     * key, as in the empty object from a failed download, throws a JSONException that is caught,
     * so the empty list comes back.
     */
    private List<Address> getAddresses(JSONObject jsonObject) {

        Log.d(LOGTAG, ">> getAddresses");
        List<Address> addresses = new ArrayList<Address>();
        try {
            JSONArray result = jsonObject.getJSONArray(GeocoderJSONConstants.RESULTS);

            Log.d(LOGTAG, "found [" + result.length() + "] addresses");
            if(result.length() > 0) {
                for(int i = 0; i<result.length(); i++) {
                    addresses.add(parseAddress(result.getJSONObject(i)));
                }

            }

        } catch (JSONException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }

        return addresses;
    }

    /**
     * Reads coordinates from geometry.location and copies each address component's long_name as an
     * address line, indexed in reply order. The component's first type decides whether it also
     * sets the country or locality, and a later match overwrites an earlier one. A missing key
     * stops processing of the entry; because coordinates are applied only after the loop, a
     * failure inside it leaves them unset.
     */
    private Address parseAddress(JSONObject jsonObject) {

        Log.d(LOGTAG, ">> parseAddress");
        Address address = new Address(Locale.GERMANY);

        try {
            double longitude = jsonObject
                    .getJSONObject(GeocoderJSONConstants.GEOMETRY)
                    .getJSONObject(GeocoderJSONConstants.LOCATION)
                    .getDouble(GeocoderJSONConstants.LNG);

            double latitude = jsonObject
                    .getJSONObject(GeocoderJSONConstants.GEOMETRY)
                    .getJSONObject(GeocoderJSONConstants.LOCATION)
                    .getDouble(GeocoderJSONConstants.LAT);


            JSONArray addressLines = jsonObject.getJSONArray(GeocoderJSONConstants.ADDRESS_COMPONENTS);

            for(int i = 0; i < addressLines.length(); ++i ) {
                JSONObject addressLine = addressLines.getJSONObject(i);

                String longName = addressLine.getString(GeocoderJSONConstants.LONG_NAME);

                address.setAddressLine(i, longName);


                String type = getType(addressLine);

                if(GeocoderJSONConstants.COUNTRY.equalsIgnoreCase(type)) {
                    address.setCountryName(addressLine.getString(GeocoderJSONConstants.LONG_NAME));
                }

                else if(GeocoderJSONConstants.LOCALITY.equalsIgnoreCase(type)) {
                    address.setLocality(longName);
                }

            }

            address.setLongitude(longitude);
            address.setLatitude(latitude);

        }  catch (JSONException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }

        return address;
    }

    /**
     * Returns the first entry of the types array as text, or null when the array is missing or
     * empty; a null type matches neither country nor locality in parseAddress.
     */
    private String getType(final JSONObject addressLine) {

        String type = null;

        try {
            type = addressLine.getJSONArray(GeocoderJSONConstants.TYPES).get(0).toString();
        } catch (JSONException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }

        return type;
    }
}
