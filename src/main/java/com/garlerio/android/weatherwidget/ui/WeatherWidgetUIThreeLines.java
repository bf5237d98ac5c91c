/*
 * Adds a top row with the current date, the weekday and a clock to the two-line weather widget,
 * and lets a tap on the clock go to an installed clock app. updateUi first lets the two-line class
 * draw the current condition and the forecast, then fills the date, weekday and time text views
 * and attaches the clock click. Its low-profile threshold of 235 replaces the two-line value of
 * 160 through the overridden isLowProfile and getLowProfileThreshold, so the inherited icon sizes,
 * forecast orientation and item counts all use it. The clock app found is cached as Gson JSON in
 * shared preferences, so the package search runs only until a match has been stored.
 */
package com.garlerio.android.weatherwidget.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Gravity;

import com.google.gson.Gson;
import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.WeatherWidget;
import com.garlerio.android.weatherwidget.WeatherWidgetConstants;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The concrete Implementation for the Ui that has a big line for the current conditiion and
 * a row of forecast days.
 * 
 *
 */
@SuppressLint("ViewConstructor")
public class WeatherWidgetUIThreeLines extends WeatherWidgetUITwoLines {

    /**
     * Heights below 235 count as low profile here; for example, a height of 200 gives the
     * low-profile forecast layouts and smaller icons.
     */
    private static final int LOW_PROFILE_HEIGHT_THRESHOLD_LAYOUT = 235;



    public WeatherWidgetUIThreeLines(Context context, int layoutID, int weatherWidgetId, int width,
            int height) {
        super(context, layoutID, weatherWidgetId, width, height);
    }

    @Override
    public void updateUi(WeatherData weatherData, Calendar cal, String location) {
        // Runs first so that the forecast containers and current condition are filled before the
        // date and clock views are set on the same remote views.
        super.updateUi(weatherData, cal, location);

        // thre row components
        DateFormatSymbols dfsg =new DateFormatSymbols(Locale.GERMAN);
        // Calendar.MONTH is zero-based, which matches the index of getMonths(), so the text is the
        // day number, a period, the German month name and the year.
        setTextViewText(R.id.widget_now_date_textview, cal.get(Calendar.DATE) +". "+dfsg.getMonths()[cal.get(Calendar.MONTH)]+" "+cal.get(Calendar.YEAR));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, which matches the indices of the array from
        // getWeekdays(); its index 0 is never read.
        setTextViewText(R.id.widget_now_day_textview, dfsg.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);

        setTextViewText(R.id.widget_now_time_textview,formatTime(cal));
        setClockClickListener(R.id.widget_now_time_textview);
        
        // Pushes the content wrapper's children to the bottom of the widget.
        setInt(R.id.widget_two_lines_all_content_wrapper,"setGravity",Gravity.BOTTOM);

    }



    /**
     * generates a readable string containing the time in format "HH:mm"
     * @param cal
     * @return
     */
    private String formatTime(Calendar cal) {
        // Pads each part to two digits: 9 hours and 5 minutes give "09:05".
        return String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", cal.get(Calendar.MINUTE));
    }


    @Override
    protected boolean isLowProfile() {
        return this.availableHeight < LOW_PROFILE_HEIGHT_THRESHOLD_LAYOUT;
    }

    /**
     * Tries each row of CLOCK_IMPLEMENTATIONS in order, taking column 1 as the package and column
     * 2 as the activity class. The first activity the package manager knows is stored as JSON
     * under "clockImplPackage" and returned. If none is installed it returns null and stores
     * nothing, so the search runs again on the next update.
     */
    private ComponentName findSystemClockImplementation(PackageManager packageManager, Context context) {
        ComponentName foundClockImpl = null;
        Gson gson = new Gson();
        
        for (int i = 0; i < WeatherWidgetConstants.CLOCK_IMPLEMENTATIONS.length; i++) {

            String packageName = WeatherWidgetConstants.CLOCK_IMPLEMENTATIONS[i][1];
            String className = WeatherWidgetConstants.CLOCK_IMPLEMENTATIONS[i][2];
            try {
                ComponentName cn = new ComponentName(packageName, className);
                // Throws NameNotFoundException when the activity is not installed, which moves the
                // loop on to the next row.
                ActivityInfo aInfo = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
                Log.d(LOG_TAG, "found clock implementation: " + aInfo.name);
                foundClockImpl = cn;
                String clockComponentName = gson.toJson(foundClockImpl);
                SharedPrefUtil.putString("clockImplPackage", clockComponentName, context);
                
                // Stops at the first match, so rows earlier in the table take priority.
                break;

            } catch (PackageManager.NameNotFoundException e) {
                // not installed, try the next known clock implementation
            }
        }
       return foundClockImpl;
    }
    

    /**
     * set a listener to a view that calls the clock app.
     * 
     * @param viewId
     */
    private void setClockClickListener(int viewId) {
        PackageManager packageManager = context.getPackageManager();
        Intent alarmPixelClockIntent = new Intent(context, WeatherWidget.class);
        alarmPixelClockIntent.setAction("com.garlerio.weatherwidget.action.clockPixelwrapper");
        alarmPixelClockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, weatherWidgetId);
        
        Gson gson = new Gson();
        ComponentName clockComponent = null;
        // An empty string means no clock app has been stored yet, and only that case triggers the
        // package search.
        String identifiedClockImpl = SharedPrefUtil.getString("clockImplPackage", "", context);
        if(!identifiedClockImpl.equals("")){
            clockComponent = gson.fromJson(identifiedClockImpl, ComponentName.class);
        } else {
            clockComponent = findSystemClockImplementation(packageManager, context);   
        }

        // Without a resolved clock app no pending intent is set, so the time view does nothing
        // when tapped.
        if (clockComponent != null && !clockComponent.toString().equals("")){
            alarmPixelClockIntent.putExtra("component", clockComponent);
            alarmPixelClockIntent.putExtra("com.garlerio.weatherwidget.category.clockIntent", "com.garlerio.weatherwidget.category.clockIntent");

            // Using the widget id as the request code gives each widget its own broadcast;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with these.
            PendingIntent pendingAlarmClockIntent = PendingIntent.getBroadcast(context, weatherWidgetId,
                alarmPixelClockIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            setOnClickPendingIntent(viewId,pendingAlarmClockIntent);
        }
    }

    @Override
    protected int getLowProfileThreshold() {
        return LOW_PROFILE_HEIGHT_THRESHOLD_LAYOUT;
    }

}
