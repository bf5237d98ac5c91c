/*
 * Builds JSON text shaped like the weather service's three answers, with dates and hours taken
 * from the clock in Berlin at call time. store writes all three into a widget's SharedPrefUtil
 * slots, where the widget reads them when it draws.
 */
package com.garlerio.android.weatherwidget;

import android.content.Context;

import com.garlerio.android.weatherwidget.util.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Wunderground answers for tests: now, the next ten days and the next 36 hours in Berlin. */
public final class WeatherJson {
  public static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

  public static String current(String tempC, String icon) {
    // The English locale keeps day and month names such as "Mon" and "Jan" the same whatever the
    // device's default locale.
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    rfc822.setTimeZone(BERLIN);
    // tempC goes in without quotes, so it must be a valid JSON number such as 21.7; the place is
    // always Karlsruhe with country code DL and ZIP 76131.
    return "{\"current_observation\":{\"display_location\":{\"city\":\"Karlsruhe\",\"country\":\"DL\",\"zip\":\"76131\"},"
        + "\"observation_location\":{\"city\":\"Karlsruhe\",\"latitude\":\"49.0\",\"longitude\":\"8.4\"},"
        + "\"temp_c\":" + tempC + ",\"temp_f\":71,\"relative_humidity\":\"50%\",\"weather\":\"Heiter\",\"icon\":\"" + icon
        + "\",\"icon_url\":\"\",\"local_tz_long\":\"Europe/Berlin\",\"local_time_rfc822\":\""
        + rfc822.format(Calendar.getInstance(BERLIN).getTime()) + "\"}}";
  }

  /** Ten days from today; each day's high is "celsius"/"fahrenheit" as given, the low 2 °C. */
  public static String forecast(String highC, String highF) {
    Calendar day = Calendar.getInstance(BERLIN);
    StringBuilder days = new StringBuilder();
    // The day advances after each entry, so the first is today and the tenth nine days on, with
    // the day of month wrapping across months.
    for (int i = 0; i < 10; i++, day.add(Calendar.DATE, 1)) {
      days.append(i == 0 ? "" : ",").append("{\"date\":{\"day\":").append(day.get(Calendar.DATE))
          .append(",\"weekday_short\":\"Mo\"},\"high\":{\"celsius\":\"").append(highC).append("\",\"fahrenheit\":\"")
          .append(highF).append("\"},\"low\":{\"celsius\":\"2\",\"fahrenheit\":\"36\"},\"pop\":30,\"icon\":\"rain\",\"icon_url\":\"\"}");
    }
    return "{\"forecast\":{\"simpleforecast\":{\"forecastday\":[" + days + "]}}}";
  }

  /** 36 hours from the next full hour at 5 °C each. */
  public static String hourly() {
    Calendar hour = Calendar.getInstance(BERLIN);
    StringBuilder hours = new StringBuilder();
    for (int i = 0; i < 36; i++) {
      // The hour advances before the first entry: at 14:20 the entries run 15, 16 and so on,
      // wrapping past midnight with mday, up to hour 2 two days later.
      hour.add(Calendar.HOUR_OF_DAY, 1);
      hours.append(i == 0 ? "" : ",").append("{\"FCTTIME\":{\"hour\":\"").append(hour.get(Calendar.HOUR_OF_DAY))
          .append("\",\"mday\":\"").append(hour.get(Calendar.DATE))
          .append("\",\"weekday_name_abbrev\":\"Mo\"},\"temp\":{\"metric\":\"5\",\"english\":\"41\"},\"pop\":\"10\",\"icon\":\"cloudy\",\"icon_url\":\"\"}");
    }
    return "{\"hourly_forecast\":[" + hours + "]}";
  }

  public static void store(Context context, int widgetId) {
    // The current answer carries 21.7 °C under the "clear" icon, which the widget tests expect
    // drawn as 21°, and every daily high is 9 °C.
    SharedPrefUtil.putCurrentWeatherData(context, widgetId, current("21.7", "clear"));
    SharedPrefUtil.putForecastWeatherData(context, widgetId, forecast("9", "48"));
    SharedPrefUtil.putForecastHourlyWeatherData(context, widgetId, hourly());
  }
}
