package com.garlerio.android.weatherwidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells the user that the weather service has ended; opened from the widget's obsolete overlay.
 */
public class WeatherWidgetObsoleteActivity extends Activity {
	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Only the fixed layout is shown; nothing is read from the starting intent.
		setContentView(R.layout.obsolete_activity);
	}
}
