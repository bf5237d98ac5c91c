package com.garlerio.android.weatherwidget.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RemoteViews;

import com.garlerio.android.weatherwidget.R;
import com.garlerio.android.weatherwidget.weatherdata.WeatherData;

import java.util.Calendar;

/**
 * The concrete Implementation for the Ui dedicated to show only the current temperature and
 * a variable amount foreacst days in a row.
 * 
 *
 */
@SuppressLint("ViewConstructor")
public class WeatherWidgetUIOneLine extends WeatherWidgetUIBase {
    
	/**
	 * Matches the factory's split between widget_one_line and widget_one_line_low_profile, so
	 * isLowProfile is true exactly for the low-profile layout.
	 */
	private static final int LOW_PROFILE_HEIGHT_THRESHOLD_LAYOUT = 70;

	
	public WeatherWidgetUIOneLine(Context context, int layoutID, int weatherWidgetId, int width,
			int height) {
	    super(context, layoutID, weatherWidgetId,width, height);

	}
	
	
	/**
	 * For the widget_one_line the number of viewable forecast views depends 
	 * on the available width of the widget and if it is low_profile. 
	 * @return
	 */
	@Override
    protected int numberOfForecastItemsPossible(){
	    // TODO remove fixcoded values and adapt to new layout with current condition.
	    
	    if(isLowProfile()){
	        if(availableWidth >= 696) {
	            return 6;
	            
	        } else if (availableWidth >= 627) {
	            return 5;
	            
	        } else if (availableWidth >= 558) {
	            return 4;
	            
	        } else if (availableWidth >= 489) {
	            return 3;
	            
	        }
	    }else {
            if(availableWidth >= 778) {
                return 6;
                
            } else if (availableWidth >= 709) {
                return 5;
                
            } else if (availableWidth >= 640) {
                return 4;
                
            } else if (availableWidth >= 571) {
                return 3;
                
            }
        }
	    
	    return 0;
	}

	@Override
	public void updateUi(WeatherData weatherData, Calendar cal, String location) {

		super.updateUi(weatherData, cal, location);

		// Cleared before adding, because the container keeps views from earlier updates and the
		// items would pile up otherwise.
		removeAllViews(R.id.widget_weather_forecast_container);

		// also this needs to be calculated based on the given width size.
		// depending on the given width it is allowed to display x
		// future values under the firts one.
		int numberOfForecastItems = numberOfForecastItemsPossible();

		// Counter starts at 1, so the item at offset 0, the current condition, is not repeated
		// here.
		for (int i = 1; i <= numberOfForecastItems; i++) {
			RemoteViews newForecastItem = buildForecastItem(cal,i, weatherData);
			// buildForecastItem can return null when no data exists for that offset; such slots
			// are skipped and leave no gap.
			if(newForecastItem!=null)
			  addView(R.id.widget_weather_forecast_container, newForecastItem);
		}

	}
	
	@Override
	protected String getCurrentConditionIconSize() {
		// set a bigger icon size when there is more space available
		if(isLowProfile()){
			return "48dp";
		} else {
			return "72dp";
			
		}
	}
	
	@Override
	protected String getForecastConditionIconSize() {
		return "24dp";
	}
	

	private boolean isLowProfile(){
		return this.availableHeight < LOW_PROFILE_HEIGHT_THRESHOLD_LAYOUT;
	}
}
