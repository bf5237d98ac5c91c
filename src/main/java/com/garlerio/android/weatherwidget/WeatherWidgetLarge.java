package com.garlerio.android.weatherwidget;

/**
 * A second widget provider with its own size, drawn like every WeatherWidget.
 */
public class WeatherWidgetLarge extends WeatherWidget {
}
