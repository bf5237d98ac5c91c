/*
 * Builds a BrainPixelService for sending usage pixels, with a new HTTP client per call, the app's
 * versionName and the caller's unique id.
 */
package com.garlerio.android.weatherwidget.pixel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garlerio.access.apps.brain.pixel.BrainPixelService;

import org.apache.http.impl.client.DefaultHttpClient;

public class BrainPixelServiceFactory {

	private static final String TAG = "BrainPixelServiceFactory";

	/**
	 * A pixel service that reports under the app's versionName and the given unique id.
	 */
	public static BrainPixelService createPixelServiceWithUniqueId(final Context pContext, final String pUniqueId) {
		String version = "";
		// If the package lookup fails, the error is logged and the service is still built with an
		// empty version.
		try {
			version = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
		}
		return new BrainPixelService(new DefaultHttpClient(), version, pUniqueId);
	}
}
