/*
 * Geocodes through the platform Geocoder first and falls back to GeocoderHttp when the platform
 * call fails or returns null. Both helpers are created once per wrapper from the given Context and
 * reused across calls.
 */
package com.garlerio.android.weatherwidget.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class GeocoderWrapper {
    private static final String LOGTAG = "GeocoderWrapper";
    private Geocoder geocoder;
    private GeocoderHttp geocoderHttp;

    public GeocoderWrapper(Context context) {
        this.geocoder = new Geocoder(context);
        this.geocoderHttp = new GeocoderHttp();
    }

    /**
     * Any exception from the platform lookup is logged and treated as a null result. Only null
     * triggers the fallback: an empty list from the platform is returned as it is, and the
     * fallback does not apply maxResults.
     */
    public List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocationName(locationName, maxResults);
        } catch (Exception e) {
            Log.w(LOGTAG, e.getMessage());
        }

        if (addresses == null) {
            Log.d(LOGTAG, "address-list is null, using HTTP-Geocoder...");

            addresses = geocoderHttp.getFromLocationName(locationName);
        }
        return addresses;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = null;
        try {
            // Unlike the name lookup, only IOException is caught here, so other exceptions reach
            // the caller.
            addresses = geocoder.getFromLocation(latitude, longitude, maxResults);
        } catch (IOException e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }

        // fall back to the HTTP geocoder if the platform geocoder returned nothing
        if(addresses == null) {
            Log.d(LOGTAG, "address-list is null, using HTTP-Geocoder...");

            addresses = geocoderHttp.getFromLocation(latitude, longitude);
        }

        return  addresses;
    }

}
