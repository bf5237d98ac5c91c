/*
 * Holds the JSON key names read from Wunderground responses; each value is passed as the name
 * argument to the parser helper when walking a response object.
 */
package com.garlerio.android.weatherwidget.api.wunderground;

public class WundergroundConstants {

    public static final String RESULTS = "RESULTS";
    /**
     * Key of the location path in the geolookup response; the weather requests append its value to
     * their URLs.
     */
    public static final String L = "l";
    public static final String CURRENT_OBERVATION = "current_observation";
    public static final String OBSERVATION_LOCATION = "observation_location";
    public static final String CITY = "city";
    /**
     * The latitude and longitude keys are read from the observation_location object of the current
     * conditions.
     */
    public static final String latitude = "latitude";
    public static final String longitude = "longitude";
    public static final String WEATHER = "weather";
    public static final String TEMP_F = "temp_f";
    public static final String TEMP_C = "temp_c";
    public static final String RELATIVE_HUMIDITY = "relative_humidity";
    public static final String ICON = "icon";
    public static final String ICON_URL = "icon_url";
    /**
     * Hourly entries hold temp (metric, english), FCTTIME (hour, mday, weekday_name_abbrev), pop,
     * icon and icon_url.
     */
    public static final String FORECAST_HOURLY = "hourly_forecast";
    public static final String FORECAST = "forecast";
    public static final String SIMPLEFORECAST = "simpleforecast";
    public static final String FORECASTDAY = "forecastday";
    /**
     * Read from both daily and hourly forecast entries, not only the current day.
     */
    public static final String CHANCE_OF_RAIN_CURRENT_DAY_PERCENT = "pop";

    /**
     * Daily entries hold date (day, weekday_short) and high and low, each with celsius and
     * fahrenheit.
     */
    public static final String DATE = "date";
    public static final String DAY = "day";
    public static final String MDAY = "mday";
    public static final String HOUR = "hour";
    public static final String EPOCH = "epoch";
    public static final String WEEKDAY_SHORT = "weekday_short";
    public static final String WEEKDAY_ABBREV = "weekday_name_abbrev";
    public static final String FCTTIME = "FCTTIME";
    public static final String HIGH = "high";
    public static final String LOW = "low";
    public static final String CELSIUS = "celsius";
    public static final String FAHRENHEIT = "fahrenheit";
    /**
     * tz_long is read from the geolookup location object, while local_tz_long is read from
     * current_observation.
     */
    public static final String TIMEZONE_LONG = "tz_long";
    public static final String LOCAL_TIMEZONE = "local_tz_long";
    public static final String LOCAL_TIME_RFC822 = "local_time_rfc822";
    public static final String TEMP = "temp";
    public static final String METRIC = "metric";
    public static final String FAHRENHEIT_ENGLISH = "english";
    public static final String CONDITIONS = "conditions";
    public static final String COUNTRY = "country";
    public static final String DISPLAY_LOCATION = "display_location";
    public static final String ZIP = "zip";
    public static final String CONDITION = "condition";

}
