/*
 * Drives the widget's configure screen under Robolectric as a user would: bind a widget id, open
 * the screen for it, tick or untick automatic location, search a city, pick a colour and
 * transparency, and press OK or Cancel. Each test then checks what the screen stores through
 * SharedPrefUtil, the result it returns, the widget view it pushes, the services and broadcasts it
 * starts and the events PixelServer records. Searches finish off the main thread, so the tests
 * wait through Host.waitFor rather than asserting at once.
 */
package com.garlerio.android.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.garlerio.android.weatherwidget.Host.openDialog;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlerio.android.weatherwidget.util.SharedPrefUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PixelServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetConfigureTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

  @Before
  public void setUp() {
    // Binding must be allowed, or configure() could not attach an id to the widget provider.
    shadowOf(manager).setAllowedToBindAppWidgets(true);
    // With the permission granted the screen opens straight away; the last test denies it to see
    // the request instead.
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Events left by earlier tests would spoil counts such as the four the save test waits for.
    PixelServer.clear();
  }

  private WeatherWidgetConfigure open(Intent intent) {
    return Robolectric.buildActivity(WeatherWidgetConfigure.class, intent).setup().get();
  }

  private Intent configure(int widgetId) {
    // The screen reads the id from EXTRA_APPWIDGET_ID; binding it first gives that id a provider,
    // as the home screen would.
    manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(context, WeatherWidget.class));
    return new Intent(context, WeatherWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
  }

  /** Unticks automatic location, types the city and taps the button. */
  private void search(WeatherWidgetConfigure screen, String city) {
    CheckBox auto = screen.findViewById(R.id.CheckBoxAutoLocation);
    if (auto.isChecked()) {
      auto.performClick();
    }
    ((EditText) screen.findViewById(R.id.EditTextLocation)).setText(city);
    screen.findViewById(R.id.ButtonOk).performClick();
    TextView found = screen.findViewById(R.id.TextViewFoundLocationValue);
    // The wait ends on either outcome: a found place fills the label, while a chooser or an error
    // opens a dialog.
    Host.waitFor(() -> found.length() > 0 || openDialog() != null);
  }

  private static String found(Activity screen) {
    return ((TextView) screen.findViewById(R.id.TextViewFoundLocationValue)).getText().toString();
  }

  @Test
  public void newWidgetShowsAutoLocationWithOkAndSearchOnceUnticked() {
    WeatherWidgetConfigure screen = open(configure(5));
    CheckBox auto = screen.findViewById(R.id.CheckBoxAutoLocation);
    Button ok = screen.findViewById(R.id.ButtonOk);
    // A new widget starts with automatic location ticked, so the city row is hidden and the button
    // reads OK; unticking shows the row and turns the button into the search button.
    assertEquals(View.GONE, screen.findViewById(R.id.LinearLayoutLocation).getVisibility());
    assertEquals("OK", ok.getText().toString());
    auto.performClick();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayoutLocation).getVisibility());
    assertEquals("Suchen", ok.getText().toString());
  }

  @Test
  public void okAfterCitySearchSavesWeatherRedrawsWidgetAndSendsPixels() {
    // The size goes in as a WidgetSize under "widgetSize", which the screen reports as the
    // event.size pixel.
    WeatherWidgetConfigure screen = open(configure(6).putExtra("widgetSize", new WidgetSize("320x180")));
    search(screen, "Karlsruhe");
    // The label shows the short name, while the longer name with the state is what gets saved, as
    // checked below.
    assertEquals("Karlsruhe, Deutschland", found(screen));

    // The second tap saves; four pixel events are expected, so the wait stops once the last
    // arrives.
    screen.findViewById(R.id.ButtonOk).performClick();
    Host.waitFor(() -> PixelServer.events().size() == 4);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
    assertEquals("Karlsruhe, Baden-Württemberg, Deutschland", SharedPrefUtil.getLocation(context, 6));
    assertTrue(SharedPrefUtil.getForecastWeatherData(context, 6).contains("forecastday"));
    // Nothing was changed on the style controls, so the defaults are saved: transparency 165 and
    // the default background colour.
    assertEquals(165, SharedPrefUtil.getTransparency(context, 6));
    assertEquals(context.getColor(R.color.backgroundColor_Default), SharedPrefUtil.getBackgroundColor(context, 6));
    // The widget is redrawn at once, its label built from the fetched city and country.
    assertEquals("Karlsruhe, Deutschland", ((TextView) shadowOf(manager).getViewFor(6)
        .findViewById(R.id.widget_location_textview)).getText().toString());
    assertEquals(OnOrientationChangeListenerService.class.getName(),
        shadowOf(context).getNextStartedService().getComponent().getClassName());
    assertTrue(PixelServer.events().containsAll(
        Arrays.asList("event.size", "event.settingsBtn", "event.transparency", "event.backgroundColor")));
  }

  @Test
  public void searchOffersChooserForSeveralPlacesErrorForNoneAndNeedsText() {
    WeatherWidgetConfigure screen = open(configure(7));
    search(screen, "Neustadt");
    // Two places match, so a chooser lists both; item 1 is the second entry.
    assertEquals(2, shadowOf(openDialog()).getItems().length);
    shadowOf(openDialog()).clickOnItem(1);
    Host.waitFor(() -> found(screen).length() > 0);
    assertEquals("Neustadt in Holstein, Deutschland", found(screen));

    search(screen, "Atlantis");
    // A name with no match shows the location error instead of a chooser.
    assertEquals(context.getString(R.string.TextViewLocationError), shadowOf(openDialog()).getMessage().toString());
    openDialog().dismiss();

    ((EditText) screen.findViewById(R.id.EditTextLocation)).setText("");
    // With the text cleared the button is disabled, so an empty search cannot start.
    assertFalse(screen.findViewById(R.id.ButtonOk).isEnabled());
  }

  @Test
  public void autoLocationWipesWeatherSavesChoiceAndAsksForUpdate() {
    WeatherJson.store(context, 8);
    // Stored weather and a manual choice let the test see both the wipe and the switch to
    // automatic.
    SharedPrefUtil.putAutoLocationChoice(context, 8, false);
    LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // The network provider must be on, or OK would warn instead, as the next test shows.
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    WeatherWidgetConfigure screen = open(configure(8));
    screen.findViewById(R.id.CheckBoxAutoLocation).performClick();
    screen.findViewById(R.id.ButtonOk).performClick();

    assertEquals("", SharedPrefUtil.getCurrentWeatherData(context, 8));
    assertTrue(SharedPrefUtil.getAutoLocationChoice(context, 8));
    // findFirst().get() throws when no update was broadcast, so a missing request fails the test.
    Intent update = shadowOf(context).getBroadcastIntents().stream()
        .filter(intent -> WeatherWidget.ACTION_WEATHER_UPDATE.equals(intent.getAction())).findFirst().get();
    assertEquals(8, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test
  public void autoLocationWarnsWithoutLocationOrNetworkProvider() {
    LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    WeatherWidgetConfigure screen = open(configure(9));
    // Automatic location is ticked by default, so OK checks the providers: with none on it warns
    // that no location provider is available.
    screen.findViewById(R.id.ButtonOk).performClick();
    assertEquals(context.getString(R.string.noLocationProvider), shadowOf(openDialog()).getMessage().toString());
    openDialog().dismiss();

    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // GPS alone is not enough; the network provider is also required.
    screen.findViewById(R.id.ButtonOk).performClick();
    assertEquals(context.getString(R.string.noNetworkProvider), shadowOf(openDialog()).getMessage().toString());
  }

  @Test
  public void restyleSavesColourAndTransparencyAndRedrawsWidget() {
    WeatherJson.store(context, 10);
    SharedPrefUtil.putLocation(context, 10, "Karlsruhe");
    WeatherWidgetConfigure screen = open(configure(10).putExtra("configureExistingWidget", true));
    // ImageButton03 is the light blue swatch, as the stored colour checked below shows.
    screen.findViewById(R.id.ImageButton03).performClick();
    ((SeekBar) screen.findViewById(R.id.config_seekbar_transparency)).setProgress(100);
    screen.findViewById(R.id.ButtonOk).performClick();
    // Idling the main looper lets the widget redraw before its views are read.
    shadowOf(Looper.getMainLooper()).idle();

    int lightBlue = context.getColor(R.color.backgroundColor_LightBlue);
    assertEquals(lightBlue, SharedPrefUtil.getBackgroundColor(context, 10));
    assertEquals(100, SharedPrefUtil.getTransparency(context, 10));
    ImageView background = shadowOf(manager).getViewFor(10).findViewById(R.id.widget_background_imageview);
    // The transparency becomes the background image's alpha and the colour a tint filter on that
    // image.
    assertEquals(100, background.getImageAlpha());
    assertEquals(lightBlue, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void cancelGivesCanceledAndDeniedPermissionClosesScreen() {
    WeatherWidgetConfigure screen = open(configure(11));
    screen.findViewById(R.id.ButtonCancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());

    shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    WeatherWidgetConfigure asking = open(configure(12));
    // Without the permission the screen asks for it on opening; a denial under request code 1
    // closes the screen.
    assertNotNull(shadowOf(asking).getLastRequestedPermission());
    asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(asking.isFinishing());
  }
}
