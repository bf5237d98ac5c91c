package com.garlerio.android.weatherwidget;

import java.io.Serializable;

/**
 * A widget size as "WxH" in dp, handed to WeatherWidgetConfigure as the "widgetSize" extra.
 */
public class WidgetSize implements Serializable {
	/**
	 * Kept as raw text; nothing here parses or checks the "WxH" form.
	 */
	private final String value;

	public WidgetSize(final String pValue) {
		value = pValue;
	}

	public String getValue() {
		return value;
	}
}
