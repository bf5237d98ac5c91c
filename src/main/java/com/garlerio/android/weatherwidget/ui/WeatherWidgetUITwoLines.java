/*
 * Lays out the widget with a large current-condition line and a row of forecast items that are
 * either horizontal in a single container or vertical in two parallel containers. updateUi clears
 * the containers, asks numberOfForecastItemsPossible how many items fit, and adds each item built
 * by the overridden daily or hourly builders. The choice of orientation, layout variant, icon size
 * and item count all depends on isLowProfile and the available width; subclasses change the result
 * by overriding isLowProfile and getLowProfileThreshold. Temperatures for vertical items come from
 * separate views picked by the per-widget hourly or daily forecast mode in shared preferences.
 */
package com.garlerio.android.weatherwidget.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;
import com.garlerio.android.weatherwidget.weatherdata.ForecastCondition;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * The concrete Implementation for the Ui that has a big line for the current condition and
 * a row of forecast days.
 * 
 *
 */
@SuppressLint("ViewConstructor")
public class WeatherWidgetUITwoLines extends WeatherWidgetUIBase {

    /**
     * Heights below 160 count as low profile for this class.
     */
    private static final int LOW_PROFILE_HEIGHT_THRESHOLD = 160;

    public WeatherWidgetUITwoLines(Context context, int layoutID, int weatherWidgetId, int width,
            int height) {
        super(context, layoutID, weatherWidgetId, width, height);
        
        // TODO as the settings feature is in this case the foundation of all other uis, move it to the base class.
        if(this instanceof WeatherWidgetUITwoLines) {
            // The settings button and background container are made visible for this class and for
            // subclasses such as the three-line UI.
            setViewVisibility(R.id.widget_settings_imagebutton, View.VISIBLE); 
            setViewVisibility(R.id.widget_background_container, View.VISIBLE);
        }
    }

    @Override
    public void updateUi(WeatherData weatherData, Calendar cal, String location) {
        super.updateUi(weatherData, cal, location);


        // addView appends to a container, so all three containers are emptied first; otherwise a
        // repeated update would add a second set of items.
        removeAllViews(R.id.widget_weather_forecast_container_vert);
        removeAllViews(R.id.widget_weather_forecast_container_vert_temperature);
        removeAllViews(R.id.widget_weather_forecast_container);
        
        int numberOfForecastItemsPossible = numberOfForecastItemsPossible();
        
        // Example: a low-profile widget 500 wide is horizontal, while a normal one of the same
        // width is vertical because its limit is 511.
        boolean showHorizontalForecast = useHorizonalForecast();
        
            for (int i = 1; i <= numberOfForecastItemsPossible; i++) {
                
                RemoteViews newForecastItem;
             
                if(showHorizontalForecast) {
                        newForecastItem = buildForecastItem(cal,i, weatherData);
                        if(newForecastItem!=null)
                          addView(R.id.widget_weather_forecast_container, newForecastItem);
                } else {
                        // In vertical mode a temperature view is added only when its icon item
                        // exists, which keeps the two containers aligned item by item.
                        newForecastItem = buildForecastItem(cal,i, weatherData); 
                        if(newForecastItem!=null) {
                            addView(R.id.widget_weather_forecast_container_vert, newForecastItem);
                            addView(R.id.widget_weather_forecast_container_vert_temperature, buildForecastItemTemperature(cal, i, weatherData));
                        }
                }
            }
        
       

        // Runs after the forecast loop and sets the current condition text for every orientation.
        setTextViewText(R.id.widget_now_weather_textview,weatherData.getCurrentCondition().getCondition());
    }
    
    
    @Override
    protected RemoteViews buildDailyForecastItem(Calendar cal,int dayCounter, WeatherData weatherData) {
        RemoteViews dayForecast = null;
        
        if(useHorizonalForecast()) {
            dayForecast = super.buildDailyForecastItem(cal, dayCounter, weatherData);
        } else {
            // Works on a clone because the date is shifted below for the label, and the caller
            // reuses cal for later items.
            Calendar tempCal = (Calendar) cal.clone();
            // The forecast is looked up with the unshifted date and the day offset; a null result
            // means no data, and the caller then skips this item.
            ForecastCondition foreacstForDay = weatherData.getForecastForDay(tempCal, dayCounter);
            
            if(foreacstForDay==null){
                return null;
            }
            // TODO remove duplicate code...
            tempCal.add(Calendar.DATE, dayCounter);
            DateFormatSymbols dfsg =new DateFormatSymbols(Locale.GERMAN);
            
            if(isLowProfile()){
                dayForecast = new RemoteViews(context.getPackageName(),R.layout.widget_forecast_vert_low_profile);
            } else {
                dayForecast = new RemoteViews(this.context.getPackageName(),R.layout.widget_forecast_vert);
            }
            
            // Short German weekday names may end with a period, which is removed here; for
            // example, "Mo." becomes "Mo".
            String shortDay = dfsg.getShortWeekdays()[tempCal.get(Calendar.DAY_OF_WEEK)].replace(".", "");
            dayForecast.setTextViewText(R.id.widget_weather_forecast_day_textview, shortDay);
            dayForecast.setImageViewResource(R.id.widget_weather_forecast_weathericon_imageview, getLocalIconId(this.context,foreacstForDay.getIcon(),12,getForecastConditionIconSize()));
        }
        
        return dayForecast;
    }
    
    @Override
    protected RemoteViews buildHourlyForecastItem(Calendar cal, int hourCounter, WeatherData weatherData) {
        RemoteViews hourForecast = null;
       
       if(useHorizonalForecast() ) { 
           hourForecast = super.buildHourlyForecastItem(cal, hourCounter, weatherData);
       } else {
           if(isLowProfile()){
               hourForecast = new RemoteViews(context.getPackageName(),R.layout.widget_forecast_hourly_vert_low_profile);
            } else {
                hourForecast = new RemoteViews(this.context.getPackageName(),R.layout.widget_forecast_hourly_vert);
            }
            // The values are set on the vertical hourly layout, chosen by the low-profile state.
            setHourlyForecastValues(hourForecast, cal, hourCounter, weatherData);
       }
       return hourForecast;
    }
    

    private RemoteViews buildForecastItemTemperature(Calendar cal, int dayCounter, WeatherData weatherData) {
        
        // Reads the per-widget forecast mode, so the temperature view matches the kind of forecast
        // item beside it.
        boolean isForecastModeHourly = SharedPrefUtil.isForecastModeHourly(context,weatherWidgetId);
        if(isForecastModeHourly) {
            return buildForecastItemTemperatureHourlyForecast(cal, dayCounter, weatherData) ;
        } else {
            return buildForecastItemTemperatureDailyForecast(cal, dayCounter, weatherData);
        }

    }
    
    private RemoteViews buildForecastItemTemperatureHourlyForecast(Calendar cal, int hourCounter, WeatherData weatherData) {
        RemoteViews tempTextView = null;
        
        if(isLowProfile()){
            tempTextView = new RemoteViews(context.getPackageName(),R.layout.widget_forecast_hourly_vert_temp_low_profile);
        } else {
            tempTextView = new RemoteViews(context.getPackageName(),R.layout.widget_forecast_hourly_vert_temp);
        }
        Calendar tempCal = (Calendar) cal.clone();
        // TODO extract to super
        tempCal.add(Calendar.HOUR_OF_DAY, hourCounter);
        // The clone is moved ahead by the hour offset; with no forecast for that hour the layout
        // keeps its default text.
        ForecastCondition forecast = weatherData.getForecastForHour(tempCal);
        if(forecast!=null)
          tempTextView.setTextViewText(R.id.widget_weather_forecast_temp_textview, forecast.getHighTemp()+"°");
       
        return tempTextView;
    }

    private RemoteViews buildForecastItemTemperatureDailyForecast(Calendar cal, int dayCounter, WeatherData weatherData) {
        
        RemoteViews tempForecast = null;
        // Uses the same day lookup as the icon item; with no forecast it returns null.
        ForecastCondition foreacstForDay = weatherData.getForecastForDay(cal, dayCounter);
        
        if(foreacstForDay==null){
            return null;
        }
        if(isLowProfile()){
            tempForecast = new RemoteViews(context.getPackageName(),R.layout.widget_forecast_vert_temp_low_profile);
        } else {
            tempForecast = new RemoteViews(this.context.getPackageName(),R.layout.widget_forecast_vert_temp);
        }
        
        // High and low values are formatted through getTemperatureString, unlike the hourly view,
        // which appends "°" directly.
        tempForecast.setTextViewText(R.id.widget_weather_forecast_hightemp_textview, getTemperatureString(foreacstForDay.getHighTemp()));
        tempForecast.setTextViewText(R.id.widget_weather_forecast_lowtemp_textview, getTemperatureString(foreacstForDay.getLowTemp()));
        
        return tempForecast;
    }


    /**
     * Returns whether the weather data should be displayed above via a horizontal row or
     * vertical next to each other. 
     * 
     * @return
     */
    private boolean useHorizonalForecast() {
        // TODO remove fixcoded values and adapt to new layout with current condition.
        
        if(isLowProfile()) {
            // Low-profile widgets switch to a horizontal row from a width of 458, and normal ones
            // from 511.
            if(availableWidth < 458)
                return false;
            else {
                return true;
            }
            
        }else {
            if(availableWidth < 511)
                return false;
            else {
                return true;
            }
        }
        
    }
    

    /**
     * For this layout the number of viewable forecast views depends 
     * on the available width of the widget and if it is low_profile.
     * TODO think about removing this coupling of ui here..
     * @return
     */
    @Override
    protected int numberOfForecastItemsPossible(){
        
        // Stays 0 only if no branch below sets it, and every branch sets a value from 3 to 6.
        int maxDays = 0;
        // TODO remove fixcoded values and adapt to new layout with current condition.
        if(isLowProfile()){
            // Horizontal here means the width is at least 458, so the final else that returns 3 is
            // never reached.
            if(useHorizonalForecast()) {
                if(availableWidth >= 596) {
                    maxDays = 6;
                    
                } else if (availableWidth >= 527) {
                    maxDays = 5;
                    
                } else if (availableWidth >= 458) {
                    maxDays = 4;
                    
                } else {
                    maxDays = 3;
                }
                
            } else { // display vert
                if(availableHeight >= getLowProfileThreshold()) {
                   
                    maxDays = 4;
                    
                } else {
                    maxDays = 3;
                }
            }
            
        }else {
            // Normal profile: 649 and wider gives 6 items, 580 to 648 gives 5, and anything
            // narrower gives 4, whether the forecast is horizontal or vertical.
            if(availableWidth >= 649) {
                maxDays = 6;
                
            } else if (availableWidth >= 580) {
                maxDays = 5;
                
            } else if (availableWidth >= 511) {
                maxDays = 4;
                
            } else {
                maxDays = 4;
            }
        }
        return maxDays;
    }
    
	
	@Override
	protected String getCurrentConditionIconSize() {
		// set a bigger icon size when there is more space available
		if(isLowProfile()){
			// The current-condition icon shrinks from 72dp to 48dp when the height is low profile.
			return "48dp";
		} else {
			return "72dp";
			
		}
	}
	
	@Override
	protected String getForecastConditionIconSize() {
		// This size is also passed to getLocalIconId for the vertical daily item icon.
		if(isLowProfile()){
			return "24dp";
		} else {
			 return "36dp";
		}
	}

    /**
     * Called as an instance method, so the three-line subclass threshold of 235 applies to all of
     * this class's layout choices when that subclass is used.
     */
    boolean isLowProfile() {
        return this.availableHeight < LOW_PROFILE_HEIGHT_THRESHOLD;
    }

    /**
     * Overridden by the three-line subclass to return its own threshold.
     */
    int getLowProfileThreshold() {
        return LOW_PROFILE_HEIGHT_THRESHOLD;
    }
	
}
