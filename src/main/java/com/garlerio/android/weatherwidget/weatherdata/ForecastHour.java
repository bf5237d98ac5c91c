/*
 * Immutable hour-and-day pair that compares and hashes by both fields, so separately built
 * instances with the same values find the same hash map entry.
 */
package com.garlerio.android.weatherwidget.weatherdata;

public class ForecastHour {

  private final int hour;

  private final int day;

  public ForecastHour(int hour, int day) {
    super();
    this.day = day;
    this.hour = hour;
  }

  public int getHour() {
    return hour;
  }

  public int getDay() {
    return day;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Example: day 5, hour 14 gives (31+5)*31+14 = 1130.
    result = prime * result + day;
    result = prime * result + hour;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so a subclass instance never equals this class.
    if (getClass() != obj.getClass())
      return false;
    ForecastHour other = (ForecastHour) obj;
    if (day != other.day)
      return false;
    if (hour != other.hour)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "ForecastHour [hour=" + hour + ", day=" + day + "]";
  }
}
