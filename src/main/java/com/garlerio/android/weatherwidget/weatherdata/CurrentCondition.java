/*
 * A mutable holder for the current observation, filled through setters and read through getters;
 * until a setter runs, each field stays null. Every value but the date is a String, so
 * temperatures such as "21.7" must be parsed before any arithmetic.
 */
package com.garlerio.android.weatherwidget.weatherdata;

import java.util.Date;

/**
 * The weather observed now, as the weather service reports it.
 */
public class CurrentCondition {

  private String temp_c;
  private String temp_f;
  private String humidity;
  private String condition;
  /**
   * Kept as text apart from date, since a Date carries no zone of its own.
   */
  private String localTimezone;
  private Date date;
  private String iconUrl;
  private String icon;

  public String getTemp_c() {
    return temp_c;
  }

  public void setTemp_c(String temp_c) {
    this.temp_c = temp_c;
  }

  public void setTemp_f(String temp_f) {
    this.temp_f = temp_f;
  }

  public void setHumidity(String humidity) {
    this.humidity = humidity;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public String getLocalTimezone() {
    return localTimezone;
  }

  public void setLocalTimezone(String localTimezone) {
    this.localTimezone = localTimezone;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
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

}
