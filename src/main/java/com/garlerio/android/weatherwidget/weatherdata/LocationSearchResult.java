/*
 * A place found by name; the name is fixed when built, while latitude and longitude stay 0.0 until
 * set.
 */
package com.garlerio.android.weatherwidget.weatherdata;

/**
 * A place found for the name the user typed.
 */
public class LocationSearchResult {

  private String name;
  private double latitude;
  private double longitude;

  public LocationSearchResult(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  @Override
  public String toString() {
    return name + " (" + latitude + ", " + longitude + ")";
  }
}
