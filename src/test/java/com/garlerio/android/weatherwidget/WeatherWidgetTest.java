/*
 * Plays the home screen under Robolectric to test the widget provider and its services. Helpers
 * send broadcasts straight to this provider and idle the main looper so it has run before any
 * check, and views are read from what the manager last received. Tests cover drawing and layout
 * per size, taps on the widget, deletion, the update service, location changes, configuration
 * changes and the version check.
 */
package com.garlerio.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlerio.android.weatherwidget.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.PixelServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
  /**
   * The shadow keeps the last views pushed for each id, which getViewFor returns.
   */
  private final ShadowAppWidgetManager home = shadowOf(manager);
  private final ComponentName provider = new ComponentName(context, WeatherWidget.class);
  /**
   * Ids to delete after the test; a test that deletes its own widget clears the list.
   */
  private final List<Integer> added = new ArrayList<>();

  @Before
  public void setUp() {
    home.setAllowedToBindAppWidgets(true);
    // Pixel requests from earlier tests would otherwise satisfy this test's waits.
    PixelServer.clear();
  }

  /** The home screen removes the widgets again, so no id stays active for the next test. */
  @After
  public void removeWidgets() {
    for (int id : added) {
      send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }
  }

  /** As the home screen adds a widget: bind it, give it a size, broadcast APPWIDGET_UPDATE. */
  private int addWidget(int id, int widthDp, int heightDp) {
    manager.bindAppWidgetIdIfAllowed(id, provider);
    added.add(id);
    // The size goes in before the update broadcast, so the first draw already uses it.
    manager.updateAppWidgetOptions(id, size(widthDp, heightDp));
    send(toWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id));
    return id;
  }

  private static Bundle size(int widthDp, int heightDp) {
    Bundle options = new Bundle();
    // Only the two keys read in portrait are set; in landscape updateWeatherWidget would read the
    // other two and get 0.
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
    return options;
  }

  private Intent toWidget(String action, int id) {
    // The explicit component sends the broadcast to this provider alone, and the ids go as an
    // array of one.
    return new Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
  }

  private void send(Intent intent) {
    context.sendBroadcast(intent);
    // Broadcasts are delivered through the main looper, so idling it runs the provider before the
    // caller checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private View view(int widgetId, int viewId) {
    // findViewById gives null for a view the chosen layout lacks, which the tests use to tell
    // layouts apart.
    return home.getViewFor(widgetId).findViewById(viewId);
  }

  private String text(int widgetId, int viewId) {
    return ((TextView) view(widgetId, viewId)).getText().toString();
  }

  private ShadowLocationManager locations() {
    return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
  }

  @Test
  public void addedWidgetIsBlockedUntilWeatherIsStoredThenDrawnForItsSize() {
    // Tracking switched off first drops a listener that an earlier test left in this JVM.
    SharedPrefUtil.putAutoLocationChoice(context, 7, false);
    int id = addWidget(7, 320, 180);
    // With no weather stored the widget shows the blocked view, and the first scheduled alarm
    // repeats every 60000 ms.
    assertNotNull(view(id, R.id.widget_blocked_container));
    assertEquals(60000, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .getScheduledAlarms().get(0).getIntervalMs());

    SharedPrefUtil.putAutoLocationChoice(context, id, true);
    WeatherJson.store(context, id);
    send(toWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id));
    // 21.7 °C is drawn as 21°, the country code is appended as stored, and the obsolete notice
    // stays visible.
    assertEquals("21°", text(id, R.id.widget_weather_now_temperature_textview));
    assertEquals("Karlsruhe, DL", text(id, R.id.widget_location_textview));
    assertEquals("Heiter", text(id, R.id.widget_now_weather_textview));
    assertEquals(View.VISIBLE, view(id, R.id.widget_obsolete_area).getVisibility());
    // With automatic location now on, a location listener has been registered.
    assertFalse(locations().getLocationUpdateListeners().isEmpty());
  }
  @Test
  public void tapOnForecastSwitchesBetweenDailyAndHourlyItems() {
    WeatherJson.store(context, 8);
    int id = addWidget(8, 700, 100);
    assertNotNull(view(id, R.id.widget_weather_forecast_day_textview));

    view(id, R.id.widget_weather_forecast_container).performClick();
    // Idling lets the tap's work finish before the stored mode and the views are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(SharedPrefUtil.isForecastModeHourly(context, id));
    assertNull(view(id, R.id.widget_weather_forecast_day_textview));
    assertNotNull(view(id, R.id.widget_weather_forecast_hour_textview));
  }

  @Test
  public void resizePicksLayoutAndItemCountAndSendsResizePixel() {
    WeatherJson.store(context, 9);
    int id = addWidget(9, 250, 110);
    // At 250x110 the layout has no clock and no forecast items; at 700x260 it has the clock and
    // six items.
    assertNull(view(id, R.id.widget_now_time_textview));
    assertEquals(0, ((ViewGroup) view(id, R.id.widget_weather_forecast_container)).getChildCount());

    manager.updateAppWidgetOptions(id, size(700, 260));
    // The manager's options are set first, because updateWeatherWidget reads the size from them,
    // not from the extra.
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(700, 260)));
    assertNotNull(view(id, R.id.widget_now_time_textview));
    assertEquals(6, ((ViewGroup) view(id, R.id.widget_weather_forecast_container)).getChildCount());

    // Services are only recorded when started, so the test runs the resize service by hand and its
    // request must carry the new size.
    Intent resize = shadowOf(context).getNextStartedService();
    assertEquals(BrainPixelResizeEventService.class.getName(), resize.getComponent().getClassName());
    Robolectric.buildService(BrainPixelResizeEventService.class, resize).create().startCommand(0, 1);
    // waitFor returns silently on timeout, so the same condition is asserted after it.
    Host.waitFor(() -> PixelServer.requests().stream().anyMatch(request -> request.contains("n=event.size&widgetsize=700x260")));
    assertTrue(PixelServer.requests().stream().anyMatch(request -> request.contains("n=event.size&widgetsize=700x260")));
  }

  @Test
  public void tapOnClockStartsOnlyAnExportedClockAndSendsClockPixel() {
    // Registers the first clock in CLOCK_IMPLEMENTATIONS as an exported activity.
    ActivityInfo clock = new ActivityInfo();
    clock.packageName = "com.android.deskclock";
    clock.name = "com.android.deskclock.DeskClock";
    clock.exported = true;
    shadowOf(context.getPackageManager()).addOrUpdateActivity(clock);
    WeatherJson.store(context, 10);
    int id = addWidget(10, 320, 260);

    view(id, R.id.widget_now_time_textview).performClick();
    Host.waitFor(() -> PixelServer.events().contains("event.clock"));
    // getNextStartedActivity takes the intent off the queue, so the later null shows the second
    // tap started nothing.
    assertEquals("com.android.deskclock", shadowOf(context).getNextStartedActivity().getComponent().getPackageName());

    clock.exported = false;
    shadowOf(context.getPackageManager()).addOrUpdateActivity(clock);
    view(id, R.id.widget_now_time_textview).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(context).getNextStartedActivity());
  }

  @Test
  public void deletingLastWidgetRemovesItsSettingsAndStopsOrientationService() {
    int id = addWidget(11, 250, 110);
    SharedPrefUtil.putLocation(context, id, "Karlsruhe");
    SharedPrefUtil.putTransparency(context, id, 40);
    // The test deletes this widget itself, so the list is cleared to keep removeWidgets from
    // deleting it again.
    added.clear();

    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // The settings are gone: the location reads null, the transparency falls back to 165, and as
    // the last widget its deletion stops the orientation service.
    assertNull(SharedPrefUtil.getLocation(context, id));
    assertEquals(165, SharedPrefUtil.getTransparency(context, id));
    assertEquals(OnOrientationChangeListenerService.class.getName(),
        shadowOf(context).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void refreshIsSkippedSinceServiceEndedButUpdateServiceRefreshesWidgetsWithLocation() {
    SharedPrefUtil.putAutoLocationChoice(context, 12, false);
    SharedPrefUtil.putAutoLocationChoice(context, 13, false);
    SharedPrefUtil.putLocation(context, 12, "Karlsruhe");
    int id = addWidget(12, 250, 110);
    int withoutLocation = addWidget(13, 250, 110);
    // The refresh broadcast starts no service and stores no weather.
    send(new Intent(WeatherWidget.ACTION_WEATHER_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    assertNull(shadowOf(context).getNextStartedService());
    assertEquals("", SharedPrefUtil.getCurrentWeatherData(context, id));

    // With UPDATE_FORCAST true the service fetches for each widget that has a location, then stops
    // itself; the wait ends on that stop.
    ServiceController<UpdateForcastService> service = Robolectric.buildService(UpdateForcastService.class,
        new Intent().putExtra("UPDATE_FORCAST", true)).create().startCommand(0, 1);
    Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    assertTrue(SharedPrefUtil.getCurrentWeatherData(context, id).contains("Karlsruhe"));
    assertTrue(SharedPrefUtil.getForecastHourlyWeatherData(context, id).contains("hourly_forecast"));
    assertTrue(SharedPrefUtil.getForecastWeaterDataLastUpdated(context) > 0);
    // Widget 13 has no location, so it gets no weather.
    assertEquals("", SharedPrefUtil.getCurrentWeatherData(context, withoutLocation));
  }

  @Test
  public void updateServiceRefreshesOnlyCurrentWhileForecastsAreStoredAndResetsOnInvalidAnswer() {
    SharedPrefUtil.putAutoLocationChoice(context, 14, false);
    SharedPrefUtil.putLocation(context, 14, "Berlin");
    WeatherJson.store(context, 14);
    String storedForecast = SharedPrefUtil.getForecastWeatherData(context, 14);
    int id = addWidget(14, 250, 110);
    // A forecast timestamp of 5 lets the test see whether a run touches it.
    SharedPrefUtil.putForecastWeatherDataLastUpdated(context, 5);

    // UPDATE_FORCAST false fetches only the current weather: it contains Berlin, the forecast text
    // and its timestamp stay, and the current timestamp moves past 5.
    ServiceController<UpdateForcastService> current = Robolectric.buildService(UpdateForcastService.class,
        new Intent().putExtra("UPDATE_FORCAST", false)).create().startCommand(0, 1);
    Host.waitFor(() -> shadowOf(current.get()).isStoppedBySelf());
    assertTrue(SharedPrefUtil.getCurrentWeatherData(context, id).contains("Berlin"));
    assertEquals(storedForecast, SharedPrefUtil.getForecastWeatherData(context, id));
    assertEquals(5, SharedPrefUtil.getForecastWeaterDataLastUpdated(context));
    assertTrue(SharedPrefUtil.getCurrentWeatherDataLastUpdated(context) > 5);

    // A place the service cannot resolve resets both timestamps to 0.
    SharedPrefUtil.putLocation(context, id, "Atlantis");
    ServiceController<UpdateForcastService> invalid = Robolectric.buildService(UpdateForcastService.class,
        new Intent().putExtra("UPDATE_FORCAST", true)).create().startCommand(0, 1);
    Host.waitFor(() -> shadowOf(invalid.get()).isStoppedBySelf());
    assertEquals(0, SharedPrefUtil.getCurrentWeatherDataLastUpdated(context));
    assertEquals(0, SharedPrefUtil.getForecastWeaterDataLastUpdated(context));
  }

  @Test
  public void locationUpdateSavesCityAndCountryAndResetsTimestampsOnlyForNewCity() {
    // AsyncTasks then run at once on the calling thread, so the listener's background work
    // finishes inside onLocationChanged.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    SharedPrefUtil.putLastKnownLocation(context, "Karlsruhe, Deutschland");
    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 5);
    Location nearBerlin = new Location(LocationManager.NETWORK_PROVIDER);
    nearBerlin.setLatitude(52.4);
    nearBerlin.setLongitude(13.3);

    // The listener is an inner class, so it needs a WeatherWidget instance to be created.
    new WeatherWidget().new WeatherWidgetLocationListener(context).onLocationChanged(nearBerlin);
    shadowOf(Looper.getMainLooper()).idle();
    // A fix near Berlin replaces "Karlsruhe, Deutschland" and resets the current timestamp to 0.
    assertEquals("Berlin, Deutschland", SharedPrefUtil.getLastKnownLocation(context));
    assertEquals(0, SharedPrefUtil.getCurrentWeatherDataLastUpdated(context));

    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 5);
    SharedPrefUtil.putLastKnownLocation(context, "Berlin, Deutschland");
    new WeatherWidget().new WeatherWidgetLocationListener(context).onLocationChanged(nearBerlin);
    shadowOf(Looper.getMainLooper()).idle();
    // The same city again leaves the timestamp at 5.
    assertEquals(5, SharedPrefUtil.getCurrentWeatherDataLastUpdated(context));
  }

  @Test
  public void configurationChangeRedrawsAllWidgets() {
    // Bound without an update broadcast, so any drawing comes from the configuration change.
    manager.bindAppWidgetIdIfAllowed(15, provider);
    added.add(15);
    WeatherJson.store(context, 15);
    // The service is started so it is listening when the configuration change arrives.
    Robolectric.buildService(OnOrientationChangeListenerService.class).create().startCommand(0, 1);

    send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    // The change redraws the widget from its stored weather.
    assertEquals("21°", text(15, R.id.widget_weather_now_temperature_textview));
    // The ids go to this app's widget provider only, not to every provider that listens.
    List<Intent> sent = shadowOf(context).getBroadcastIntents();
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(sent.size() - 1).getAction());
    assertEquals(provider, sent.get(sent.size() - 1).getComponent());
  }

  @Test
  public void tapOnObsoleteNoticeOpensTheNotice() {
    WeatherJson.store(context, 16);
    int id = addWidget(16, 250, 110);
    // A tap on the obsolete notice opens the notice screen, whose content's first child shows the
    // info_obsolete text.
    view(id, R.id.widget_obsolete_area).performClick();
    Intent started = shadowOf(context).getNextStartedActivity();
    assertEquals(WeatherWidgetObsoleteActivity.class.getName(), started.getComponent().getClassName());

    WeatherWidgetObsoleteActivity notice = Robolectric.buildActivity(WeatherWidgetObsoleteActivity.class, started).setup().get();
    assertEquals(context.getString(R.string.info_obsolete),
        ((TextView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
  }

  @Test
  public void higherVersionCodeResetsUpdateTimestampsOnce() {
    // A lastVersion of 0 is below the app's version code, so the first broadcast of any action
    // resets both timestamps.
    SharedPrefUtil.putInt("lastVersion", 0, context);
    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 5);
    SharedPrefUtil.putForecastWeatherDataLastUpdated(context, 5);
    send(new Intent("unrelated").setComponent(provider));
    assertEquals(0, SharedPrefUtil.getCurrentWeatherDataLastUpdated(context));
    assertEquals(0, SharedPrefUtil.getForecastWeaterDataLastUpdated(context));

    SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 5);
    // The first broadcast stored the new version, so this one leaves the timestamp at 5.
    send(new Intent("unrelated").setComponent(provider));
    assertEquals(5, SharedPrefUtil.getCurrentWeatherDataLastUpdated(context));
  }
}
