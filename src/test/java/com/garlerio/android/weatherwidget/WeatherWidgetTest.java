package com.garlerio.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
  private ShadowAppWidgetManager home;

  @Before
  public void setUp() {
    home = shadowOf(manager);
    home.setAllowedToBindAppWidgets(true);
  }

  /** As the home screen adds a widget: bind it, give it a size, broadcast APPWIDGET_UPDATE. */
  private int addWidget(int id, int widthDp, int heightDp) {
    manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, WeatherWidget.class));
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
    manager.updateAppWidgetOptions(id, options);
    broadcastUpdate(id);
    return id;
  }

  private void broadcastUpdate(int id) {
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(context, WeatherWidget.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int widgetId, int viewId) {
    return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
  }

  @Test
  public void addedWidgetIsBlockedUntilWeatherIsStoredThenDrawnForItsSize() {
    int id = addWidget(7, 320, 180);
    assertNotNull(home.getViewFor(id).findViewById(R.id.widget_blocked_container));

    WeatherJson.store(context, id);
    broadcastUpdate(id);
    assertEquals("21°", text(id, R.id.widget_weather_now_temperature_textview));
    assertEquals("Karlsruhe, DL", text(id, R.id.widget_location_textview));
    assertEquals("Heiter", text(id, R.id.widget_now_weather_textview));
    assertEquals(View.VISIBLE, home.getViewFor(id).findViewById(R.id.widget_obsolete_area).getVisibility());
  }
}
