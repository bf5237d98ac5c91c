/*
 * Fetches weather for every active widget on a background thread and caches the results in shared
 * preferences. onStartCommand launches at most one worker thread at a time, guarded by sLock. The
 * worker runs refreshForecastData, which handles each widget in turn: it resolves the location,
 * fetches either current weather plus forecast or current weather alone, validates the result, and
 * stores the data and timestamps. When the worker finishes, it stops the service with the most
 * recent start id.
 */
package com.garlerio.android.weatherwidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.garlerio.android.weatherwidget.api.WeatherApi;
import com.garlerio.android.weatherwidget.api.wunderground.WundergroundWeatherApi;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

/**
 * The service instance is itself the worker's Runnable, so the thread reads the instance fields
 * updateForecast and lastStartId.
 */
public  class UpdateForcastService extends Service implements Runnable {

    private final static String TAG = "UpdateForcastService";
    private static final boolean DEBUG = true;
    /**
     * This is static, so it is shared by any instance of the service, and it is only read or
     * written under sLock. It is true from the moment a thread is launched until that worker
     * finishes.
     */
    private static boolean sUpdateThreadRunning = false;
    private final static Object sLock = new Object(); //Used for sync

    /**
     * Set before thread.start(), so the new thread sees the value without taking the lock. It
     * decides whether the forecast is refetched and whether its timestamp is refreshed.
     */
    private boolean updateForecast = true;
    /**
     * Updated on every start, even when no thread is launched, so the worker's stopSelf covers
     * every start received before it finishes.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        synchronized(sLock){
            lastStartId = startId;
            // While a worker is running, this start's extras are dropped and only its id is kept.
            if (!sUpdateThreadRunning){
                updateForecast = true;
                if (intent != null && intent.getExtras() != null){
                    Bundle extras = intent.getExtras();
                    // A missing key defaults to true, so a null intent or a start without extras
                    // refetches the forecast.
                    updateForecast = extras.getBoolean("UPDATE_FORCAST", true);
                }

                sUpdateThreadRunning = true;
                Thread thread = new Thread(this);
                thread.start();
            }
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void run() {
        if (DEBUG) Log.d(TAG, "Processing thread started");

        if (hasMoreUpdates()) {
            if (DEBUG) Log.d(TAG, "Processing Updates...");
            refreshForecastData(this);
        }

        // Cleared under sLock together with stopSelf(lastStartId): a start that comes after the
        // clear launches its own thread, and the service is not stopped under it.
        synchronized (sLock) {
            sUpdateThreadRunning = false;
            stopSelf(lastStartId);
        }
    }

    public void refreshForecastData(Context context){
        if (DEBUG) Log.d(TAG, "RefreshForecastData started");

        // Each widget is fetched on its own, even when several widgets share a location.
        int[] activeWidgets = WeatherWidget.getActiveWeatherWidgetIds(context);
        for (int widgetId: activeWidgets){
            String location = getWidgetLocation(widgetId,context);
            if (DEBUG) Log.d(TAG, "Processing widget " + widgetId + " with location " +location);

            // Widgets with a null or empty location are skipped, and their stored data and
            // timestamps are left untouched.
            if (location != null && !"".equals(location)){
                WeatherData weatherData = updateWeather (widgetId, location, context);

                if (isWeatherDataValid(weatherData)){
                    if (DEBUG) Log.d(TAG, "putting weatherdata for id: " + widgetId + " "+ weatherData.getWeatherData());

                    SharedPrefUtil.putCurrentWeatherData(context, widgetId, weatherData.getWeatherData());
                    SharedPrefUtil.putForecastWeatherData(context, widgetId, weatherData.getForecastData());
                    SharedPrefUtil.putForecastHourlyWeatherData(context, widgetId, weatherData.getForecastHourlyData());

                    // The last-updated timestamps take no widget id, so the outcome of the last
                    // widget processed wins. A later failure resets the times that an earlier
                    // success set in the same pass.
                    long now = System.currentTimeMillis();
                    // On a current-only refresh, the forecast keeps its previous timestamp.
                    if (updateForecast){
                        SharedPrefUtil.putForecastWeatherDataLastUpdated(context, now);
                    }
                    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context,now);
                } else {
                    //Forcing update at next cycle
                    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 0);
                    SharedPrefUtil.putForecastWeatherDataLastUpdated(context, 0);
                }

            }
        }
    }

    /**
     * Data is valid only when the current, forecast and hourly strings are all non-null and
     * non-empty. If any part is empty, nothing is stored for that widget.
     */
    private boolean isWeatherDataValid(WeatherData weatherData) {
        if (weatherData == null || weatherData.getWeatherData() == null || weatherData.getWeatherData().length() <= 0)
            return false;
        if (weatherData.getForecastData() == null || weatherData.getForecastData().length() <= 0)
            return false;
        if (weatherData.getForecastHourlyData() == null || weatherData.getForecastHourlyData().length() <= 0)
            return false;
        return true;
    }

    private String getWidgetLocation(int weatherWidgetId, Context context) {
        String location = SharedPrefUtil.getLocation(context, weatherWidgetId);
        boolean useAutoLocation = SharedPrefUtil.getAutoLocationChoice(context, weatherWidgetId);
        // Auto location replaces the saved location entirely. If the last known location is null
        // or empty, the widget is skipped.
        if (useAutoLocation){
            location = SharedPrefUtil.getLastKnownLocation(context);
        }

        if (DEBUG) Log.d(TAG, "location from preferences: "+location);
        return location;
    }

    private WeatherData updateWeather (int widgetId, String location, Context context) {
        WeatherData weatherData;
        if (updateForecast){
            weatherData = updateCurrentAndForecast (widgetId, location, context);
        } else {
            weatherData = updateCurrent (widgetId, location, context);
        }
        return weatherData;
    }

    private WeatherData updateCurrentAndForecast (int widgetId, String location, Context context) {
        if (DEBUG) Log.d(TAG, "Updating current weather and forecast for: "+location);
        WeatherData weatherData;
        // A new API client is built for each call, with the key read from a string resource.
        WeatherApi weatherApi = new WundergroundWeatherApi(context.getString(R.string.wundergroundAPIKey), context);
        weatherData = weatherApi.getWeatherData(location, widgetId);
        return weatherData;
    }

    private WeatherData updateCurrent (int widgetId, String location, Context context) {
        if (DEBUG) Log.d(TAG, "Updating current weather for: "+location);
        WeatherData weatherData;
        String forecastData = SharedPrefUtil.getForecastWeatherData(context, widgetId);
        String forecastHourlyData = SharedPrefUtil.getForecastHourlyWeatherData(context, widgetId);

        // Falls back to a full fetch when either cached forecast string is missing or empty, for
        // example on a widget's first refresh.
        if (forecastData==null || forecastData.length()==0 || forecastHourlyData==null || forecastHourlyData.length()==0){
            weatherData = updateCurrentAndForecast (widgetId, location, context);
        } else {
            WeatherApi weatherApi = new WundergroundWeatherApi(context.getString(R.string.wundergroundAPIKey), context);
            // The cached forecast strings are passed in, and the result still goes through
            // isWeatherDataValid in the caller.
            weatherData = weatherApi.getWeatherData(location, forecastData, forecastHourlyData, widgetId);
        }
        return weatherData;
    }

    private boolean hasMoreUpdates() {
        return true;
    }

}
