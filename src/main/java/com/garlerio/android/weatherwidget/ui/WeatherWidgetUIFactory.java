package com.garlerio.android.weatherwidget.ui;

import android.content.Context;
import android.util.Log;

import com.garlerio.android.weatherwidget.R;

public class WeatherWidgetUIFactory {

	
	
    protected static final String LOG_TAG                 = "WeatherWidgetUIFactory";

	private WeatherWidgetUIFactory(){
	

	}

	/**
	 * Should analyze the given width and height and if it thinks that it was able to
	 * calculate the required dimensions of a container to host the widgets content, will
	 * return the UI that corresponds to the given resolution.
	 * 
	 * @param context The application context.
	 * @param weatherWidgetId The unique id for the widget that required the ui.
	 * @param resolutionWidth The calculated resolution width for the UI.
	 * @param resolutionHeight The calculated resolution height for the UI.
	 * @return The widgets base ui 
	 */
	public static WeatherWidgetUIBase createWeatherWidgetUI(Context context, int weatherWidgetId, int resolutionWidth, int resolutionHeight) {
	    // Starts as the one-line layout so base is never null; every height below reaches one of
	    // the branches, so this default is always replaced before it is returned.
	    WeatherWidgetUIBase base = new WeatherWidgetUIOneLine(context, R.layout.widget_one_line, weatherWidgetId, resolutionWidth, resolutionHeight);
	    String log = "";
	    // Checked from the tallest down, so the first threshold met wins. For example, a height of
	    // 200 skips 235 and takes the 190 low-profile three-line layout, and 150 takes the 140
	    // low-profile two-line layout.
	    if(resolutionHeight >= 235) {
	        log = "loaded 'R.layout.widget_three_lines' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
	        base = new WeatherWidgetUIThreeLines(context, R.layout.widget_three_lines, weatherWidgetId, resolutionWidth, resolutionHeight);
	    } else if (resolutionHeight >= 190){
	        log = "loaded 'R.layout.widget_three_lines_low_profile' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
	        base = new WeatherWidgetUIThreeLines(context, R.layout.widget_three_lines_low_profile, weatherWidgetId, resolutionWidth, resolutionHeight);
	    } else if (resolutionHeight >= 160){
	        log = "loaded 'R.layout.widget_two_lines' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
	        base = new WeatherWidgetUITwoLines(context, R.layout.widget_two_lines, weatherWidgetId, resolutionWidth, resolutionHeight);
	    } else if (resolutionHeight >= 140){
	        log = "loaded 'R.layout.widget_two_lines_low_profile' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
	        base = new WeatherWidgetUITwoLines(context, R.layout.widget_two_lines_low_profile, weatherWidgetId, resolutionWidth, resolutionHeight);
	    } else if (resolutionHeight >= 70){
            log = "loaded 'R.layout.widget_one_line' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
            base = new WeatherWidgetUIOneLine(context, R.layout.widget_one_line, weatherWidgetId, resolutionWidth, resolutionHeight);
        }else if (resolutionHeight < 70){
            log = "loaded 'R.layout.widget_one_line_low_profile' layout for width: " + resolutionWidth + " height: " + resolutionHeight;
            base = new WeatherWidgetUIOneLine(context, R.layout.widget_one_line_low_profile, weatherWidgetId, resolutionWidth, resolutionHeight);
        }
	    
	    // Logs at info level every time, one line per widget UI that is built.
	    Log.i(LOG_TAG, log);
			
	    // set the available width and heights for the ui.
	    base.availableWidth = resolutionWidth;
	    base.availableHeight = resolutionHeight;
	    
		return base;
	}
	
}
