/*
 * A mutable holder for where a weather answer applies, set through setters. Only city and country
 * can be read back, and WeatherWidgetUI.modifyLocation joins them into the widget's place label,
 * such as "Karlsruhe, DL".
 */
package com.garlerio.android.weatherwidget.weatherdata;

/**
 * The place a weather answer is for.
 */
public class ForecastInformation {

  private String city;
  private String country;
  private String postalCode;
  private String observationCity;
  /**
   * Coordinates are kept as text.
   */
  private String latitudeE6;
  private String longitudeE6;

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public void setObservationCity(String observationCity) {
    this.observationCity = observationCity;
  }

  public void setLatitudeE6(String latitudeE6) {
    this.latitudeE6 = latitudeE6;
  }

  public void setLongitudeE6(String longitudeE6) {
    this.longitudeE6 = longitudeE6;
  }

}
