/*
 * Stand-in for the home screen and the person in front of it: the start of the app here (see the
 * README). It adds a widget as a launcher does, configures it by city as a person does, lets the
 * system deliver the broadcasts, then prints the widget and the pixel events that were sent.
 * Its name keeps it out of `mvn test`: run it with `mvn -q test -Dtest=HomeScreen`.
 */
package standin;

import static com.garlerio.android.weatherwidget.Host.openDialog;
import static com.garlerio.android.weatherwidget.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.WeatherWidget;
import com.garlerio.android.weatherwidget.WeatherWidgetConfigure;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
  private static final Logger PIXEL_LOG = Logger.getLogger("BrainPixelService");
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void addAndConfigureWidget() {
    PIXEL_LOG.setLevel(Level.WARNING);
    String city = System.getProperty("city", "Karlsruhe");
    String[] size = System.getProperty("size", "250x110").split("x");
    int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);

    // The launcher: bind a widget id, give it its size, open its configuration.
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ShadowAppWidgetManager home = shadowOf(manager);
    home.setAllowedToBindAppWidgets(true);
    int widgetId = 1;
    ComponentName provider = new ComponentName(app, WeatherWidget.class);
    manager.bindAppWidgetIdIfAllowed(widgetId, provider);
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
    // A real launcher reports different minimum and maximum sizes for portrait and landscape; here
    // both are set to the one given size.
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
    manager.updateAppWidgetOptions(widgetId, options);
    // The location permission is granted outright, with no prompt such as a person would see on a
    // device.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    WeatherWidgetConfigure configure = Robolectric.buildActivity(WeatherWidgetConfigure.class,
        new Intent(app, WeatherWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();

    // The person: untick automatic location, type the city, tap the button.
    CheckBox auto = configure.findViewById(R.id.CheckBoxAutoLocation);
    if (auto.isChecked()) {
      auto.performClick();
    }
    ((EditText) configure.findViewById(R.id.EditTextLocation)).setText(city);
    Button button = configure.findViewById(R.id.ButtonOk);
    button.performClick();
    TextView found = configure.findViewById(R.id.TextViewFoundLocationValue);
    waitFor(() -> found.length() > 0 || openDialog() != null);
    AlertDialog dialog = openDialog();
    if (dialog != null && TextUtils.isEmpty(shadowOf(dialog).getMessage())) {
      System.out.println("Chooser: " + String.join(" | ", shadowOf(dialog).getItems()) + " -> first");
      // The first entry of the chooser is always taken.
      shadowOf(dialog).clickOnItem(0);
      waitFor(() -> found.length() > 0 || openDialog() != null);
      dialog = openDialog();
    }
    if (dialog != null) {
      System.out.println("Error: " + shadowOf(dialog).getMessage());
      return;
    }
    System.out.println("Location found: " + found.getText());
    button.performClick();

    // The system: deliver the broadcasts, then update the widget.
    waitFor(() -> PixelServer.events().containsAll(Arrays.asList("event.transparency", "event.backgroundColor", "event.settingsBtn")));
    // The update is sent once by hand and delivered only when the main looper idles, where a
    // device's system also sends it on the widget's update schedule.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    shadowOf(Looper.getMainLooper()).idle();

    View widget = home.getViewFor(widgetId);
    String layout = widget.findViewById(R.id.widget_now_time_textview) != null ? "three lines"
        : widget.findViewById(R.id.widget_now_weather_textview) != null ? "two lines" : "one line";
    System.out.println("Widget " + widgetId + " (" + width + "x" + height + " dp), layout: " + layout);
    print(widget, "  ");
    System.out.println("Obsolete notice shown: " + (widget.findViewById(R.id.widget_obsolete_area).getVisibility() == View.VISIBLE));
    System.out.println("Pixel events received: " + PixelServer.events());
  }

  private void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).length() > 0) {
      System.out.println(indent + app.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
    } else if (view instanceof ImageView && view.getId() != View.NO_ID && ((ImageView) view).getDrawable() != null) {
      int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
      System.out.println(indent + app.getResources().getResourceEntryName(view.getId()) + ": "
          + (drawable > 0 ? app.getResources().getResourceEntryName(drawable) : "colour"));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }
}
