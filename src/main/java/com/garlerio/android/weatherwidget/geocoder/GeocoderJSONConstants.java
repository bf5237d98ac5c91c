/*
 * Holds the JSON key names and type values used to read geocoding replies: the results array,
 * geometry.location lat and lng, each component's long_name and types, and the country and
 * locality type tags.
 */
package com.garlerio.android.weatherwidget.geocoder;

public class GeocoderJSONConstants {

    public static final String RESULTS = "results";
    public static final String ADDRESS_COMPONENTS = "address_components";
    public static final String GEOMETRY = "geometry";
    public static final String LOCATION = "location";
    public static final String LNG = "lng";
    public static final String LAT = "lat";
    public static final String LONG_NAME = "long_name";
    public static final String SHORT_NAME = "short_name";
    public static final String TYPES = "types";
    public static final String TIMEZONE_LONG = "tz_long";

    public static final String LOCALITY = "locality";
    public static final String COUNTRY = "country";
}
