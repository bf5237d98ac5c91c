/*
 * Stand-in for the phone's wallpaper service (android.app.WallpaperManager), loaded through
 * robolectric.properties. Robolectric's own shadow of it does not load on SDK 35. As on a phone
 * where the app may not read the wallpaper, getFastDrawable refuses with a SecurityException.
 */
package standin;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class PhoneWallpaper {
  @Implementation
  protected Drawable getFastDrawable() {
    throw new SecurityException("no permission to read the wallpaper");
  }
}
