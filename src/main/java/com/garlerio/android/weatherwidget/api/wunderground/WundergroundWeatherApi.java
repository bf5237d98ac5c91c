/*
 * Turns a place name into weather data from the Wunderground HTTP API. The name is geocoded to
 * coordinates, a geolookup request by coordinates yields the location path that all three data
 * URLs end with, and as a side step the location's timezone is stored in shared preferences under
 * the widget id. The current-conditions, 10-day forecast and hourly forecast responses are then
 * fetched through getJSONFromUrl, which returns null on any failure, and parsed into one
 * WeatherData through the parser helper. The raw JSON strings are kept on the result, and the
 * four-argument overload accepts forecast strings so that only current conditions are fetched
 * again.
 */
package com.garlerio.android.weatherwidget.api.wunderground;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.garlerio.android.weatherwidget.api.WeatherApi;
import com.garlerio.android.weatherwidget.geocoder.GeocoderWrapper;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.CurrentCondition;
import com.garlerio.android.weatherwidget.weatherdata.ForecastCondition;
import com.garlerio.android.weatherwidget.weatherdata.ForecastHour;
import com.garlerio.android.weatherwidget.weatherdata.ForecastInformation;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WundergroundWeatherApi implements WeatherApi {

    private static final String TAG = "WundergroundWeatherApi";

    /**
     * Inserted into the path of every API URL and masked in the request log.
     */
    private String apiKey;
    private Context ctx;
    private WundergroundJSONReplayParserHelper parser;
    /**
     * Parses local_time_rfc822 of current observations; one instance is shared by all calls on
     * this object.
     */
    private SimpleDateFormat format;

    public WundergroundWeatherApi(String key, Context context) {
        apiKey = key;
        ctx = context;
        parser = new WundergroundJSONReplayParserHelper();
        String dateFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
        // English locale so the abbreviated day and month names parse the same whatever the device
        // locale is.
        format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
    }

    /**
     * Resolves the location path first, because every data URL ends with it and the lookup also
     * stores the timezone. It returns null when the location cannot be resolved or the current or
     * forecast request fails.
     */
    @Override
    public WeatherData getWeatherData(String city, int appWidgetId) {
        WeatherData result = null;
        Log.d(TAG, ">> getWeatherData (complete): " + city);

        String cityURL = getCityURL(city, appWidgetId);
        if (cityURL != null)  {
            String jsonStringCurrent = getJSONFromUrl(getWeatherConditionsUrl(cityURL));
            String jsonStringForecast = getJSONFromUrl(getWeatherForecastUrl(cityURL));
            String jsonStringForecastHourly = getJSONFromUrl(getWeatherHourlyForecastUrl(cityURL));
            // The hourly string is not tested here, but getWeatherDataFromXML rejects a null one,
            // so a failed hourly request also ends in null.
            if (jsonStringCurrent != null && jsonStringForecast != null) {
                result = getWeatherDataFromXML(jsonStringCurrent, jsonStringForecast, jsonStringForecastHourly);
            }
        } else {
            Log.e(TAG, "cityURL is null for [" + city + "]");
        }

        return result;
    }

    /**
     * Falls back to the full three-request fetch when either given forecast string is null or
     * empty; otherwise it geocodes again and fetches only current conditions. Each call therefore
     * still refreshes the stored timezone.
     */
    @Override
    public WeatherData getWeatherData(String city, String forecast, String forecastHourly, int appWidgetId) {
        WeatherData result = null;
        Log.d(TAG, ">> getWeatherData (without forcast): " + city);

        if (forecast == null || forecast.length() == 0 || forecastHourly == null || forecastHourly.length() == 0) {
            result = getWeatherData(city, appWidgetId);
        } else {
            String cityURL = getCityURL(city, appWidgetId);
            if (cityURL != null)  {
                String jsonStringCurrent = getJSONFromUrl(getWeatherConditionsUrl(cityURL));
                if (jsonStringCurrent != null) {
                    result = getWeatherDataFromXML(jsonStringCurrent, forecast, forecastHourly);
                }
            }
        }

        return result;
    }

    /**
     * Builds a result only when all three strings are non-null and non-empty, otherwise it logs
     * them and returns null. Each part parses its own string independently, so the
     * current-conditions JSON is parsed twice, and a section that lacks its keys yields empty
     * fields rather than a null result.
     */
    @Override
    public WeatherData getWeatherDataFromXML(String jsonStringCurrent, String jsonStringForecast, String jsonStringForecastHourly) {
        Log.d(TAG, ">> getWeatherDataFromXML");

        WeatherData result = null;

        if (jsonStringCurrent != null && jsonStringForecastHourly != null && jsonStringForecast != null
                && jsonStringCurrent.length() != 0 && jsonStringForecast.length() != 0 && jsonStringForecastHourly.length() != 0) {
            result = new WeatherData();

            // CITY
            ForecastInformation forecastInformation = getForecastInformationFromJSON(jsonStringCurrent);
            result.setForecastInformation(forecastInformation);

            // CURRENT CONDITION
            CurrentCondition currentCondition = getCurrentConditionFromJSON(jsonStringCurrent);
            result.setCurrentCondition(currentCondition);

            // FORECAST CONDITIONS
            Map<Integer, ForecastCondition> forecastConditionMap = getForecastConditionFromJSON(jsonStringForecast);
            result.setMapOfForecastConditions(forecastConditionMap);

            // HOURLY FORECAST CONDITIONS jsonStringForecastHourly
            Map<ForecastHour, ForecastCondition> forecastHourlyConditionMap = getHourlyForecastConditionFromJSON(jsonStringForecastHourly);
            result.setMapOfHourlyForecastConditions(forecastHourlyConditionMap);
            // The raw JSON is kept beside the parsed values; the forecast and hourly strings have
            // the same form as the forecast arguments of the four-argument overload.
            result.setWeatherData(jsonStringCurrent);
            result.setForecastData(jsonStringForecast);
            result.setForecastHourlyData(jsonStringForecastHourly);
        } else {
            Log.e(TAG, "currentWeatherData: [" + jsonStringCurrent + "]; " +
                       "forecastWeatherData: [" + jsonStringForecast + "]" + "forecastHourly: [" + jsonStringForecastHourly + "]");
        }

        return result;
    }

    /**
     * Never returns null: an empty or unparsable string, or one without hourly_forecast, gives an
     * empty map. An array item that is not an object is logged and skipped.
     */
    private Map<ForecastHour, ForecastCondition> getHourlyForecastConditionFromJSON(String jsonStringForecastHourly) {
        // FORECAST CONDITIONS
        Map<ForecastHour, ForecastCondition> forecastMap = new HashMap<ForecastHour, ForecastCondition>();

        if (jsonStringForecastHourly != null && jsonStringForecastHourly.length() > 0) {
           JSONObject json = parser.parseJSON(jsonStringForecastHourly);
           JSONArray jsonArray = parser.getJSONArray(WundergroundConstants.FORECAST_HOURLY, json);

           if (jsonArray == null) {
                Log.w(TAG, "Warning forecast-hourly response is invalid");
           } else {
               for (int i = 0; i < jsonArray.length(); i++) {
                   try {
                       JSONObject jsonArrayItem = jsonArray.getJSONObject(i);
                       getForecastHourly(jsonArrayItem, forecastMap);
                   } catch (JSONException e) {
                       Log.e(TAG, e.getMessage(), e);
                   }
               }
           }
       } else {
           Log.w(TAG, "Warning forecast-hourly response is invalid");
       }
       return forecastMap;
    }

    /**
     * An hourly entry has a single temperature, so the same value is stored as both high and low.
     * The map key pairs FCTTIME.hour with the day of month, e.g. hour "14" and mday "5" give
     * ForecastHour(14, 5).
     */
    private void getForecastHourly(JSONObject json, Map<ForecastHour, ForecastCondition> forecastMap) {
        ForecastCondition condition = new ForecastCondition();
        JSONObject jsonTemp = parser.getJSONObject(WundergroundConstants.TEMP, json);
        JSONObject jsonFcttime = parser.getJSONObject(WundergroundConstants.FCTTIME, json);

        String highTemp = parser.getJSONString(WundergroundConstants.METRIC, jsonTemp);
        // An empty string means the metric key is missing, so the english value is converted
        // instead.
        if (highTemp.length() == 0) {
            String highTempFahrenheit = parser.getJSONString(WundergroundConstants.FAHRENHEIT_ENGLISH, jsonTemp);
            highTemp = getTempCelsius(highTempFahrenheit);
        }
        condition.setHighTemp(highTemp);
        condition.setLowTemp(highTemp);

        condition.setChanceOfRainPercent(parser.getJSONString(WundergroundConstants.CHANCE_OF_RAIN_CURRENT_DAY_PERCENT, json));
        condition.setIconUrl(parser.getJSONString(WundergroundConstants.ICON_URL, json));
        condition.setIcon(parser.getJSONString(WundergroundConstants.ICON, json));
        condition.setDayOfWeek(parser.getJSONString(WundergroundConstants.WEEKDAY_ABBREV, jsonFcttime));

        // Integer.parseInt throws NumberFormatException for an empty or non-numeric hour or mday,
        // and the caller's loop catches only JSONException.
        int hour = Integer.parseInt(parser.getJSONString(WundergroundConstants.HOUR, jsonFcttime));
        int day = Integer.parseInt(parser.getJSONString(WundergroundConstants.MDAY, jsonFcttime));
        ForecastHour forecastHour = new ForecastHour(hour, day);
        forecastMap.put(forecastHour, condition);
    }

    /**
     * City, country and zip come from display_location; the observation city and coordinates come
     * from observation_location. Latitude and longitude are stored as the strings read, with no
     * conversion.
     */
    private ForecastInformation getForecastInformationFromJSON(String jsonString) {
        ForecastInformation info = new ForecastInformation();

        JSONObject json = parser.parseJSON(jsonString);
        json = parser.getJSONObject(WundergroundConstants.CURRENT_OBERVATION, json);

        JSONObject jsonDisplayLocation = parser.getJSONObject(WundergroundConstants.DISPLAY_LOCATION, json);
        info.setCity(parser.getJSONString(WundergroundConstants.CITY, jsonDisplayLocation));
        info.setCountry(parser.getJSONString(WundergroundConstants.COUNTRY, jsonDisplayLocation));
        info.setPostalCode(parser.getJSONString(WundergroundConstants.ZIP, jsonDisplayLocation));

        JSONObject jsonObservationLocation = parser.getJSONObject(WundergroundConstants.OBSERVATION_LOCATION, json);
        info.setObservationCity(parser.getJSONString(WundergroundConstants.CITY, jsonObservationLocation));
        info.setLatitudeE6(parser.getJSONString(WundergroundConstants.latitude, jsonObservationLocation));
        info.setLongitudeE6(parser.getJSONString(WundergroundConstants.longitude, jsonObservationLocation));

        return info;
    }

    /**
     * Temperatures, humidity, condition text, timezone name and icons are copied as strings. Only
     * the local time is converted, to a Date through the shared format.
     */
    private CurrentCondition getCurrentConditionFromJSON(String jsonString) {
        CurrentCondition condition = new CurrentCondition();

        JSONObject json = parser.parseJSON(jsonString);
        json = parser.getJSONObject(WundergroundConstants.CURRENT_OBERVATION, json);

        condition.setTemp_c(parser.getJSONString(WundergroundConstants.TEMP_C, json));
        condition.setTemp_f(parser.getJSONString(WundergroundConstants.TEMP_F, json));
        condition.setHumidity(parser.getJSONString(WundergroundConstants.RELATIVE_HUMIDITY, json));
        condition.setCondition(parser.getJSONString(WundergroundConstants.WEATHER, json));
        condition.setLocalTimezone(parser.getJSONString(WundergroundConstants.LOCAL_TIMEZONE, json));
        try {
            String localTimeRFC822 = parser.getJSONString(WundergroundConstants.LOCAL_TIME_RFC822, json);
            Date date = format.parse(localTimeRFC822);
            condition.setDate(date);
        } catch (ParseException e) {
            String s = parser.getJSONString(WundergroundConstants.LOCAL_TIME_RFC822, json);
            Log.e(TAG, "failed to parse date: " + s, e);
            condition.setDate(null);
        }
        condition.setIconUrl(parser.getJSONString(WundergroundConstants.ICON_URL,json));
        condition.setIcon(parser.getJSONString(WundergroundConstants.ICON,json));

        return condition;
    }

    /**
     * The argument is the forecast10day response. The path forecast, simpleforecast, forecastday
     * is followed through the null-tolerant helper, so a missing level at any depth returns an
     * empty map.
     */
    private Map<Integer, ForecastCondition> getForecastConditionFromJSON(String currentWeatherData) {
        // FORECAST CONDITIONS
        Map<Integer, ForecastCondition> forecastMap = new HashMap<Integer, ForecastCondition>();

        JSONObject json = parser.parseJSON(currentWeatherData);
        json = parser.getJSONObject(WundergroundConstants.FORECAST, json);

        JSONObject jsonSimpleForecast = parser.getJSONObject(WundergroundConstants.SIMPLEFORECAST, json);
        JSONArray jsonArray = parser.getJSONArray(WundergroundConstants.FORECASTDAY, jsonSimpleForecast);

        if (jsonArray == null) {
            Log.w(TAG, "Warning forecast response is invalid");
            return forecastMap;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonArrayItem = jsonArray.getJSONObject(i);
                getForecast(jsonArrayItem, forecastMap);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return forecastMap;
    }

    /**
     * Each temperature prefers the celsius value and converts fahrenheit when celsius is missing.
     * The map key is date.day, the day of month, so "5" gives key 5, and a later entry with the
     * same day replaces an earlier one.
     */
    private void getForecast(JSONObject json, Map<Integer, ForecastCondition> forecastMap) {
        ForecastCondition condition = new ForecastCondition();
        JSONObject jsonHigh = parser.getJSONObject(WundergroundConstants.HIGH, json);
        JSONObject jsonLow = parser.getJSONObject(WundergroundConstants.LOW, json);
        JSONObject jsonDate = parser.getJSONObject(WundergroundConstants.DATE, json);

        String highTemp = parser.getJSONString(WundergroundConstants.CELSIUS, jsonHigh);
        if (highTemp.length() == 0) {
            String highTempFahrenheit = parser.getJSONString(WundergroundConstants.FAHRENHEIT, jsonHigh);
            highTemp = getTempCelsius(highTempFahrenheit);
        }
        condition.setHighTemp(highTemp);

        String lowTemp = parser.getJSONString(WundergroundConstants.CELSIUS, jsonLow);
        if (lowTemp.length() == 0) {
            String lowTempFahrenheit = parser.getJSONString(WundergroundConstants.FAHRENHEIT, jsonLow);
            lowTemp = getTempCelsius(lowTempFahrenheit);
        }
        condition.setLowTemp(lowTemp);

        condition.setChanceOfRainPercent(parser.getJSONString(WundergroundConstants.CHANCE_OF_RAIN_CURRENT_DAY_PERCENT, json));
        condition.setIconUrl(parser.getJSONString(WundergroundConstants.ICON_URL, json));
        condition.setIcon(parser.getJSONString(WundergroundConstants.ICON, json));

        condition.setDayOfWeek(parser.getJSONString(WundergroundConstants.WEEKDAY_SHORT, jsonDate));
        // Integer.parseInt throws NumberFormatException here too for an empty or non-numeric day,
        // which the caller does not catch.
        int day = Integer.parseInt(parser.getJSONString(WundergroundConstants.DAY, jsonDate));
        forecastMap.put(day, condition);
    }

    /**
     * "" stays "". Otherwise C = 5/9 × (F − 32), rounded: "50" gives 10.0 and so "10", and "75"
     * gives 23.89 and so "24". The float cast comes before dividing, so 5/9 does not become
     * integer zero. A value that is not an integer, such as "75.2", makes Integer.valueOf throw
     * NumberFormatException.
     */
    private String getTempCelsius(String highTempFahrenheit) {
        if (highTempFahrenheit.length() == 0) {
            return "";
        }
        int fahrenheit = Integer.valueOf(highTempFahrenheit);
        float celsius = (float) 5 / 9 * (fahrenheit - 32);
        return String.valueOf(Math.round(celsius));
    }

    /**
     * A null location returns null without any geocoder or network call.
     */
    private String getCityURL(String location, int appWidgetId) {
        String cityURL;

        if (location == null) {
            cityURL = null;
        } else {
            cityURL = getCityURLFromCoordinates(location, appWidgetId);
            if (cityURL == null) {
                Log.e(TAG, "no results found for [" + location + "]");
            }
            Log.d(TAG, "city URL found [" + cityURL + "]");
        }

        return cityURL;
    }

    /**
     * Asks the geocoder for up to five matches and uses only the first one; no match or a null
     * list gives null.
     */
    private String getCityURLFromCoordinates(String location, int appWidgetId) {
        Log.d(TAG, ">> getCityURLFromCoordinates");
        GeocoderWrapper geocoder = new GeocoderWrapper(ctx);
        String wundergroundGeolookup = null;
        List<Address> addrList = geocoder.getFromLocationName(location, 5);

        if (addrList != null && addrList.size() > 0) {
            Address address = addrList.get(0);

            wundergroundGeolookup = getWundergroundGeolookup(address.getLatitude(), address.getLongitude(), appWidgetId);
        }

        return wundergroundGeolookup;
    }

    /**
     * If the location object is missing the result is null. If only its "l" key is missing,
     * getJSONString returns "", so the result becomes ".json" rather than null.
     */
    private String getWundergroundGeolookup(double lat, double lng, int appWidgetId) {
        Log.d(TAG, ">> getWundergroundGeolookup");
        String geoLookup = null;

        String jsonString = getJSONFromUrl(getGeocoderURL(lat, lng));

        if (jsonString != null) {
            JSONObject json = parser.parseJSON(jsonString);
            json = parser.getJSONObject("location", json);
            // The timezone is written before "l" is read, so the preference is updated even when
            // the location path is missing, possibly with null or "".
            writeTimezoneToSharedPrefs(appWidgetId, json);
            geoLookup = parser.getJSONString(WundergroundConstants.L, json);
            if (geoLookup != null) {
                geoLookup += ".json";
            }
        }

        return geoLookup;
    }

    private void writeTimezoneToSharedPrefs(int appWidgetId, JSONObject json) {
        String tz = parser.getJSONString(WundergroundConstants.TIMEZONE_LONG, json);

        SharedPrefUtil.putLocationTimezone(ctx, appWidgetId, tz);
    }

    private String getAutocompleteURL(String location) {
        return "https://autocomplete.wunderground.com/aq?query=" + location;
    }

    /**
     * Latitude and longitude are joined with a comma using Java's default double-to-string form.
     */
    private String getGeocoderURL(double lat, double lng) {
        return "https://api.wunderground.com/api/" + apiKey + "/geolookup/q/" + lat + "," + lng + ".json";
    }

    /**
     * The location path is appended directly after "hourly", with no separator added; the forecast
     * and conditions URLs below are built the same way.
     */
    private String getWeatherHourlyForecastUrl(String value) {
        return "https://api.wunderground.com/api/" + apiKey + "/lang:DL/hourly" + value;
    }

    private String getWeatherForecastUrl(String value) {
        return  "https://api.wunderground.com/api/" + apiKey + "/lang:DL/forecast10day" + value;
    }

    private String getWeatherConditionsUrl(String value) {
        return "https://api.wunderground.com/api/" + apiKey + "/lang:DL/conditions" + value;
    }

    /**
     * Returns null on a failed request, a non-200 status or a read failure, otherwise the body
     * with line breaks removed.
     */
    private String getJSONFromUrl(String url) {
        // the URL carries the API key, which is masked in the log
        Log.d(TAG, "get JSON from URL: "
                + (apiKey != null && apiKey.length() > 0 ? url.replace(apiKey, "***") : url));
        InputStream is = null;
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpGet httpGet = new HttpGet(url);
            // Asks for German-language content and a gzip-compressed body.
            httpGet.addHeader("Accept-Language","de");
            httpGet.setHeader("Accept-Encoding","gzip");
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();

            // A non-200 status returns null before the body is read; the connection manager is
            // shut down here because this return skips the second try block.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                Log.e(TAG, "Received unexpected http status code from Wunderground server: " + statusCode);
                httpclient.getConnectionManager().shutdown();
                return null;
            }

            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // The body is wrapped for decompression only when the server reports gzip encoding, so
            // uncompressed replies are read as they are.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Log.d(TAG, "processing compressed http entity (GZIP)");
                is = new GZIPInputStream(is);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // When the request threw, is stays null, the reader fails and null is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder("");
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            is.close();

            result = sb.toString();

        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            // A new client is created for each call, so its connection manager is shut down after
            // every request, whether it succeeded or failed.
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }
}
