/*
 * Acts as the app-widget broadcast receiver for three widget classes. It keeps a static set of
 * active widget ids, schedules a repeating one-minute update broadcast, and decides when weather
 * data needs refreshing by comparing stored timestamps with the clock. onReceive routes each
 * broadcast by action (update, forecast-mode toggle, forced weather update, transparency change,
 * clock launch) before the base class dispatches onUpdate or onDeleted. When automatic location is
 * chosen, a static listener and a background task turn device fixes into a locality string, store
 * it, and zero the refresh timestamps when the place changes. The static id set, listener and
 * tracking flag are shared by all receiver instances in the process.
 */
package com.garlerio.android.weatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garlerio.access.apps.brain.pixel.BrainPixelService;
import com.garlerio.android.weatherwidget.geocoder.GeocoderWrapper;
import com.garlerio.android.weatherwidget.pixel.BrainPixelServiceFactory;
import com.garlerio.android.weatherwidget.pixel.PixelEventHelper;
import com.garlerio.android.weatherwidget.util.SharedPrefUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Weather Widget.
 * Supports ForecastModes to display a daily or hourly forecast.
 * </br>
 * Use {@link #internalOnUpdate(android.content.Context, int[])} as the entry point when coding.<br/>
 * AlarmManager will call {@link #internalOnUpdate(android.content.Context, int[])} to trigger an update or a WeatherWidget
 * will be added.<br/>
 *
 * @see #internalOnUpdate(android.content.Context, int[])
 */
public class WeatherWidget extends AppWidgetProvider {
	private static final String TAG = "WeatherWidget";

	/**
	 * Handled in onReceive to flip one widget between hourly and daily forecast mode and redraw it
	 * at once.
	 */
	public static final String ACTION_WEATHER_CHANGE_FORECAST_TYPE = "com.garlerio.android.weatherwidget.CHANGE_FORECAST_TYPE";
	/**
	 * Handled in onReceive to force a refresh: both timestamps are zeroed and a WeatherUpdateTask
	 * is started for the widget.
	 */
	public static final String ACTION_WEATHER_UPDATE = "com.garlerio.android.weatherwidget.WEATHER_UPDATE";
	
	// Keep track of active Widget IDs
	private static final Set<Integer> sActiveWeatherWidgetIds = new HashSet<Integer>();
		
	// Location Listener Fields
	private static boolean locationTrackingRunning = false;
	/**
	 * Static so one registration outlives the short-lived receiver instances; null is the marker
	 * for "no location updates requested", which internalOnUpdate and onDeleted test before
	 * registering or removing.
	 */
	private static WeatherWidgetLocationListener locationListener = null;
	
	
	public WeatherWidget() {
		Log.d(TAG, "New instance of WeatherWidget");
	}
	
	// Weather data is no longer refreshed after 2017-01-01
	public static boolean isObsolete() {
		// GregorianCalendar months are zero-based, so 0 is January; once the current time passes
		// this cutoff, both refreshForecastData and the ACTION_WEATHER_UPDATE branch return early.
		final Date finishDate = new GregorianCalendar(2017, 0, 1, 0, 0, 0).getTime();
		return finishDate.before(new Date());
	}
	
	public static void addActiveWeatherWidgetId(final int pId) {
		// Locks on the set itself so concurrent callers cannot both pass the contains check;
		// adding an id already present changes nothing.
		synchronized (sActiveWeatherWidgetIds) {
			if (sActiveWeatherWidgetIds.contains(pId) == false) {
				Log.d(TAG, "ADD WeatherWidget " + pId);
				sActiveWeatherWidgetIds.add(pId);
			}
		}
	}
	
	private static void removeActiveWeatherWidgetId(final int pId) {
		synchronized (sActiveWeatherWidgetIds) {
			Log.d(TAG, "REMOVE WeatherWidget " + pId);
			sActiveWeatherWidgetIds.remove(pId);
		}
	}
	
	/**
	 * Ids come from AppWidgetManager rather than the in-memory set, so widgets placed before this
	 * process started are included. The order is WeatherWidget, then Small, then Large.
	 */
	public static int[] getActiveWeatherWidgetIds(final Context context) {
		//small widgets
		final ComponentName name = new ComponentName(context, WeatherWidget.class);
		final ComponentName nameSmall = new ComponentName(context,
				WeatherWidgetSmall.class);
		
		//big draggable
		final ComponentName nameLarge = new ComponentName(context,
				WeatherWidgetLarge.class);
		
		int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(name);
		int idsSmall[] = AppWidgetManager.getInstance(context).getAppWidgetIds(nameSmall);
		int idsLarge[] = AppWidgetManager.getInstance(context).getAppWidgetIds(nameLarge);
		// just combine to one array, so all widgets can use it
		int[] result = concatAllArrays(ids, idsSmall, idsLarge);
		return result;
	}

	/**
	 * Two passes: the first sums the lengths to size the result, the second copies each array at a
	 * running offset. For lengths 2, 0 and 3 the result has 5 slots and copies start at offsets 0,
	 * 2 and 2. With no arrays the result is empty.
	 */
	private static int[] concatAllArrays(int[]... pArray) {
		int arrLength = 0;
		for (int[] array: pArray) {
			arrLength += array.length;
		}
		int[] result = new int[arrLength];
		int start = 0;
		for (int[] array: pArray) {
			System.arraycopy(array, 0, result, start, array.length);
			start += array.length;
		}
		return result;
		
	}
	
	private static void setAlarm(final Context pContext) {
		Log.d(TAG, "Setting Alarm!");
		// Now set the recurring alarm so we can keep fetching forecast info!
		final long now = System.currentTimeMillis();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		// Moves the first trigger to the start of the next minute: at 10:42:17.500, adding a
		// minute gives 10:43:17.500, then seconds 0 and millisecond 30 give 10:43:00.030.
		cal.add(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 30);
		final AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
		// Built with the same request code, action and component as every other call, so it
		// matches any earlier alarm's PendingIntent. FLAG_UPDATE_CURRENT replaces its id list with
		// the current one.
		final PendingIntent updateEvent = getUpdateIntent(pContext); 
		// Ensure no duplicate alarm events
		am.cancel(updateEvent); 
		// Update every minute
		am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 60000, updateEvent);
	}
	
	
	private static void refreshForecastData(final Context pContext) {
		if (isObsolete()) {
			Log.w(TAG, "skipped refreshForecastData");
			return;
		}
		
		Log.d(TAG, ">> refreshForcastData");
		
		// Both timestamps are epoch milliseconds; a stored 0, as written after a version change or
		// a location change, makes both checks below true. The calendars further down only feed
		// the log.
		final long now = System.currentTimeMillis();
		final long sLastCurrentDataUpdate = SharedPrefUtil.getCurrentWeatherDataLastUpdated(pContext);
		final long sLastForecastDataUpdate = SharedPrefUtil.getForecastWeaterDataLastUpdated(pContext);
		final Calendar calNow = new GregorianCalendar();
		calNow.setTimeInMillis(now);
		
		final Calendar calLastForecastUpdate = new GregorianCalendar();
		calLastForecastUpdate.setTimeInMillis(sLastForecastDataUpdate);
		final int compVal = 1000 * 60 * 60;
		// current data is refreshed after one hour, forecast data after twelve hours
		final boolean currentDataUpdate = (sLastCurrentDataUpdate + compVal) < now;
		// Example: with the last forecast update at T, the check is false until now exceeds T +
		// 43,200,000 ms. At T + 43,200,001 it becomes true, even though current data may already
		// be fresh.
		final boolean forecastUpdate = (sLastForecastDataUpdate + 12 * compVal) < now;
		
		if (currentDataUpdate || forecastUpdate) {
			Log.d(TAG, "DOING REAL DATA REFRESH NOW ... (" + sLastCurrentDataUpdate + ")");
			Log.d(TAG, "currentDatUpdate [" + currentDataUpdate + "]; forcastUpdate [" + forecastUpdate+ "]");
			
			Log.d(TAG, "LastForcastDay=" + calLastForecastUpdate.get(Calendar.DAY_OF_YEAR));
			Log.d(TAG, "today=" + calNow.get(Calendar.DAY_OF_YEAR));
			Log.d(TAG, "forcastTimestamp=" + sLastForecastDataUpdate);

			// The extra tells the service whether the forecast part is due; it is false when only
			// current data has passed the one-hour mark.
			final Intent intent = new Intent(pContext, UpdateForcastService.class);
			intent.putExtra("UPDATE_FORCAST", forecastUpdate);
			pContext.startService(intent);
		}
	}

	/**
	 * Update a given appWidgetId with WeatherData, ForecastData and configuration.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	private static void updateWeatherWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		Log.d(TAG, ">> updateAppWidget appWidgetId=" + appWidgetId);

		// Drawing is delegated to WeatherWidgetUI with false as the last argument;
		// onAppWidgetOptionsChanged passes true instead.
		WeatherWidgetUI.updateWeatherWidget(context, appWidgetManager, appWidgetId, false);
	}
	
	private static final PendingIntent getUpdateIntent(final Context pContext, final int pFlag) {
	    Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    
	    updateIntent.setComponent(new ComponentName(pContext, WeatherWidget.class));
	    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getActiveWeatherWidgetIds(pContext));
	    
	    // Request code 0 plus the fixed action and component make every call refer to the same
	    // PendingIntent. This is what lets setAlarm cancel an earlier alarm and lets onReceive
	    // probe with FLAG_NO_CREATE.
	    return PendingIntent.getBroadcast(pContext, 0, updateIntent, pFlag);
	}
	
	private static final PendingIntent getUpdateIntent(final Context pContext) {
		return getUpdateIntent(pContext, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void saveCurrentLocation(final String pLoc, final Context pContext) {
		Log.d(TAG, ">> saveCurrentLocation: " + pLoc);
		// Stores one app-wide last known location, not a per-widget value; WeatherUpdateTask and
		// internalOnUpdate read it back.
		SharedPrefUtil.putLastKnownLocation(pContext, pLoc);
	}
	
	/**
	 * Called on delete action from framework. Removing all Id's and all configs of appWidgetId. If
	 * there is no widget left, stop the OnOrientationChangeListenerService.
	 * 
	 * @param context
	 * @param appWidgetIds
	 * @see #removeActiveWeatherWidgetId(int)
	 * @see #removeSharedPrefs(Context, int)
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(TAG, ">> onDeleted");
		for (int appWidgetId: appWidgetIds){
			Log.d(TAG, "deleting widget with id:" + appWidgetId);
			// Only ids held in the in-memory set are removed here; the size check below therefore
			// depends on what this process has registered.
			removeActiveWeatherWidgetId(appWidgetId);
			removeSharedPrefs(context, appWidgetId);
		}
		//no widget left, stop service, location tracking and the update alarm
		if (sActiveWeatherWidgetIds.size() == 0) {
			// When no ids remain, the orientation service, location updates and repeating alarm
			// are stopped; a later onReceive schedules the alarm again if it finds none.
			context.stopService(new Intent(context, OnOrientationChangeListenerService.class));
			deactivateLocationtracking(locationListener, context);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getUpdateIntent(context));
		}
	}
	
	private void removeSharedPrefs(final Context pCtx, final int pAppWidgetId) {
		// Removes only per-widget keys; the app-wide last known location, the refresh timestamps
		// and the stored version stay in place.
		SharedPrefUtil.removeAutoLocationChoice(pCtx, pAppWidgetId);
		SharedPrefUtil.removeBackgroundColor(pCtx, pAppWidgetId);
		SharedPrefUtil.removeBrainPixelUniqueId(pCtx, pAppWidgetId);
		SharedPrefUtil.removeCurrentWeatherData(pCtx, pAppWidgetId);
		SharedPrefUtil.removeForecastHourlyWeatherData(pCtx, pAppWidgetId);
		SharedPrefUtil.removeForecastModeHourly(pCtx, pAppWidgetId);
		SharedPrefUtil.removeForecastWeatherData(pCtx, pAppWidgetId);
		SharedPrefUtil.removeLocation(pCtx, pAppWidgetId);
		SharedPrefUtil.removeLocationTimezone(pCtx, pAppWidgetId);
		SharedPrefUtil.removeTransparency(pCtx, pAppWidgetId);
	}
	
	private void resetUpdateTimeAfterUpdate(final Context pCtx) {
		// Compares the installed versionCode with the stored "lastVersion" (default -1). On first
		// run or after an upgrade the stored value is lower, so the new code is saved and both
		// timestamps zeroed, forcing the next refresh check to fetch. Example: stored 12,
		// installed 13 leads to a reset; stored 13 does not. If the lookup throws, versionCode
		// stays 0, which still exceeds the -1 default.
		int versionCode = 0;
		try {
			String pName = pCtx.getPackageName();
			versionCode = pCtx.getPackageManager().getPackageInfo(pName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final int lastVersion = SharedPrefUtil.getInt("lastVersion", -1, pCtx);
		if (lastVersion < versionCode) {
			// reset update time
			SharedPrefUtil.putInt("lastVersion", versionCode, pCtx);
			SharedPrefUtil.putCurrentWeatherDataLastUpdated(pCtx, 0L);
			SharedPrefUtil.putForecastWeatherDataLastUpdated(pCtx, 0L);
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, ">> onReceive: " + intent.getAction());
		
		// doing a check for last updated version (only on update)
		resetUpdateTimeAfterUpdate(context);
		
		// get the widget id of the event. --> edit the correct widget.
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
		
		// schedule the update alarm if none exists yet
		if (getUpdateIntent(context, PendingIntent.FLAG_NO_CREATE) == null) {
			WeatherWidget.setAlarm(context);
		}
		
		// A single EXTRA_APPWIDGET_ID is used unless an EXTRA_APPWIDGET_IDS array is also present,
		// which then replaces it. With neither extra, no per-widget branch runs and only
		// super.onReceive is reached.
		int[] appWidgetIds = null;
		if (extras != null) {
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				appWidgetIds = new int[]{appWidgetId};
			}
			
			int[] ids = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (ids != null) {
				appWidgetIds = ids;
			}
		}
		
		if (appWidgetIds != null) {
			for (int appWidgetId : appWidgetIds) {
				Log.i(TAG, "onReceive. widgetID: " + appWidgetId);
				// The widget id must be != 0.
				if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) continue;
				/*
				 * On update events the widget id is added to the list of active widgets,
				 * so the location tracking works correctly.
				 */
				if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action) 
						|| Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					if (extras != null && appWidgetId != -1) {
						// Ids only reach this loop through extras, so update-type actions register
						// each id here. internalOnUpdate later reads this set for the
						// auto-location choice.
						sActiveWeatherWidgetIds.add(appWidgetId);
					}
					Log.d(TAG, "Update Widget IDs: " + sActiveWeatherWidgetIds.size());
				} else if (ACTION_WEATHER_CHANGE_FORECAST_TYPE.equals(action)) {
					Log.d(TAG, ACTION_WEATHER_CHANGE_FORECAST_TYPE + " -- " + appWidgetId);
					
					// Reads the stored mode, writes its negation and redraws, so each broadcast
					// toggles the mode once for that widget.
					final boolean isHourlyForecast = SharedPrefUtil.isForecastModeHourly(context, appWidgetId);
					SharedPrefUtil.putForecastModeHourly(context, appWidgetId, !isHourlyForecast);
					updateWeatherWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
				} else if (ACTION_WEATHER_UPDATE.equals(action)) {
					if (isObsolete()) {
						Log.w(TAG, "skipped ACTION_WEATHER_UPDATE");
						// Returning here ends onReceive itself: remaining ids and super.onReceive
						// are skipped for this broadcast.
						return;
					}
					Log.d(TAG, "ACTION_WEATHER_UPDATE");
					
					// Fetch both current AND forecast (if necessary) using AsyncTask
					SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 0);
					SharedPrefUtil.putForecastWeatherDataLastUpdated(context, 0);
					
					// The task does its location lookup and refresh on a background thread, since
					// that work can sleep for minutes; onPostExecute then broadcasts an update for
					// this one widget.
					new WeatherUpdateTask().execute(new AsyncTaskParameterWrapper(context, appWidgetId));
					
				} else if ("actionSetWidgetTransparency".equals(action)) {
					// The widget is redrawn only when the extra is present; the value is not
					// stored in this method.
					final String transparency = extras != null ? extras.getString("widgetTransparency") : null;
					if (transparency != null) {
						//value is read in updateWeatherWidget
						updateWeatherWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
					}
				}else if(isPixelClockAction(action, extras)) {
					//turn clock page on.
					final ComponentName cn = (ComponentName)extras.get("component");
					// The activity is launched only when the package manager reports it as
					// exported; an unknown component counts as not exported.
					if (isExportedActivity(context, cn)) {
						final Intent clockIntent = new Intent(Intent.ACTION_MAIN);
						clockIntent.setComponent(cn);
						PendingIntent activity = PendingIntent.getActivity(context, 0, clockIntent, 0);
						try {
							activity.send();
						}
					    catch (PendingIntent.CanceledException e) {
					     Log.e(TAG, "error on sending clock intent", e);
					    }
					} else {
						Log.w(TAG, "clock component is not an exported activity: " + cn);
					}
					//send pixel.
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The per-widget unique id is created on the first click and
							// persisted, so later clicks for the same widget reuse it. This work
							// runs on its own thread, off the receiver's thread.
							String brainpixelUniqueId = SharedPrefUtil.getBrainPixelUniqueId(context, appWidgetId);
							if (brainpixelUniqueId == null) {
								brainpixelUniqueId = UUID.randomUUID().toString();
								SharedPrefUtil.putBrainPixelUniqueId(context, appWidgetId, brainpixelUniqueId);
							}
							BrainPixelService pixelService = BrainPixelServiceFactory.createPixelServiceWithUniqueId(context, brainpixelUniqueId);
							pixelService.addAndPushEvent(PixelEventHelper.createClockClickEvent());
						}
					}).start();
				} else {
					Log.d(TAG, "ACTION: " + action);
				}
			}
		}
		Log.d(TAG, "calling super onReceive now");
		super.onReceive(context, intent);
	}
	
	private boolean isPixelClockAction(final String pAction, final Bundle pExtras) {
		// All three conditions must hold; a matching action without the component extra falls
		// through to the plain logging branch.
		return "com.garlerio.weatherwidget.action.clockPixelwrapper".equals(pAction) && pExtras != null && pExtras.get("component") instanceof ComponentName;
	}
	
	private static boolean isExportedActivity(final Context pContext, final ComponentName pComponent) {
		try {
			return pContext.getPackageManager().getActivityInfo(pComponent, 0).exported;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Bundles the context and widget id because AsyncTask takes one parameter type; the same
	 * object is passed on to onPostExecute.
	 */
	private class AsyncTaskParameterWrapper {
		private final Context context;
		private final int widgetId;
		
		public AsyncTaskParameterWrapper(final Context pContext, final int pWidgetId) {
			context = pContext;
			widgetId = pWidgetId;
		}
		
		/**
		 * @return the context
		 */
		public Context getContext() {
			return context;
		}

		/**
		 * @return the widgetId
		 */
		public int getWidgetId() {
			return widgetId;
		}
	}
	
	/**
	 * The background step optionally locates the device and then refreshes data; the main-thread
	 * step asks the provider to redraw the widget.
	 */
	private class WeatherUpdateTask extends AsyncTask<AsyncTaskParameterWrapper, Void, AsyncTaskParameterWrapper> {
		
		private static final String TAG = "WeatherUpdateTask";
		
		@Override
		protected AsyncTaskParameterWrapper doInBackground(AsyncTaskParameterWrapper... pAsyncTaskParameterWrappers) {
			Log.d(TAG, ">> " + TAG + "...");
			
			AsyncTaskParameterWrapper asyncTaskParameterWrapper = null;
			// An execute call without arguments yields null, which onPostExecute checks for and
			// logs.
			if (pAsyncTaskParameterWrappers.length == 0) {
				return null;
			} else {
				asyncTaskParameterWrapper = pAsyncTaskParameterWrappers[0];
			}
			
			final String sLastKnownLocality = SharedPrefUtil.getLastKnownLocation(asyncTaskParameterWrapper.getContext());
			// A location lookup runs when tracking is on or when no location has been stored yet;
			// otherwise the stored one is reused.
			if (WeatherWidget.locationTrackingRunning || sLastKnownLocality == null || sLastKnownLocality.length() == 0) {
				getCurrentLocation(asyncTaskParameterWrapper.getContext());
			}
			
			// A fresh UpdateForcastService instance is used only for its refreshForecastData
			// method, called directly on this background thread rather than started as a service.
			new UpdateForcastService().refreshForecastData(asyncTaskParameterWrapper.getContext());
			
			return asyncTaskParameterWrapper;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskParameterWrapper result) {
			Log.d(TAG, "SENDING BROADCAST............");

			if (result == null) {
				Log.e(TAG, TAG + ": AsyncParameterWrapper is null");
				return;
			}
			
			final Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			String log = "";
			// The loop only builds a log string of all active ids; the broadcast below carries
			// just the one widget id from the task parameter.
			for (final int id : getActiveWeatherWidgetIds(result.getContext())) {
				log = log + id + ",";
			}
			Log.d(TAG, "send ACTION_APPWIDGET_UPDATE for ids: " + log);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {result.getWidgetId()});
			// The explicit component sends the broadcast to this provider only, where it enters
			// onReceive's update branch and then onUpdate.
			refreshIntent.setComponent(new ComponentName(result.getContext(), WeatherWidget.class));
			// Fire the intent!
			result.getContext().sendBroadcast(refreshIntent);
		}

		
		/**
		 * Polls getLastKnownLocation up to ten times, ten seconds apart, so with no fix the thread
		 * blocks about 100 seconds. The first non-null fix is passed to executeLocation, and
		 * polling stops.
		 */
		private void getCurrentLocation(final Context pContext) {
			Log.d(TAG, ">> getCurrentLocation");
			LocationManager locationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
			
			final Criteria locationCriteria = new Criteria();
			locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
			
			String locationProvider = locationManager.getBestProvider(locationCriteria, true);
			Log.d(TAG, "locationProvider: " + locationProvider );

			// getBestProvider with enabledOnly true returns null when no enabled provider meets
			// the coarse, low-power criteria; nothing is looked up then.
			if (locationProvider == null) {
				return;
			} else {
				for (int i = 0; i < 10; i++) { 
					final Location loc = locationManager.getLastKnownLocation(locationProvider);
					Log.d(TAG, "Location found: " + loc);
					if (loc != null) {
						executeLocation(loc, pContext);
						break;
					}
					try {
						Thread.sleep(10 * 1000); // 10s
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Registered through activateLocationTracking. Each fix is geocoded on a background task, and
	 * the result is stored as "Locality, Country" on the main thread.
	 */
	public class WeatherWidgetLocationListener implements LocationListener {
		private Context context;

		public WeatherWidgetLocationListener(final Context pContext) {
			this.context = pContext;
		}

		@Override
		public void onLocationChanged(final Location loc) {
			Log.d(TAG, ">> onLocationChanged");

			if (loc != null) {
				final GeocoderWrapper gcd = new GeocoderWrapper(context);
				Log.d(TAG, "Get Address From Location: lat=" + loc.getLatitude() + " lon=" + loc.getLongitude());
				
				new AsyncTask<Context, Void, List<Address>>() {

					@Override
					protected List<Address> doInBackground(Context... params) {
						// Asks for at most one address; the list may be null or empty, which
						// onPostExecute checks before use.
						return gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					}

					@Override
					protected void onPostExecute(List<Address> addresses) {
						// Read before the comparison so the old value can be told apart from the
						// new result.
						final String sLastKnownLocality = SharedPrefUtil.getLastKnownLocation(context);
						
						if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
							String result = addresses.get(0).getLocality();
							if (addresses.get(0).getCountryName() != null) {
								result += ", " + addresses.get(0).getCountryName();
							}
							// A changed location zeroes both timestamps, so the next refresh
							// fetches current and forecast data. Nothing is reset when no location
							// was saved before.
							if (sLastKnownLocality != null && !sLastKnownLocality.equals(result)) {
								//reset both timestamps, because we force the forecast update with city change.
								SharedPrefUtil.putCurrentWeatherDataLastUpdated(context, 0);
								SharedPrefUtil.putForecastWeatherDataLastUpdated(context, 0);
								Log.d(TAG, "locations different: old=" + sLastKnownLocality + ";new=" + result);
							}
							
							// Saved even when unchanged, so the stored value takes this "Locality,
							// Country" form after any successful fix.
							saveCurrentLocation(result, context);
							
							Log.d(TAG, "Last known locality: " + result);
						}
					}
				}.execute(new Context[] {});
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// The provider callbacks only log; tracking is not changed when a provider is disabled
			// or enabled.
			Log.w(TAG, provider + " was disabled");
		}

		@Override
		public void onProviderEnabled(final String provider) {
			Log.w(TAG, provider + " was enabled");
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle arg2) {
			Log.w(TAG, provider + " changed status to: " + status);
		}
	}
	
	/**
	 * Called when the widget options (e.g. its size) change; redraws the widget.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 * @param newOptions
	 */
	@Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, 
                                          final Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Passes true as the last flag, unlike updateWeatherWidget, which passes false.
        WeatherWidgetUI.updateWeatherWidget(context, appWidgetManager, appWidgetId, true);
    }
	
	/**
	 * Updates the given widgets and then runs {@link #internalOnUpdate(Context, int[])}.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetIds
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Log.i(TAG, "onUpdate , # of ids: " + appWidgetIds.length);
		for(final int appWidgetId : appWidgetIds){
			// Each widget is drawn from stored data first; internalOnUpdate then handles the
			// alarm, location and refresh for the whole batch.
			updateWeatherWidget(context, appWidgetManager, appWidgetId);
		}
		
		internalOnUpdate(context, appWidgetIds);
	}
	
	/**
	 * Update all active widgets, configure auto-detect of location or update forcast.
	 * 
	 * @param pContext
	 * @param pAppWidgetIds
	 */
	protected void internalOnUpdate(final Context pContext, final int[] pAppWidgetIds) {
		Log.d(TAG, ">> internalOnUpdate");
		int N = pAppWidgetIds.length;
		Log.d(TAG, "Number of widgets:" + N);
		
		// setAlarm cancels and re-registers the alarm, so every update restarts the one-minute
		// cadence from the next full minute.
		WeatherWidget.setAlarm(pContext);
		
		boolean autoUpdate = true;
		// Only the first id the set's iterator returns decides auto-location for every widget, and
		// HashSet order is not defined. An empty set keeps the default of true.
		Iterator<Integer> iterator = sActiveWeatherWidgetIds.iterator();
		if (iterator.hasNext()) {
			final int appWidgetId = iterator.next();
			autoUpdate = (SharedPrefUtil.getAutoLocationChoice(pContext, appWidgetId) == true);
		}
		// Registering only when no listener exists avoids a second registration; switching
		// auto-location off removes the existing one.
		if (autoUpdate && locationListener == null) {
			this.activateLocationTracking(pContext);
		} else if (autoUpdate == false && locationListener != null) {
			this.deactivateLocationtracking(locationListener, pContext);
		}
		WeatherWidget.locationTrackingRunning = autoUpdate;
		
		final String sLastKnownLocality = SharedPrefUtil.getLastKnownLocation(pContext);
		// Equivalent to refreshing unless auto-location is on and nothing is stored yet. In that
		// case the refresh waits for executeLocation, which calls refreshForecastData after saving
		// a location.
		if ((autoUpdate == true && sLastKnownLocality != null) || autoUpdate == false) {
			refreshForecastData(pContext);
		}
	}
	
	private void activateLocationTracking(final Context pContext) {
		Log.d(TAG, ">> activateLocationTracking");
		final LocationManager locationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
		
		final Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// Same criteria as getCurrentLocation: coarse accuracy and low power, enabled providers
		// only.
		final String locationProvider = locationManager.getBestProvider(locationCriteria, true);
		Log.d(TAG, "locationProvider: " + locationProvider );

		if (locationProvider != null) {
			if (locationListener == null) {
				locationListener = new WeatherWidgetLocationListener(pContext);
			}
			// Updates are requested at most every 900,000 ms (15 minutes) and after moving at
			// least 2500 metres. With no provider, the listener stays null and the next
			// internalOnUpdate tries again.
			locationManager.requestLocationUpdates(locationProvider, 1000 * 60 * 15, 2500, locationListener); 
		}
	}
	
	private void deactivateLocationtracking(final WeatherWidgetLocationListener pLocationListener, final Context pContext) {
		Log.d(TAG, ">> deactivateLocationTracking");
		// A null listener leaves the flag unchanged; otherwise updates are removed and the static
		// listener and flag are cleared, so a later activation registers anew.
		if (pLocationListener != null) {
			final LocationManager locationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(pLocationListener);
			locationListener = null;
			WeatherWidget.locationTrackingRunning = false;
		}
	}
	
	/**
	 * Helper for location callback to get address.
	 * 
	 * @param pLoc
	 * @param pContext
	 */
	private void executeLocation(final Location pLoc, final Context pContext) {
		// Runs on the WeatherUpdateTask background thread. The geocoder is retried up to ten
		// times, fifteen seconds apart, so a failing lookup blocks about 150 seconds before giving
		// up.
		Log.d(TAG, ">> executeLocation");
		
		if (pLoc != null) {
			final GeocoderWrapper gcd = new GeocoderWrapper(pContext);
			
			List<Address> addresses = null;
			String sLastKnownLocality = SharedPrefUtil.getLastKnownLocation(pContext);
			
			// retry the geocoder up to ten times until it returns a locality or address line
			for (int i = 0; i < 10; i++) {
				addresses = gcd.getFromLocation(pLoc.getLatitude(), pLoc.getLongitude(), 1);
				// A result counts if it has a locality or a second address line. The check after
				// the loop uses the same test.
				if (addresses != null && !addresses.isEmpty() && (addresses.get(0).getLocality() != null || addresses.get(0).getAddressLine(1) != null)) {
					break;
				}
				Log.d(TAG, "addresses: " + addresses);
				try {
					Log.d(TAG, "sleeping for 15000ms");
					Thread.sleep(1000 * 15);
				} catch (InterruptedException e) {
					// Don't care.
				}
			}

			if (addresses != null && !addresses.isEmpty() && (addresses.get(0).getLocality() != null || addresses.get(0).getAddressLine(1) != null)) {
				// A locality that differs from the stored text zeroes both timestamps. The string
				// built in this branch and the next only feeds the log, because the value to save
				// is set again from the address below.
				if(addresses.get(0).getLocality() != null && sLastKnownLocality != null && !sLastKnownLocality.equals(addresses.get(0).getLocality())) {
					//reset both timestamps, because we force the forecast update with city change.
					SharedPrefUtil.putCurrentWeatherDataLastUpdated(pContext, 0);
					SharedPrefUtil.putForecastWeatherDataLastUpdated(pContext, 0);
					sLastKnownLocality = addresses.get(0).getLocality();
					if (addresses.get(0).getCountryName() != null) {
						sLastKnownLocality = sLastKnownLocality + ", " + addresses.get(0).getCountryName();
					}
					Log.d(TAG, "locations different: old=" + sLastKnownLocality + ";new=" + addresses.get(0).getLocality());
				}else if (addresses.get(0).getLocality() == null && sLastKnownLocality != null && !sLastKnownLocality.equals(addresses.get(0).getAddressLine(1))) {
					SharedPrefUtil.putCurrentWeatherDataLastUpdated(pContext, 0);
					SharedPrefUtil.putForecastWeatherDataLastUpdated(pContext, 0);
					sLastKnownLocality = addresses.get(0).getAddressLine(1);
					Log.d(TAG, "locations different (addressLine): old=" + sLastKnownLocality + ";new=" + addresses.get(0).getLocality());
				}
				
				if (addresses.get(0).getLocality() != null) {
					sLastKnownLocality = addresses.get(0).getLocality();
				} else {
					sLastKnownLocality = addresses.get(0).getAddressLine(1);
				}
				
				saveCurrentLocation(sLastKnownLocality, pContext);
				// Refreshing after saving lets refreshForecastData see timestamps zeroed by a
				// place change and start a full fetch.
				refreshForecastData(pContext);
				Log.d(TAG, "Last known locality: " + sLastKnownLocality);
			} else {
				Log.d(TAG, "address not found: " + addresses);
			}
		} else {
			Log.e(TAG, "Location was null");
		}
	}
}
