/*
 * Static factories that build analytics PixelEvent objects for user actions in the widget's
 * settings and UI. Each sets a section name and the current time in milliseconds, and some also
 * attach one labelled value, such as an opacity, a color or a widget size. Events are only built
 * here; the caller decides what to do with them.
 */
package com.garlerio.android.weatherwidget.pixel;

import android.util.Log;

import com.garlerio.access.apps.brain.pixel.PixelEvent;
import com.garlerio.android.weatherwidget.WidgetSize;

public class PixelEventHelper {
	
	private static final String TAG = "PixelEventHelper";


	public PixelEventHelper() {
	}


	/**
	 * The opacity is recorded exactly as passed, under the key percentage, with no range check or
	 * conversion.
	 */
	public static PixelEvent createTransparencyEvent(int opacity) {
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setAdditionalLabelValue(opacity);
		pixelEvent.setKeyAdditionalLabel("percentage");
		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.transparency");

		return pixelEvent;
	}
	
	public static PixelEvent createClassicDesignEvent(){
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.classic");
		
		return pixelEvent;
	}
	
	public static PixelEvent createSettingsBtnEvent(){
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.settingsBtn");
		
		return pixelEvent;
	}
	
	public static PixelEvent createClockClickEvent(){
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.clock");
		
		return pixelEvent;
	}

	public static PixelEvent createClockCheckboxCheckedClickEvent(){
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.clock.checkbox");


		return pixelEvent;
	}
	/**
	 * With a null size the returned event is blank: no section, key, value or timestamp is set,
	 * and only a log line is written.
	 */
	public static PixelEvent createWidgetSizeEvent(String size){
		PixelEvent pixelEvent = new PixelEvent();
		if(size != null){
			pixelEvent.setAdditionalLabelValue(size);
			pixelEvent.setKeyAdditionalLabel("widgetsize");
			pixelEvent.setTimestamp(System.currentTimeMillis());
			pixelEvent.setSectionName("event.size");
		}else{
			Log.d(TAG, "WidgetSize is null");
		}

		return pixelEvent;
	}

	
	/**
	 * Same as the String overload but records size.getValue(); a null size again yields an
	 * unfilled event.
	 */
	public static PixelEvent createWidgetSizeEvent(WidgetSize size){
		PixelEvent pixelEvent = new PixelEvent();
		if(size != null){
			pixelEvent.setAdditionalLabelValue(size.getValue());
			pixelEvent.setKeyAdditionalLabel("widgetsize");
			pixelEvent.setTimestamp(System.currentTimeMillis());
			pixelEvent.setSectionName("event.size");
		}else{
			Log.d(TAG, "WidgetSize is null");
		}

		return pixelEvent;
	}
	
	/**
	 * The color int is stored unchanged, including its alpha byte.
	 */
	public static PixelEvent createBackgroundColorEvent(int backgroundColor) {
		PixelEvent pixelEvent = new PixelEvent();

		pixelEvent.setAdditionalLabelValue(backgroundColor);
		pixelEvent.setKeyAdditionalLabel("backgroundColor");
		pixelEvent.setTimestamp(System.currentTimeMillis());
		pixelEvent.setSectionName("event.backgroundColor");

		return pixelEvent;
	}
	
}
