/*
 * Turns the three weather answers stored for a widget into RemoteViews and hands them to the
 * AppWidgetManager. updateWeatherWidget reads the widget's size from its options and parses the
 * stored answers. It then draws either the blocked view or a UI from WeatherWidgetUIFactory, which
 * gets the stored transparency, tint, local time and place label. The small helpers serve that
 * drawing: one folds a transparency into a color's alpha, one reads a color swatch, one builds the
 * place label.
 */
package com.garlerio.android.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import com.garlerio.android.weatherwidget.api.wunderground.WundergroundWeatherApi;
import com.garlerio.android.weatherwidget.ui.WeatherWidgetBlockedRemoteViews;
import com.garlerio.android.weatherwidget.ui.WeatherWidgetUIBase;
import com.garlerio.android.weatherwidget.ui.WeatherWidgetUIFactory;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.ForecastInformation;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Draws one WeatherWidget from its stored weather, in the layout that fits the widget's size.
 */
public class WeatherWidgetUI {
	private static final String TAG = "WeatherWidgetUI";

	/**
	 * The size is taken in dp from the widget options: min width x max height in portrait, max
	 * width x min height in landscape. Without stored weather the blocked view is shown.
	 */
	public static void updateWeatherWidget(final Context pContext, final AppWidgetManager pAppWidgetManager,
			final int pWidgetId, final boolean pOptionsChanged) {
		// Portrait takes the min width and max height, landscape the max width and min height, so
		// a widget given 320 wide and 180 high in portrait is drawn as 320x180. A key missing from
		// the options reads as 0.
		final Bundle options = pAppWidgetManager.getAppWidgetOptions(pWidgetId);
		final boolean landscape = pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int width = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		final int height = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		Log.d(TAG, ">> updateWeatherWidget " + pWidgetId + " size " + width + "x" + height);

		// The answers come from SharedPrefUtil, so no network call happens here; a null result
		// means the stored answers give no weather, as for a widget just added.
		final WeatherData data = new WundergroundWeatherApi(pContext.getString(R.string.wundergroundAPIKey), pContext)
				.getWeatherDataFromXML(SharedPrefUtil.getCurrentWeatherData(pContext, pWidgetId),
						SharedPrefUtil.getForecastWeatherData(pContext, pWidgetId),
						SharedPrefUtil.getForecastHourlyWeatherData(pContext, pWidgetId));
		final RemoteViews views;
		if (data == null) {
			views = WeatherWidgetBlockedRemoteViews.create(pContext);
		} else {
			final WeatherWidgetUIBase ui = WeatherWidgetUIFactory.createWeatherWidgetUI(pContext, pWidgetId, width, height);
			ui.setTransparency(SharedPrefUtil.getTransparency(pContext, pWidgetId));
			ui.setBackgroundTintColor(SharedPrefUtil.getBackgroundColor(pContext, pWidgetId));
			// The calendar uses the location's stored time zone, so the time handed to updateUi is
			// the place's, not the device's.
			final Calendar now = Calendar.getInstance(TimeZone.getTimeZone(SharedPrefUtil.getLocationTimezone(pContext, pWidgetId)));
			ui.updateUi(data, now, modifyLocation(data.getForecastInformation()));
			ui.setViewVisibility(R.id.widget_obsolete_area, WeatherWidget.isObsolete() ? View.VISIBLE : View.GONE);
			views = ui;
		}
		pAppWidgetManager.updateAppWidget(pWidgetId, views);

		// Only a size change reports the new size, as "WxH" with the widget id, to
		// BrainPixelResizeEventService; routine redraws start no service.
		if (pOptionsChanged) {
			final Intent resizeIntent = new Intent(pContext, BrainPixelResizeEventService.class);
			resizeIntent.putExtra("widgetSize", width + "x" + height);
			resizeIntent.putExtra("widgetID", pWidgetId);
			pContext.startService(resizeIntent);
		}
	}

	/**
	 * The color with its alpha replaced by the transparency (0 to 255).
	 */
	public static int getWidgetBackgroundColor(final int pColor, final int pTransparency) {
		// Example: color 0xFF336699 with transparency 165 (0xA5) gives 0xA5336699; the low 24 bits
		// keep the color, so only the alpha byte changes.
		return (pTransparency << 24) | (pColor & 0x00FFFFFF);
	}

	public static int getColorFromImageButton(final ImageButton pButton) {
		// The button's drawable must be a ColorDrawable, or the cast throws ClassCastException.
		return ((ColorDrawable) pButton.getDrawable()).getColor();
	}

	/**
	 * "City, Country", or the city alone when no country is known.
	 */
	public static String modifyLocation(final ForecastInformation pInfo) {
		String location = pInfo.getCity();
		// Example: city Karlsruhe with country DL gives "Karlsruhe, DL"; a null or empty country
		// leaves "Karlsruhe".
		if (pInfo.getCountry() != null && pInfo.getCountry().length() > 0) {
			location += ", " + pInfo.getCountry();
		}
		return location;
	}
}
