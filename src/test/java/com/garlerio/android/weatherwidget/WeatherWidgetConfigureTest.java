package com.garlerio.android.weatherwidget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetConfigureTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private WeatherWidgetConfigure open(int widgetId) {
    Intent intent = new Intent(context, WeatherWidgetConfigure.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    return Robolectric.buildActivity(WeatherWidgetConfigure.class, intent).setup().get();
  }

  @Test
  public void newWidgetShowsAutoLocationWithOkAndSearchOnceUnticked() {
    WeatherWidgetConfigure configure = open(5);
    CheckBox auto = configure.findViewById(R.id.CheckBoxAutoLocation);
    Button ok = configure.findViewById(R.id.ButtonOk);
    assertEquals(View.GONE, configure.findViewById(R.id.LinearLayoutLocation).getVisibility());
    assertEquals("OK", ok.getText().toString());
    auto.performClick();
    assertEquals(View.VISIBLE, configure.findViewById(R.id.LinearLayoutLocation).getVisibility());
    assertEquals("Suchen", ok.getText().toString());
  }
}
