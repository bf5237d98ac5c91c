/*
 * A started service whose only job is a runtime BroadcastReceiver for configuration changes. The
 * receiver is registered in onCreate and removed in onDestroy. On each change it asks every
 * WeatherWidget instance to refresh.
 */
package com.garlerio.android.weatherwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class OnOrientationChangeListenerService extends Service {

    protected static final String TAG = "OnOrientationChangeListenerService";


    private BroadcastReceiver onOrientationChangeReceiver;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "starting OnOrientationChangeListenerService");
        // Keeps the platform's default start behaviour; any intent extras are ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        onOrientationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName weatherWidgetComponent = new ComponentName(context, WeatherWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // If no widgets are placed this array is empty, and the update broadcast is still
                // sent.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(weatherWidgetComponent);

                // Sends the standard widget update broadcast with every current widget id to this
                // app's WeatherWidget, so each one is redrawn for the new configuration.
                Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.setComponent(weatherWidgetComponent);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                OnOrientationChangeListenerService.this.sendBroadcast(updateIntent);
            }
        };

        // Configuration-change broadcasts reach only receivers registered at runtime, so the
        // receiver lives only as long as this service runs.
        registerReceiver(onOrientationChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }


    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "shutting down OnOrientationChangeListenerService");

        // Matches the registration in onCreate, which always runs before onDestroy, so the
        // receiver is never left registered after the service is gone.
        unregisterReceiver(onOrientationChangeReceiver);

    }

}
