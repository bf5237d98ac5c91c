/*
 * Checks, under Robolectric, a set of the app's rules: Wunderground JSON parsing, HTTP geocoding,
 * forecast lookup across a month end, widget layout and forecast count by size, icon choice, and
 * the batching of usage pixels. Each test builds its inputs by hand or through WeatherJson and
 * checks what the app's own classes return. The tests share no state except the pixel server's
 * request log, which requests() narrows to this test's service by its version string.
 */
package com.garlerio.android.weatherwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Address;

import com.garlerio.access.apps.brain.pixel.BrainPixelService;
import com.garlerio.access.apps.brain.pixel.PixelEvent;
import com.garlerio.android.weatherwidget.ImageNameMapper;
import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.WeatherJson;
import com.garlerio.android.weatherwidget.api.wunderground.WundergroundWeatherApi;
import com.garlerio.android.weatherwidget.geocoder.GeocoderHttp;
import com.garlerio.android.weatherwidget.pixel.PixelEventHelper;
import com.garlerio.android.weatherwidget.weatherdata.ForecastCondition;
import com.garlerio.android.weatherwidget.weatherdata.ForecastHour;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PixelServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
  /**
   * Robolectric's application, passed wherever the app's classes need a Context.
   */
  private final Application context = RuntimeEnvironment.getApplication();

  @Test
  public void wundergroundParsingPrefersCelsiusConvertsFahrenheitAndNeedsEveryPart() {
    WundergroundWeatherApi api = new WundergroundWeatherApi("key", context);
    // Forecasts are looked up by calendar day, so today is taken in WeatherJson.BERLIN's zone;
    // another zone could fall on a different date near midnight.
    Calendar today = Calendar.getInstance(WeatherJson.BERLIN);
    WeatherData celsius = api.getWeatherDataFromXML(WeatherJson.current("21.7", "clear"), WeatherJson.forecast("7", "50"), WeatherJson.hourly());
    // When a Celsius value is present, the high is read as given: 7 stays "7".
    assertEquals("7", celsius.getForecastForDay(today, 0).getHighTemp());
    assertEquals("2", celsius.getForecastForDay(today, 0).getLowTemp());
    assertEquals("Karlsruhe", celsius.getForecastInformation().getCity());

    // The empty Celsius high forces the Fahrenheit value: (33 − 32) × 5 / 9 ≈ 0.56, expected as
    // "1", so it is rounded, not truncated.
    WeatherData fahrenheit = api.getWeatherDataFromXML(WeatherJson.current("21.7", "clear"), WeatherJson.forecast("", "33"), WeatherJson.hourly());
    assertEquals("1", fahrenheit.getForecastForDay(today, 3).getHighTemp());

    // An empty hourly part makes the whole result null, even though the other two parts parse, as
    // shown above.
    assertNull(api.getWeatherDataFromXML(WeatherJson.current("21.7", "clear"), WeatherJson.forecast("7", "50"), ""));
  }

  @Test
  public void geocoderHttpKeepsLinesInOrderTypesByFirstEntryAndEmptyOnBrokenAnswer() throws Exception {
    Address karlsruhe = new GeocoderHttp().getFromLocationName("Karlsruhe").get(0);
    assertEquals("Karlsruhe", karlsruhe.getAddressLine(0));
    assertEquals("Baden-Württemberg", karlsruhe.getAddressLine(2));
    assertEquals("Deutschland", karlsruhe.getAddressLine(3));
    assertEquals("Karlsruhe", karlsruhe.getLocality());
    assertEquals("Deutschland", karlsruhe.getCountryName());
    assertEquals(49.0069, karlsruhe.getLatitude(), 1e-6);
    // A name that matches nothing gives an empty list, not null or an exception.
    assertTrue(new GeocoderHttp().getFromLocationName("Atlantis").isEmpty());

    // getAddresses is private, so it is reached by reflection in order to feed it hand-made JSON.
    Method addresses = GeocoderHttp.class.getDeclaredMethod("getAddresses", JSONObject.class);
    addresses.setAccessible(true);
    // A JSON object with no results key still yields an empty list.
    assertTrue(((List<?>) addresses.invoke(new GeocoderHttp(), new JSONObject())).isEmpty());
    // Baden lists "political" before "locality"; since only the first type counts, it sets no
    // locality, while Schweiz, typed "country" first, becomes the country name.
    Address secondType = (Address) ((List<?>) addresses.invoke(new GeocoderHttp(), new JSONObject(
        "{\"results\":[{\"geometry\":{\"location\":{\"lat\":1,\"lng\":2}},\"address_components\":["
            + "{\"long_name\":\"Baden\",\"types\":[\"political\",\"locality\"]},{\"long_name\":\"Schweiz\",\"types\":[\"country\"]}]}]}"))).get(0);
    assertNull(secondType.getLocality());
    assertEquals("Schweiz", secondType.getCountryName());
  }

  @Test
  public void forecastLookupsCrossMonthEnd() {
    WeatherData data = new WeatherData();
    ForecastCondition firstOfFebruary = new ForecastCondition();
    ForecastCondition oneInTheNight = new ForecastCondition();
    data.getMapOfForecastConditions().put(1, firstOfFebruary);
    data.getMapOfHourlyForecastConditions().put(new ForecastHour(1, 1), oneInTheNight);
    // Months are zero-based in GregorianCalendar: this is 30 January, 23:00.
    Calendar lateJanuary = new GregorianCalendar(2026, Calendar.JANUARY, 30, 23, 0);

    // Two days on is 1 February, so the entry stored under day-of-month key 1 comes back.
    assertSame(firstOfFebruary, data.getForecastForDay(lateJanuary, 2));
    // One day on is 31 January, which has no entry.
    assertNull(data.getForecastForDay(lateJanuary, 1));
    // 30 January 23:00 plus 26 hours is 1 February 01:00, which matches ForecastHour(1, 1).
    lateJanuary.add(Calendar.HOUR_OF_DAY, 26);
    assertSame(oneInTheNight, data.getForecastForHour(lateJanuary));
  }

  @Test
  public void factoryPicksLayoutByHeightAndItemCountByWidth() {
    // Height and expected layout at each boundary: 235 is the lowest height for the full
    // three-line layout, 234 drops to its low profile, and 69 is one below the plain one-line
    // layout.
    int[][] layoutByHeight = {{235, R.layout.widget_three_lines}, {234, R.layout.widget_three_lines_low_profile},
        {190, R.layout.widget_three_lines_low_profile}, {160, R.layout.widget_two_lines},
        {140, R.layout.widget_two_lines_low_profile}, {70, R.layout.widget_one_line}, {69, R.layout.widget_one_line_low_profile}};
    for (int[] heightAndLayout : layoutByHeight) {
      assertEquals(heightAndLayout[1], WeatherWidgetUIFactory.createWeatherWidgetUI(context, 1, 300, heightAndLayout[0]).getLayoutId());
    }
    // Width, height and expected forecast items: at height 100, width 570 fits none but 571 fits
    // three.
    int[][] itemsBySize = {{570, 100, 0}, {571, 100, 3}, {778, 100, 6}, {489, 60, 3}, {510, 180, 4}, {649, 180, 6},
        {457, 150, 3}, {596, 150, 6}, {700, 260, 6}};
    for (int[] size : itemsBySize) {
      assertEquals(size[0] + "x" + size[1], size[2],
          WeatherWidgetUIFactory.createWeatherWidgetUI(context, 1, size[0], size[1]).numberOfForecastItemsPossible());
    }
  }

  @Test
  public void iconsFollowTheMappingWithNightDayAndUndefinedFallbacks() {
    // Surrounding spaces are ignored, and partlysunny maps to the partly cloudy image.
    assertEquals("i_partly_cloudy", ImageNameMapper.lookupImageName(" partlysunny ", context));
    assertEquals("i_undefined", ImageNameMapper.lookupImageName("tornado", context));

    WeatherWidgetUIBase ui = WeatherWidgetUIFactory.createWeatherWidgetUI(context, 1, 300, 100);
    // At hours 22 and 6, sunny gets the night clear icon, and at 7 and 21 the day one.
    assertEquals(R.drawable.i_clear_n_24dp, ui.getLocalIconId(context, "sunny", 22, "24dp"));
    assertEquals(R.drawable.i_clear_n_24dp, ui.getLocalIconId(context, "sunny", 6, "24dp"));
    assertEquals(R.drawable.i_clear_24dp, ui.getLocalIconId(context, "sunny", 7, "24dp"));
    assertEquals(R.drawable.i_clear_24dp, ui.getLocalIconId(context, "sunny", 21, "24dp"));
    // cloudy at 23:00 gets the plain cloudy image, in the requested 48dp size.
    assertEquals(R.drawable.i_cloudy_48dp, ui.getLocalIconId(context, "cloudy", 23, "48dp"));
    assertEquals(R.drawable.i_undefined_36dp, ui.getLocalIconId(context, "tornado", 12, "36dp"));
    // An empty or null condition ignores the requested 24dp and returns the 72dp undefined image.
    assertEquals(R.drawable.i_undefined_72dp, ui.getLocalIconId(context, "", 12, "24dp"));
    assertEquals(R.drawable.i_undefined_72dp, ui.getLocalIconId(context, null, 12, "24dp"));
  }

  @Test
  public void pixelServiceBatchesIntoOneGetFlushesBelowLimitAndResetsAfterPush() throws Exception {
    // The version "rules" tags every request of this service, so requests() can pick them out of
    // the server's shared log.
    BrainPixelService pixels = new BrainPixelService(new DefaultHttpClient(), "rules", "id");
    pixels.addEvent(PixelEventHelper.createSettingsBtnEvent());
    pixels.addEvent(PixelEventHelper.createClockClickEvent());
    assertTrue(requests().isEmpty());
    pixels.push();
    // The second push finds nothing queued and sends no request.
    pixels.push();
    assertEquals(1, requests().size());
    assertTrue(requests().get(0).matches(".*n=event.settingsBtn.*n=event.clock.*"));

    // A 420-character label: two size events fit in one batch, but a third does not.
    String label = new String(new char[420]).replace('\0', 'x');
    pixels.addEvent(PixelEventHelper.createWidgetSizeEvent(label));
    pixels.addEvent(PixelEventHelper.createWidgetSizeEvent(label));
    // The pause moves the third event's timestamp away from the first two, so a t value left over
    // from the flushed batch would fail the check at the end.
    Thread.sleep(5);
    PixelEvent overflowing = PixelEventHelper.createWidgetSizeEvent(label);
    pixels.addEvent(overflowing);
    // Adding the third event flushed the first two before queuing it, so the size limit is checked
    // on add, not only on push.
    assertEquals(2, requests().size());
    pixels.push();
    assertEquals(3, requests().size());
    // Splitting on the event name gives three pieces, so exactly two size events went in the
    // flushed batch.
    assertEquals(2, requests().get(1).split("n=event.size").length - 1);
    String lastBatch = requests().get(2);
    // The overflowing event forms the last batch alone, and its p value equals its own timestamp
    // minus the batch's t.
    assertEquals(overflowing.getTimestamp() - number("\\bt=(\\d+)", lastBatch), number("\\?p=(-?\\d+)", lastBatch));
  }

  /** What the pixel server got from this test's service, told apart by its version. */
  private static List<String> requests() {
    // The server keeps every request of the run in one static list, so this test's requests are
    // picked out by the version parameter.
    return PixelServer.requests().stream().filter(request -> request.contains("version=rules&")).collect(Collectors.toList());
  }

  /**
   * Returns the first capture group of the first match as a long, and fails the test when nothing
   * matches; \b keeps t= from matching inside a longer parameter name.
   */
  private static long number(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    assertTrue(matcher.find());
    return Long.parseLong(matcher.group(1));
  }
}
