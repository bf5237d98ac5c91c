/*
 * Stand-in for the phone's geocoder backend (android.location.Geocoder), loaded through
 * robolectric.properties: as on a phone without one, every lookup fails with "Service not
 * Available", so the app falls back to its HTTP geocoder.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder {
  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
    throw new IOException("Service not Available");
  }

  /**
   * Unlike Geocoder, no IllegalArgumentException is thrown for bad arguments.
   */
  @Implementation
  protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
    throw new IOException("Service not Available");
  }
}
