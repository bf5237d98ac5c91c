/*
 * Base for the widget's RemoteViews layouts. It fills the current conditions, today's range and
 * the location, wires the click PendingIntents, and builds per-item forecast views for subclasses
 * to place in their own layouts. Subclasses pick the layout id, the icon size suffixes and how
 * many forecast items fit. updateUi drives one refresh, and buildForecastItem chooses hourly or
 * daily items from a per-widget preference.
 */
package com.garlerio.android.weatherwidget.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.garlerio.android.weatherwidget.ImageNameMapper;
import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.WeatherWidget;
import com.garlerio.android.weatherwidget.WeatherWidgetConfigure;
import com.garlerio.android.weatherwidget.WeatherWidgetObsoleteActivity;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.ForecastCondition;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class WeatherWidgetUIBase extends RemoteViews {

	protected static final String LOG_TAG = "WeatherWidgetUIBase";
	/**
	 * Last alpha sent to the background image; setImageAlpha takes 0 to 255.
	 */
	protected int transparency;
	/**
	 * Starts as opaque white, so passing white as the first tint queues no color filter.
	 */
	protected int backgroundTintColor = 0xFFFFFFFF;
	protected int availableWidth;
	protected int availableHeight;
	protected int weatherWidgetId;
	protected Context context;

	protected abstract String getForecastConditionIconSize();

	protected abstract String getCurrentConditionIconSize();

	/**
	 * different layouts provide different numbers of forecast-items depending
	 * on the availableSpace
	 * 
	 * @return number
	 */
	protected abstract int numberOfForecastItemsPossible();

	protected WeatherWidgetUIBase(Context context, int layoutId,
			int weatherWidgetId, int availableWidth, int availableHeight) {
		super(context.getPackageName(), layoutId);
		this.availableWidth = availableWidth;
		this.availableHeight = availableHeight;
		this.context = context;
		this.weatherWidgetId = weatherWidgetId;
	}

	/**
	 * Returns the background tint color
	 * 
	 * @return The background tint color
	 */
	public int getBackgroundTintColor() {
		return backgroundTintColor;
	}

	/**
	 * Sets the background tint color
	 * 
	 * @param backgroundTintColor
	 *            The background tint color
	 */
	public void setBackgroundTintColor(int backgroundTintColor) {
		// Only a changed value queues a setColorFilter action, so repeating the same color adds
		// nothing to the RemoteViews.
		if (this.backgroundTintColor != backgroundTintColor) {
			this.backgroundTintColor = backgroundTintColor;
			applyBackgroundTint();
		}
	}

	/**
	 * Applies the background tint color to the background image
	 */
	private void applyBackgroundTint() {

		int widgetBackgroundImageViewId = R.id.widget_background_imageview;

		// Invokes ImageView.setColorFilter(int) by name on the host side to tint the background
		// image.
		setInt(widgetBackgroundImageViewId, "setColorFilter",
				backgroundTintColor);
	}

	/**
	 * Sets the transparency
	 * 
	 * @param transparency
	 */
	public void setTransparency(int transparency) {
		this.transparency = transparency;
		// Queued on every call, even when the value is unchanged.
		setInt(R.id.widget_background_imageview, "setImageAlpha", transparency);
	}

	/**
	 * Tapping any of the three forecast containers broadcasts the change-forecast-type action with
	 * this widget's id. The widget id doubles as the request code, so each widget keeps its own
	 * PendingIntent and FLAG_UPDATE_CURRENT refreshes only that widget's extras.
	 */
	private void addForecastTypeChangeClickListener() {
		Intent onClickCurrentWeatherIntent = new Intent(context,
				WeatherWidget.class);
		onClickCurrentWeatherIntent
				.setAction(WeatherWidget.ACTION_WEATHER_CHANGE_FORECAST_TYPE);

		onClickCurrentWeatherIntent.putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, weatherWidgetId);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				weatherWidgetId, onClickCurrentWeatherIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		setOnClickPendingIntent(R.id.widget_weather_forecast_container,
				pendingIntent);
		setOnClickPendingIntent(R.id.widget_weather_forecast_container_vert,
				pendingIntent);
		setOnClickPendingIntent(
				R.id.widget_weather_forecast_container_vert_temperature,
				pendingIntent);
	}

	/**
	 * Request code 0 and no extras mean every widget shares one PendingIntent to the
	 * obsolete-notice activity.
	 */
	private void addObsoleteChangeClickListener() {
		Intent onClickCurrentWeatherIntent = new Intent(context,
				WeatherWidgetObsoleteActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				onClickCurrentWeatherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		setOnClickPendingIntent(R.id.widget_obsolete_area, pendingIntent);
	}

	/**
	 * Queues all view updates for one refresh. Null data skips every weather field but still sets
	 * the location and all click handlers; a null location leaves that text view untouched by this
	 * update.
	 */
	public void updateUi(WeatherData data, Calendar now, String location) {
		Log.d(LOG_TAG, "updateUI");
		if (data != null) {

			ForecastCondition todaysForecast = data.getForecastForDay(now, 0);

			// Get the Current condition:
			if (data.getCurrentCondition() != null) {

				setTextViewText(R.id.widget_weather_now_temperature_textview,
						getTemperatureString(data.getCurrentCondition()
								.getTemp_c()));

				// The icon hour is taken in the condition's own time zone, so day or night follows
				// local time at the location rather than on the device.
				Calendar cal = GregorianCalendar
						.getInstance(TimeZone.getTimeZone(data
								.getCurrentCondition().getLocalTimezone()));
				cal.setTime(data.getCurrentCondition().getDate());
				int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				setImageViewResource(
						R.id.widget_weather_now_wearthericon_imageview,
						getLocalIconId(context, data.getCurrentCondition()
								.getIcon(), hourOfDay,
								getCurrentConditionIconSize()));
			}
			if (todaysForecast != null) {
				// Today's high and low come from the day-0 forecast, not from the current
				// condition.
				setTextViewText(R.id.widget_weather_now_hightemp_textview,
						getTemperatureString(todaysForecast.getHighTemp()));
				setTextViewText(R.id.widget_weather_now_lowtemp_textview,
						getTemperatureString(todaysForecast.getLowTemp()));

				setTextViewText(R.id.widget_weather_now_rain_textview,
						todaysForecast.getChanceOfRainPercent() + "%");
			}
		}

		if (location != null) {
			setTextViewText(R.id.widget_location_textview, location);
		}

		PendingIntent pendingIntent = createConfigurationIntent(context,
				weatherWidgetId);

		// Set click on gear icon
		setOnClickPendingIntent(R.id.widget_settings_imagebutton, pendingIntent);

		addForecastTypeChangeClickListener();

		// Fixed alpha of 180 out of 255 for the obsolete overlay background.
		setInt(R.id.widget_obsolete_background, "setImageAlpha", 180);
		addObsoleteChangeClickListener();

	}

	/**
	 * In hourly mode the same number is used as an hour offset from now instead of a day count.
	 */
	protected RemoteViews buildForecastItem(Calendar now, int dayCount,
			WeatherData data) {
		boolean useHourlyForecast = SharedPrefUtil.isForecastModeHourly(
				context, weatherWidgetId);

		return (useHourlyForecast) ? buildHourlyForecastItem(now, dayCount,
				data) : buildDailyForecastItem(now, dayCount, data);
	}

	/**
	 * Always returns a view; when no forecast exists for that hour, only the time label is set.
	 */
	protected RemoteViews buildHourlyForecastItem(Calendar now,
			int hourlyOffset, WeatherData data) {
		RemoteViews frViewsForecast = new RemoteViews(context.getPackageName(),
				R.layout.widget_forecast_hourly_horiz);
		setHourlyForecastValues(frViewsForecast, now, hourlyOffset, data);
		return frViewsForecast;
	}

	protected void setHourlyForecastValues(RemoteViews frViewsForecast,
			Calendar now, int hourlyOffset, WeatherData data) {
		// Cloned so the offset does not shift the caller's now.
		Calendar calHour = (Calendar) now.clone();
		calHour.add(Calendar.HOUR_OF_DAY, hourlyOffset);

		ForecastCondition thisForecast = data.getForecastForHour(calHour);

		// The hour is not zero-padded, e.g. now at 22:40 with offset 3 gives 1:00.
		String time = calHour.get(Calendar.HOUR_OF_DAY) + ":00";
		frViewsForecast.setTextViewText(
				R.id.widget_weather_forecast_hour_textview, time);

		if (thisForecast != null) {
			// Unlike the daily item, the temperature here keeps any decimals, e.g. 12.7 shows as
			// 12.7°.
			frViewsForecast.setTextViewText(
					R.id.widget_weather_forecast_temp_textview,
					thisForecast.getHighTemp() + "°");
			int iconId = getLocalIconId(context, thisForecast.getIcon(),
					calHour.get(Calendar.HOUR_OF_DAY),
					getForecastConditionIconSize());
			frViewsForecast.setImageViewResource(
					R.id.widget_weather_forecast_weathericon_imageview, iconId);
		}
	}

	/**
	 * Returns null when no forecast exists for that day, so callers have to handle an empty slot.
	 */
	protected RemoteViews buildDailyForecastItem(Calendar now, int dayCount,
			WeatherData data) {

		Calendar cal = (Calendar) now.clone();

		// The forecast is looked up from the unshifted date plus dayCount; the clone is advanced
		// only afterwards to name the weekday.
		ForecastCondition thisForecast = data.getForecastForDay(cal, dayCount);
		if (thisForecast != null) {
			cal.add(Calendar.DAY_OF_MONTH, dayCount);

			DateFormatSymbols symbol = new DateFormatSymbols(Locale.GERMAN);
			RemoteViews frViewsForecast = new RemoteViews(
					context.getPackageName(), R.layout.widget_forecast_horiz);
			frViewsForecast.setTextViewText(
					R.id.widget_weather_forecast_hightemp_textview,
					getTemperatureString(thisForecast.getHighTemp()));
			frViewsForecast.setTextViewText(
					R.id.widget_weather_forecast_lowtemp_textview,
					getTemperatureString(thisForecast.getLowTemp()));
			frViewsForecast.setTextViewText(
					R.id.widget_weather_forecast_day_textview,
					symbol.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);

			// Hour 12 means daily items always use the daytime icon.
			int iconId = getLocalIconId(context, thisForecast.getIcon(), 12,
					getForecastConditionIconSize());
			frViewsForecast.setImageViewResource(
					R.id.widget_weather_forecast_weathericon_imageview, iconId);
			return frViewsForecast;
		} else {
			return null;
		}

	}

	/**
	 * Adding the widget id to the action, e.g. the configure action plus _42, keeps request-code-0
	 * PendingIntents distinct per widget, so one widget's extras do not overwrite another's.
	 */
	private PendingIntent createConfigurationIntent(Context pContext,
			int weatherWidgetId) {
		Intent intent = new Intent(pContext, WeatherWidgetConfigure.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE + "_"
				+ weatherWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, weatherWidgetId);
		intent.putExtra("configureExistingWidget", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(pContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Builds a drawable name from the mapped image name, an _n suffix at night (hours 22 to 6) and
	 * the size suffix, then looks it up in the app package. For a mapped name x at hour 23 with
	 * size s, it tries x_n_s, then x_s, then i_undefined_72dp. An empty icon or any exception also
	 * gives i_undefined_72dp.
	 */
	protected int getLocalIconId(Context context, String icon, int hour,
			String size) {
		Log.d(LOG_TAG, "icon: " + icon);
		try {
			boolean isNight = hour > 21 || hour < 7;
			int resId = 0;
			String iconName = "";
			if (!"".equals(icon)) {
				iconName = ImageNameMapper.lookupImageName(icon, context);
				if (isNight) {
					iconName += "_n";
				}
				iconName += "_" + size;
				Log.d(LOG_TAG, "mappedImageName: " + iconName);
				resId = context.getResources().getIdentifier(iconName,
						"drawable", "com.garlerio.android.weatherwidget");
			}
			if (resId <= 0) {
				if (iconName.contains("_n")) {
					Log.i(LOG_TAG, "could not find night_mode image: "
							+ iconName + " - trying daytime version");
					iconName = iconName.replace("_n_", "_");
					resId = context.getResources().getIdentifier(iconName,
							"drawable", "com.garlerio.android.weatherwidget");
				}
				if (resId <= 0) {
					resId = R.drawable.i_undefined_72dp;
					Log.w(LOG_TAG, "could not map iconurl: " + icon
							+ " to valid weathericon!");
				} else {
					Log.d(LOG_TAG, "found daytime icon: " + iconName);
				}
			}
			return resId;

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString(), e);
			return R.drawable.i_undefined_72dp;
		}
	}

	/**
	 * Cuts off everything after the first dot instead of rounding, e.g. 12.7 gives 12° and -3.5
	 * gives -3°.
	 */
	protected String getTemperatureString(String temp) {
		if (temp.contains(".")) {
			temp = temp.split("\\.")[0];
		}
		return temp + "°";
	}

}
