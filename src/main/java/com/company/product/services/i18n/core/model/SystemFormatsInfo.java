/*
 * Plain holder for the six format settings, filled by SystemFormatsResolver.getSystemFormatsInfo
 * through chained setters. Fields start null and stay null until set. No setter validates its
 * input, and each one returns this so calls can chain.
 */
package com.company.product.services.i18n.core.model;

import com.company.product.constants.CommonConstants.CLOCK_FORMAT;
import com.company.product.constants.CommonConstants.DECIMAL_SYMBOL;
import com.company.product.constants.CommonConstants.FIRST_DAY_OF_WEEK;
import com.company.product.constants.CommonConstants.LONG_DATE_FORMAT;
import com.company.product.constants.CommonConstants.SHORT_DATE_FORMAT;

public class SystemFormatsInfo {
  private CLOCK_FORMAT clockFormat;
  private SHORT_DATE_FORMAT shortDateFormat;
  private LONG_DATE_FORMAT longDateFormat;
  private FIRST_DAY_OF_WEEK firstDayOfWeek;
  private DECIMAL_SYMBOL decimalSymbol;
  /**
   * Kept as raw text, unlike the other five fields, which hold enum constants.
   */
  private String defaultTimezone;

  public SystemFormatsInfo() {
  }


  public CLOCK_FORMAT getClockFormat() {
    return clockFormat;
  }

  public SystemFormatsInfo setClockFormat(CLOCK_FORMAT clockFormat) {
    this.clockFormat = clockFormat;
    return this;
  }

  public SHORT_DATE_FORMAT getShortDateFormat() {
    return shortDateFormat;
  }

  public SystemFormatsInfo setShortDateFormat(SHORT_DATE_FORMAT shortDateFormat) {
    this.shortDateFormat = shortDateFormat;
    return this;
  }

  public LONG_DATE_FORMAT getLongDateFormat() {
    return longDateFormat;
  }

  public SystemFormatsInfo setLongDateFormat(LONG_DATE_FORMAT longDateFormat) {
    this.longDateFormat = longDateFormat;
    return this;
  }

  public FIRST_DAY_OF_WEEK getFirstDayOfWeek() {
    return firstDayOfWeek;
  }

  public SystemFormatsInfo setFirstDayOfWeek(FIRST_DAY_OF_WEEK firstDayOfWeek) {
    this.firstDayOfWeek = firstDayOfWeek;
    return this;
  }

  public DECIMAL_SYMBOL getDecimalSymbol() {
    return decimalSymbol;
  }

  public SystemFormatsInfo setDecimalSymbol(DECIMAL_SYMBOL decimalSymbol) {
    this.decimalSymbol = decimalSymbol;
    return this;
  }

  public String getDefaultTimezone() {
    return defaultTimezone;
  }

  public SystemFormatsInfo setDefaultTimezone(String defaultTimezone) {
    this.defaultTimezone = defaultTimezone;
    return this;
  }
}
