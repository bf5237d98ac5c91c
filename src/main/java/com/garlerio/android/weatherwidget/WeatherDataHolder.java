package com.garlerio.android.weatherwidget;

import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

/**
 * The weather found for a location, together with the name the user chose for it.
 */
public class WeatherDataHolder {
	private final String displayCity;
	private final WeatherData weatherData;

	/**
	 * Both values are kept exactly as passed in, and neither is checked for null.
	 */
	public WeatherDataHolder(final String pDisplayCity, final WeatherData pWeatherData) {
		displayCity = pDisplayCity;
		weatherData = pWeatherData;
	}

	public String getDisplayCity() {
		return displayCity;
	}

	public WeatherData getWeatherData() {
		return weatherData;
	}
}
