/*
 * One entry of the timezone JSON list. Gson fills its fields reflectively, which is why the class
 * has no setters.
 */
package com.company.product.services.i18n.core.model;

public class TimezoneInfo {
  private String value;
  private String name;
  /**
   * Hours from UTC, possibly fractional; the service multiplies it by MILLIS_PER_HOUR.
   */
  private float rawOffset;
  private boolean use;
  private boolean checkHemisphere;
  private String hemisphere;

  public TimezoneInfo() {
  }

  public boolean isCheckHemisphere() {
    return checkHemisphere;
  }

  public String getHemisphere() {
    return hemisphere;
  }

  public String getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public float getRawOffset() {
    return rawOffset;
  }

  public boolean isUse() {
    return use;
  }
}
