/*
 * Holds static data only: the table of clock apps that a tap on the widget's clock can open, one
 * row of three strings per app, read by index 0 for the label, 1 for the package and 2 for the
 * activity class.
 */
package com.garlerio.android.weatherwidget;

public class WeatherWidgetConstants {
	/**
	 * Known clock apps, probed in this order: {label, package, activity class}.
	 */
	public static final String[][] CLOCK_IMPLEMENTATIONS = {
		{"Standard Clock", "com.android.deskclock", "com.android.deskclock.DeskClock"},
		{"Google Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
		{"HTC Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
		{"Samsung Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
		{"Sony Clock", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"},
		{"Motorola Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"}
	};
}
