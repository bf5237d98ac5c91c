/*
 * A mutable holder for one forecast entry, filled through setters; until a setter runs, each field
 * is null. Every value is a String, the rain chance included, so callers must parse highs, lows
 * and percentages before comparing or summing them.
 */
package com.garlerio.android.weatherwidget.weatherdata;

/**
 * The forecast for one day or one hour; temperatures in degrees Celsius.
 */
public class ForecastCondition {

  private String highTemp;
  private String lowTemp;
  private String chanceOfRainPercent;
  private String iconUrl;
  private String icon;
  private String dayOfWeek;
  private String condition;

  public String getHighTemp() {
    return highTemp;
  }

  public void setHighTemp(String highTemp) {
    this.highTemp = highTemp;
  }

  public String getLowTemp() {
    return lowTemp;
  }

  public void setLowTemp(String lowTemp) {
    this.lowTemp = lowTemp;
  }

  public String getChanceOfRainPercent() {
    return chanceOfRainPercent;
  }

  public void setChanceOfRainPercent(String chanceOfRainPercent) {
    this.chanceOfRainPercent = chanceOfRainPercent;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setDayOfWeek(String dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public String getCondition() {
    return condition;
  }

}
