package com.garlerio.android.weatherwidget.weatherdata;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the parsed weather data for one location, together with the raw strings it was parsed
 * from.
 */
public class WeatherData {

  private static final String LOG_TAG = "WeatherData";

  private ForecastInformation forecastInformation = null;
  private CurrentCondition currentCondition = null;

  /* daily forecasts keyed by day of month */
  private Map<Integer, ForecastCondition> mapOfForecastConditions = new HashMap<>();
  private Map<ForecastHour, ForecastCondition> mapOfHourlyForecastConditions = new HashMap<>();

  /*
   * Cached raw data
   */
  private String weatherDataXML = null;
  private String forecastData = null;
  private String forecastHourlyData = null;

  /**
   * Retrieve the forecast for the day that lies the given number of days after the given date
   * 
   * @param cal
   *            the reference date
   * @param day
   *            the number of days to add to the reference date
   * @return the forecast for that day, or null if none is available
   */
  public ForecastCondition getForecastForDay(final Calendar cal, final int day) {
    // The argument is cloned so the caller's Calendar is not shifted by add().
    Calendar clone = (Calendar) cal.clone();
    // add() rolls over into the next month. For example, the 30th plus 3 days in a 31-day month
    // gives the 2nd, and the lookup then uses the key 2.
    clone.add(Calendar.DAY_OF_MONTH, day);
    // Returns null when no forecast is stored for that day of month.
    ForecastCondition forecastCondition = getMapOfForecastConditions().get(
        clone.get(Calendar.DAY_OF_MONTH));
    if (forecastCondition != null) {
      Log.d(LOG_TAG, "ForecastCondition for day: [" + day + "]: "
          + forecastCondition.getCondition());
    }
    return forecastCondition;
  }

  /**
   * Retrieve the forecast for a certain hour
   * 
   * @param cal
   *            the date and hour to look up
   * @return the forecast for that hour, or null if none is available
   */
  public ForecastCondition getForecastForHour(final Calendar cal) {
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    // The seconds and minutes of cal are ignored, so any time between 14:00 and 14:59 maps to the
    // hour-14 entry.
    ForecastHour forecastHour = new ForecastHour(hour, cal.get(Calendar.DAY_OF_MONTH));

    // Returns null when no entry exists for that hour and day.
    ForecastCondition forecastCondition = getMapOfHourlyForecastConditions().get(forecastHour);

    if (forecastCondition != null) {
      Log.d(
          LOG_TAG,
          "ForecastCondition for day: [" + cal.get(Calendar.DAY_OF_MONTH) + "] hour: [" + hour
              + "]: " + forecastCondition);

    }
    return forecastCondition;

  }

  public ForecastInformation getForecastInformation() {
    return forecastInformation;
  }

  public void setForecastInformation(ForecastInformation forecastInformation) {
    this.forecastInformation = forecastInformation;
  }

  public CurrentCondition getCurrentCondition() {
    return currentCondition;
  }

  public void setCurrentCondition(CurrentCondition currentCondition) {
    this.currentCondition = currentCondition;
  }

  public Map<Integer, ForecastCondition> getMapOfForecastConditions() {
    return mapOfForecastConditions;
  }

  public void setMapOfForecastConditions(Map<Integer, ForecastCondition> mapOfForecastConditions) {
    // The map passed in is stored as-is without a copy, so later changes made by the caller show
    // up here.
    this.mapOfForecastConditions = mapOfForecastConditions;
  }

  public String getWeatherData() {
    return weatherDataXML;
  }

  public void setWeatherData(String weatherData) {
    this.weatherDataXML = weatherData;
  }

  public String getForecastData() {
    return forecastData;
  }

  public void setForecastData(String forecastData) {
    this.forecastData = forecastData;
  }

  public void setForecastHourlyData(String forecastHourly) {
    this.forecastHourlyData = forecastHourly;
  }

  public String getForecastHourlyData() {
    return this.forecastHourlyData;
  }

  public Map<ForecastHour, ForecastCondition> getMapOfHourlyForecastConditions() {
    return mapOfHourlyForecastConditions;
  }

  public void setMapOfHourlyForecastConditions(
      Map<ForecastHour, ForecastCondition> mapOfHourlyForecastConditions) {
    // As with the daily map, the reference is stored directly, and a null here makes
    // getForecastForHour throw.
    this.mapOfHourlyForecastConditions = mapOfHourlyForecastConditions;
  }

}
