/*
 * RemoteViews subclass that shows the blocked-widget container layout from this app's package.
 */
package com.garlerio.android.weatherwidget.ui;

import android.content.Context;
import android.widget.RemoteViews;

import com.garlerio.android.weatherwidget.R;

public class WeatherWidgetBlockedRemoteViews extends RemoteViews {
    // RemoteViews showing the blocked-widget container layout
    public WeatherWidgetBlockedRemoteViews(String packageName, int layoutId) {
        super(packageName, layoutId);
    }

    /**
     * Uses the context's package name so the host can resolve the layout resource.
     */
    public static RemoteViews create(Context context) {
        return new WeatherWidgetBlockedRemoteViews(context.getPackageName(), R.layout.widget_blocked_container);
    }
}
