/*
 * Configures a single home-screen weather widget: it loads that widget's saved background color,
 * transparency, classic-layout flag and location from shared preferences, shows a live preview,
 * and on OK either just pushes the new look to the widget or also settles its location. A manual
 * location goes through two background steps: a geocoder search that may offer a pick list, then a
 * weather lookup that fills weatherDataHolder. Each step reports back through its own Handler
 * created on the UI thread. Auto location instead wipes the stored location and weather data and
 * broadcasts a refresh request. The flags mLocationSearched, mLocationValidated and
 * locationChanged, shared by all listeners, decide which step the next OK press takes, and usage
 * events go through a per-widget pixel service on short-lived threads.
 */
package com.garlerio.android.weatherwidget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlerio.access.apps.brain.pixel.BrainPixelService;
import com.garlerio.android.weatherwidget.api.WeatherApi;
import com.garlerio.android.weatherwidget.api.wunderground.WundergroundWeatherApi;
import com.garlerio.android.weatherwidget.geocoder.GeocoderWrapper;
import com.garlerio.android.weatherwidget.pixel.BrainPixelServiceFactory;
import com.garlerio.android.weatherwidget.pixel.PixelEventHelper;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.LocationSearchResult;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WeatherWidgetConfigure extends Activity {
   private static final String TAG = "WeatherWidgetConfigure";
   /**
    * Serves as an alert-dialog id and also as the request code of the location permission request,
    * which onRequestPermissionsResult matches on.
    */
   private static final int DIALOG_NO_LOCATION_PROVIDER = 1;
   private static final int DIALOG_NO_NETWORK_PROVIDER = 2;

   /**
    * The only success code; both handlers treat any other what value, such as the -1 the worker
    * threads send, as failure.
    */
   private static final int HANDLER_MESSAGE_KEY_LOCATION_VALIDATED = 0;

   /**
    * Stays INVALID_APPWIDGET_ID when the launching intent has no extras or no widget id, which
    * makes onCreate call finish().
    */
   protected int mWeatherWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
   /**
    * Set once a geocoder search returned at least one match; cleared on every edit of the location
    * text, so the next OK press searches again.
    */
   private boolean mLocationSearched;
   /**
    * True when a stored location exists or the weather lookup succeeded; the OK handler saves and
    * sets RESULT_OK only when this or auto location holds.
    */
   private boolean mLocationValidated;
   /**
    * Replaced on every search; it must be assigned before the worker thread starts, because that
    * thread posts its result to it.
    */
   private Handler mSearchWeatherLocationHandler;
   /**
    * Replaced on every validation and, like the search handler, created on the UI thread so its
    * callback can touch views.
    */
   private Handler mValidateWeatherLocationHandler;
   /**
    * Read by the network-provider dialog buttons so that a dialog raised during an OK press also
    * closes the configuration.
    */
   private boolean okButtonPressed = false;
   /**
    * False only when the configureExistingWidget extra is true and the user has not touched the
    * location; OK then just applies the visual look.
    */
   private boolean locationChanged = false;
   /**
    * Latest SeekBar position; drives the preview and is written to preferences in
    * sendVisualLookChangedIntent.
    */
   private int transparencyValue = 0;
   /**
    * Taken from the widgetSize extra and passed unchanged into the size usage event, so it can be
    * null there.
    */
   private WidgetSize widgetSize = null;

   /**
    * Palette button currently shown as activated; onBackgroundColorClick deactivates it before
    * activating the newly tapped one.
    */
   private ImageButton activeSelectBackgroundColorBtn;

   /**
    * Set by the validation worker thread to the location name plus its weather data; read by the
    * validate handler and by the OK handler when saving.
    */
   private WeatherDataHolder weatherDataHolder;
   /**
    * Currently chosen color, combined with the transparency value for the preview and the saved
    * preferences.
    */
   private int backgroundColor;

   private BrainPixelService pixelService;

   /**
    * Requests location permission, reads the launch extras, wires the views and ensures a pixel id
    * exists for the widget. setupItems runs before the widget-id check, and finish() only
    * schedules closing, so the pixel setup and initDialog still run for an invalid id.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // ask for access to location data
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_DENIED) {
         // The answer arrives in onRequestPermissionsResult under this request code; a denial
         // there closes the screen.
         ActivityCompat.requestPermissions(this,
                 new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                 DIALOG_NO_LOCATION_PROVIDER);
      }

      // Portrait lock comes from a boolean resource, so it can differ between device
      // configurations.
      if (getResources().getBoolean(R.bool.portrait_only)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      // Prevent keyboard popup
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      Log.i(TAG, "" + this);
      Log.d(TAG, ">> onCreate");
      // The orientation and soft-input settings above are applied before super.onCreate and
      // setContentView.
      super.onCreate(savedInstanceState);

      setContentView(R.layout.configure);

      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      if (extras != null) {
         Log.d(TAG, "Action: " + intent.getAction());
         // an existing widget is reconfigured without changing its location
         locationChanged = !extras.getBoolean("configureExistingWidget", false);

         if (extras.getSerializable("widgetSize") != null) {
            widgetSize = (WidgetSize) extras.getSerializable("widgetSize");
         }
         // id of the widget to configure
         mWeatherWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         Log.d(TAG, "Extras widgetID: " + mWeatherWidgetId);
      }
      // Reads preferences keyed by mWeatherWidgetId, so it has to follow the extras parsing above.
      setupItems();

      // If they gave us an intent without the widget id, just bail.
      if (mWeatherWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
         Log.d(TAG, "Invalid AppWidget ID");
         finish();
      }


      // Get unique brain pixel id for this widget if available and create pixel Service
      String brainpixelUniqueId = SharedPrefUtil.getBrainPixelUniqueId(this, mWeatherWidgetId);
      if (brainpixelUniqueId == null) { // no brain pixel unique id found for this widget id
         // A new random UUID is stored under the widget id, so later launches for the same widget
         // reuse the same pixel id.
         brainpixelUniqueId = UUID.randomUUID().toString();
         SharedPrefUtil.putBrainPixelUniqueId(this, mWeatherWidgetId, brainpixelUniqueId);
      }
      this.pixelService = BrainPixelServiceFactory.createPixelServiceWithUniqueId(getApplicationContext(), brainpixelUniqueId);

      //setup dialogs
      initDialog();
   }


   /**
    * Syncs the auto-location checkbox, the location row and the OK label with the stored
    * preferences, then attaches a listener that warns about disabled location providers. The
    * checkbox is set before the listener is attached, so loading the stored choice raises no
    * dialog.
    */
   void initDialog() {
      Button btnOk = (Button) findViewById(R.id.ButtonOk);
      CheckBox checkBoxAutoLocation = (CheckBox) findViewById(R.id.CheckBoxAutoLocation);
      okButtonPressed = false;

      LinearLayout linearLayoutLocation = (LinearLayout) findViewById(R.id.LinearLayoutLocation);
      checkBoxAutoLocation.setChecked(SharedPrefUtil.getAutoLocationChoice(getApplicationContext(), mWeatherWidgetId));
      // The manual location row is hidden while auto location is on.
      linearLayoutLocation.setVisibility(checkBoxAutoLocation.isChecked() ? View.GONE : View.VISIBLE);
      String savedLocation = SharedPrefUtil.getLocation(getApplicationContext(), mWeatherWidgetId);
      // Auto location off with no stored location shows Search; either one present shows OK.
      btnOk.setText((checkBoxAutoLocation.isChecked() || savedLocation != null) ? getString(R.string.ButtonOk) : getString(R.string.ButtonSearch));

      checkBoxAutoLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only reacts to checking, never to unchecking. With GPS on and network off, the first
            // test passes and the network dialog is shown.
            if (isChecked && !isLocationProviderAvailable()) {
               showAlertDialog(DIALOG_NO_LOCATION_PROVIDER); // no location provider available
            } else {
               if (isChecked && !isNetworkLocationProviderAvailable()) {
                  showAlertDialog(DIALOG_NO_NETWORK_PROVIDER); // no Network Location Provider Available
               }
            }
         }
      });
   }


   /**
    * Loads the stored look into the preview and controls, then attaches the seek bar, OK, Cancel,
    * auto-location and text listeners that share this activity's flags.
    */
   void setupItems() {
      backgroundColor = SharedPrefUtil.getBackgroundColor(getApplicationContext(), mWeatherWidgetId);

      // Falls back to ImageButton01 when the stored color matches no palette entry.
      activeSelectBackgroundColorBtn = findActiveColorButtonForColor(backgroundColor);
      activeSelectBackgroundColorBtn.setActivated(true);

      final Button btnOk = (Button) findViewById(R.id.ButtonOk);
      final CheckBox checkBoxAutoLocation = (CheckBox) findViewById(R.id.CheckBoxAutoLocation);
      final EditText editTextLocation = (EditText) findViewById(R.id.EditTextLocation);
      final ImageView wallpaper = (ImageView) findViewById(R.id.config_wallpaper);
      // If reading the wallpaper throws SecurityException, a bundled default image is shown behind
      // the preview instead.
      try {
         WallpaperManager wpManager = WallpaperManager.getInstance(getApplicationContext());
         wallpaper.setImageDrawable(wpManager.getFastDrawable());

      } catch (SecurityException e) {
         wallpaper.setImageDrawable(getResources().getDrawable(R.drawable.default_wallpaper));
      }
      int transparency = SharedPrefUtil.getTransparency(getApplicationContext(), mWeatherWidgetId);
      final LinearLayout widgetPreview = (LinearLayout) findViewById(R.id.config_widget_preview);
      // The preview background mixes the stored color and transparency through WeatherWidgetUI,
      // the same call the seek bar and palette use.
      widgetPreview.setBackgroundColor(WeatherWidgetUI.getWidgetBackgroundColor(backgroundColor, transparency));

      final LinearLayout progressIndicatorLayout = (LinearLayout) findViewById(R.id.widget_now_progress_indicator);
      // The preview shows placeholder date and location text with its progress indicator hidden.
      progressIndicatorLayout.setVisibility(View.GONE);

      final TextView date = (TextView) findViewById(R.id.widget_now_date);
      date.setText(getApplicationContext().getText(R.string.dummy_date));

      final TextView location = (TextView) findViewById(R.id.widget_now_location);
      location.setText(R.string.dummy_location);

      Log.i(TAG, "setupButtons: mWeatherWidgetId= " + mWeatherWidgetId);
      String locationFromSharedPrefs = SharedPrefUtil.getLocation(getApplicationContext(), mWeatherWidgetId);
      // A stored location counts as validated, so OK applies the look directly without searching
      // again.
      if (locationFromSharedPrefs != null) {
         Log.i(TAG, "got location from sharedPrefs, setting locationValidated true");
         mLocationValidated = true;
      }
      // Filled before the TextWatcher is attached further down, so loading the stored text does
      // not clear mLocationValidated.
      editTextLocation.setText(locationFromSharedPrefs);

      final SeekBar transparencySeeker = (SeekBar) findViewById(R.id.config_seekbar_transparency);
      transparencySeeker.setProgress(transparency);
      transparencyValue = transparency;

      // The key is built from the widget id; for widget 42 it reads useClassicLayout_42.
      boolean useClassic = SharedPrefUtil.getBoolean("useClassicLayout_" + mWeatherWidgetId, false, getApplicationContext());

      final CheckBox useClassicCB = (CheckBox) findViewById(R.id.config_classicmode_checkbox);
      useClassicCB.setChecked(useClassic);
      //registering listener
      transparencySeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress,
                                       boolean fromUser) {
            // Only kept in the field and previewed; it is written to preferences when
            // sendVisualLookChangedIntent runs.
            transparencyValue = progress;
            widgetPreview.setBackgroundColor(WeatherWidgetUI.getWidgetBackgroundColor(backgroundColor, progress));
         }
      });
      // Button OK OnClickListener
      btnOk.setOnClickListener(new View.OnClickListener() {
         // Chooses a path from the flags: with locationChanged false it only applies the look,
         // with auto location it wipes data and checks providers, otherwise it applies, searches
         // or validates depending on how far the location has progressed. Search and validation
         // run on background threads, so the steps after them continue at once without their
         // result.
         @Override
         public void onClick(View v) {
            Log.d(TAG, ">> configureButtonClicked for widgetId: " + mWeatherWidgetId);

            // If they gave us an intent without the widget id, just bail.
            if (mWeatherWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
               Log.d(TAG, "invalid app widget id");
            } else {
               // only need to take care of visual Look - so just save prefs and inform WeatherWidget about the change
               if (!locationChanged) {
                  // sendVisualLookChangedIntent saves color and transparency before it broadcasts;
                  // no RESULT_OK is set on this path.
                  sendVisualLookChangedIntent();
                  finish();
               } else {
                  // set location
                  CheckBox checkBoxAutoLocation = (CheckBox) findViewById(R.id.CheckBoxAutoLocation);
                  // Lets the network-provider dialog close the activity when it is answered.
                  okButtonPressed = true;

                  // check if GPS should be switched on
                  if (checkBoxAutoLocation.isChecked()) {
                     // wipe data and switch from user location to auto location
                     SharedPrefUtil.putAutoLocationChoice(getApplicationContext(), mWeatherWidgetId, checkBoxAutoLocation.isChecked());
                     // Clearing the manual location and cached weather forces the auto-location
                     // path to fetch everything anew.
                     SharedPrefUtil.putLocation(getApplicationContext(), mWeatherWidgetId, null);
                     SharedPrefUtil.putLastKnownLocation(getApplicationContext(), null);
                     Log.d(TAG, "wiping weatherdata for id: " + mWeatherWidgetId + " ");
                     SharedPrefUtil.putCurrentWeatherData(getApplicationContext(), mWeatherWidgetId, "");
                     SharedPrefUtil.putForecastWeatherData(getApplicationContext(), mWeatherWidgetId, "");
                     SharedPrefUtil.putForecastHourlyWeatherData(getApplicationContext(), mWeatherWidgetId, "");
                     // update timestamps to enforce data refresh
                     SharedPrefUtil.putCurrentWeatherDataLastUpdated(
                             getApplicationContext(), 0L);
                     SharedPrefUtil.putForecastWeatherDataLastUpdated(
                             getApplicationContext(), 0L);
                     // With the holder gone, the save block below writes no weather data, so the
                     // wiped values stay.
                     weatherDataHolder = null;

                     // Both checks return before the save block, so no result is set and the
                     // activity stays open behind the dialog.
                     if (!isLocationProviderAvailable()) {
                        showAlertDialog(DIALOG_NO_LOCATION_PROVIDER); // no location provider available
                        return;
                     } else if (!isNetworkLocationProviderAvailable()) {
                        showAlertDialog(DIALOG_NO_NETWORK_PROVIDER); // no Network Location Provider Available
                        return;
                     } else {
                        sendVisualLookChangedIntent();
                     }
                  } // end of autolocation
                  else {
                     // check if GPS should be switched off
                     if (mLocationValidated) {
                        sendVisualLookChangedIntent();
                     } else if (!mLocationSearched) {
                        searchWeatherLocation();
                     } else if (mLocationValidated == false) {
                        String location = ((EditText) findViewById(R.id.EditTextLocation)).getText().toString();
                        validateWeatherLocation(new LocationSearchResult(location));
                     }
                  }
                  // Redraws the widget from whatever is in preferences at this moment.
                  updateWeatherWidget();
                  // save new preferences
                  if (mLocationValidated || checkBoxAutoLocation.isChecked()) {
                     // Null when auto location wiped it or when the stored location was accepted
                     // without a lookup in this session; then only the result, service start and
                     // events follow.
                     if (weatherDataHolder != null) {

                        Log.d(TAG, "putting weatherdata for id: " + mWeatherWidgetId + " " + weatherDataHolder.getWeatherData().getWeatherData());

                        SharedPrefUtil.putAutoLocationChoice(getApplicationContext(), mWeatherWidgetId, checkBoxAutoLocation.isChecked());
                        // Stores the name the validation worker used, so it becomes the saved
                        // location text.
                        SharedPrefUtil.putLocation(getApplicationContext(), mWeatherWidgetId, weatherDataHolder.getDisplayCity());

                        SharedPrefUtil.putCurrentWeatherData(
                                getApplicationContext(),
                                mWeatherWidgetId,
                                weatherDataHolder.getWeatherData().getWeatherData());
                        SharedPrefUtil.putForecastWeatherData(
                                getApplicationContext(),
                                mWeatherWidgetId,
                                weatherDataHolder.getWeatherData().getForecastData());
                        SharedPrefUtil.putForecastHourlyWeatherData(
                                WeatherWidgetConfigure.this,
                                mWeatherWidgetId,
                                weatherDataHolder.getWeatherData().getForecastHourlyData());
                     }
                     // The widget host keeps a newly placed widget only for RESULT_OK carrying its
                     // widget id.
                     Intent resultValue = new Intent();
                     resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                             mWeatherWidgetId);
                     setResult(RESULT_OK, resultValue);

                     // start the orientation change listener service
                     startService(new Intent(WeatherWidgetConfigure.this, OnOrientationChangeListenerService.class));

                     // start update
                     if (checkBoxAutoLocation.isChecked() && locationChanged) {
                        // request a weather update for this widget
                        Intent refreshWeatherIntent = new Intent(WeatherWidget.ACTION_WEATHER_UPDATE);
                        refreshWeatherIntent.putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID, mWeatherWidgetId);
                        sendBroadcast(refreshWeatherIntent);
                     }
                     // never finish when redirected to settings menu during
                     // configuration
                     // otherwise finish
                     if (checkBoxAutoLocation.isChecked()) {
                        // With auto location the screen closes when the network provider is on or
                        // the location was unchanged; with a manual location it always closes.
                        if (isNetworkLocationProviderAvailable()
                                || !locationChanged) {
                           finish();
                        }
                     } else {
                        finish();
                     }
                     // Sends the size and settings events on a worker thread so the pixel calls
                     // stay off the UI thread.
                     new Thread(new Runnable() {
                        public void run() {
                           pixelService.addEvent(PixelEventHelper.createWidgetSizeEvent(widgetSize));
                           pixelService.addEvent(PixelEventHelper.createSettingsBtnEvent());
                           pixelService.push();
                        }
                     }).start();
                  }
               }
            }
         }
      });

      // Cancel Button OnClickListener
      Button btnCancel = (Button) findViewById(R.id.ButtonCancel);
      // RESULT_CANCELED with the widget id tells the host to drop a newly placed widget.
      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // store the result and finish
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mWeatherWidgetId);
            setResult(RESULT_CANCELED, resultValue);
            finish();
         }
      });

      // Autolocation Checkbox OnClickListener
      final LinearLayout linearLayoutLocation = (LinearLayout) findViewById(R.id.LinearLayoutLocation);
      // Runs alongside the checked-change listener from initDialog on the same tap. Checking hides
      // the row, enables OK and marks the location changed; unchecking restores the label from
      // mLocationValidated and disables OK while the field is empty, without touching
      // locationChanged.
      checkBoxAutoLocation.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (checkBoxAutoLocation.isChecked()) {
               linearLayoutLocation.setVisibility(View.GONE);
               btnOk.setText(getString(R.string.ButtonOk));
               btnOk.setEnabled(true);
               locationChanged = true;
            } else {
               if (mLocationValidated) {
                  btnOk.setText(getString(R.string.ButtonOk));
               } else {
                  btnOk.setText(getString(R.string.ButtonSearch));
               }
               linearLayoutLocation.setVisibility(View.VISIBLE);
               if (editTextLocation.getText().toString().length() == 0) {
                  btnOk.setEnabled(false);
               }
            }
         }
      });

      // Location EditText AfterTextChangedListener
      editTextLocation.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before,
                                   int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
                                       int after) {
         }

         // Any edit, even retyping the same text, discards the previous search and validation, so
         // OK reads Search and the next press starts the geocoder again; an empty field disables
         // OK.
         @Override
         public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged");
            mLocationValidated = false;
            mLocationSearched = false;
            locationChanged = true;
            btnOk.setText(getString(R.string.ButtonSearch));
            if (editTextLocation.getText().toString().length() > 0) {
               btnOk.setEnabled(true);
            } else {
               btnOk.setEnabled(false);
            }
         }
      });
   }

   /**
    * Walks the ColorPalette children in order and returns the first whose ColorDrawable color
    * equals the given int exactly, alpha included; every child is expected to be an ImageButton
    * holding a ColorDrawable.
    */
   private ImageButton findActiveColorButtonForColor(int color) {
      LinearLayout colorPalette = (LinearLayout) findViewById(R.id.ColorPalette);
      ImageButton tempBtn;
      for (int i = 0; i < colorPalette.getChildCount(); i++) {
         tempBtn = (ImageButton) colorPalette.getChildAt(i);
         ColorDrawable cd = (ColorDrawable) tempBtn.getDrawable();
         if (color == cd.getColor()) {
            return tempBtn;
         }
      }
      tempBtn = (ImageButton) findViewById(R.id.ImageButton01);
      return tempBtn;
   }

   /**
    * Saves transparency and color, each save also starting a pixel-event thread, then sends an
    * explicit broadcast to WeatherWidget carrying both values as strings. Request code 0 with
    * FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras on each call; a canceled
    * intent is only logged.
    */
   private void sendVisualLookChangedIntent() {
      saveTransparencyToPreferences(getApplicationContext(), transparencyValue);
      saveBackgroundColorToPreferences(getApplicationContext(), backgroundColor);

      // trigger intent to WeatherWidget
      Intent updateIntent = new Intent(
              "actionSetWidgetTransparency");
      updateIntent.setComponent(new ComponentName(this, WeatherWidget.class));
      updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWeatherWidgetId);
      updateIntent.putExtra("widgetTransparency",
              String.valueOf(transparencyValue));
      updateIntent.putExtra("widgetBackgroundColor",
              String.valueOf(backgroundColor));
      PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
              updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      try {
         pendingIntent.send();
      } catch (PendingIntent.CanceledException e) {
         Log.d(TAG, "could not send updateintent to WeatherWidget");
      }
   }

   /**
    * Redraws this widget through WeatherWidgetUI from the values currently in preferences.
    */
   protected void updateWeatherWidget() {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      WeatherWidgetUI.updateWeatherWidget(this, appWidgetManager,
              mWeatherWidgetId, false);
   }

   private List<LocationSearchResult> getLocations(String locationName) {
      List<LocationSearchResult> locations = new ArrayList<LocationSearchResult>();
      GeocoderWrapper geocoder = new GeocoderWrapper(this);
      List<Address> listAddresses = geocoder.getFromLocationName(locationName, 5);
      Log.d(TAG, "locations found: " + listAddresses.size());
      if (listAddresses != null && listAddresses.size() > 0) {
         for (Address adr : listAddresses) {
            Log.d(TAG, adr.toString());
            String result = adr.getLocality();
            if (result == null) {
               result = adr.getAddressLine(0);
            }
            String region = adr.getAddressLine(1);
            if (adr.getMaxAddressLineIndex() >= 2) {
               region = adr.getAddressLine(2);
            }
            if (region != null) {
               result += ", " + region;
            }
            String country = adr.getCountryName();
            if (country != null) {
               result += ", " + country;
            }
            LocationSearchResult lsr = new LocationSearchResult(result);
            lsr.setLatitude(adr.getLatitude());
            lsr.setLongitude(adr.getLongitude());
            locations.add(lsr);
         }
      }
      return locations;
   }

   /**
    * Does nothing when the location is already validated. Otherwise it shows a progress dialog,
    * creates the handler on the UI thread and only then starts the worker thread that posts to it.
    */
   private void searchWeatherLocation() {
      if (!mLocationValidated) {
         final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                 getString(R.string.ToastCheckLocation));
         final Button btnOK = (Button) findViewById(R.id.ButtonOk);
         final WeatherWidgetConfigure configure = this;
         mSearchWeatherLocationHandler = new Handler(new Handler.Callback() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean handleMessage(Message msg) {
               progressDialog.dismiss();
               // One match goes straight to validation; several open a pick list. Either way
               // mLocationSearched becomes true.
               if (msg.what == HANDLER_MESSAGE_KEY_LOCATION_VALIDATED) { // result is ok
                  mLocationSearched = true;
                  List<LocationSearchResult> locations = (List<LocationSearchResult>) msg.obj;
                  if (locations.size() == 1) {
                     Log.d(TAG, "locations found [" + locations + "]");
                     validateWeatherLocation(locations.get(0));
                  } else {
                     List<String> locationString = new ArrayList<String>(
                             locations.size());
                     for (LocationSearchResult lsr : locations) {
                        locationString.add(lsr.getName());
                     }
                     final CharSequence[] items = locationString
                             .toArray(new String[locationString.size()]);
                     Log.d(TAG, "items [" + Arrays.toString(items) + "]");

                     // let the user choose one of the found locations
                     AlertDialog.Builder builder = new AlertDialog.Builder(
                             configure);
                     builder.setTitle("Auswahl");
                     builder
                             .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int item) {
                                   dialog.dismiss();
                                   mLocationSearched = true;
                                   // Set just before the EditText text changes below.
                                   btnOK.setText(R.string.ButtonCheck);
                                   EditText location = (EditText) findViewById(R.id.EditTextLocation);
                                   // Setting the text fires the TextWatcher, which clears both
                                   // flags and relabels the button Search; the validate handler
                                   // sets it to OK on success.
                                   location.setText(items[item]);
                                   // Validates by display name only, so the coordinates of the
                                   // chosen match are not passed on.
                                   validateWeatherLocation(new LocationSearchResult(
                                           items[item].toString()));
                                }
                             });
                     AlertDialog alert = builder.create();
                     alert.show();
                  }
               } else {
                  // Reached when the geocoder found nothing; mLocationSearched stays false, so the
                  // next OK press searches again.
                  new AlertDialog.Builder(configure)
                          .setTitle(getString(R.string.ToastErrorTitle))
                          .setMessage(R.string.TextViewLocationError)
                          .setIcon(android.R.drawable.stat_notify_error)
                          .setPositiveButton(getString(R.string.ButtonOk),
                                  new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                                         int whichButton) {
                                        dialog.dismiss();
                                     }
                                  }).show();
               }
               // Returning false lets the Handler's own handleMessage run as well.
               return false;
            }
         });
         new Thread(new Runnable() {
            public void run() {
               searchWeatherLocationThread();
            }
         }).start();
      }
   }

   /**
    * Runs on the worker thread: trims the typed text, geocodes it, and sends the match list as the
    * message object on success or -1 for no match.
    */
   private void searchWeatherLocationThread() {
      String location = ((EditText) findViewById(R.id.EditTextLocation))
              .getText().toString().trim();
      List<LocationSearchResult> locations = getLocations(location);
      if (locations != null && locations.size() > 0) {
         Message msg = new Message();
         msg.what = HANDLER_MESSAGE_KEY_LOCATION_VALIDATED;
         msg.obj = locations;
         mSearchWeatherLocationHandler.sendMessage(msg);
      } else {
         mSearchWeatherLocationHandler.sendEmptyMessage(-1);
      }
   }

   /**
    * Shows a progress dialog, installs the result handler and then starts the weather lookup
    * thread. On success the handler reads weatherDataHolder, which the worker assigned before
    * sending, and shows the forecast location it contains.
    */
   private void validateWeatherLocation(
           final LocationSearchResult locationSearchResult) {
      Log.d(TAG, ">> validateWeatherLocation [" + locationSearchResult + "]");
      final ProgressDialog progressDialog = ProgressDialog.show(this, "",
              getString(R.string.ToastSearchWeatherstation));
      final Button btnOk = (Button) findViewById(R.id.ButtonOk);
      final TextView textViewLocationFound = (TextView) findViewById(R.id.TextViewFoundLocationValue);
      final WeatherWidgetConfigure configure = this;

      mValidateWeatherLocationHandler = new Handler(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
            progressDialog.dismiss();
            // Only this branch sets mLocationValidated, which lets the next OK press save and
            // finish.
            if (msg.what == HANDLER_MESSAGE_KEY_LOCATION_VALIDATED) { // result is ok
               mLocationValidated = true;
               btnOk.setText(getString(R.string.ButtonOk));
               WeatherData weatherData = weatherDataHolder.getWeatherData();
               textViewLocationFound.setText(WeatherWidgetUI
                       .modifyLocation(weatherData.getForecastInformation()));
            } else {
               // On failure mLocationValidated stays false, so a later OK press validates the
               // typed text again.
               new AlertDialog.Builder(configure)
                       .setTitle(getString(R.string.ToastErrorTitle))
                       .setMessage(R.string.TextViewLocationError)
                       .setIcon(android.R.drawable.stat_notify_error)
                       .setPositiveButton(getString(R.string.ButtonOk),
                               new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                     dialog.dismiss();
                                  }
                               }).show();
            }
            return true;
         }
      });
      new Thread(new Runnable() {
         public void run() {
            validateWeatherLocationThread(locationSearchResult, mWeatherWidgetId);
         }
      }).start();
   }

   /**
    * Runs on the worker thread: queries the Wunderground API with the key from resources for the
    * given name and widget id. weatherDataHolder is assigned before sendMessage so the handler
    * sees it; null data sends -1 and leaves the previous holder unchanged.
    */
   private void validateWeatherLocationThread(
           LocationSearchResult locationSearchResult, int widgetId) {
      Log.d(TAG, ">> validateWeatherLocationThread " + locationSearchResult);
      String location = locationSearchResult.getName();
      WeatherApi api = new WundergroundWeatherApi(
              getString(R.string.wundergroundAPIKey), this);
      WeatherData weatherData = api.getWeatherData(location, widgetId);
      if (weatherData != null) {
         Message msg = new Message();
         msg.what = HANDLER_MESSAGE_KEY_LOCATION_VALIDATED;
         weatherDataHolder = new WeatherDataHolder(location, weatherData);
         mValidateWeatherLocationHandler.sendMessage(msg);
      } else {
         mValidateWeatherLocationHandler.sendEmptyMessage(-1);
      }
   }

   /**
    * True when either the GPS or the network provider is enabled.
    */
   private boolean isLocationProviderAvailable() {
      Log.d(TAG, ">>isLocationProviderAvailable");
      return (isGPSLocationProviderAvailable() || isNetworkLocationProviderAvailable());
   }

   private boolean isGPSLocationProviderAvailable() {
      Log.d(TAG, ">>isGPSLocationProviderAvailable");
      LocationManager locationManager = (LocationManager) this
              .getSystemService(Context.LOCATION_SERVICE);
      return locationManager
              .isProviderEnabled(LocationManager.GPS_PROVIDER);
   }

   private boolean isNetworkLocationProviderAvailable() {
      Log.d(TAG, ">>isNetworkLocationProviderAvailable");
      LocationManager locationManager = (LocationManager) this
              .getSystemService(Context.LOCATION_SERVICE);
      return locationManager
              .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
   }

   /**
    * Builds a non-cancelable dialog, so the user has to pick a button. The no-provider dialog
    * opens location settings on OK; the network dialog opens settings on OK and, with both
    * buttons, also finishes when OK had already been pressed.
    */
   private void showAlertDialog(int dialogId) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      switch (dialogId) {
         case DIALOG_NO_LOCATION_PROVIDER:
            builder.setMessage(getString(R.string.noLocationProvider));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                          Intent intent = new Intent(
                                  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                          startActivity(intent);
                       }
                    });
            builder.setNegativeButton("Abbrechen",
                    new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                       }
                    });
            break;
         case DIALOG_NO_NETWORK_PROVIDER:
            builder.setMessage(getString(R.string.noNetworkProvider));
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog,
                                           int id) {
                          Intent intent = new Intent(
                                  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                          startActivity(intent);
                          dialog.dismiss();
                          // if Button OK was pressed -> finish() Configuration
                          if (okButtonPressed) {
                             finish();
                          }
                       }
                    });
            builder.setNegativeButton("Abbrechen",
                    new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                          // if Button OK was pressed -> finish() Configuration
                          if (okButtonPressed) {
                             finish();
                          }
                       }
                    });
      }
      if (builder != null) {
         builder.show();
      }
   }

   /**
    * Stores the value for this widget, then reports a transparency event from a worker thread.
    */
   private void saveTransparencyToPreferences(Context context, final int transparency) {
      SharedPrefUtil.putTransparency(context, mWeatherWidgetId, transparency);

      new Thread(new Runnable() {
         public void run() {
            pixelService.addAndPushEvent(PixelEventHelper.createTransparencyEvent(transparency));
         }
      }).start();
   }

   /**
    * Stores the color for this widget, then reports a background-color event from a worker thread.
    */
   private void saveBackgroundColorToPreferences(Context context, int color) {
      SharedPrefUtil.putBackgroundColor(context, mWeatherWidgetId, color);

      new Thread(new Runnable() {
         public void run() {
            pixelService.addAndPushEvent(PixelEventHelper.createBackgroundColorEvent(backgroundColor));
         }
      }).start();
   }

   /**
    * Moves the activated state to the tapped palette button, reads its color and refreshes the
    * preview with the current transparency; the color is only saved on OK.
    */
   public void onBackgroundColorClick(View v) {
      ImageButton btn = (ImageButton) v;
      if (activeSelectBackgroundColorBtn != null) {
         activeSelectBackgroundColorBtn.setActivated(false);
      }
      activeSelectBackgroundColorBtn = btn;
      btn.setActivated(true);

      backgroundColor = WeatherWidgetUI.getColorFromImageButton(btn);
      final LinearLayout widgetPreview = (LinearLayout) findViewById(R.id.config_widget_preview);
      widgetPreview.setBackgroundColor(WeatherWidgetUI.getWidgetBackgroundColor(backgroundColor, transparencyValue));
   }

   /**
    * Closes the screen when the location request returns no results or a denial; an empty
    * grantResults counts as denied, and other request codes are ignored.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      switch (requestCode) {
         case DIALOG_NO_LOCATION_PROVIDER:
            // close the configuration if location access was not granted
            if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_DENIED) {
               finish();
            }
            return;
      }
   }

}
