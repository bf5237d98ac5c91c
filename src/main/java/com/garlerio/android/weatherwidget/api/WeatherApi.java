/*
 * Declares the weather source a widget uses: fetch by location for a widget id, optionally reusing
 * forecast JSON already held, or build data from three given JSON strings.
 */
package com.garlerio.android.weatherwidget.api;

import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

public interface WeatherApi {
    WeatherData getWeatherData(String location, int appWidgetId);
    WeatherData getWeatherData(String location, String forecast, String forecastHourly, int appWidgetId);
    WeatherData getWeatherDataFromXML(String jsonStringCurrent, String jsonStringForecast, String jsonStringForecastHourly);
}
