/*
 * Resolves image names through config.properties in assets, read the other way round. Each
 * property's comma-separated values become lookup keys, and each maps to that property's name.
 * Names that are unknown or map to an empty value fall back to the entry stored under "default".
 * The map is static and is filled lazily by the first lookup that has a Context.
 */
package com.garlerio.android.weatherwidget;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class ImageNameMapper {

  private static final String TAG = "ImageNameMapper";

  //get ImageName from properties file
  private static Map<String, String> CONFIG_MAP = new HashMap<>();

  public static String lookupImageName(final String imageName, Context context) {

      // Initialize IF NOT ALREADY AVAILABLE
    if (CONFIG_MAP.size() == 0) {
      // If the asset cannot be opened, the map stays empty and loading is tried again on every
      // lookup.
      initializeConfig(context);
    }

    return lookupImageName(imageName);
  }

  private static void initializeConfig(final Context context) {

    AssetManager assetManager = context.getResources().getAssets();
    InputStream is = null;
    try {
      is = assetManager.open("config.properties");
    } catch (IOException e) {
      Log.e(TAG, "could not load config.properties from assets");
    }

    if (is != null) {
      loadConfigMap(is, CONFIG_MAP);
      try {
        is.close();
      } catch (IOException e) {
        Log.e(TAG, "could not close config.properties");
      }
    }
  }

  private static String lookupImageName(final String imageName) {

    if (imageName == null) {
      throw new IllegalArgumentException("ImageName must not be null!");
    }

    // Example: sunny=clear, fair gives clear→sunny and fair→sunny, so " fair " trims to "fair" and
    // returns sunny. An unknown name returns the "default" entry, or null if no default.image is
    // set.
    String result = CONFIG_MAP.get(imageName.trim()) == null || "".equals(CONFIG_MAP.get(imageName.trim())) ? CONFIG_MAP.get("default") : CONFIG_MAP.get(imageName.trim());

    return result;
  }


  private static void loadConfigMap(final InputStream inputStream, final Map configMap) {

    Properties properties = new Properties();
    try {
      properties.load(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Cleared even when loading failed, in which case the map ends up empty.
    configMap.clear();

    Enumeration enuKeys = properties.propertyNames();

    while (enuKeys.hasMoreElements()) {
      String key = enuKeys.nextElement().toString();
      String valueString = properties.getProperty(key.trim());
      String[] values = valueString != null ? valueString.split(",") : new String[0];

      for (String value : values) {
        // If two properties list the same value, the last key enumerated wins, and Properties does
        // not define that order.
        configMap.put(value.trim(), key);
      }
    }

    // default.image is also inverted by the loop. For example, default.image=cloudy maps
    // cloudy→default.image, and this line then adds default→cloudy.
    if (properties.getProperty("default.image") != null) {
      configMap.put("default", properties.getProperty("default.image"));
    }
  }
}
