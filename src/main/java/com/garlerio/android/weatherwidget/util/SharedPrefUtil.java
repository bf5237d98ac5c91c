package com.garlerio.android.weatherwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlerio.android.weatherwidget.R;

import java.util.Set;

/**
 * Static helpers over the single "WeatherWidgetSettings" preferences file. Most keys are a base
 * name plus "_" plus the widget id, so every widget instance keeps its own values, for example
 * "Location_42".
 */
public class SharedPrefUtil {

  private static final String TAG = "SharedPrefUtil";

  /**
   * MODE_MULTI_PROCESS makes each getSharedPreferences call reload the file when another process
   * has changed it. Every helper fetches the preferences anew, so no stale instance is kept here.
   */
  private static final int ACCESS_MODE = Context.MODE_MULTI_PROCESS;

  /**
   * get method for the saved locationTimezoneLong of the city/region for the widget with id
   * 
   * @param widgetId
   *            the id of the widget
   * @return the timezone of the location, "Europe/Berlin" if none is saved
   */
  public static String getLocationTimezone(Context context, int widgetId) {
    // A widget with no stored timezone falls back to "Europe/Berlin" rather than null.
    return getString("locationTimezoneLong_" + widgetId, "Europe/Berlin", context);
  }

  public static int getBackgroundColor(Context context, int widgetId) {
    // When no color is saved, the default comes from the R.color.backgroundColor_Default resource
    // and is resolved on every call.
    return getInt("widgetBackgroundColor_" + widgetId, context.getResources().getColor(
        R.color.backgroundColor_Default), context);
  }

  /**
   * get method for the value set in the preferences for autolocation
   * 
   * @param widgetId
   *            the id of the widget
   * @return autolocation is activated or not
   */
  public static boolean getAutoLocationChoice(Context context, int widgetId) {
    // Auto-location counts as enabled until a value has been stored.
    return getBoolean("AutoLocation_" + widgetId, true, context);
  }

  /**
   * get method for the saved location of the city/region for the widget with id
   * 
   * @param widgetId
   *            the id of the widget
   * @return the saved location, or null if none is saved
   */
  public static String getLocation(Context context, int widgetId) {
    return getString("Location_" + widgetId, null, context);
  }

  /**
   * gets the last known location
   * 
   * @return the last known location, or null if none is saved
   */
  public static String getLastKnownLocation(Context context) {
    // A single key shared by all widgets, not per widget id.
    return getString("LastKnownLocation", null, context);
  }

  /**
   * get method for the saved WeatherData of the city/region for the widget with id
   * 
   * @param widgetId
   *            the id of the widget
   * @return the saved weather data, or an empty string if none is saved
   */
  public static String getCurrentWeatherData(Context context, int widgetId) {
    // An empty string is returned when nothing is saved, so callers should test for emptiness
    // rather than null.
    return getString("WeatherData_" + widgetId, "", context);
  }

  /**
   * 
   * get the "forecast mode" of the widget identified by widgetId
   * 
   * @param context
   * @param widgetId
   *            the id of the widget
   * @return true if forecast is shown hourly, false if forecast is shown daily, false is default,
   *         this means: by default show daily forecast
   */
  public static boolean isForecastModeHourly(Context context, int widgetId) {
    return getBoolean("WeatherForecastMode_" + widgetId, false, context);
  }

  /**
   * get method for the saved Forecast WeatherData of the city/region for the widget with id
   * 
   * @param widgetId
   *            the id of the widget
   * @return the saved forecast data, or an empty string if none is saved
   */
  public static String getForecastWeatherData(Context context, int widgetId) {
    return getString("WeatherDataForecast_" + widgetId, "", context);
  }
  
  public static String getForecastHourlyWeatherData(Context context, int widgetId) {
    return getString("WeatherDataForecastHourly_" + widgetId, "", context);    
  }

  /**
   * get method for the last updated timestamp of CurrentWeather
   * 
   * @return the timestamp of the last update
   */
  public static long getCurrentWeatherDataLastUpdated(Context context) {
    // 0 means no update has been recorded yet. This key is shared by all widgets and is not per
    // widget id.
    return getLong("LastUpdatedCurrent", 0, context);
  }

  /**
   * get method for the last updated timestamp of ForecastWeather
   * 
   * @return the timestamp of the last update
   */
  public static long getForecastWeaterDataLastUpdated(Context context) {
    // Like the current-weather timestamp, this key is global and not suffixed with a widget id.
    return getLong("LastUpdatedForecast", 0, context);
  }

  /**
   * get method for the saved transparency of the city/region for the widget with id
   * 
   * @param widgetId
   *            the id of the widget
   * @return the saved transparency, 165 if none is saved
   */
  public static int getTransparency(Context context, int widgetId) {
    // 165 is the fallback when no transparency is saved for this widget.
    return getInt("widgetTransparency_" + widgetId, 165, context);
  }

  /**
   * get method for the brainpixelUniqueId
   * 
   * @param context
   * @param widgetId
   *            the id of the widget for which the brainpixelUniqueId shall be queried
   * @return the brainpixelUniqueId, or null if none is saved
   */
  public static String getBrainPixelUniqueId(Context context, int widgetId) {
    return getString("brainpixelUniqueId_" + widgetId, null, context);
  }

  public static void putLocationTimezone(Context context, int widgetId, String timezoneLong) {
    putString("locationTimezoneLong_" + widgetId, timezoneLong, context);
  }

  public static void putBackgroundColor(Context context, int widgetId, int color) {
    putInt("widgetBackgroundColor_" + widgetId, color, context);
  }

  public static void putAutoLocationChoice(Context context, int widgetId,
      boolean autoLocationEnabled) {
    putBoolean("AutoLocation_" + widgetId, autoLocationEnabled, context);
  }

  public static void putLocation(Context context, int widgetId, String location) {
    putString("Location_" + widgetId, location, context);
  }

  public static void putLastKnownLocation(Context context, String location) {
    putString("LastKnownLocation", location, context);
  }

  public static void putCurrentWeatherData(Context context, int widgetId,
      String currentWeatherData) {
    putString("WeatherData_" + widgetId, currentWeatherData, context);
  }

  /**
   * 
   * write the "forecast mode" of one instance of the widget to sharedPrefs. The forecast mode of a
   * widget defines whether a hourly or daily forecast is displayed within that widget.
   * 
   * @param context
   * @param showHourlyForecast
   */
  public static void putForecastModeHourly(Context context, int widgetId,
      boolean showHourlyForecast) {
    putBoolean("WeatherForecastMode_" + widgetId, showHourlyForecast, context);
  }

  public static void putForecastWeatherData(Context context, int widgetId,
      String forecastWeatherData) {
    putString("WeatherDataForecast_" + widgetId, forecastWeatherData, context);
  }
  
  public static void putForecastHourlyWeatherData(Context context, int widgetId,
      String forcastWeatherDataHourly) {
    putString("WeatherDataForecastHourly_" + widgetId, forcastWeatherDataHourly, context);

  }

  /**
   * update method for the last updated timestamp of CurrentWeatherData (to be called when fetching
   * current weatherdata)
   * 
   * @param timestamp
   *            the timestamp of the last update
   */
  public static void putCurrentWeatherDataLastUpdated(Context context, long timestamp) {
    putLong("LastUpdatedCurrent", timestamp, context);
  }

  /**
   * update method for the last updated timestamp of ForecastWeatherData (to be called when fetching
   * ForecastWeather)
   * 
   * @param timestamp
   *            the timestamp of the last update
   */
  public static void putForecastWeatherDataLastUpdated(Context context, long timestamp) {
    putLong("LastUpdatedForecast", timestamp, context);
  }

  public static void putTransparency(Context context, int widgetId, int transparency) {
    putInt("widgetTransparency_" + widgetId, transparency, context);
  }

  /**
   * puts the unique brainpixel id for a specific instance of the widget to sharedPrefs
   * 
   * @param uniqueId
   * @param context
   * @param widgetId
   */
  public static void putBrainPixelUniqueId(Context context, int widgetId, String uniqueId) {
    putString("brainpixelUniqueId_" + widgetId, uniqueId, context);
  }

  /**
   * Unlike the put helpers, the result of commit() is ignored here, so a failed removal is not
   * logged.
   */
  private static void removeKey(Context context, String key, int widgetId) {
    // The key is rebuilt as base + "_" + widgetId. The base names passed by the remove methods
    // must match the prefixes used by the matching get and put methods exactly, or the entry is
    // left behind.
    getEditor(context).remove(key + "_" + widgetId).commit();
  }

  public static void removeLocationTimezone(Context context, int widgetId) {
    removeKey(context, "locationTimezoneLong", widgetId);
  }

  public static void removeBackgroundColor(Context context, int widgetId) {
    removeKey(context, "widgetBackgroundColor", widgetId);
  }

  public static void removeAutoLocationChoice(Context context, int widgetId) {
    removeKey(context, "AutoLocation", widgetId);
  }

  public static void removeLocation(Context context, int widgetId) {
    removeKey(context, "Location", widgetId);
  }

  public static void removeCurrentWeatherData(Context context, int widgetId) {
    removeKey(context, "WeatherData", widgetId);
  }

  /**
   * remove the persisted ForecastModeHourly boolean from sharedPrefs
   * 
   * @param context
   * @param widgetId
   */
  public static void removeForecastModeHourly(Context context, int widgetId) {
    removeKey(context, "WeatherForecastMode", widgetId);
  }

  public static void removeForecastWeatherData(Context context, int widgetId) {
    removeKey(context, "WeatherDataForecast", widgetId);
  }
  
  public static void removeForecastHourlyWeatherData(Context context, int widgetId) {
    removeKey(context, "WeatherDataForecastHourly", widgetId);

  }

  public static void removeTransparency(Context context, int widgetId) {
    removeKey(context, "widgetTransparency", widgetId);
  }

  public static void removeBrainPixelUniqueId(Context context, int widgetId) {
    removeKey(context, "brainpixelUniqueId", widgetId);
  }

  public static void putInt(String key, int value, Context context) {
    // commit() writes synchronously and returns false on failure. Failure is only logged, and
    // callers are never told.
    boolean success = getEditor(context).putInt(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  public static void putBoolean(String key, boolean value, Context context) {
    boolean success = getEditor(context).putBoolean(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  public static void putLong(String key, long value, Context context) {
    boolean success = getEditor(context).putLong(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  /**
   * Any value that is then read back with a different typed getter for the same key will make that
   * getter throw ClassCastException.
   */
  public static void putString(String key, String value, Context context) {
    boolean success = getEditor(context).putString(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  public static void putStringSet(String key, Set<String> value, Context context) {
    boolean success = getEditor(context).putStringSet(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  public static void putFloat(String key, float value, Context context) {
    boolean success = getEditor(context).putFloat(key, value).commit();
    if (!success) {
      logError(key, value);
    }
  }

  public static String getString(String key, String defaultValue, Context context) {
    return getSharedPreferences(context).getString(key, defaultValue);
  }

  public static int getInt(String key, int defaultValue, Context context) {
    return getSharedPreferences(context).getInt(key, defaultValue);
  }

  public static boolean getBoolean(String key, boolean defaultValue, Context context) {
    return getSharedPreferences(context).getBoolean(key, defaultValue);
  }

  /**
   * The default is an int widened to long, so callers can pass literals such as 0.
   */
  public static long getLong(String key, int defaultValue, Context context) {
    return getSharedPreferences(context).getLong(key, defaultValue);
  }

  private static SharedPreferences getSharedPreferences(Context context) {
    // Every caller reads and writes this one file name, so all keys share a single namespace.
    return context.getSharedPreferences("WeatherWidgetSettings", ACCESS_MODE);
  }

  private static SharedPreferences.Editor getEditor(Context context) {
    return getSharedPreferences(context).edit();
  }

  private static void logError(String key, Object value) {
    Log.e(TAG, "could not commit [" + key + ": " + value + "] to sharedPrefs!");
  }
}
